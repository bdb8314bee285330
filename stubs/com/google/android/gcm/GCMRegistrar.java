/*
 * Stand-in for the GCM client library's GCMRegistrar (Google Cloud Messaging), which no registry
 * here serves. It is not the push service: it makes a registration id on this device, keeps it,
 * and delivers it to the app's GCMIntentService as the platform would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_SENDER_ID = "senderId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The stand-in device always has the push service. */
	public static void checkDevice(Context context) {
	}

	/** The stand-in needs no receiver in the manifest: register() starts the service itself. */
	public static void checkManifest(Context context) {
	}

	/** The id that an earlier registration stored, or "" before one. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REG_ID, "");
	}

	/** Makes a new registration id, stores it and hands it to the package's GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		getPreferences(context).edit().putString(KEY_REG_ID, regId)
				.putString(KEY_SENDER_ID, senderIds.length > 0 ? senderIds[0] : "").commit();

		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	static String getSenderId(Context context) {
		return getPreferences(context).getString(KEY_SENDER_ID, "");
	}

	static void clearRegistrationId(Context context) {
		getPreferences(context).edit().remove(KEY_REG_ID).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
