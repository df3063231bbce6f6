package com.cysavio;

import android.provider.Settings;

import com.cysavio.core.SDKManager;
import com.cysavio.proxy.CysaVioPlayerNativeActivity;
import com.cysavio.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the app and the platform stand-in, and talks to the SDK as the game does. */
public abstract class SdkTestBase {
    protected PlatformServer platform;
    protected CysaVioPlayerNativeActivity activity;

    @Before
    public void startApp() throws Exception {
        platform = new PlatformServer();
        activity = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    protected String initMessage() {
        return "{\"uri\":\"sInit\",\"domain\":\"" + platform.domain()
                + "\",\"channel\":\"google\",\"code\":\"7\",\"version\":\"1.2\",\"debug\":0}";
    }

    /** Sends the message as the game does and returns the first SDK reply that reaches the game. */
    protected JSONObject call(String message) throws Exception {
        ShadowLog.clear();
        SDKManager.onClinetEvent(message);
        return reply();
    }

    protected JSONObject reply() throws Exception {
        String prefix = "ZSDKCallbackObject.OnSDKMessage ";
        return new JSONObject(Game.await(prefix).substring(prefix.length()));
    }

    /** The fields of the last request of that name that reached the platform, waiting for it. */
    protected JSONObject received(String name) {
        PlatformServer.Request[] found = new PlatformServer.Request[1];
        Game.until(() -> {
            platform.requests.stream().filter(r -> r.name.equals(name)).forEach(r -> found[0] = r);
            return found[0] != null;
        });
        return found[0].body;
    }
}
