package com.quarovel.adviqo.adviqo_android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quarovel.adviqo.adviqo_android.app.AQApp;

import java.util.Map;

/**
 * Class for saving push related counters and settings
 */
public class PushPreferences {

	private static final String KEY_SETTINGS_PUSH = "settings_push";

	public static final String KEY_MESSAGE_RECEIVED = "msg_received";
	public static final String KEY_MISSED_CALL = "call_missed";

	/**
	 * All push counters live in the private "push_prefs" file, read through the application
	 * instance.
	 */
	public static SharedPreferences getPrefs() {
		Context appContext = AQApp.getInstance();
		return appContext.getSharedPreferences("push_prefs", Context.MODE_PRIVATE);
	}

	public static void clearAllPushPrefs() {
		getPrefs().edit().clear().commit();
	}

	/**
	 * Recomputes the total unread chat count as the sum of all "msg_received_<id>" entries; each
	 * such value must be stored as an int or the cast fails.
	 */
	private static void updateChatBadge() {
		SharedPreferences prefs = getPrefs();
		int count = 0;
		Map<String, ?> key_map = prefs.getAll();
		for(String key: key_map.keySet()) {
			if(key.startsWith(KEY_MESSAGE_RECEIVED+"_")){
				count = count + (Integer)key_map.get(key);
			}
		}

		prefs.edit().putInt(KEY_MESSAGE_RECEIVED, count).commit();
	}

	public static void updateChatCount(String userObjectId) {
		int newReceived;
		SharedPreferences prefs = getPrefs();
		// Per-sender key is "msg_received_<id>"; a null id gives the key "msg_received_null".
		newReceived = prefs.getInt(new StringBuilder(KEY_MESSAGE_RECEIVED).append("_").append(userObjectId).toString(), 0) + 1;
		prefs.edit().putInt(new StringBuilder(KEY_MESSAGE_RECEIVED).append("_").append(userObjectId).toString(), newReceived).commit();
		// The total is recomputed after each per-sender change so the two stay in step; both
		// writes use commit, so they are done when this returns.
		updateChatBadge();
	}

	public static void clearChatCount(String userObjectId) {
		SharedPreferences prefs = getPrefs();
		prefs.edit().putInt(new StringBuilder(KEY_MESSAGE_RECEIVED).append("_").append(userObjectId).toString(), 0).commit();
		updateChatBadge();
	}

	public static void updateCallBadge() {
		SharedPreferences prefs = getPrefs();
		int newReceived = prefs.getInt(KEY_MISSED_CALL, 0) + 1;
		// Uses apply, so the write is asynchronous, unlike the chat counters.
		prefs.edit().putInt(KEY_MISSED_CALL, newReceived).apply();
	}

	public static void clearCallBadge() {
		SharedPreferences prefs = getPrefs();
		prefs.edit().putInt(KEY_MISSED_CALL, 0).apply();
	}

	public static int getCallBadge() {
		return getPrefs().getInt(KEY_MISSED_CALL, 0);
	}

	/**
	 * Per-user missed calls are counted apart and are not added into the call badge total.
	 */
	public static void updateCallCount(String userObjectId){
		SharedPreferences prefs = getPrefs();
		int newReceived = prefs.getInt(KEY_MISSED_CALL+"_"+userObjectId, 0) + 1;
		prefs.edit().putInt(KEY_MISSED_CALL+"_"+userObjectId, newReceived).apply();
	}

	public static int getChatBudge() {
		return getPrefs().getInt(KEY_MESSAGE_RECEIVED, 0);
	}

	/**
	 * get chat badge count for reader
	 * @param objectID
	 * @return reader badge count
	 */
	public static int getChatBudge(String objectID) {
		// An empty or null id yields 0 rather than reading "msg_received_".
		if( !TextUtils.isEmpty(objectID) )
			return getPrefs().getInt(KEY_MESSAGE_RECEIVED+"_"+objectID, 0);
		else
			return 0;
	}

	/**
	 * Check whether push is enabled for the given id
	 * @param objectID id of the push setting
	 * @return true/false, if push is enabled/disabled, true by default
	 */
	public static boolean getPushEnabled(int objectID) {
		SharedPreferences prefs = getPrefs();
		// Push is on by default until setPushEnabled stores false for this id.
		return prefs.getBoolean(KEY_SETTINGS_PUSH+"_"+String.valueOf(objectID), true);
	}

	/**
	 * enable or disable push for the given id
	 * @param readerID	id of the push setting
	 * @param enabled	true/false
	 */
	public static void setPushEnabled(int readerID, boolean enabled) {
		SharedPreferences prefs = getPrefs();
		prefs.edit().putBoolean(KEY_SETTINGS_PUSH+"_"+String.valueOf(readerID), enabled).apply();
	}

}
