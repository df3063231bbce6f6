package com.cysavio.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.BatteryManager;

import com.cysavio.notify.data.AssetUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        CysaVioPlayerNativeActivity act = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        assertEquals(act, UnityPlayer.currentActivity);
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_LEVEL, 55);
        i.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        act.sendBroadcast(i);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println("LOG " + item.msg);
        System.out.println("ASSET " + AssetUtils.getAssetFilePath(act, "words.txt"));
    }
}
