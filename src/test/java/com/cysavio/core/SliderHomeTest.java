/*
 * Opens the slider dialog, then sends the activity through pause and user leaving. The dialog must
 * close and a single -40033 reply must go to the game, and the check is not held back for later
 * requests.
 */
package com.cysavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.cysavio.Game;
import com.cysavio.proxy.CysaVioPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SliderHomeTest extends SliderTestBase {
    @Test
    public void leavingForHomeClosesTheDialog() throws Exception {
        ActivityController<CysaVioPlayerNativeActivity> controller = Robolectric.buildActivity(CysaVioPlayerNativeActivity.class).setup();
        Dialog dialog = openSlider();
        // Clearing the log first means the one line counted below is the reply to leaving.
        ShadowLog.clear();

        controller.pause().userLeaving();

        assertFalse(dialog.isShowing());
        assertEquals("-40033", reply().getString("rs"));
        assertEquals(1, Game.lines().size());
        // The closed check holds nothing back: the next request is checked again.
        assertEquals(-40031, call(REGISTER_CODE).getInt("rs"));
    }
}
