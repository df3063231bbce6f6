/*
 * Wraps one Socket.IO client connection with a fixed URL and token. connect builds a
 * websocket-only socket with unlimited reconnection and registers the event listeners, and each
 * connect event sends the token in an onAuth event. Incoming 'auth' and 'message' events are
 * parsed from JSON and passed to the IMessageHandler, with message payloads turned into
 * MessageData lists. Two atomic flags are shared across the callbacks: connecting stops
 * overlapping connect calls, and isConnected follows the connect and disconnect events. The
 * handler must be set before events arrive, or those events are logged but not delivered.
 */
package com.cysavio.notify;

import android.util.Log;

import com.cysavio.notify.data.MessageData;
import com.cysavio.notify.data.ResponseData;
import com.cysavio.notify.handler.IMessageHandler;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIoHandler {
    private static final String TAG = "SocketIoHandler";
    protected Socket socket;
    protected IMessageHandler messageHandler;
    protected String token;
    protected String url;
    protected AtomicBoolean isConnected;
    /**
     * Set only by connect's compareAndSet, and cleared by onConnect, onConnectError, close or a
     * failed connect, so a new connect can run afterwards.
     */
    protected AtomicBoolean connecting;
    public SocketIoHandler(String url , String token) {
        this.token = token;
        this.url = url;
        this.isConnected = new AtomicBoolean(false);
        this.connecting = new AtomicBoolean(false);
    }

    public void setMessageHandler(IMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }


    /**
     * Returns early if already connected or if another call holds the connecting flag.
     * compareAndSet lets only one of several concurrent callers go on.
     */
    public void connect()
    {
        if (isConnected.get()) {
            Log.i(TAG, "socket isConnected");
            return;
        }
        if (!connecting.compareAndSet(false, true)) {
            Log.i(TAG, "other connect running");
            return;
        }
        try {
            // Token and URL are fixed for this handler's lifetime. A new token needs a new
            // SocketIoHandler, which SocketService.createSocketIO creates. A socket left from an
            // earlier attempt would keep reconnecting, so it is closed first.
            if (socket != null) {
                socket.close();
            }
            socket = IO.socket(url,createOption());
            socket.connect();
            // 设置消息监听器
            socket.on(Socket.EVENT_CONNECT, this::onConnect)
                    .on("heartbeat", this::onHeartBeat)
                    .on(Socket.EVENT_CONNECT_ERROR,this::onConnectError)
                    .on(Socket.EVENT_DISCONNECT, this::onDisconnect)
                    .on("message", this::onMessage)
                    .on("auth", this::onAuth)
                    .on("doClose", this::doClose);
        }catch (Exception e) {
            Log.e(TAG, "connect exception " + e.getMessage());
            // Both flags are reset so that a later connect call can try again instead of returning
            // early forever.
            isConnected.set(false);
            connecting.set(false);
        }
    }

    /**
     * Listener for the server's 'doClose' event, which ends the connection on this side.
     */
    protected void doClose(Object... args)
    {
        Log.i(TAG, "do close");
        close();
    }

    /**
     * The socket reference is kept after closing. The next connect closes it again before it
     * builds a new one.
     */
    public void close()
    {
        if (socket != null) {
            socket.close();
        }
        isConnected.set(false);
        connecting.set(false);
    }



    /**
     * Sends os 'android' plus the token. Any reply that arrives on the 'auth' event is handled by
     * onAuth.
     */
    protected void sendAuth()
    {
        Log.d(TAG, "send auth");
        JSONObject jsonObject =  new JSONObject();
        try {
            jsonObject.put("os", "android");
            jsonObject.put("token", token);
            socket.emit("onAuth", jsonObject);
        }catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Runs on every successful connection, including automatic reconnects, so authentication is
     * sent again each time.
     */
    protected void onConnect(Object... args) {
        Log.i(TAG, "onConnect");
        isConnected.set(true);
        connecting.set(false);
        sendAuth();
    }

    /**
     * Only the connecting flag is cleared. isConnected is left as it was, and the reconnection
     * settings from createOption keep retrying.
     */
    protected void onConnectError(Object... args) {
        Log.e(TAG, "connect error");
        connecting.set(false);
    }

    /**
     * connecting is left unchanged, so a connect call in progress still blocks a second one.
     */
    protected void onDisconnect(Object... args) {
        Log.i(TAG, "onDisconnect");
        isConnected.set(false);
    }

    /**
     * Only the first event argument is parsed. A bad payload gives an empty list, which is still
     * passed to the handler.
     */
    protected void onMessage(Object... args) {
        Log.d(TAG, "on received msg");
        if (args.length > 0) {
            List<MessageData> messageData = parseMessage(args[0]);
            Log.d(TAG, "received message count " + messageData.size());
            if (messageHandler != null) {
                messageHandler.onMessage(messageData);
            }
        }
    }

    /**
     * Success is decided by ResponseData.isSuccess on the parsed code. Unparsable data becomes
     * code -1, with the exception text as the error passed to onAuthError.
     */
    protected void onAuth(Object... args)
    {
        Log.d(TAG, "onAuthMessage");
        if (args.length > 0) {
            ResponseData<String> auth = parseAuth(args[0]);
            if (auth.isSuccess()) {
                Log.i(TAG, "auth success");
                if (messageHandler != null) {
                    messageHandler.onAuthSuccess();
                }
            } else {
                Log.e(TAG, "auth error " + auth.getMessage());
                if (messageHandler != null) {
                    messageHandler.onAuthError(auth.getMessage());
                }
            }
        } else {
            Log.e(TAG, "onAuth received empty message");
        }
    }

    protected void onHeartBeat(Object... args)
    {
        Log.d(TAG, "onHeartBeat");
    }



    /**
     * Retry delays start at 1000 ms and grow to at most 60000 ms. The attempt count is
     * Integer.MAX_VALUE, and only the websocket transport is allowed.
     */
    protected IO.Options createOption()
    {
        IO.Options options = new IO.Options();
        options.reconnection = true;
        options.reconnectionAttempts = Integer.MAX_VALUE;
        options.reconnectionDelay = 1000L;
        options.reconnectionDelayMax = 60000L;
        options.transports = new String[]{"websocket"};
        return options;
    }

    /**
     * Expects {code, msg, data:[{wordId, params:[...], time}]}. A missing code reads as -1 and
     * returns an empty list. For example,
     * {"code":0,"data":[{"wordId":12,"params":["a",3],"time":5}]} yields one MessageData with id
     * "12", params ["a",3] and time 5.
     */
    protected List<MessageData> parseMessage(Object data)
    {
        List<MessageData> result = new ArrayList<>();
        String jsonString = data.toString();
        try {
            JSONObject responseObject = new JSONObject(jsonString);
            int code = responseObject.optInt("code", -1);
            String msg = responseObject.optString("msg", "");
            if (code != 0) {
                Log.e(TAG, "response error " + msg);
                return result;
            }
            JSONArray jsonArray = responseObject.optJSONArray("data");
            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.length();i++)
                {
                    // If an element is not an object, this throws and the catch below ends the
                    // loop. Entries parsed before it are still returned.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    long time = jsonObject.optLong("time", 0);
                    long wordId = jsonObject.optLong("wordId", -1);
                    JSONArray params = jsonObject.optJSONArray("params");
                    // An entry without wordId or without a params array is skipped, while later
                    // entries are still read.
                    if (wordId != -1 && params != null)
                    {
                       List<Object> paramList = new ArrayList<>();
                       for(int j = 0; j < params.length(); j++){
                           paramList.add(params.get(j));
                       }
                       Object[] array = paramList.toArray();
                       // The numeric wordId is stored as a string, which is how SocketService
                       // passes it to LanguageWord.format.
                       result.add(new MessageData(String.valueOf(wordId), array , time));
                       Log.d(TAG, "received wordId "  + wordId);
                       Log.d(TAG, "Message time: " + time);
                    }
                    else {
                        Log.e(TAG, "error message data");
                    }
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage(), e);
        }
        return result;
    }

    protected ResponseData<String> parseAuth(Object data)
    {
        ResponseData<String> responseData = new ResponseData<>();
        try {
            String jsonString = data.toString();
            JSONObject responseObject = new JSONObject(jsonString);
            int code = responseObject.optInt("code", -1);
            String msg = responseObject.optString("msg", "");
            responseData.setCode(code);
            responseData.setMessage(msg);
        }catch (Exception e) {
            responseData.setCode(-1);
            responseData.setMessage(e.getMessage());
            Log.e(TAG, "Error: " + e.getMessage(), e);
        }
        return responseData;
    }

    public boolean socketIsConnect() {
        return isConnected.get();
    }

    public boolean socketIsConnecting() {
        return connecting.get();
    }
}
