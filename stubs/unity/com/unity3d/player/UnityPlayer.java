// Stand-in for Unity's UnityPlayer: Unity is the host that loads this plug-in and is not rebuilt here.
// It keeps the current activity and writes each message meant for the game as one log line under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
