/*
 * Builds the URL from the HTTPS host, the fixed api/v1/news_feed path and the caller's query
 * string, then sends it through AsyncHttp. The response body decides the callback. An empty body
 * gives onSuccessful(null), and parseable JSON gives the parsed response. A parse error, an HTTP
 * error status or a failed request all give onFailed.
 */
package com.miretix.jacarandafm.newsfeed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.http.HttpRestApiCall;
import com.miretix.jacarandafm.newsfeed.callback.NewsFeedResponseCallback;
import com.miretix.jacarandafm.newsfeed.model.NewsFeedResponse;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

import java.util.Date;

/**
 * Requests a page of the news feed (/api/v1/news_feed/) and parses it into a {@link NewsFeedResponse}.
 */
public class NewsFeedRequest extends HttpRestApiCall {
    public static final String TAG = "NewsFeedRequest";
    public static final String HTTP_NEWS_FEED_PATH_SEGMENT = "news_feed";

    private static final String HTTP_API_PATH_SEGMENT = "api";
    private static final String HTTP_VERSION_PATH_SEGMENT = "v1";

    public NewsFeedRequest() {
        super(HttpScheme.Https, "www.radio-station.example");
    }

    /**
     * Performs the request with the given query (for example "limit=10&before_id=42"); an instance serves one
     * request only.
     */
    public void performRequestAsync(String queryParameters, final NewsFeedResponseCallback callback) {
        // The segments are added in this order, so the path reads /api/v1/news_feed before the
        // query is appended.
        addPathSegment(HTTP_API_PATH_SEGMENT);
        addPathSegment(HTTP_VERSION_PATH_SEGMENT);
        addPathSegment(HTTP_NEWS_FEED_PATH_SEGMENT);
        addQueryParametersFromString(queryParameters);
        final HttpUrl httpUrl = buildUrl();

        AsyncHttp.executeAsync(httpUrl, new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int httpStatusCode, String json) {
                LogUtil.d(TAG, "NewsFeedRequest completed. code=[%d] url=[%s] json=[%s]", httpStatusCode, httpUrl, json);

                // A null or empty body is treated as success with no data, so callers must handle
                // a null response.
                if (TextUtils.isEmpty(json)) {
                    LogUtil.d(TAG, "Json is null for the NewsFeed response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);
                    return;
                }

                try {
                    // The adapter parses Date fields with the news feed format; a new Gson is
                    // built for each response.
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.NEWS_FEED_FORMAT)).create();
                    callback.onSuccessful(gson.fromJson(json, NewsFeedResponse.class));
                } catch (Exception e) {
                    LogUtil.e(TAG, "Error when trying to parse the json.", e);
                    callback.onFailed();
                }
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }

            @Override
            public void onFailed(int httpStatusCode, String response) {
                // The status code and body are not used; any HTTP error ends the same way as a
                // failed request.
                callback.onFailed();
            }
        });
    }
}
