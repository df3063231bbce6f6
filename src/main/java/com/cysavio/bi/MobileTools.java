/*
 * Gathers the device's identity for the platform. It reads the Android id from secure settings and
 * joins it with the brand, model and OS release from Build into one JSON object.
 */
package com.cysavio.bi;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cysavio.json.MJsonObject;

public class MobileTools {
    /**
     * The device's Android id.
     */
    public static String getDeviceID(Context context) {
        // Null when the setting is unset; the tests put ANDROID_ID into secure settings before
        // they use it.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The device's details for the login log.
     */
    public static MJsonObject cheakMobileInfoForUpdate(Context context) {
        MJsonObject info = new MJsonObject();
        info.put("deviceId", getDeviceID(context));
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        return info;
    }
}
