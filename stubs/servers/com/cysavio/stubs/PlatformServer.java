// Stand-in for the game's platform server, which is not rebuilt here. It serves the platform path
// (/plat) and the pay path (/pay) that AppConfig works out from the domain, on 127.0.0.1 and a free
// port. Each request body, or GET query, is decrypted with HTTPAlgorithmUtil, and the answer is
// encrypted JSON whose "uri" names the reply the client expects, rs "20001" on success.
package com.cysavio.stubs;

import com.cysavio.http.HTTPAlgorithmUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer {
    /** One request as it arrived: its path, its name (the last part of the path) and its decrypted fields. */
    public static class Request {
        public final String path;
        public final String name;
        public final JSONObject body;

        Request(String path, String name, JSONObject body) {
            this.path = path;
            this.name = name;
            this.body = body;
        }
    }

    private static class Account {
        final String uid;
        String password;

        Account(String uid, String password) {
            this.uid = uid;
            this.password = password;
        }
    }

    /** Every request received, login_log_req among them, oldest first. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** While true, check_register_vaild_req asks the client for the slider check. */
    public volatile boolean askSlider;

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> visitors = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();
    private int nextUid = 1000;

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plat/", this::handle);
        server.createContext("/pay/", this::handle);
        server.start();
    }

    /** The domain to give sInit. */
    public String domain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The code last handed out for this kind ("vaild", "exit" or "register") and mobile. */
    public synchronized String code(String kind, String mobile) {
        return codes.get(kind + ":" + mobile);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String text = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String plain = text == null ? null : HTTPAlgorithmUtil.decrypt(text);
        JSONObject reply = null;
        try {
            if (plain != null) {
                JSONObject body = new JSONObject(plain);
                requests.add(new Request(path, name, body));
                reply = answer(name, body);
            }
        } catch (Exception e) {
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = HTTPAlgorithmUtil.encrypt(reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String name, JSONObject body) throws Exception {
        String mobile = body.optString("mobile");
        String password = body.optString("password");
        String uid = body.optString("uid");
        Account account = accounts.get(mobile);
        switch (name) {
            case "register_mobile_num_req":
                if (mobile.isEmpty() || password.isEmpty() || account != null) {
                    return refused("sRregisterByMobileNumsCall");
                }
                accounts.put(mobile, new Account(String.valueOf(nextUid++), password));
                return session("sRregisterByMobileNumsCall", accounts.get(mobile).uid);
            case "mobile_login_req":
                if (account == null || !account.password.equals(password)) {
                    return refused("sLoginCall");
                }
                return session("sLoginCall", account.uid);
            case "visitor_login_req": {
                String deviceId = body.optString("deviceId");
                if (deviceId.isEmpty()) {
                    return refused("sLoginCall");
                }
                if (!visitors.containsKey(deviceId)) {
                    visitors.put(deviceId, String.valueOf(nextUid++));
                }
                return session("sLoginCall", visitors.get(deviceId));
            }
            case "get_new_token_req":
                if (!isKnownUid(uid)) {
                    return refused("sGetNewTokenCall");
                }
                return session("sGetNewTokenCall", uid);
            case "update_mobile_password_req":
                if (account == null || password.isEmpty()) {
                    return refused("sUpdateMimaCall");
                }
                account.password = password;
                return ok("sUpdateMimaCall");
            case "bind_mobile_req":
                if (!visitors.containsValue(uid) || mobile.isEmpty() || password.isEmpty() || account != null) {
                    return refused("sVisAccountCall");
                }
                accounts.put(mobile, new Account(uid, password));
                return ok("sVisAccountCall");
            case "get_Vaild_num_req":
                return newCode("sGetVaildNumCall", "vaild", mobile);
            case "get_exit_vaildnum_req":
                return newCode("sGetExitClubVaildNumCall", "exit", mobile);
            case "get_exit_vaildnum_by_other_req":
                return newCode("sExitClubVaildNumsByOtherCall", "exit", mobile);
            case "get_register_Vaild_num_req":
                return newCode("sGetRegisterVaildNumCall", "register", mobile);
            case "vaild_num_req":
                return checkCode("sVaildNumCall", "vaild", mobile, body.optString("code"));
            case "exit_vaildnum_req":
                return checkCode("sExitClubVaildNumsCall", "exit", mobile, body.optString("code"));
            case "check_register_vaild_req":
                return new JSONObject().put("register_vaild_status", askSlider ? 1 : 0);
            case "login_log_req":
                return new JSONObject().put("rs", "20001");
            default:
                return null;
        }
    }

    private boolean isKnownUid(String uid) {
        if (visitors.containsValue(uid)) {
            return true;
        }
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject newCode(String uri, String kind, String mobile) throws Exception {
        if (mobile.isEmpty()) {
            return refused(uri);
        }
        codes.put(kind + ":" + mobile, String.format("%06d", random.nextInt(1000000)));
        return ok(uri);
    }

    private JSONObject checkCode(String uri, String kind, String mobile, String code) throws Exception {
        if (code.isEmpty() || !code.equals(codes.get(kind + ":" + mobile))) {
            return refused(uri);
        }
        codes.remove(kind + ":" + mobile);
        return ok(uri);
    }

    private static JSONObject session(String uri, String uid) throws Exception {
        return ok(uri).put("uid", uid).put("sid", UUID.randomUUID().toString());
    }

    private static JSONObject ok(String uri) throws Exception {
        return new JSONObject().put("uri", uri).put("rs", "20001");
    }

    private static JSONObject refused(String uri) throws Exception {
        return new JSONObject().put("uri", uri).put("rs", "40001");
    }
}
