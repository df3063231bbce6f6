package com.cysavio.config;

import android.content.Context;

/**
 * The SDK's settings, given by the game's sInit message.
 */
public class AppConfig {
    public static String domain;
    public static String channel;
    public static String code;
    public static String version;

    private static String platUrl;
    private static String payUrl;

    /**
     * Works out the platform and pay addresses from domain, which must be set first.
     */
    public static void loadConfig(Context context, String channel, int debug) {
        platUrl = domain + "/plat";
        payUrl = domain + "/pay";
    }

    public static String getPlatUrl() {
        return platUrl;
    }

    public static String getPayUrl() {
        return payUrl;
    }
}
