/*
 * Seeds five fresh failures into the saved slider history. A register-code request must then skip
 * the slider and reach the platform. Once the newest failure is aged past a minute, the slider
 * check returns and the stored history is cut down to succTime alone.
 */
package com.cysavio.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliderHistoryTest extends SliderTestBase {
    @Test
    public void savedFailuresBlockTheCheckUntilTheNewestIsAMinuteOld() throws Exception {
        JSONArray errors = new JSONArray();
        for (int i = 0; i < 5; i++) {
            errors.put(new JSONObject().put("time", System.currentTimeMillis()).put("id", 1));
        }
        activity.getSharedPreferences("vaildss", 0).edit()
                .putString("vailds", new JSONObject().put("errors", errors).put("succTime", 0).toString()).commit();
        call(initMessage());
        platform.askSlider = true;

        assertEquals("20001", call(REGISTER_CODE).getString("rs"));
        assertEquals("get_register_Vaild_num_req", platform.requests.get(0).name);

        // Index 4 is the last of the five seeded entries, and 61000 ms puts it just over the
        // one-minute mark.
        VaildUtils.errors.get(4).setErrorTime(System.currentTimeMillis() - 61000);
        assertEquals(-40031, call(REGISTER_CODE).getInt("rs"));
        assertEquals("{\"succTime\":0}", activity.getSharedPreferences("vaildss", 0).getString("vailds", ""));
    }
}
