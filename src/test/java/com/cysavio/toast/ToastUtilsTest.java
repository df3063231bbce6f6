/*
 * Tests for ToastUtils prompts. A prompt asked for while another is showing waits until the first
 * closes, and the kind string picks both the dialog class and its title: "vaild_succ" gives
 * ToastDialogA with "Verified", "vaild_faild" gives ToastDialog with "Verification failed". Each
 * button, and cancelling the dialog, runs the matching callback, and the clicks list records the
 * order.
 */
package com.cysavio.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.cysavio.proxy.CysaVioPlayerNativeActivity;
import com.cysavio.system.ResUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
    }

    private ToastCallback click(String name) {
        return () -> clicks.add(name);
    }

    private static void idle() {
        // The asserts after a click or cancel are made only after this runs the work queued on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(Dialog dialog, String id) {
        // Finds the view by its resource name through ResUtils, with "id" as the resource type.
        return dialog.findViewById(ResUtils.getResourseId(dialog.getContext(), "id", id));
    }

    @Test
    public void promptsShowOneAtATimeAndCallTheirButtons() {
        ToastUtils.toast("vaild_succ", "first", click("ok1"));
        ToastUtils.toast("vaild_faild", "second", click("ok2"), click("cancel2"));
        // Two prompts were asked for, yet the latest dialog is still the first, which shows that
        // the second waits.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof ToastDialogA);
        assertEquals("Verified", text(first, "zk_prompt_title_a").getText().toString());
        assertEquals("first", text(first, "zk_prompt_content_a").getText().toString());

        text(first, "zk_prompt_btn_ok_a").performClick();
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof ToastDialog);
        assertFalse(first.isShowing());
        assertEquals("Verification failed", text(second, "zk_prompt_title").getText().toString());
        assertEquals("second", text(second, "zk_prompt_content").getText().toString());

        text(second, "zk_prompt_btn_cancel").performClick();
        idle();
        // ok2 never runs, because only the cancel button of the second prompt was pressed.
        assertEquals(List.of("ok1", "cancel2"), clicks);
        assertFalse(second.isShowing());
    }

    @Test
    public void cancellingAPromptCallsItsCancelOrItsOnlyButton() {
        ToastUtils.toast("select", "two", click("ok"), click("cancel"));
        ShadowDialog.getLatestDialog().cancel();
        idle();
        ToastUtils.toast("select", "one", click("only"));
        ShadowDialog.getLatestDialog().cancel();
        idle();
        ToastUtils.toast("select", "two again", click("ok"), click("cancel"));
        text(ShadowDialog.getLatestDialog(), "zk_prompt_btn_ok").performClick();
        idle();

        assertEquals(List.of("cancel", "only", "ok"), clicks);
    }
}
