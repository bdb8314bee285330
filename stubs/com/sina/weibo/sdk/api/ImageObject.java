/*
 * Stand-in for the Weibo SDK's ImageObject (an image to share on Weibo), which no registry here
 * serves.
 */
package com.sina.weibo.sdk.api;

public class ImageObject {
	public byte[] imageData;
	public String title;
}
