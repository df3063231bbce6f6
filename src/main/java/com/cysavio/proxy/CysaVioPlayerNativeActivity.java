/*
 * Adds device-state hooks to the Unity player activity. On create it registers a battery-change
 * receiver and a signal-strength listener, and on destroy it removes both. When the user leaves
 * for home, it calls SDKManager.onHome.
 */
package com.cysavio.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cysavio.core.SDKManager;
import com.p.BatteryBroadcastReciver;
import com.p.TelePhoneStateListener;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: the game's player, which also reports battery and signal changes to the
 * game and tells the SDK when the user leaves for home.
 */
public class CysaVioPlayerNativeActivity extends UnityPlayerActivity {
    private BatteryBroadcastReciver batteryReceiver;
    private TelePhoneStateListener phoneStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        batteryReceiver = new BatteryBroadcastReciver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state as soon as it registers.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        phoneStateListener = new TelePhoneStateListener();
        telephony().listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    protected void onDestroy() {
        // The receiver has to be unregistered here; Android reports a receiver still registered at
        // destroy as leaked.
        unregisterReceiver(batteryReceiver);
        telephony().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        SDKManager.onHome();
    }

    /**
     * Looked up on each call rather than stored; onCreate and onDestroy both get the service
     * through here.
     */
    private TelephonyManager telephony() {
        return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }
}
