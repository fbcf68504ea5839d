/*
 * Connectivity is checked first, and when offline onAborted is reported without any request;
 * otherwise the config JSON is fetched asynchronously. A successful response runs through
 * analyseConfig and then Gson, and the result is marked retrieved before onCompleted. An HTTP
 * error status and a failed request both end in onFailed.
 */
package com.miretix.jacarandafm.config;

import android.content.Context;

import com.google.gson.Gson;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.config.callback.ConfigRetrievedCallback;
import com.miretix.jacarandafm.config.model.Config;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;

/**
 * Fetches the app config, lets CommonUtils.analyseConfig adjust it, and parses it into a {@link Config}.
 */
public class ConfigRetriever {
    private static final String TAG = "ConfigRetriever";
    private static final String CONFIG_URL = "https://mobile-api.radio-station.example/app/v1/app_config/?app=station&platform=android";

    public static void getConfigAsync(final Context context, final ConfigRetrievedCallback callback) {
        if (!StreamApplication.isConnectedToInternet()) {
            LogUtil.d(TAG, "App is not connected to the internet. Aborting attempt to get the config.");
            callback.onAborted();
            return;
        }

        AsyncHttp.executeAsync(CONFIG_URL, new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int code, String json) {
                LogUtil.d(TAG, "ConfigRetriever completed. code=[%d] url=[%s] json=[%s]", code, CONFIG_URL, json);
                try {
                    // Any exception from analyseConfig or Gson becomes onFailed; an empty body
                    // makes fromJson return null, so setConfigRetrieved throws and the call also
                    // ends in onFailed.
                    Config config = new Gson().fromJson(CommonUtils.analyseConfig(json, context), Config.class);
                    // CasManager checks this flag to tell a parsed config from one that was never
                    // fetched.
                    config.setConfigRetrieved(true);
                    callback.onCompleted(config);
                } catch (Exception e) {
                    LogUtil.e(TAG, "Error when trying to parse the config. json=[%s]", e, json);
                    callback.onFailed();
                }
            }

            @Override
            public void onFailed(int code, String response) {
                callback.onFailed();
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }
}
