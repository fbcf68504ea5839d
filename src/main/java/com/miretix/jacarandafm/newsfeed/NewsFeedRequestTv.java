package com.miretix.jacarandafm.newsfeed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.http.HttpRestApiCall;
import com.miretix.jacarandafm.newsfeed.callback.NewsFeedResponseCallbackTv;
import com.miretix.jacarandafm.newsfeed.model.NewsPageTv;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Requests the TV news (/api/v1/tv_app/), a JSON array of {@link NewsPageTv}, for the cast screen.
 */
public class NewsFeedRequestTv extends HttpRestApiCall {
    public static final String TAG = "NewsFeedRequestTv";
    public static final String HTTP_TV_APP_PATH_SEGMENT = "tv_app";

    private static final String HTTP_API_PATH_SEGMENT = "api";
    private static final String HTTP_VERSION_PATH_SEGMENT = "v1";

    public NewsFeedRequestTv() {
        super(HttpScheme.Https, "www.radio-station.example");
    }

    /**
     * Performs the request with the given query (for example "limit=20"); an instance serves one request only.
     */
    public void performRequestAsync(String queryParameters, final NewsFeedResponseCallbackTv callback) {
        addPathSegment(HTTP_API_PATH_SEGMENT);
        addPathSegment(HTTP_VERSION_PATH_SEGMENT);
        addPathSegment(HTTP_TV_APP_PATH_SEGMENT);
        addQueryParametersFromString(queryParameters);
        final HttpUrl httpUrl = buildUrl();

        AsyncHttp.executeAsync(httpUrl, new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int httpStatusCode, String json) {
                LogUtil.d(TAG, "NewsFeedRequestTv completed. code=[%d] url=[%s] json=[%s]", httpStatusCode, httpUrl, json);

                try {
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.NEWS_FEED_FORMAT)).create();
                    NewsPageTv[] newsPages = gson.fromJson(json, NewsPageTv[].class);
                    callback.onSuccessful(new ArrayList<>(Arrays.asList(newsPages)));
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
                callback.onFailed();
            }
        });
    }
}
