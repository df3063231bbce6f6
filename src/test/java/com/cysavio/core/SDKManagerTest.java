/*
 * Exercises SDKManager's message handling from end to end against the test platform server. It
 * covers init and its config, messages that must be ignored, register and login, visitor login
 * with binding and password update, code requests and their checks, the no-network answer and
 * logout. Each test sends the game's JSON through call(), reads the first reply, and inspects what
 * the server received. Login logs are checked for their type number.
 */
package com.cysavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysavio.Game;
import com.cysavio.SdkTestBase;
import com.cysavio.config.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest extends SdkTestBase {

    /**
     * Values are put into the JSON unescaped, so they must not contain quotes or backslashes.
     */
    private JSONObject login(String uri, String mobile, String password) throws Exception {
        return call("{\"uri\":\"" + uri + "\",\"mobile\":\"" + mobile + "\",\"password\":\"" + password + "\"}");
    }

    /**
     * received() returns the last request of a name. Clearing the server's list after each read
     * makes the next logType wait for a fresh log instead of finding this one again.
     */
    private int logType(String uid) {
        Game.until(() -> platform.requests.stream().anyMatch(r -> r.name.equals("login_log_req")));
        JSONObject log = received("login_log_req");
        platform.requests.clear();
        assertEquals(uid, log.optString("uid"));
        assertEquals("device-1", log.optString("deviceId"));
        return log.optInt("type");
    }

    @Test
    public void initLoadsTheConfigAndAnswers() throws Exception {
        JSONObject reply = call(initMessage());

        assertEquals("sInitCall", reply.getString("uri"));
        assertEquals(20001, reply.getInt("rs"));
        // For a domain D, the addresses are D/plat and D/pay.
        assertEquals(platform.domain() + "/plat", AppConfig.getPlatUrl());
        assertEquals(platform.domain() + "/pay", AppConfig.getPayUrl());
        assertEquals("google", AppConfig.channel);
        assertEquals("7", AppConfig.code);
        assertEquals("1.2", AppConfig.version);
    }

    @Test
    public void ignoredMessagesChangeAndSendNothing() throws Exception {
        call(initMessage());
        // Drops the init reply, so the check below sees only what these four messages produce.
        ShadowLog.clear();

        // A second sInit that carries rd must leave the stored domain unchanged, as checked below.
        SDKManager.onClinetEvent("{\"uri\":\"sInit\",\"rd\":1,\"domain\":\"http://elsewhere\"}");
        // Text that isn't JSON returns an empty string rather than throwing.
        assertEquals("", SDKManager.onClinetEvent("not json"));
        SDKManager.onClinetEvent("{\"uri\":\"sUnknown\"}");
        SDKManager.onClinetEvent("{\"uri\":\"sPay\"}");

        assertEquals(platform.domain(), AppConfig.domain);
        assertTrue(Game.lines().isEmpty());
        assertTrue(platform.requests.isEmpty());
    }

    @Test
    public void registerAndLoginKeepTheSessionOnlyOnSuccess() throws Exception {
        call(initMessage());
        JSONObject registered = login("sRregisterByMobileNums", "0911", "pw");
        assertEquals("sRregisterByMobileNumsCall", registered.getString("uri"));
        // The uid from registration is used by every later check in this test.
        String uid = registered.getString("uid");
        assertEquals("device-1", received("register_mobile_num_req").optString("deviceId"));
        // Type 0 marks a register in the login log.
        assertEquals(0, logType(uid));

        // A refused login, with rs 40001, leaves the registered session in place: getNewToken
        // still succeeds and sends the registration's uid.
        JSONObject refused = login("sLogin", "0911", "wrong");
        assertEquals("sLoginCall", refused.getString("uri"));
        assertEquals("40001", refused.getString("rs"));
        JSONObject token = call("{\"uri\":\"getNewToken\"}");
        assertEquals("20001", token.getString("rs"));
        assertEquals(uid, received("get_new_token_req").optString("uid"));

        // A correct password returns the same uid plus a sid, and logs type 1.
        JSONObject loggedIn = login("sLogin", "0911", "pw");
        assertEquals("20001", loggedIn.getString("rs"));
        assertEquals(uid, loggedIn.getString("uid"));
        assertTrue(loggedIn.has("sid"));
        assertEquals(1, logType(uid));
    }

    @Test
    public void visitorBindingAndPasswordUpdateLogTheirTypes() throws Exception {
        call(initMessage());
        // visitorLogin answers as sLoginCall and its log has type 3.
        JSONObject visitor = call("{\"uri\":\"visitorLogin\"}");
        assertEquals("sLoginCall", visitor.getString("uri"));
        String uid = visitor.getString("uid");
        assertEquals(3, logType(uid));

        // Binding a mobile keeps the visitor's uid, sends the device id and logs type 4.
        JSONObject bound = login("sVisAccount", "0922", "pw");
        assertEquals("sVisAccountCall", bound.getString("uri"));
        assertEquals("20001", bound.getString("rs"));
        JSONObject bind = received("bind_mobile_req");
        assertEquals(uid, bind.optString("uid"));
        assertEquals("device-1", bind.optString("deviceId"));
        assertEquals(4, logType(uid));

        // After the password update, logged as type 2, a login with the new password succeeds.
        JSONObject updated = login("sUpdateMima", "0922", "pw2");
        assertEquals("sUpdateMimaCall", updated.getString("uri"));
        assertEquals(2, logType(uid));
        assertEquals("20001", login("sLogin", "0922", "pw2").getString("rs"));
    }

    @Test
    public void codeRequestsAndTheirChecks() throws Exception {
        call(initMessage());
        assertEquals("sGetVaildNumCall", call("{\"uri\":\"sGetVaildNum\",\"mobile\":\"0933\"}").getString("uri"));
        assertEquals("device-1", received("get_Vaild_num_req").optString("deviceId"));
        // Reads back the code that the server issued for kind "vaild" and this mobile, so the
        // check below can send the right one.
        String code = platform.code("vaild", "0933");
        JSONObject checked = call("{\"uri\":\"sVaildNum\",\"mobile\":\"0933\",\"code\":\"" + code + "\"}");
        assertEquals("sVaildNumCall", checked.getString("uri"));
        assertEquals("20001", checked.getString("rs"));

        assertEquals("sGetExitClubVaildNumCall", call("{\"uri\":\"sGetExitClubVaildNum\",\"mobile\":\"0933\"}").getString("uri"));
        // The exit code requested for another mobile, 0944, is the one that later passes the
        // check.
        JSONObject byOther = call("{\"uri\":\"sExitClubVaildNumsByOther\",\"mobile\":\"0944\"}");
        assertEquals("sExitClubVaildNumsByOtherCall", byOther.getString("uri"));
        // The wrong code "x" for 0933 is refused with rs 40001.
        JSONObject wrong = call("{\"uri\":\"sExitClubVaildNums\",\"mobile\":\"0933\",\"code\":\"x\"}");
        assertEquals("sExitClubVaildNumsCall", wrong.getString("uri"));
        assertEquals("40001", wrong.getString("rs"));
        code = platform.code("exit", "0944");
        assertEquals("20001", call("{\"uri\":\"sExitClubVaildNums\",\"mobile\":\"0944\",\"code\":\"" + code + "\"}").getString("rs"));
    }

    @Test
    public void noAnswerIsReportedWithRsMinus3() throws Exception {
        call(initMessage());
        // Once the server is stopped, every later request fails to connect.
        platform.stop();

        JSONObject login = call("{\"uri\":\"sLogin\",\"mobile\":\"0911\",\"password\":\"pw\"}");
        // A failed sLogin comes back as sNonetwork, with the original uri in oUri and rs -3.
        assertEquals("sNonetwork", login.getString("uri"));
        assertEquals("sLogin", login.getString("oUri"));
        assertEquals("-3", login.getString("rs"));

        JSONObject token = call("{\"uri\":\"getNewToken\"}");
        // getNewToken instead keeps its own Call uri and carries no oUri.
        assertEquals("sGetNewTokenCall", token.getString("uri"));
        assertEquals("-3", token.getString("rs"));
        assertFalse(token.has("oUri"));
    }

    @Test
    public void logoutAnswers() throws Exception {
        // Sent without init, and it still answers 20001.
        JSONObject reply = call("{\"uri\":\"sLogout\"}");

        assertEquals("sLogoutCall", reply.getString("uri"));
        assertEquals(20001, reply.getInt("rs"));
    }
}
