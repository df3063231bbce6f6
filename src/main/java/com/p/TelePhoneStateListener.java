/*
 * Turns signal-strength changes into a level from 0 to 5 and reports it as "gsm" to
 * NativeTools.refreshSemaphoreInfo. The network type, taken from the TelephonyManager of
 * UnityPlayer.currentActivity, chooses the source. On LTE it is a token of SignalStrength's text,
 * and otherwise it is the GSM ASU value. isWiFiActive is a separate check for a connected network
 * named WIFI.
 */
package com.p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class TelePhoneStateListener extends PhoneStateListener{
	@Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        String result = signalStrength.toString();
        String[] parts = result.split(" ");
        int dbm = 0;
        // Needs UnityPlayer.currentActivity to be set whenever this callback fires.
        int networkType = ((TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        if(networkType == TelephonyManager.NETWORK_TYPE_LTE) {
        	// On LTE the value is taken from the ninth space-separated token of SignalStrength's
        	// text and converted like an ASU value. A text of another layout has no such number,
        	// and counts as unknown (99).
        	try {
        		dbm = Integer.parseInt(parts[8]);
        	} catch (RuntimeException e) {
        		dbm = 99;
        	}
        	dbm = 2 * dbm - 113; // [-113, -51]
        }else{
        	dbm = signalStrength.getGsmSignalStrength();
            // Unknown (99) becomes the lowest dBm, which gives level 0 below.
            dbm = 99 != dbm ? dbm * 2 - 113 : -113;
        }
        // Adding 113 and halving turns dBm back into ASU, so the thresholds below are ASU values.
        // Example: ASU 10 gives -93 dBm, which maps back to 10 and level 3.
        dbm += 113;
        dbm /= 2;
        int signalLevel = 0;
        // ASU values 0 to 2 stay at level 0. An LTE value of 99, including a parse failure, maps
        // back to 99 and also stays at 0.
        if(dbm > 2 && dbm != 99){
        	if(dbm >= 17){
        		signalLevel = 5;
        	}else if(dbm >= 12)
        		signalLevel = 4;
        	else if(dbm >= 8)
        		signalLevel = 3;
        	else if(dbm >= 5)
        		signalLevel = 2;
        	else
        		signalLevel = 1;
        }
        NativeTools.refreshSemaphoreInfo("gsm" , signalLevel);
    }
    
    public boolean isWiFiActive(Context inContext) {
    	ConnectivityManager connectivity = (ConnectivityManager)inContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivity != null) {
    		NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		if (info != null) {
    			for (int i = 0; i < info.length; i++) {
    				// A network counts only if its type name is exactly "WIFI" and it is
    				// connected. With no ConnectivityManager or no network list, the result is
    				// false.
    				if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
}
