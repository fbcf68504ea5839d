package com.miretix.jacarandafm.rewind;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.http.HttpRestApiCall;
import com.miretix.jacarandafm.rewind.callback.RewindResponseCallback;
import com.miretix.jacarandafm.rewind.model.RewindItem;
import com.miretix.jacarandafm.rewind.model.RewindResponse;
import com.miretix.jacarandafm.util.LogUtil;
import com.squareup.okhttp.HttpUrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class RewindRequest extends HttpRestApiCall
{
    public static final String TAG = "RewindRequest";
    public static final String HTTP_REWIND_PATH_SEGMENT = "rewind";
    public static final String HTTP_REWIND_TRAFFIC_PATH_SEGMENT = "traffic";

    private static final String HTTP_API_PATH_SEGMENT = "api";
    private static final String HTTP_VERSION_PATH_SEGMENT = "v1";

    public RewindRequest()
    {
        // Unlike the talking point requests, no base path is added in the constructor; each
        // perform method adds it itself.
        super(HttpScheme.Https, "mobile-api.radiostation.example");
    }

    /**
     * Performs and asynchronous request for the rewind section
     * that parses the received data into a convenient object.
     * @param callback the callback that allows the user to execute code when the request completes.
     */
    public void performRequestAsync(String queryParameters, final RewindResponseCallback callback)
    {
        // Segments accumulate on this instance, so each RewindRequest should perform only one
        // request; a reuse would give /api/v1/rewind/api/v1/rewind.
        addPathSegments();
        // The query string is appended as given, after the path, so the result is e.g.
        // /api/v1/rewind?....
        addQueryParametersFromString(queryParameters);
        final HttpUrl httpUrl = buildUrl();

        AsyncHttp.executeAsync(httpUrl, new AsyncRequestCompletedCallback()
        {
            @Override
            public void onSuccessful(int httpStatusCode, String json)
            {
                LogUtil.d(TAG, "RewindRequest completed. code=[%d] url=[%s] json=[%s]", httpStatusCode, httpUrl, json);

                // An empty body is reported as a success with a null response, not as a failure.
                if (TextUtils.isEmpty(json))
                {
                    LogUtil.d(TAG, "Json is null for the Rewind response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);

                    return;
                }

                try
                {
                    // Before we actually parse the json, we need to extract the
                    // items as a json array so that we can deserialize them into the
                    // list of RewindItem objects that we are using.
                    JsonParser jsonParser = new JsonParser();
                    JsonElement rootJson = jsonParser.parse(json);
                    // Throws if the root is not an object or "channel" is missing; the catch below
                    // turns that into onFailed.
                    JsonObject channelJson = rootJson.getAsJsonObject().getAsJsonObject("channel");
                    JsonArray itemsJson = channelJson.getAsJsonArray("items");

                    // Now we can parse the json.
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.REWIND_FORMAT)).create();
                    // The whole response is parsed first, then its items list is replaced with the
                    // array parsed from channel.items.
                    RewindResponse rewindResponse = gson.fromJson(json, RewindResponse.class);

                    RewindItem[] rewindItems = gson.fromJson(itemsJson, RewindItem[].class);
                    // Wrapped in an ArrayList so the caller gets a resizable list and can append
                    // later pages.
                    rewindResponse.items = new ArrayList<>(Arrays.asList(rewindItems));

                    callback.onSuccessful(rewindResponse);
                }
                catch (Exception e)
                {
                    LogUtil.e(TAG, "Error when trying to parse the json.", e);
                    callback.onFailed();
                }
            }

            @Override
            public void onFailed()
            {
                callback.onFailed();
            }

            @Override
            public void onFailed(int httpStatusCode, String response)
            {
                callback.onFailed();
            }
        });
    }

    /**
     * Performs an asynchronous traffic rewind request and parses
     * the received data into a convenient object.
     * @param callback the callback that allows the user to execute code when the request completes.
     */
    public void performTrafficRequestAsync(final RewindResponseCallback callback)
    {
        addPathSegments();
        // Added after addPathSegments, so the path is /api/v1/rewind/traffic.
        addPathSegment(HTTP_REWIND_TRAFFIC_PATH_SEGMENT);
        final HttpUrl httpUrl = buildUrl();

        AsyncHttp.executeAsync(httpUrl, new AsyncRequestCompletedCallback()
        {
            @Override
            public void onSuccessful(int httpStatusCode, String json)
            {
                LogUtil.d(TAG, "Traffic RewindRequest completed. code=[%d] url=[%s] json=[%s]", httpStatusCode, httpUrl, json);

                if (TextUtils.isEmpty(json))
                {
                    LogUtil.d(TAG, "Json is null for the Traffic Rewind response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);

                    return;
                }

                try
                {
                    // Before we actually parse the json, we need to extract the
                    // items as a json array so that we can deserialize them into the
                    // list of RewindItem objects that we are using.
                    JsonParser jsonParser = new JsonParser();
                    JsonElement rootJson = jsonParser.parse(json);
                    JsonObject channelJson = rootJson.getAsJsonObject().getAsJsonObject("channel");
                    JsonArray itemsJson = channelJson.getAsJsonArray("items");

                    // Now we can parse the json.
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.REWIND_FORMAT)).create();
                    RewindResponse rewindResponse = gson.fromJson(json, RewindResponse.class);

                    RewindItem[] rewindItems = gson.fromJson(itemsJson, RewindItem[].class);
                    rewindResponse.items = new ArrayList<>(Arrays.asList(rewindItems));

                    callback.onSuccessful(rewindResponse);
                }
                catch (Exception e)
                {
                    LogUtil.e(TAG, "Error when trying to parse the json.", e);
                    callback.onFailed();
                }
            }

            @Override
            public void onFailed()
            {
                callback.onFailed();
            }

            @Override
            public void onFailed(int httpStatusCode, String response)
            {
                callback.onFailed();
            }
        });
    }

    /**
     * Adds all the path segments to the url that is required for the request
     * to reach the api.
     * example: /api/v1/rewind
     */
    private void addPathSegments()
    {
        addPathSegment(HTTP_API_PATH_SEGMENT);
        addPathSegment(HTTP_VERSION_PATH_SEGMENT);
        addPathSegment(HTTP_REWIND_PATH_SEGMENT);
    }
}
