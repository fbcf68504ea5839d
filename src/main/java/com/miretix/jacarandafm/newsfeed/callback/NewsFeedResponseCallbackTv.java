/*
 * Reports the outcome of a TV news request: a list of pages on success, or a failure with no
 * details.
 */
package com.miretix.jacarandafm.newsfeed.callback;

import com.miretix.jacarandafm.newsfeed.model.NewsPageTv;

import java.util.ArrayList;

public interface NewsFeedResponseCallbackTv {
	void onSuccessful(ArrayList<NewsPageTv> newsResponses);

	void onFailed();
}
