package com.miretix.jacarandafm.newsfeed.callback;

import com.miretix.jacarandafm.newsfeed.model.NewsFeedResponse;

/**
 * Callback for the result of a news feed request.
 */
public interface NewsFeedResponseCallback {
	/**
	 * Called with the parsed news feed response.
	 */
	void onSuccessful(NewsFeedResponse response);

	/**
	 * Called when the request or parsing fails.
	 */
	void onFailed();
}
