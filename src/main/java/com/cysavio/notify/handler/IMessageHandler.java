/*
 * A callback contract for a message connection: batches of received messages, connect and
 * disconnect events, and authentication results with error codes.
 */
package com.cysavio.notify.handler;

import com.cysavio.notify.data.MessageData;

import java.util.List;

public interface IMessageHandler {
    void onMessage(List<MessageData> messageDatas);
    void onConnectSuccess();
    void onConnectError(String errorCode);
    void onDisConnect();

    void onAuthSuccess();
    void onAuthError(String errorCode);
}
