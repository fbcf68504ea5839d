package com.miretix.jacarandafm.newsfeed.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Locale;

/**
 * The News Page object (it's the body of the news story).
 */
public class NewsPage {
	/**
	 * News page author.
	 */
	@SerializedName("author")
	public String author;

	/**
	 * News page id.
	 */
	@SerializedName("id")
	public int id;

	/**
	 * News page images.
	 */
	@SerializedName("images")
	public NewsPageImages images;

	/**
	 * News page published time.
	 */
	@SerializedName("published")
	public Date published;

	/**
	 * News page summary.
	 */
	@SerializedName("summary")
	public String summary;

	/**
	 * News page title.
	 */
	@SerializedName("title")
	public String title;

	/**
	 * News page url.
	 */
	@SerializedName("url")
	public String url;

	/**
	 * Gets the image url based on the device density.
	 *
	 * @param densityName densityName
	 * @return image url based on the density name
	 */
	public String getImageUrlByDensity(String densityName) {
		String url;
		// A null densityName throws here, because a switch on a String calls hashCode on it.
		switch (densityName) {
			case "mdpi":
				url = images.mdpiUrl;
				break;
			case "hdpi":
				url = images.hdpiUrl;
				break;
			case "xhdpi":
				url = images.xhdpiUrl;
				break;
			case "xxhdpi":
			// xxxhdpi shares the xxhdpi URL, since there is no xxxhdpi field.
			case "xxxhdpi":
				url = images.xxhdpiUrl;
				break;
			default:
				// Any unrecognised density, ldpi included, falls back to the ldpi URL.
				url = images.ldpiUrl;
				break;
		}
		return url;
	}

	/**
	 * The image of the hero View for  the News feed.
	 *
	 * @return the large Image
	 */
	public String getHeroImage() {
		// Throws if images is null.
		return images.largeUrl;
	}

	/**
	 * Returns the summary with leading and trailing whitespace removed.
	 *
	 * @return sanitized summary
	 */
	public String getSanitizedSummary() {
		// Null or empty summaries are returned unchanged.
		return !TextUtils.isEmpty(summary) ? summary.trim() : summary;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "newsPage { author=[%s] id=[%d] %s published=[%s] summary=[%s] title=[%s] url=[%s] }", author, id, images, published, summary, title, url);
	}

	@Override
	public boolean equals(Object object) {
		// The class must match exactly, so subclasses never equal a NewsPage.
		if (object != null && object.getClass() == this.getClass()) {
			// Pages count as equal when they share an id, whatever their other fields hold.
			// hashCode is not overridden, so hash-based collections do not apply this equality.
			return ((NewsPage) object).id == id;
		}
		return false;
	}
}
