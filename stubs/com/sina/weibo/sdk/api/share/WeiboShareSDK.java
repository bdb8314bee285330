/*
 * Stand-in for the Weibo SDK's WeiboShareSDK (sharing through the Weibo app), which no registry
 * here serves. It is not the Weibo service: when the Weibo app is installed, a share is sent to it
 * by intent, and its reply intent is read back into a BaseResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WeiboShareSDK {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
	public static final String EXTRA_APP_KEY = "weibo_app_key";
	public static final String EXTRA_IMAGE = "weibo_image";
	public static final String EXTRA_TITLE = "weibo_title";
	public static final String EXTRA_TRANSACTION = "weibo_transaction";
	public static final String EXTRA_RESP_ERRCODE = "weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new ShareAPI(context, appKey);
	}

	private static class ShareAPI implements IWeiboShareAPI {
		private final Context context;
		private final String appKey;
		private boolean registered;

		ShareAPI(Context context, String appKey) {
			this.context = context;
			this.appKey = appKey;
		}

		@Override
		public boolean registerApp() {
			registered = appKey != null && appKey.length() > 0;
			return registered;
		}

		/** Sends the share to the Weibo app; false when the app is not registered or not installed. */
		@Override
		public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
			try {
				context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			if (!registered) {
				return false;
			}
			Intent intent = new Intent(ACTION_SHARE);
			intent.setPackage(WEIBO_PACKAGE);
			intent.putExtra(EXTRA_APP_KEY, appKey);
			intent.putExtra(EXTRA_TRANSACTION, request.transaction);
			if (request.multiMessage != null && request.multiMessage.imageObject != null) {
				intent.putExtra(EXTRA_IMAGE, request.multiMessage.imageObject.imageData);
				intent.putExtra(EXTRA_TITLE, request.multiMessage.imageObject.title);
			}
			context.startActivity(intent);
			return true;
		}

		/** Reads a reply intent into a BaseResponse for the handler; false for any other intent. */
		@Override
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
			if (intent == null || !intent.hasExtra(EXTRA_RESP_ERRCODE)) {
				return false;
			}
			BaseResponse resp = new BaseResponse();
			resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 0);
			response.onResponse(resp);
			return true;
		}
	}
}
