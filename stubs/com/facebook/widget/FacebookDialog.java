/*
 * Stand-in for the Facebook Android SDK's FacebookDialog (sharing through the Facebook app), which
 * no registry here serves. It is not the Facebook service: when the Facebook app is installed, it
 * sends the share to that app's share activity and tracks the answer.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

public class FacebookDialog {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String ACTION_SHARE = "com.facebook.platform.PLATFORM_ACTIVITY";
	private static final int REQUEST_CODE = 0xface;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	/** Tells the caller how the Facebook app answered a share. */
	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A share that was sent to the Facebook app and waits for its answer. */
	public static class PendingCall {
		private final UUID callId;
		private final int requestCode;

		public PendingCall(UUID callId, int requestCode) {
			this.callId = callId;
			this.requestCode = requestCode;
		}

		public UUID getCallId() {
			return callId;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	/** True only when the Facebook app is installed. */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private final Activity activity;
	private final Bundle share;

	private FacebookDialog(Activity activity, Bundle share) {
		this.activity = activity;
		this.share = share;
	}

	/** Sends the share to the Facebook app's share activity for a result. */
	public PendingCall present() {
		PendingCall call = new PendingCall(UUID.randomUUID(), REQUEST_CODE);
		Intent intent = new Intent(ACTION_SHARE);
		intent.setPackage(FACEBOOK_PACKAGE);
		intent.putExtras(share);
		intent.putExtra("call_id", call.getCallId().toString());
		activity.startActivityForResult(intent, call.getRequestCode());
		return call;
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private final Bundle share = new Bundle();

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setPicture(String picture) {
			share.putString("picture", picture);
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			share.putString("link", link);
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			share.putString("caption", caption);
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, share);
		}
	}
}
