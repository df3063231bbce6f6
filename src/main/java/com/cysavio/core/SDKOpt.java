/*
 * Routes JSON requests from the Unity caller by their "uri" field and sends every reply back
 * through SDKManager.sendMessageToClinet. onClinetEvent dispatches each request: donotOpt picks
 * the account and verification-code requests, which safeDonotOpt forwards as HTTP posts, while
 * sInit, sGetRegisterVaildNum and sLogout are handled here. Before a post, ensureDonotOptInfos
 * adds uid and device ID, and getUri turns the caller uri into the endpoint name. DonotOptResponse
 * turns the HTTP result into the reply and records uid, sid and loginType from successful login,
 * registration and token replies, so later sVisAccount and getNewToken requests send whatever uid
 * was recorded last. The push cid is held until sInit sets init.
 */
package com.cysavio.core;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.cysavio.bi.MobileTools;
import com.cysavio.config.AppConfig;
import com.cysavio.http.HTTPSyncResponse;
import com.cysavio.http.HTTPTools;
import com.cysavio.json.MJsonObject;

public class SDKOpt {
    /**
     * Set by sInit, and never cleared in this class; it decides whether setCid sends at once or
     * waits for sInit.
     */
    private boolean init = false;
    private String sid;
    /**
     * Written only by DonotOptResponse on successful replies; read by ensureDonotOptInfos and by
     * the login log for password and bind replies.
     */
    private String uid;
    /**
     * Set to "mobile" by successful registration and login replies and read by sLogout.
     */
    private String loginType;
    private String cid = null;

    /**
     * Before sInit the value is only stored, and sInit sends it. Once init is set, every call
     * sends it at once.
     */
    public void setCid(String cid) {
        this.cid = cid;
        if(this.init){
            this.sendCid();
        }
    }

    private void sendCid(){
        // With no cid stored yet there is nothing to send, so sInit's call is a no-op until setCid
        // supplies one.
        if(this.cid == null){return;}

        MJsonObject message = new MJsonObject();
        message.put("cid",this.cid);
        message.put("uri","sGetPushClientId");
        SDKManager.sendMessageToClinet(message);
    }

    /// 运行至主线程 ========================================================
    protected void runSafelyOnUiThread(Runnable r) {
        // Queues r on the UI thread of the current Unity activity; the caller's thread doesn't
        // wait for it.
        UnityPlayer.currentActivity.runOnUiThread(r);
    }

    /// 与调用层交互 ========================================================
    public String onClinetEvent(MJsonObject data) {
        if (data.isNull()) {
            return "";
        }

        String uri = data.getString("uri");

        if(this.donotOpt(uri)){
            this.safeDonotOpt(uri,data);
        }else if (uri.equals("sInit")) {
            this.sInit(uri, data);
        } else if (uri.equals("sGetRegisterVaildNum")) {
            // Which reply path runs depends on VaildUtils.checkNativeVaild: when it returns true
            // the request goes to checkRemoteVaild, otherwise to sendVaildNum.
            if(VaildUtils.checkNativeVaild()){
                VaildUtils.checkRemoteVaild(data);
            }else{
                VaildUtils.sendVaildNum(data);
            }
        } else if (uri.equals("sPay")) {
            // 支付不在此处理；
        } else if (uri.equals("sLogout")) {
            this.sLogout(uri, data);
        }

        return "";
    }

    public void onHome(){
        VaildDialog.closeSinglePayDialog();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){}
    public void onOrientation() {}

    private void sInit(String uri, MJsonObject data) {
        // A request with rd equal to 1 returns before init is set, so it sends no reply and leaves
        // the cid unsent.
        if (data.getInt("rd") == 1) {
            return;
        }

        Log.i("sInit", "init value");
        // init is set before the config on the UI thread has loaded, so a setCid arriving from now
        // on is sent straight away; a cid given before init is sent here.
        this.init = true;
        this.sendCid();

        // Each step that reads AppConfig runs in the same UI-thread block, after the config has
        // been loaded from the request's debug, domain and channel values.
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                int sdkDebug = data.getInt("debug");
                AppConfig.domain = data.getString("domain");
                // loadConfig gets the channel straight from the request, because AppConfig.channel
                // is assigned only on the next line.
                AppConfig.loadConfig(UnityPlayer.currentActivity, data.getString("channel"), sdkDebug);
                AppConfig.channel = data.getString("channel");
                AppConfig.code = data.getString("code");
                AppConfig.version = data.getString("version");
            } catch (Throwable e) {
                // Any failure while loading the config is only logged, and the steps below still
                // run.
                Log.e("config", String.valueOf(e.getMessage()));
            }
            // This sits outside the try block, so the mobile-info update and the sInitCall reply
            // with rs 20001 are sent even when loading the config failed.
            SDKBiOpt.opt().setMobileUpdate(MobileTools.cheakMobileInfoForUpdate(UnityPlayer.currentActivity));

            // 返回初始化结果；
            MJsonObject message = new MJsonObject();
            message.put("uri","sInitCall");
            message.put("rs",20001);
            SDKManager.sendMessageToClinet(message);
        });
    }

    private void sLogout(String uri, MJsonObject data) {
        // The reply is always sLogoutCall with rs 20001; uid, sid and loginType are left as they
        // were.
        this.runSafelyOnUiThread(() -> {
            if(this.loginType != null){
                if(this.loginType.equals("facebook")){

                }
            }

            // 退出登录之特殊操作功能；
            MJsonObject message = new MJsonObject();
            message.put("uri","sLogoutCall");
            message.put("rs",20001);
            SDKManager.sendMessageToClinet(message);
        });
    }

    private void safeDonotOpt(String uri, MJsonObject data) {
        // Fields are written into the caller's own data object, which is then the body of the
        // post.
        this.ensureDonotOptInfos(uri,data);

        this.runSafelyOnUiThread(() -> {
            // The response object keeps the caller's uri, because the reply it builds takes its
            // uri from the server result and needs the original one for the no-network case and
            // the login-log type.
            HTTPTools.sendPost("plat_url", this.getUri(uri), data, new DonotOptResponse(uri));
        });
    }

    /**
     * Covers the same eleven uris as donotOpt, so a forwarded request always gets an endpoint
     * name; a uri added to one method must be added to the other, or it is posted with "".
     */
    private String getUri(String uri){
        if(uri.equals("sGetVaildNum")){
            return "get_Vaild_num_req";
        }else if(uri.equals("sVaildNum")){
            return "vaild_num_req";
        }else if(uri.equals("sRregisterByMobileNums")){
            return "register_mobile_num_req";
        }else if(uri.equals("visitorLogin")){
            return "visitor_login_req";
        }else if(uri.equals("sLogin")){
            return "mobile_login_req";
        }else if(uri.equals("sUpdateMima")){
            return "update_mobile_password_req";
        }else if(uri.equals("sVisAccount")){
            return "bind_mobile_req";
        }else if(uri.equals("getNewToken")){
            return "get_new_token_req";
        }else if(uri.equals("sGetExitClubVaildNum")){
            return "get_exit_vaildnum_req";
        }else if(uri.equals("sExitClubVaildNumsByOther")){
            return "get_exit_vaildnum_by_other_req";
        }else if(uri.equals("sExitClubVaildNums")){
            return "exit_vaildnum_req";
        }

        return "";
    }

    private void ensureDonotOptInfos(String uri, MJsonObject data) {
        // 防止数据未被设置；
        if (uri.equals("sVisAccount") || uri.equals("getNewToken"))
            data.put("uid", this.uid);

        // Device ID is added only for these four requests; each of the others is posted as the
        // caller sent it.
        if (uri.equals("sGetVaildNum") || uri.equals("visitorLogin")
                || uri.equals("sVisAccount") || uri.equals("sRregisterByMobileNums"))
            data.put("deviceId", MobileTools.getDeviceID(UnityPlayer.currentActivity));
    }

    /**
     * Membership here decides that a uri is posted to the server rather than handled locally.
     */
    private boolean donotOpt(String uri) {
        return uri.equals("getNewToken") || uri.equals("sLogin") || uri.equals("visitorLogin")
                || uri.equals("sGetVaildNum") || uri.equals("sRregisterByMobileNums") || uri.equals("sVaildNum")
                || uri.equals("sUpdateMima") || uri.equals("sVisAccount") || uri.equals("sGetExitClubVaildNum"
        ) || uri.equals("sExitClubVaildNumsByOther") || uri.equals("sExitClubVaildNums");
    }

    private class DonotOptResponse implements HTTPSyncResponse {
        private String oUri = "";

        public DonotOptResponse(String uri) {
            this.oUri = uri;
        }

        @Override
        public void action(MJsonObject rs) {
            MJsonObject message;
            // A null result is reported with rs "-3". getNewToken gets its own reply uri,
            // sGetNewTokenCall; each other request gets sNonetwork, with oUri naming the request
            // that failed.
            if (rs == null) {
                message = new MJsonObject();
                if(this.oUri.equals("getNewToken")){
                    message.put("uri", "sGetNewTokenCall");
                    message.put("rs", "-3");
                }else{
                    message.put("uri", "sNonetwork");
                    message.put("oUri", this.oUri);
                    message.put("rs", "-3");
                }
            } else {
                // The reply carries every field of the server result; the branches below only act
                // on a result whose rs string is exactly "20001".
                message = new MJsonObject(rs.getObj());

                String uri = rs.getString("uri");

                if (uri.equals("sRregisterByMobileNumsCall") && rs.getString("rs").equals("20001")) {
                    // uid is stored before sendLoginLog so the log gets the new account's uid;
                    // registration logs type 0.
                    SDKOpt.this.uid = rs.getString("uid");
                    SDKBiOpt.opt().sendLoginLog(SDKOpt.this.uid,0);
                    SDKOpt.this.sid = rs.getString("sid");
                    SDKOpt.this.loginType = "mobile";
                } else if (uri.equals("sLoginCall") && rs.getString("rs").equals("20001")) {
                    SDKOpt.this.uid = rs.getString("uid");
                    // A visitorLogin request is answered with sLoginCall too, so oUri tells them
                    // apart: visitor login logs type 3, mobile login type 1.
                    SDKBiOpt.opt().sendLoginLog(SDKOpt.this.uid,this.oUri.equals("visitorLogin") ? 3 : 1);
                    SDKOpt.this.sid = rs.getString("sid");
                    SDKOpt.this.loginType = "mobile";
                }else if (uri.equals("sGetNewTokenCall") && rs.getString("rs").equals("20001")) {
                    // A new token updates uid and sid but sends no login log and leaves loginType
                    // unchanged.
                    SDKOpt.this.uid = rs.getString("uid");
                    SDKOpt.this.sid = rs.getString("sid");
                }else if(uri.equals("sUpdateMimaCall") && rs.getString("rs").equals("20001")){
                    // Password change and bind log types 2 and 4 with the uid already stored,
                    // since these replies don't set it.
                    SDKBiOpt.opt().sendLoginLog(SDKOpt.this.uid,2);
                }else if(uri.equals("sVisAccountCall") && rs.getString("rs").equals("20001")){
                    SDKBiOpt.opt().sendLoginLog(SDKOpt.this.uid,4);
                }

                message.put("uri", uri);
            }

            // 发送效验数据返回；
            SDKManager.sendMessageToClinet(message);
        }
    }
}
