/*
 * Lets a Unity game control notifications through static calls. It asks for and checks the
 * notification permission, opens the system notification settings, saves settings and the push id
 * in shared preferences, and sends start, stop and language-update intents to SocketService. init
 * should run first: it saves the channel text, API host and word files, and registers one
 * MessageReceiver for SocketService broadcasts. The login, logout and language calls do nothing to
 * the service without the permission.
 */
package com.cysavio.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;
import com.cysavio.notify.data.SharedPreferencesUtil;
import com.cysavio.notify.word.LanguageManager;

public class UnityAdapter {
    /**
     * This receiver is shared by init and loginOut. A null value means no receiver is registered,
     * which keeps init from registering a second one.
     */
    private static MessageReceiver messageReceiver;
    /**
     * The permission result comes back to the Activity's onRequestPermissionsResult under this
     * request code.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 100;
    private static final String TAG = "UnityAdapter";

    public static void requestPermissions(Activity context) {
        Log.d(TAG, "requestPermissions call");
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are never
        // prompted. If the permission is already granted, nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    public static boolean hasNotifyPermission(Activity context) {
        // Below API 33 this returns true without any check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    public static void openNotificationSettings(final Activity context) {
        final Intent intent = new Intent();
        // API 26 and later open the app's own notification page by package name. Older versions
        // open the app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 适用于 Android 8.0 及以上
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            // 适用于 Android 7.1 及以下
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // The start is posted to the UI thread so that any thread can call this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.runOnUiThread(() -> context.startActivity(intent));
    }
    /**
     * This loads the default language's words and saves the channel name, description, API host,
     * language and word path under the keys that later calls read. It always returns true.
     */
    public static boolean  init(String defaultLanguage, String languageDir, String channelName, String channelDes, String apiHost, Activity context) {
        Log.d(TAG, "init call ");
        LanguageManager.getInstance().loadWord(defaultLanguage, languageDir);
        SharedPreferencesUtil.setString("title", channelName, context);
        SharedPreferencesUtil.setString("serviceContent", channelDes, context);
        SharedPreferencesUtil.setString("notifyUrl", apiHost, context);
        SharedPreferencesUtil.setString("language", defaultLanguage, context);
        SharedPreferencesUtil.setString("wordPath", languageDir, context);

        // Registration happens on the UI thread, so it may finish after init returns. The null
        // check keeps repeated init calls to a single receiver.
        context.runOnUiThread(() -> {
            if (messageReceiver == null) {
                messageReceiver = new MessageReceiver();
                IntentFilter filter = new IntentFilter(SocketService.RECEIVER_NAME);
                LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, filter);
            }
        });
        return true;
    }

    /**
     * The overloads without an Activity use UnityPlayer.currentActivity.
     */
    public static void updateLanguage(String language, String wordPath) {
        updateLanguage(language, wordPath, UnityPlayer.currentActivity);
    }

    public static void updateLanguage(String language, String wordPath, Activity context) {
        Log.d(TAG, "updateLanguage call");
        // Both preferences are written before the permission check, so the choice is kept even
        // when the service is not told.
        SharedPreferencesUtil.setString("language", language, context);
        SharedPreferencesUtil.setString("wordPath", wordPath, context);
        if (!hasNotifyPermission(context)) {
            Log.i(TAG, "not have notify permission");
            return;
        }
        context.runOnUiThread(()->{
            Intent serviceIntent = new Intent(context, SocketService.class);
            serviceIntent.setAction(SocketService.ACTION_UPDATE_LANGUAGE);
            context.startService(serviceIntent);
        });
    }
    public static void loginSuccess(String pushId) {
        loginSuccess(pushId, UnityPlayer.currentActivity);
    }
    public static void loginSuccess(String pushId, Activity context) {

        Log.d(TAG, "loginSuccess call");
        // The push id is saved as "token" even without the permission. Only the ACTION_START
        // intent depends on the permission.
        SharedPreferencesUtil.setString("token", pushId, context);
        if (!hasNotifyPermission(context)) {
            Log.i(TAG, "not have notify permission");
            return;
        }
        context.runOnUiThread(()-> {
            Log.d(TAG, "do start service");
            Intent serviceIntent = new Intent(context, SocketService.class);
            serviceIntent.setAction(SocketService.ACTION_START);
            context.startService(serviceIntent);
        });

    }

    public static void loginOut() {
        loginOut(UnityPlayer.currentActivity);
    }
    /**
     * This sends ACTION_STOP and drops the receiver, so init must run again before broadcasts
     * reach MessageReceiver.
     */
    public static void loginOut(Activity context){
        if (!hasNotifyPermission(context)) {
            Log.i(TAG, "not have notify permission");
            return;
        }
        context.runOnUiThread(()-> {
            Intent serviceIntent = new Intent(context, SocketService.class);
            serviceIntent.setAction(SocketService.ACTION_STOP);
            context.startService(serviceIntent);
            if (messageReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
                messageReceiver = null;
            }
        });
    }
    public static void onMessage(String msg) {
        Log.d(TAG, "onMessage call");
        Log.d(TAG, "onMessage " + msg);
        // Passes msg unchanged to the OnMessage method of the Unity object "ZSDKCallbackObject".
        UnityPlayer.UnitySendMessage("ZSDKCallbackObject", "OnMessage", msg);
    }

    /**
     * Only the exact stored string "1" counts as on. A missing key reads back as "", which gives
     * false.
     */
    public static boolean isOpenBackSet(Context ctx){
        String value = SharedPreferencesUtil.getString("backSet", ctx);
        if (value == null || value.isEmpty()) {
            return false;
        }
        return value.contentEquals("1");
    }
    public static void backSet(boolean open, Activity context) {
        // The old state is read before the write so that a change can be detected. For example,
        // with no flag stored and open true, isSet is false, "1" is saved and the service
        // restarts. A second backSet(true) writes again, then returns.
        boolean isSet = isOpenBackSet(context);
        if (open) {
            SharedPreferencesUtil.setString("backSet", "1", context);
        }else{
            SharedPreferencesUtil.delKey("backSet", context);
        }
        if (isSet == open){
            return;
        }

        // On a change, the service is stopped now. It is started again with ACTION_START 3000 ms
        // later on the main looper.
        context.runOnUiThread(()-> {
            Intent serviceIntent = new Intent(context, SocketService.class);
            serviceIntent.setAction(SocketService.ACTION_START);
            context.stopService(serviceIntent);
        });

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(()->{
            Intent serviceIntent = new Intent(context, SocketService.class);
            serviceIntent.setAction(SocketService.ACTION_START);
            context.startService(serviceIntent);
        }, 3000); // 延迟时间，单位：毫秒
    }

}
