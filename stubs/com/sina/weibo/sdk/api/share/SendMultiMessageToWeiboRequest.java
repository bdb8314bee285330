/*
 * Stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest (a share sent to the Weibo app),
 * which no registry here serves.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
	public String transaction;
	public WeiboMultiMessage multiMessage;
}
