/*
 * Checks that a push client id set before init is held back and then arrives with the first reply
 * after sInit. It also checks that an id set after init is sent to the game straight away as
 * another sGetPushClientId message.
 */
package com.cysavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cysavio.Game;
import com.cysavio.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushClientIdTest extends SdkTestBase {
    @Test
    public void cidReachesTheGameOnceInitHasRun() throws Exception {
        SDKManager.setCid("cid-before");
        assertTrue(Game.lines().isEmpty());

        JSONObject first = call(initMessage());
        assertEquals("sGetPushClientId", first.getString("uri"));
        assertEquals("cid-before", first.getString("cid"));
        // After init, setCid sends at once on the calling thread, so the last line already holds
        // the new id with no waiting.
        SDKManager.setCid("cid-after");

        JSONObject last = new JSONObject(Game.lines().get(Game.lines().size() - 1).substring("ZSDKCallbackObject.OnSDKMessage ".length()));
        assertEquals("sGetPushClientId", last.getString("uri"));
        assertEquals("cid-after", last.getString("cid"));
    }
}
