package com.quatevan.applefaces.classes;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The application object: state that every screen shares. The terms choice lives in the app's
 * preferences, so it outlives the process.
 */
public class cGlobalVariable extends Application {
	/** The GCM sender id (the push project's number): a setting. */
	private static final String SENDER_ID = "000000000000";
	private static final String PREF_LEAGL = "leagl";

	public cLanguage language = cLanguage.ENGLISH;
	public boolean isGCMEnable = true;
	public cResult latestResult;
	private String androidID = "";
	private String registerID = "";

	/** The language code sent with each upload. */
	public String LanguageString(cLanguage language) {
		switch (language) {
		case TRADITIONAL_CHINESE:
			return "zh-TW";
		case SIMPLIFIED_CHINESE:
			return "zh-CN";
		default:
			return "en";
		}
	}

	public String getAndroidID() {
		return androidID;
	}

	public void setAndroidID(String androidID) {
		this.androidID = androidID;
	}

	public String getSenderID() {
		return SENDER_ID;
	}

	/** The manifest's versionName. */
	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	public String getRegisterID() {
		return registerID;
	}

	public void setRegisterID(String registerID) {
		this.registerID = registerID;
	}

	public boolean getLeaglStatus() {
		return cCommonUtil.getAppPreferences(this).getBoolean(PREF_LEAGL, false);
	}

	public void setLeaglStatus(boolean status) {
		cCommonUtil.getAppPreferences(this).edit().putBoolean(PREF_LEAGL, status).commit();
	}
}
