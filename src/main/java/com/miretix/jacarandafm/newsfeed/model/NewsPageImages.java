package com.miretix.jacarandafm.newsfeed.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Images object for the NewsPage.
 */
public class NewsPageImages {
	/**
	 * Image url for Low density screen ldpi.
	 */
	@SerializedName("android_ldpi")
	public String ldpiUrl;


	/**
	 * Image url for medium density screen mdpi.
	 */
	@SerializedName("android_mdpi")
	public String mdpiUrl;

	/**
	 * Image url for high density screen hdpi.
	 */
	@SerializedName("android_hdpi")
	public String hdpiUrl;

	/**
	 * Image url for extra high density screen xhdpi.
	 */
	@SerializedName("android_xhdpi")
	public String xhdpiUrl;

	/**
	 * Image url for extra high density screen xxhdpi.
	 */
	@SerializedName("android_xxhdpi")
	public String xxhdpiUrl;

	/**
	 * The large image.
	 */
	@SerializedName("android_large")
	public String largeUrl;

	/**
	 * The iOS image url.
	 */
	@SerializedName("ios")
	public String iosUrl;

	@Override
	public String toString() {
		// The text has no closing brace, and NewsPage.toString inserts it between its own fields.
		return String.format("images { ldpiUrl=[%s] mdpiUrl=[%s] hdpiUrl=[%s] xhdpiUrl=[%s] xxhdpiUrl=[%s] largeUrl=[%s], iosUrl=[%s]", ldpiUrl, mdpiUrl, hdpiUrl, xhdpiUrl, xxhdpiUrl, largeUrl, iosUrl);
	}
}
