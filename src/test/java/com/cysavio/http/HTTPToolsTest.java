/*
 * Tests HTTPTools and its post and get runnables against a local platform server and a second
 * HttpServer that the test builds. AppConfig's domain, channel, code and version decide where each
 * request goes and which fields travel with it. Replies arrive on another thread through the
 * shared HTTPSyncResponse, which stores the reply and sets a volatile flag that the test polls
 * with Game.until. The cases cover post, get, the plat and pay URL names, null replies on failure
 * or plain text, and a followed 307 redirect.
 */
package com.cysavio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cysavio.Game;
import com.cysavio.config.AppConfig;
import com.cysavio.json.MJsonObject;
import com.cysavio.stubs.PlatformServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HTTPToolsTest {
    private PlatformServer platform;
    private HttpServer other;
    private final AtomicReference<MJsonObject> reply = new AtomicReference<>();
    private volatile boolean answered;
    /**
     * The reply is set before the flag, so once the test sees answered true it reads this call's
     * reply, even when that reply is null.
     */
    private final HTTPSyncResponse fn = json -> {
        reply.set(json);
        answered = true;
    };

    @Before
    public void setUp() throws Exception {
        platform = new PlatformServer();
        // A server of the test's own: plain text at /plat/plain, a redirect to the stand-in at /plat/moved.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/plat/plain", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        other.createContext("/plat/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", platform.domain() + "/plat/visitor_login_req");
            // A 307 asks the client to repeat the same method and body at the Location, and -1
            // means no response body.
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        other.start();
        useDomain(platform.domain());
        AppConfig.channel = "google";
        AppConfig.code = "7";
        AppConfig.version = "1.2";
    }

    @After
    public void tearDown() {
        platform.stop();
        other.stop(0);
    }

    private void useDomain(String domain) {
        AppConfig.domain = domain;
        // The domain is reloaded into the config here, and the next request in these tests goes to
        // the new address.
        AppConfig.loadConfig(null, "google", 0);
    }

    private MJsonObject post(String urlName, String uri, MJsonObject json) {
        // Resetting the flag before sending means the wait below ends only on this request's
        // reply.
        answered = false;
        HTTPTools.sendPost(urlName, uri, json, fn);
        Game.until(() -> answered);
        return reply.get();
    }

    private static MJsonObject device(String id) {
        MJsonObject json = new MJsonObject();
        json.put("deviceId", id);
        return json;
    }

    @Test
    public void sendPostReachesThePlatformAndBringsItsReply() {
        MJsonObject rs = post("plat_url", "visitor_login_req", device("d1"));

        assertEquals("sLoginCall", rs.getString("uri"));
        assertEquals("20001", rs.getString("rs"));
        PlatformServer.Request request = platform.requests.get(0);
        assertEquals("/plat/visitor_login_req", request.path);
        JSONObject body = request.body;
        assertEquals("d1", body.optString("deviceId"));
        // The caller sent only deviceId, so plat_id and the three t_ fields are added on the way
        // out, the t_ values matching the AppConfig set in setUp.
        assertEquals("1", body.optString("plat_id"));
        assertEquals("google", body.optString("t_channel"));
        assertEquals("7", body.optString("t_code"));
        assertEquals("1.2", body.optString("t_version"));
    }

    @Test
    public void sendGetCarriesTheFieldsInItsQuery() {
        answered = false;
        HTTPTools.sendGet("plat_url", "visitor_login_req", device("d4"), fn);
        Game.until(() -> answered);

        assertEquals("sLoginCall", reply.get().getString("uri"));
        assertEquals("d4", platform.requests.get(0).body.optString("deviceId"));
        assertEquals("1", platform.requests.get(0).body.optString("plat_id"));
    }

    @Test
    public void anyOtherUrlNameGoesToThePayUrl() {
        post("pay_url", "login_log_req", new MJsonObject());

        // pay_url sends the request under /pay rather than /plat.
        assertEquals("/pay/login_log_req", platform.requests.get(0).path);
    }

    @Test
    public void replyIsNullWhenServerIsUnreachableFailsOrSendsPlainText() {
        // The three calls cover, in turn, an unknown path on the platform server, a plain "hello"
        // body, and a stopped server, and each one gives a null reply.
        assertNull(post("plat_url", "no_such_req", new MJsonObject()));

        useDomain("http://127.0.0.1:" + other.getAddress().getPort());
        assertNull(post("plat_url", "plain", new MJsonObject()));

        other.stop(0);
        assertNull(post("plat_url", "plain", new MJsonObject()));
    }

    @Test
    public void redirectIsFollowedWithThePostBody() {
        useDomain("http://127.0.0.1:" + other.getAddress().getPort());

        MJsonObject rs = post("plat_url", "moved", device("d2"));

        assertEquals("sLoginCall", rs.getString("uri"));
        assertEquals("d2", platform.requests.get(0).body.optString("deviceId"));
    }

    @Test
    public void postAndGetRunnablesRoundTrip() {
        // Both runnables get the full /plat base directly, so no URL-name lookup is involved, and
        // requests.get(1) is the second runnable's request.
        HTTPBase[] runnables = {new HTTPPost(), new HTTPGet()};
        for (HTTPBase runnable : runnables) {
            answered = false;
            runnable.setParams(platform.domain() + "/plat", "visitor_login_req", device("d3"), fn);
            new Thread(runnable).start();
            Game.until(() -> answered);
            assertEquals("sLoginCall", reply.get().getString("uri"));
        }
        assertEquals("d3", platform.requests.get(1).body.optString("deviceId"));
    }
}
