package com.cysavio.core;

import com.cysavio.json.MJsonObject;
import com.unity3d.player.UnityPlayer;

/**
 * The static bridge between the game and the SDK: messages come in as JSON text, and replies go
 * back to the game object ZSDKCallbackObject, method OnSDKMessage.
 */
public class SDKManager {
    private static final SDKOpt opt = new SDKOpt();

    public static String onClinetEvent(String json) {
        return opt.onClinetEvent(new MJsonObject(json));
    }

    public static void sendMessageToClinet(MJsonObject message) {
        UnityPlayer.UnitySendMessage("ZSDKCallbackObject", "OnSDKMessage", message.toString());
    }

    public static void onHome() {
        opt.onHome();
    }

    public static void setCid(String cid) {
        opt.setCid(cid);
    }
}
