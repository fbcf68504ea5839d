package com.miretix.jacarandafm.newsfeed.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Image URLs for NewsPageTv; Serializable so the page can be passed whole, for example in an
 * Intent or Bundle.
 */
public class NewsPageImagesTv implements Serializable {
	/**
	 * The large image.
	 */
	@SerializedName("android_large")
	public String largeUrl;

	/**
	 * Image url for xxxhdpi screens.
	 */
	@SerializedName("android_xxxhdpi")
	public String xxxhdpiUrl;

	/**
	 * iOS large image
	 */
	@SerializedName("ios_large")
	public String iosLarge;

	/**
	 * iOS extra large image
	 */
	@SerializedName("ios_xlarge")
	public String iosXlarge;

	@Override
	public String toString() {
		return String.format("images { iosLarge=[%s] largeUrl=[%s] xxxhdpiUrl=[%s] iosXlarge=[%s]", iosLarge, largeUrl, xxxhdpiUrl, iosXlarge);
	}
}
