package com.quatevan.applefaces.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.quatevan.applefaces.R;

import java.io.UnsupportedEncodingException;

/**
 * Helpers that every screen shares.
 */
public class cCommonUtil {
	private static final String PREFERENCES_NAME = "applefaces";

	/** Index 0 is the width and 1 the height, in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/** The exit prompt: confirm closes the screen, and with it the app; cancel leaves it open. */
	public static void logoutAlerter(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.msg_logout_confirmation_title)
				.setMessage(R.string.msg_logout_confirmation)
				.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/** Shows a toast; from a worker thread it is posted to the main thread. */
	public static void makeTextAndShow(final Context context, final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] base64DecodeToBytes(String data) throws UnsupportedEncodingException {
		return Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT);
	}

	public static String GetAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The app's preferences, where "registerid" and the terms choice live. */
	public static SharedPreferences getAppPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
