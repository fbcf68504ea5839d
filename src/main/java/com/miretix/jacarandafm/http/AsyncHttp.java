/*
 * Sends GET, form POST and DELETE requests through OkHttp without blocking, building a fresh
 * client for each request and routing every outcome through the private AsyncCallback. That
 * callback reads the body, records an analytics event whose type is inferred from the URL, and
 * then maps the result onto the caller's AsyncRequestCompletedCallback. A 2xx response with a
 * readable body goes to onSuccessful, any other status goes to onFailed(code, body), and a
 * transport error or unreadable body goes to the no-argument onFailed. OkHttp runs these callbacks
 * on its worker threads, so callers that touch views must hand off to the main thread themselves.
 */
package com.miretix.jacarandafm.http;

import android.text.TextUtils;

import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AsyncHttp {
    private static final String TAG = "AsyncHttp";

    /**
     * The convenience overloads all funnel into the HttpUrl-plus-Headers form; null Headers means
     * only OkHttp's default headers are sent.
     */
    public static void executeAsync(String url, AsyncRequestCompletedCallback callback) {
        executeAsync(url, null, callback);
    }

    public static void executeAsync(HttpUrl url, AsyncRequestCompletedCallback callback) {
        executeAsync(url, null, callback);
    }

    /**
     * The string is parsed with HttpUrl.parse, which returns null for a malformed URL instead of
     * throwing.
     */
    public static void executeAsync(String url, Headers headers, AsyncRequestCompletedCallback callback) {
        executeAsync(HttpUrl.parse(url), headers, callback);
    }

    public static void executeAsync(HttpUrl url, Headers headers, AsyncRequestCompletedCallback callback) {
        // Each call builds its own OkHttpClient with default settings.
        OkHttpClient okHttpClient = new OkHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.url(url).get();
        if (headers != null) {
            // builder.headers replaces the builder's whole header set instead of merging into it.
            builder.headers(headers);
        }

        Request request = builder.build();

        LogUtil.i(TAG, "Performing async HTTP GET request. url=[%s]", url);
        // The method name is read back from the built request, so analytics record the real verb,
        // here GET.
        okHttpClient.newCall(request).enqueue(new AsyncCallback(url, request.method(), callback));
    }

    /**
     * Sends a one-field form whose key and value are both ".", which gives the POST a non-empty
     * body without any caller data.
     */
    public static void executeAsyncPost(HttpUrl url, AsyncRequestCompletedCallback callback) {
        Map<String, String> postFields = new HashMap<>();
        postFields.put(".", ".");

        executeAsyncPost(url, postFields, null, callback);
    }

    /**
     * postFields is iterated directly, so it must be non-null; each entry becomes a URL-encoded
     * form field, and a HashMap gives no fixed field order.
     */
    public static void executeAsyncPost(HttpUrl url, Map<String, String> postFields, Headers headers,
                                        AsyncRequestCompletedCallback callback) {
        OkHttpClient okHttpClient = new OkHttpClient();

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        for (Map.Entry<String, String> entry : postFields.entrySet()) {
            formEncodingBuilder.add(entry.getKey(), entry.getValue());
        }

        RequestBody requestBody = formEncodingBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(url).post(requestBody);

        if (headers != null) {
            builder.headers(headers);
        }

        Request request = builder.build();
        LogUtil.i(TAG, "Performing async HTTP POST request. url=[%s]", url);
        okHttpClient.newCall(request).enqueue(new AsyncCallback(url, request.method(), callback));
    }

    /**
     * Same flow as the GET variant, but it sends a DELETE with no body.
     */
    public static void executeAsyncDelete(HttpUrl url, Headers headers, AsyncRequestCompletedCallback callback) {
        OkHttpClient okHttpClient = new OkHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.url(url).delete();
        if (headers != null) {
            builder.headers(headers);
        }

        Request request = builder.build();

        LogUtil.i(TAG, "Performing async HTTP DELETE request. url=[%s]", url);
        okHttpClient.newCall(request).enqueue(new AsyncCallback(url, request.method(), callback));
    }

    /**
     * Bridges OkHttp's Callback to the app's callback, keeping the URL and verb so analytics can
     * classify the request after it finishes.
     */
    private static class AsyncCallback implements Callback {
        private AsyncRequestCompletedCallback asyncRequestCompletedCallback;
        private HttpUrl url;
        private String verb;

        public AsyncCallback(HttpUrl url, String verb, AsyncRequestCompletedCallback asyncRequestCompletedCallback) {
            this.url = url;
            this.verb = verb;
            this.asyncRequestCompletedCallback = asyncRequestCompletedCallback;
        }

        @Override
        public void onFailure(Request request, IOException e) {
            // A transport failure has no status code, so -1 is recorded as the result code before
            // onFailed() runs.
            LogUtil.e(TAG, "Async HTTP request request failed. url=[%s] request=[%s]", e, url, request);
            trackResponseAnalytics(-1);
            asyncRequestCompletedCallback.onFailed();
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // Stays null if reading the body throws; the null check below then reports a failure
            // even when the status is 2xx.
            String responseString = null;
            try {
                ResponseBody body = response.body();
                // string() reads the whole body and closes it, so the body can be read only once.
                responseString = body.string();
            } catch (Exception x) {
                LogUtil.e(TAG, "There was problem extracting http response", x);
            }

            // Analytics run before the callback.
            trackResponseAnalytics(response.code());

            LogUtil.i(TAG, "Async HTTP request completed. code=[%d] response=[%s]", response.code(), responseString);
            // isSuccessful covers codes 200 to 299; any other code, such as 404, passes that code
            // and the body (possibly null) to onFailed(code, message).
            if (!response.isSuccessful()) {
                LogUtil.d(TAG, "Unexpected response. code=[%d]", response.code());
                asyncRequestCompletedCallback.onFailed(response.code(), responseString);
                return;
            }

            if (responseString == null) {
                LogUtil.d(TAG, "Response body was null. Calling onFailed callback.");
                asyncRequestCompletedCallback.onFailed();
                return;
            }

            asyncRequestCompletedCallback.onSuccessful(response.code(), responseString);
        }


        /**
         * Builds the resultcode, verb and type attributes. For example, a GET that returns 200
         * from the weather endpoint sends resultcode 200, verb GET and type weather.
         */
        private void trackResponseAnalytics(int code) {
            Map<String, String> attributes = new HashMap<>(2);
            attributes.put("resultcode", String.valueOf(code));
            attributes.put("verb", verb);
            // A URL that matches no known type is logged and not tracked; the caller's callback still
            // runs.
            try {
                attributes.put("type", getAnalyticTypeForUrl(url.toString()));
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "No analytics type for the url. url=[%s]", e, url);
                return;
            }
            AnalyticsUtil.localyticsEvent(StreamApplication.getApplication().getString(R.string.analytics_http_event), attributes);
        }

        /**
         * Checks the rules in order and the first match wins, so earlier prefixes shadow later
         * substring tests: a talking-point topic URL that also contains "record" is typed as a
         * talking point, not as a recording. An empty URL or one that matches nothing throws, and
         * trackResponseAnalytics catches it.
         */
        private String getAnalyticTypeForUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("URL required for analytics lookup");
            }

            String type = null;
            if (url.startsWith("https://www.radio-station.example/api/v1/on_air/")) {
                type = StreamApplication.getApplication().getString(R.string.analytics_http_show);
            } else if (url.startsWith("https://www.radio-station.example/api/v1/news_feed/")) {
                type = StreamApplication.getApplication().getString(R.string.analytics_http_news_feed);
            } else if (url.startsWith("https://mobile-api.radio-station.example/station/talking_point/topic/")) {
                type = StreamApplication.getApplication().getString(R.string.analytics_http_talking_point);
            } else if (url.contains("talking_point") && url.contains("record")) {
                type = StreamApplication.getApplication().getString(R.string.analytics_http_talking_point_recording);
            } else if (url.contains("like") || url.contains("dislike")) {
                type = StreamApplication.getApplication().getString(R.string.analytics_http_like_dislike);
            } else if (url.contains("auth.broadcaster.example")) {
                // Under the auth host only user and session URLs get a type; any other auth path
                // leaves type null and ends in the exception below.
                if (url.contains("users")) {
                    type = StreamApplication.getApplication().getString(R.string.analytics_http_cas_user);
                } else if (url.contains("sessions")) {
                    type = StreamApplication.getApplication().getString(R.string.analytics_http_cas_session);
                }
            } else if (url.contains("rewind")) {
                type = StreamApplication.getApplication().getString(R.string.rewind);
            } else if (url.contains("competitions")) {
                type = StreamApplication.getApplication().getString(R.string.competitions);
            } else if (url.startsWith("https://mobile-api.radio-station.example/api/v1/songs/on-air?format=json")) {
                type = "songs";
            } else if (url.startsWith("https://mobile-api.radio-station.example/app/v1/app_config/?app=station&platform=android")) {
                type = "config";
            } else if (url.startsWith("https://www.radio-station.example/api/v1/tv_app/")) {
                type = StreamApplication.getApplication().getString(R.string.analytics_http_news_feed_tv);
            } else if (url.contains("https://www.radio-station.example/api/v1/weather_data/")) {
                type = "weather";
            }

            if (TextUtils.isEmpty(type)) {
                // The URL becomes the exception message, so the catch in trackResponseAnalytics
                // logs which address went unclassified.
                throw new UnsupportedOperationException(url);
            }

            return type;
        }
    }
}
