/*
 * Stand-in for the Weibo SDK's WeiboMultiMessage (the content of a share), which no registry here
 * serves.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public ImageObject imageObject;
}
