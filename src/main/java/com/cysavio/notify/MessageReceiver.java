/*
 * Receives broadcasts whose action is SocketService.RECEIVER_NAME, copies their content and time
 * extras into a JSON object and passes its text to UnityAdapter.onMessage; a null intent or any
 * other action is ignored.
 */
package com.cysavio.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // 检查接收到的 Intent 的 action
        if (SocketService.RECEIVER_NAME.equals(intent.getAction())) {
            String content = intent.getStringExtra("content");
            // A broadcast without a time extra yields 0, and that 0 is forwarded unchanged in the
            // JSON.
            long time = intent.getLongExtra("time", 0);
            Log.d(TAG, "Received message: " + content + ", Time: " + time);

            try{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", content);
                jsonObject.put("time", time);
                // Errors from building the JSON or from the adapter call are logged and dropped.
                UnityAdapter.onMessage(jsonObject.toString());
            }catch (Exception e) {
                // 记录错误信息
                Log.e(TAG, "error " + e.getMessage());
            }
        }

    }
}
