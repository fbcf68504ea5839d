package com.miretix.jacarandafm.newsfeed.model;

import java.util.ArrayList;

/**
 * This class represents the content of a news feed response.
 */
public class NewsFeedResponse {

	/**
	 * News pages.
	 */
	public ArrayList<NewsPage> pages;

	@Override
	public String toString() {
		// A null pages list is printed as "null".
		return String.format("NewsFeedResponse { %s }", pages);
	}
}
