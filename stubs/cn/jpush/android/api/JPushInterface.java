/*
 * Stand-in for the JPush Android client's JPushInterface (a push service), which no registry here
 * serves. It is not the push service: init registers this device with a registration id that it
 * keeps on the device.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
	private static final String TAG = "JPush";
	private static final String KEY_REG_ID = "registrationId";
	private static boolean debugMode;

	public static void setDebugMode(boolean enable) {
		debugMode = enable;
	}

	/** Registers this device: the first call makes the registration id, later calls keep it. */
	public static void init(Context context) {
		SharedPreferences prefs = getPreferences(context);
		if (!prefs.contains(KEY_REG_ID)) {
			prefs.edit().putString(KEY_REG_ID, UUID.randomUUID().toString().replace("-", "")).commit();
		}
		if (debugMode) {
			Log.d(TAG, "registered " + prefs.getString(KEY_REG_ID, ""));
		}
	}

	/** The registration id, or "" before init. */
	public static String getRegistrationID(Context context) {
		return getPreferences(context).getString(KEY_REG_ID, "");
	}

	/** The client's usage statistics are not kept by the stand-in. */
	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("cn.jpush.android", Context.MODE_PRIVATE);
	}
}
