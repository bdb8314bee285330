/*
 * Stand-in for the Weibo SDK's IWeiboHandler, which no registry here serves.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	/** Receives the Weibo app's answer to a share. */
	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
