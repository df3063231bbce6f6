/*
 * Tests the slider check placed in front of the register-code request. A correct drag releases the
 * held request to the platform. A request that got no answer doesn't block the next one. Without
 * the check, the request goes out at once.
 */
package com.cysavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysavio.Game;
import com.cysavio.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RegisterCodeTest extends SliderTestBase {
    @Test
    public void goodDragSendsTheHeldRequestAndThePlatformAnswers() throws Exception {
        Dialog dialog = openSlider();
        // A tap beside the slider starts no drag and doesn't block the next one.
        touch(dialog, MotionEvent.ACTION_DOWN, 0, 0);
        touch(dialog, MotionEvent.ACTION_UP, 0, 0);
        dragOntoTarget(dialog);
        assertEquals(drawable(dialog, "zk_verification_1"), backgroundOf(dialog, "zk_vaild_target"));

        // Clears the log so that reply() below finds the message sent for this lift rather than
        // earlier lines.
        ShadowLog.clear();
        liftOnTarget(dialog);
        assertEquals(View.VISIBLE, view(dialog, "vaild_alert").getVisibility());
        assertEquals("Verified", ((TextView) view(dialog, "vaild_text")).getText().toString());
        assertEquals(drawable(dialog, "ui_opening_check"), backgroundOf(dialog, "vaild_result"));

        // The first message after the lift carries rs -40033; the platform's answer arrives later
        // as its own sGetRegisterVaildNumCall with rs 20001.
        assertEquals("-40033", reply().getString("rs"));
        Game.await("ZSDKCallbackObject.OnSDKMessage {\"uri\":\"sGetRegisterVaildNumCall\",\"rs\":\"20001\"");
        assertEquals("0955", received("get_register_Vaild_num_req").optString("mobile"));
        assertFalse(dialog.isShowing());
        assertTrue(VaildUtils.errors.isEmpty());

        // The closed dialog's one-minute timeout passes without a word to the game.
        int seen = Game.lines().size();
        // Waits 61 seconds of wall time before idling the main looper, so this test alone runs for
        // over a minute.
        Thread.sleep(61000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, Game.lines().size());
    }

    @Test
    public void aCheckWithNoAnswerLetsTheNextRequestThrough() throws Exception {
        call(initMessage());
        platform.stop();
        // With the server stopped, the request gets no answer and comes back with rs -3.
        assertEquals("-3", call(REGISTER_CODE).getString("rs"));

        // Assigning the new server to the field lets the base class's @After stop it. The
        // following sInit points AppConfig at this server's domain.
        platform = new PlatformServer();
        call(initMessage());
        // Shows that the failed attempt left nothing holding the next request back.
        assertEquals("20001", call(REGISTER_CODE).getString("rs"));
    }

    @Test
    public void withoutTheSliderCheckTheRequestGoesAtOnce() throws Exception {
        call(initMessage());

        JSONObject answer = call(REGISTER_CODE);

        assertEquals("sGetRegisterVaildNumCall", answer.getString("uri"));
        assertEquals("20001", answer.getString("rs"));
        assertEquals("device-1", received("get_register_Vaild_num_req").optString("deviceId"));
        // platform.code reads back the code the server issued for that kind and mobile; a non-null
        // value shows that the request created one.
        assertTrue(platform.code("register", "0955") != null);
    }
}
