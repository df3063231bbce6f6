/*
 * Turns battery-changed broadcasts into a call to NativeTools.refreshPowerInfo with the charge
 * level and a status code.
 */
package com.p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryBroadcastReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            // 获取当前剩余电量百分比
            int capacity = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // Both extras default to -1 when absent, and a status of -1 falls to the default
            // branch.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Status codes sent: charging 0, full 2, discharging and not charging both 3, unknown
            // 4, anything else -1. Code 1 is never sent.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    NativeTools.refreshPowerInfo(capacity, 0);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    NativeTools.refreshPowerInfo(capacity, 3);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    NativeTools.refreshPowerInfo(capacity, 2);
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    NativeTools.refreshPowerInfo(capacity, 3);
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    NativeTools.refreshPowerInfo(capacity, 4);
                    break;
                default:
                    NativeTools.refreshPowerInfo(capacity, -1);
                    break;
            }
        }
    }
}
