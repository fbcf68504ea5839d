package com.miretix.jacarandafm.newsfeed.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * The TV variant of NewsPage, with body fields and its own image set; Serializable together with
 * NewsPageImagesTv.
 */
public class NewsPageTv implements Serializable {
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
	public NewsPageImagesTv images;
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
	 * News page body
	 */
	@SerializedName("body")
	public String body;

	/**
	 * News story body in html format
	 */
	@SerializedName("body-html")
	public String htmlBody;

	/**
	 * The large image.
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
		// The class must match exactly; hashCode is not overridden to match this id-based
		// equality.
		if (object != null && object.getClass() == this.getClass()) {
			return ((NewsPageTv) object).id == id;
		}
		return false;
	}
}
