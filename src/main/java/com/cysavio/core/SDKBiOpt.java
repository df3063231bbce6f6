package com.cysavio.core;

import com.cysavio.http.HTTPTools;
import com.cysavio.json.MJsonObject;

/**
 * Reports logins to the platform together with the device's details.
 */
public class SDKBiOpt {
    private static final SDKBiOpt instance = new SDKBiOpt();
    private MJsonObject mobileInfo = new MJsonObject();

    public static SDKBiOpt opt() {
        return instance;
    }

    public void setMobileUpdate(MJsonObject mobileInfo) {
        this.mobileInfo = mobileInfo;
    }

    /**
     * Types: 0 register, 1 login, 2 password update, 3 visitor login, 4 binding. The reply is not
     * read.
     */
    public void sendLoginLog(String uid, int type) {
        MJsonObject json = new MJsonObject(this.mobileInfo.toString());
        json.put("uid", uid);
        json.put("type", type);
        HTTPTools.sendPost("plat_url", "login_log_req", json, rs -> {});
    }
}
