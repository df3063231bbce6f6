/*
 * Robolectric tests of CysaVioPlayerNativeActivity and TelePhoneStateListener. Battery broadcasts
 * and signal-strength changes must reach the game as ZSDKCallbackObject.OnPowerInfo and
 * OnSemaphoreInfo lines carrying JSON, and must stop reaching it once the activity is destroyed.
 * The battery and gsm helpers build the inputs, and Game.lines() and Game.await() read back the
 * lines that arrive. The tables in the second test fix how Android battery statuses and GSM rssi
 * readings map to the codes the game gets. The last test checks Wi-Fi detection through
 * ConnectivityManager.
 */
package com.cysavio.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.cysavio.Game;
import com.p.TelePhoneStateListener;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Builds an ACTION_BATTERY_CHANGED broadcast that carries only a level and a status; the tests
     * compare the level with "capacity" and the mapped status with "status".
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /**
     * Only the GSM part carries a reading (rssi in dBm, with bit error rate and timing advance 0);
     * the CDMA, WCDMA, TD-SCDMA, LTE and NR parts are default-constructed.
     */
    private static SignalStrength gsm(int rssi) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, 0),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    @Test
    public void startReportsBatteryAndSignalToTheGame() {
        // setup() takes the activity through create, start and resume, so everything it registers
        // on those steps is in place before the broadcasts below.
        ActivityController<CysaVioPlayerNativeActivity> controller = Robolectric.buildActivity(CysaVioPlayerNativeActivity.class).setup();
        CysaVioPlayerNativeActivity activity = controller.get();
        assertEquals(activity, UnityPlayer.currentActivity);

        activity.sendBroadcast(battery(55, BatteryManager.BATTERY_STATUS_FULL));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSignalStrength(gsm(-93));
        // Exactly two lines are expected, one for the battery and one for the signal. The status 2
        // below is the code for BATTERY_STATUS_FULL, as the table in the next test also shows.
        Game.until(() -> Game.lines().size() == 2);

        assertTrue(Game.lines().contains("ZSDKCallbackObject.OnPowerInfo {\"capacity\":55,\"status\":2}"));
        assertTrue(Game.lines().contains("ZSDKCallbackObject.OnSemaphoreInfo {\"type\":\"gsm\",\"level\":3}"));

        // After destroy, the same battery broadcast and signal change must produce no line, so
        // whatever the activity registered has to be undone somewhere between pause and destroy.
        controller.pause().stop().destroy();
        ShadowLog.clear();
        activity.sendBroadcast(battery(50, BatteryManager.BATTERY_STATUS_FULL));
        shadowOf(telephony).setSignalStrength(gsm(-93));
        Game.until(() -> true);
        assertTrue(Game.lines().isEmpty());
    }

    @Test
    public void batteryStatusesAndSignalLevelsAreMapped() {
        CysaVioPlayerNativeActivity activity = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        // Each pair is an Android battery status and the code the game must get.
        // BATTERY_STATUS_FULL gives 2 in the first test, and an unlisted value such as 42 gives
        // -1.
        int[][] statuses = {
                {BatteryManager.BATTERY_STATUS_CHARGING, 0}, {BatteryManager.BATTERY_STATUS_DISCHARGING, 3},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 3}, {BatteryManager.BATTERY_STATUS_UNKNOWN, 4}, {42, -1}};
        for (int[] status : statuses) {
            ShadowLog.clear();
            activity.sendBroadcast(battery(10, status[0]));
            assertEquals("{\"capacity\":10,\"status\":" + status[1] + "}", Game.await("ZSDKCallbackObject.OnPowerInfo ").split(" ")[1]);
        }
        // rssi in dBm: asu 17 and above is 5, 12 to 16 is 4, 5 to 7 is 2, 3 to 4 is 1, 2 or less and unknown are 0.
        int[][] levels = {{-79, 5}, {-89, 4}, {-101, 2}, {-107, 1}, {-109, 0}, {Integer.MAX_VALUE, 0}};
        // Worked numbers for the table above, with asu = (dBm + 113) / 2: -79 gives 17 and level
        // 5, -89 gives 12 and 4, -101 gives 6 and 2, -107 gives 3 and 1, and -109 gives 2 and 0.
        // Integer.MAX_VALUE is an unavailable reading, so it gives 0.
        for (int[] level : levels) {
            ShadowLog.clear();
            new TelePhoneStateListener().onSignalStrengthsChanged(gsm(level[0]));
            assertEquals("{\"type\":\"gsm\",\"level\":" + level[1] + "}", Game.await("ZSDKCallbackObject.OnSemaphoreInfo ").split(" ")[1]);
        }
        // On LTE, a signal text without the old number reads as unknown.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ShadowLog.clear();
        // The -79 dBm reading gave level 5 above, but with the network type set to LTE it must
        // give 0.
        new TelePhoneStateListener().onSignalStrengthsChanged(gsm(-79));
        assertEquals("{\"type\":\"gsm\",\"level\":0}", Game.await("ZSDKCallbackObject.OnSemaphoreInfo ").split(" ")[1]);
    }

    @Test
    public void wifiIsActiveOnlyWhenConnected() {
        CysaVioPlayerNativeActivity activity = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelePhoneStateListener listener = new TelePhoneStateListener();

        // Robolectric's networks have no type name; a device's Wi-Fi says "WIFI".
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            // mTypeName is set through reflection because NetworkInfo offers no setter for it
            // here.
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        // Wi-Fi that is present but disconnected must not count as active; only the CONNECTED
        // state below does.
        assertFalse(listener.isWiFiActive(activity));

        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        assertTrue(listener.isWiFiActive(activity));
    }
}
