/*
 * Passes device events to the game. Power and signal values are wrapped into small JSON objects
 * and sent to ZSDKCallbackObject's OnPowerInfo or OnSemaphoreInfo. Picture results go on to
 * AlbumUtil.
 */
package com.p;

import com.cysavio.json.MJsonObject;
import com.unity3d.player.UnityPlayer;

/**
 * Sends device state to the game and hands picture results to the game's listener.
 */
public class NativeTools {
    public static void refreshPowerInfo(int capacity, int status) {
        MJsonObject json = new MJsonObject();
        json.put("capacity", capacity);
        json.put("status", status);
        UnityPlayer.UnitySendMessage("ZSDKCallbackObject", "OnPowerInfo", json.toString());
    }

    public static void refreshSemaphoreInfo(String type, int level) {
        MJsonObject json = new MJsonObject();
        json.put("type", type);
        json.put("level", level);
        UnityPlayer.UnitySendMessage("ZSDKCallbackObject", "OnSemaphoreInfo", json.toString());
    }

    public static void getPictureCallBack(String json) {
        // The JSON text is handed on as it is, without parsing.
        AlbumUtil.actionPath(json);
    }
}
