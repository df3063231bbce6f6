/*
 * Keeps a short, persisted record of recent validation failures and uses it to decide whether
 * another local attempt is allowed, and also runs a remote check before a validation-number
 * request is sent. The shared static state is the errors list, succTime, the pending request in
 * sendVaildInfo and the isLoad flag. checkNativeVaild loads the stored record once. pushVaildError
 * and vaildSucc then change it, and each change is written back through refreshData to the
 * "vaildss" preferences. Every storage call goes through UnityPlayer.currentActivity, so an
 * activity must exist before any of them runs.
 */
package com.cysavio.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;
import com.cysavio.bi.MobileTools;
import com.cysavio.http.HTTPSyncResponse;
import com.cysavio.http.HTTPTools;
import com.cysavio.json.MJsonArray;
import com.cysavio.json.MJsonObject;

import java.util.ArrayList;

public class VaildUtils {
	/**
	 * One recorded failure: a time in milliseconds and an error id, stored as "time" and "id" in
	 * the persisted JSON.
	 */
	public static class VaildError{
		private long errorTime;
		private int errID;
		
		public VaildError(long errorTime, int errID) {
			super();
			this.errorTime = errorTime;
			this.errID = errID;
		}
		public long getErrorTime() {
			return errorTime;
		}
		public void setErrorTime(long errorTime) {
			this.errorTime = errorTime;
		}
		public int getErrID() {
			return errID;
		}
		public void setErrID(int errID) {
			this.errID = errID;
		}
	}
	
	/**
	 * Oldest entry sits at index 0 and the newest at the end, because pushVaildError appends and
	 * drops index 0.
	 */
	public static ArrayList<VaildError> errors = new ArrayList<VaildError>();//最多长度不超过5
	/**
	 * Set to the current time by vaildSucc. refreshData writes 0 when this is not positive.
	 */
	public static long succTime;
	
	
	/**
	 * The 60-second window is measured only from the newest error. For example, with five errors
	 * and the last one 30 s old, the result is false. If the last one is 61 s old, the list is
	 * cleared, persisted and the result is true.
	 */
	public static boolean checkNativeVaild() {
		getDataToMemeroy();
		
		if (errors.size() > 0) {
			VaildError end = errors.get(errors.size() - 1);
			if (end != null) {
				//当前时间-end的时间大于60秒, 重置errors
				if (System.currentTimeMillis() - end.getErrorTime() > 60000) {
					errors.clear();
					refreshData();
					return true;
				}
				
				if (errors.size() >= 5) {
					return false;
				}
			}
		}

		return true;
	}
	
	static MJsonObject sendVaildInfo;
	/**
	 * Only one check runs at a time. While sendVaildInfo is non-null, further calls return without
	 * sending; it is cleared after forwarding (status != 1), when the check gets no answer, in
	 * vaildSucc, or when the dialog closes.
	 */
	public static void checkRemoteVaild(MJsonObject json) {
		if (sendVaildInfo != null) {
			return;
		}
		
		sendVaildInfo = json;
		HTTPTools.sendPost("plat_url", "check_register_vaild_req", new MJsonObject(), new HTTPSyncResponse() {
			@Override
			public void action(MJsonObject json) {
				// With no usable answer the guard is cleared so a later check can send again, and
				// the client gets rs "-3" as a string.
				if (json == null || json.isNull()) {
					sendVaildInfo = null;
					MJsonObject temp = new MJsonObject();
					temp.put("uri", "sGetNewTokenCall");
					temp.put("rs", "-3");
					SDKManager.sendMessageToClinet(temp);
					return;
				}
				// Status 1 reports -40031 and opens the dialog, leaving sendVaildInfo set so
				// vaildSucc can forward it later.
				int status = json.getInt("register_vaild_status");
				if (status == 1) {
					MJsonObject tempMessage = new MJsonObject();
					tempMessage.put("uri", "sGetRegisterVaildNumCall");
					tempMessage.put("rs", -40031);
					SDKManager.sendMessageToClinet(tempMessage);
					
					// The HTTP callback runs on an OkHttp worker thread, so the dialog has to be
					// posted to the UI thread.
					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showVaildDialog(UnityPlayer.currentActivity);
						}
					});
				}else {
					// sendVaildInfo must be read before it is nulled.
					sendVaildNum(sendVaildInfo);
					sendVaildInfo = null;
				}
			}
		});
	}
	
	/**
	 * Adds deviceId to the caller's object itself, then posts it. Any parsed response goes to the
	 * client unchanged.
	 */
	public static void sendVaildNum(MJsonObject json) {
		if (json == null) {
			return;
		}
		
		json.put("deviceId", MobileTools.getDeviceID(UnityPlayer.currentActivity));
		
		HTTPTools.sendPost("plat_url", "get_register_Vaild_num_req", json, new HTTPSyncResponse() {
			@Override
			public void action(MJsonObject json) {
				if (json == null || json.isNull()) {
					MJsonObject temp = new MJsonObject();
					temp.put("uri", "sGetNewTokenCall");
					temp.put("rs", "-3");
					SDKManager.sendMessageToClinet(temp);
					return;
				}
				SDKManager.sendMessageToClinet(json);
			}
		});
	}
	
	public static void showVaildDialog(Context ctx) {
		VaildDialog.showSinglePayDialog(ctx);
	}
	
	/**
	 * Example: five errors with the newest 10 s old drops index 0 and appends, leaving five. If
	 * the newest is over 60 s old, the list is cleared first and ends with one entry.
	 */
	public static void pushVaildError(long etime, int errID) {
		if (errors.size() >= 1) {
			VaildError end = errors.get(errors.size() - 1);
			if (System.currentTimeMillis() - end.getErrorTime() > 60000) {
				errors.clear();
			}
		}
		
		
		if (errors.size() >= 5) {
			//不可能等于6，肯定小于等于5
			errors.remove(0);
		}

		errors.add(new VaildError(etime, errID));
		refreshData();
	}
	
	/**
	 * Clears the errors, then releases any request that checkRemoteVaild held back while the
	 * dialog was open.
	 */
	public static void vaildSucc() {
		succTime = System.currentTimeMillis();
		errors.clear();
		refreshData();
		if (sendVaildInfo != null) {
			sendVaildNum(sendVaildInfo);
			sendVaildInfo = null;
		}
	}
	
	/**
	 * isLoad is set before reading, so a missing or empty store still counts as loaded and is
	 * never re-read. Stored entries are appended to whatever is already in errors.
	 */
	public static void getDataToMemeroy() {
		if (isLoad) {
			return;
		}
		
		isLoad = true;
		SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences("vaildss", Context.MODE_PRIVATE);
		
		String temp = sp.getString("vailds", null);
		if (temp == null) {
			//没数据
			return;
		}
		
		MJsonObject json = new MJsonObject(temp);
		if (json.isNull()) {
			//没数据
			return;
		}
		
		succTime = json.getLong("succTime");
		MJsonArray array = new MJsonArray(json.getArray("errors"));
		
		int len = array.length();
		for (int i=0; i<len; ++i) {
			MJsonObject ei = array.getMObj(i);
			errors.add(new VaildError(ei.getLong("time"), ei.getInt("id")));
		}
	}
	
	private static boolean isLoad = false;
	public static void refreshData() {
		MJsonObject json = new MJsonObject();
		// An empty list leaves out the "errors" key entirely. Null entries are skipped.
		if (errors.size() > 0) {
			int len = errors.size();
			MJsonArray array = new MJsonArray();
			for (int i=0; i<len; ++i) {
				VaildError error = errors.get(i);
				if (error != null) {
					MJsonObject obj = new MJsonObject();
					obj.put("time", error.getErrorTime());
					obj.put("id", error.getErrID());
					array.put(obj);
				}
			}
			json.put("errors", array);
		}
		
		if (succTime > 0) {
			json.put("succTime", succTime);
		}else {
			json.put("succTime", 0);
		}
		
		SharedPreferences sp = UnityPlayer.currentActivity.getSharedPreferences("vaildss", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString("vailds", json.toString());
		// commit writes synchronously on the calling thread.
		e.commit();
	}
}
