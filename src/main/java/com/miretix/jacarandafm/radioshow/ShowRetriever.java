/*
 * Fetches the on-air show information over HTTP and hands the outcome to a ShowRequestCallback.
 * When the app is offline no request is sent and onAborted is called. Otherwise the response body
 * is parsed with Gson into a ShowEventContainer, with Date fields read through DateTypeAdapter. A
 * static flag records that a response has arrived, for callers to read and reset through the
 * accessors.
 */
package com.miretix.jacarandafm.radioshow;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.radioshow.callback.ShowRequestCallback;
import com.miretix.jacarandafm.radioshow.event.ShowEventContainer;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.Date;

public class ShowRetriever {
    public static final String TAG = "ShowRetriever";

    /**
     * Set to true on every response path of the request below, but not on abort; only
     * setIsRequestCompleted sets it back to false.
     */
    private static boolean requestCompleted;

    public static boolean isRequestCompleted() {
        return requestCompleted;
    }

    public static void setIsRequestCompleted(boolean requestCompleted) {
        ShowRetriever.requestCompleted = requestCompleted;
    }

    public static void getShowInformationAsync(final ShowRequestCallback callback){
        // Without a connection neither success nor failure is reported, so requestCompleted keeps
        // its previous value.
        if (!StreamApplication.isConnectedToInternet()){
            LogUtil.d(TAG, "App is not connected to the internet. Aborting attempt to get the show information");
            callback.onAborted();
            return;
        }

        String onAirEndpoint = "https://www.radio-station.example/api/v1/on_air/";
        CommonUtils.getLastPlayed();
        AsyncHttp.executeAsync(onAirEndpoint,new AsyncRequestCompletedCallback(){

            @Override
            public void onSuccessful(int code, String json) {
                // Set before parsing, so the flag is true even when the body is empty or cannot be
                // parsed.
                requestCompleted = true;
                LogUtil.d(TAG,"ShowRetriever completed. code=[%d] url=[%s] json=[%s]", code,onAirEndpoint,json);
                // A null or empty body is reported as a success with no container, so callers must
                // accept a null argument.
                if (TextUtils.isEmpty(json)){
                    LogUtil.d(TAG, "Json is null for the ShowRetriever response. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);
                    return;
                }
                ShowEventContainer container;
                try {

                    // Dates use the show time format, the same adapter setup as
                    // ShowEventContainer's own serialize and deserialize methods.
                    final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter(DateTypeAdapter.SHOW_TIME_FORMAT)).create();
                    container =  gson.fromJson(json,ShowEventContainer.class);
                }catch (Exception e){
                    LogUtil.e(TAG,"Error when trying to parse the json. json=[%s]",e,json);
                    callback.onFailed();
                    return;
                }
                callback.onSuccessful(container);
            }

            @Override
            public void onFailed() {
                requestCompleted = true;
                callback.onFailed();
            }

            @Override
            public void onFailed(int errorCode, String response) {
                requestCompleted = true;
                callback.onFailed();
            }
        });
    }
}
