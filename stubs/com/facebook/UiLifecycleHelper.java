/*
 * Stand-in for the Facebook Android SDK's UiLifecycleHelper, which no registry here serves. It
 * keeps the share that was sent to the Facebook app across the activity's lifecycle and hands the
 * app's answer to the callback. There is no Facebook sign-in here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

import java.util.UUID;

public class UiLifecycleHelper {
	private static final String KEY_CALL_ID = "com.facebook.UiLifecycleHelper.callId";
	private static final String KEY_REQUEST_CODE = "com.facebook.UiLifecycleHelper.requestCode";
	private FacebookDialog.PendingCall pendingCall;

	/** The session callback is not used: the stand-in has no sign-in. */
	public UiLifecycleHelper(Activity activity, Object sessionCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CALL_ID)) {
			pendingCall = new FacebookDialog.PendingCall(
					UUID.fromString(savedInstanceState.getString(KEY_CALL_ID)),
					savedInstanceState.getInt(KEY_REQUEST_CODE));
		}
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null) {
			outState.putString(KEY_CALL_ID, pendingCall.getCallId().toString());
			outState.putInt(KEY_REQUEST_CODE, pendingCall.getRequestCode());
		}
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	/** Hands the Facebook app's answer for the tracked share to the callback. */
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			FacebookDialog.Callback callback) {
		if (pendingCall == null || requestCode != pendingCall.getRequestCode()) {
			return;
		}
		FacebookDialog.PendingCall call = pendingCall;
		pendingCall = null;
		Bundle extras = data != null ? data.getExtras() : null;
		if (resultCode == Activity.RESULT_OK) {
			callback.onComplete(call, extras);
		} else {
			callback.onError(call, new Exception("share not completed: " + resultCode), extras);
		}
	}
}
