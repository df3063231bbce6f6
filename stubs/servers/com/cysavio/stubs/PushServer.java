// Stand-in for the game's push server, which is not rebuilt here: a Socket.IO server (netty-socketio)
// on 127.0.0.1 and a free port, websocket transport only. On "onAuth" it answers "auth" with code 0
// for a non-empty token and an error otherwise; a test or the example makes it push "message" and
// "doClose" to the connected clients. Stopping it takes about two seconds.
package com.cysavio.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    /** The tokens of every "onAuth" received, oldest first. */
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final SocketIOServer server;
    private final int port;

    public PushServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setTransports(Transport.WEBSOCKET);
        server = new SocketIOServer(config);
        server.addEventListener("onAuth", Map.class, (client, data, ack) -> {
            Object token = data.get("token");
            tokens.add(String.valueOf(token));
            boolean ok = token != null && !token.toString().isEmpty();
            client.sendEvent("auth", Map.of("code", ok ? 0 : 401, "msg", ok ? "" : "no token"));
        });
        server.start();
    }

    /** The address to give UnityAdapter.init as apiHost. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public int clients() {
        return server.getAllClients().size();
    }

    /** Sends {"code":code,"data":[{"wordId","params","time"}]} built from the given entries. */
    public void push(int code, List<Map<String, Object>> data) {
        server.getBroadcastOperations().sendEvent("message", Map.of("code", code, "data", data));
    }

    public void doClose() {
        server.getBroadcastOperations().sendEvent("doClose");
    }

    public void stop() {
        server.stop();
    }
}
