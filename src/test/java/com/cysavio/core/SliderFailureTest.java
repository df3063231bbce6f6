/*
 * Runs the slider dialog through five wrong drops. Each of the first four must show a numbered
 * failure text and the delete icon. The fifth must close the dialog, send -40035 to the game, and
 * save five errors under the vaildss preferences. After that, a register-code request must go
 * straight to the platform and answer 20001 without opening the slider again.
 */
package com.cysavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.cysavio.Game;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliderFailureTest extends SliderTestBase {
    @Test
    public void fiveWrongDropsCloseTheDialogAndBlockTheCheck() throws Exception {
        Dialog dialog = openSlider();
        for (int i = 1; i <= 4; i++) {
            assertEquals("-40032", dropWrong(dialog).getString("rs"));
            assertEquals("Verification failed(" + i + "/5)", ((TextView) view(dialog, "vaild_text")).getText().toString());
            assertEquals(drawable(dialog, "delet_white"), backgroundOf(dialog, "vaild_result"));
            // The next drop starts only after the alert has gone invisible again.
            Game.until(() -> view(dialog, "vaild_alert").getVisibility() == View.INVISIBLE);
        }

        assertEquals("-40032", dropWrong(dialog).getString("rs"));
        Game.await("ZSDKCallbackObject.OnSDKMessage {\"uri\":\"sGetRegisterVaildNumCall\",\"rs\":\"-40035\"");
        assertFalse(dialog.isShowing());
        String saved = activity.getSharedPreferences("vaildss", 0).getString("vailds", "");
        assertEquals(5, new JSONArray(new JSONObject(saved).getString("errors")).length());

        // Clearing the recorded requests makes index 0 the register request sent after the block.
        platform.requests.clear();
        JSONObject answer = call(REGISTER_CODE);
        assertEquals("20001", answer.getString("rs"));
        assertEquals("get_register_Vaild_num_req", platform.requests.get(0).name);
    }
}
