/*
 * Fetches the on-air song from a fixed JSON endpoint in two ways. A one-shot request reports
 * through the caller's callback, and a polling request pushes results straight to the
 * application's song event handler. Both check connectivity first, run the request through
 * AsyncHttp and parse a 200 body with Gson into CurrentPLayingSongInfo, using a date adapter for
 * created_at. Two static fields are shared by every call: requestCompleted, which each outcome of
 * either request sets true, and previous, the last body the poller saw. When the poller finds
 * nothing on air, it clears the stored song and asks the show retriever for the current show.
 */
package com.miretix.jacarandafm.songs;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.adapters.DateTypeAdapter;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.radioshow.ShowRetriever;
import com.miretix.jacarandafm.radioshow.callback.ShowRequestCallback;
import com.miretix.jacarandafm.radioshow.event.ShowEventContainer;
import com.miretix.jacarandafm.songs.callback.CurrentPlayingSongRequestCallback;
import com.miretix.jacarandafm.songs.model.CurrentPLayingSongInfo;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;

import java.util.Date;

public class CurrentPlayingSongRetriever {
    public static final String TAG = "CurrentPlayingSongRetriever";
    /**
     * Last response body the poller handled, shared by all polls so that an unchanged body can be
     * recognised and skipped.
     */
    private static String previous = "";
    /**
     * Stays true until setIsRequestCompleted(false) is called, so a caller that wants to know when
     * the next request ends must reset it first.
     */
    private static boolean requestCompleted = false;

    public static boolean isRequestCompleted() {
        return requestCompleted;
    }

    public static void setIsRequestCompleted(boolean completed) {
        requestCompleted = completed;
    }


    public static void getCurrentPlayingSongInformationAsync(final CurrentPlayingSongRequestCallback callback) {
        // When offline, the caller gets onAborted at once and no request is made.
        if (!StreamApplication.isConnectedToInternet()) {
            LogUtil.d(TAG, "App is not connected to the internet. Aborting attempt to get the show information");
            callback.onAborted();
            return;
        }

        CommonUtils.getLastPlayed();

        String url = "https://mobile-api.radio-station.example/api/v1/songs/on-air?format=json";
        AsyncRequestCompletedCallback c = new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int statusCode, String json) {
                // The flag is set before any parsing, so it is true even when parsing then fails.
                requestCompleted = true;
                LogUtil.d(TAG, "CurrentPlayingSongRetriever completed. code=[%d] url=[%s] json=[%s]", statusCode,
                        url, json);

                // An empty body (a 204 has none) means nothing is on air.
                if (TextUtils.isEmpty(json)) {
                    LogUtil.d(TAG,
                            "Json is null for the CurrentPlayingSongRetriever response. Invoking onNoContent callback.");
                    callback.onNoContent();
                    return;
                }

                // Outcome by status: 200 is parsed and reported through onSuccessful, and 204 with
                // a body reports onNoContent. Any other status with a non-empty body invokes no
                // callback, and a Gson or adapter exception reports onFailed.
                try {

                    // Deserialize the JSON into a POJO
                    if (statusCode == 200) {
                        // The adapter's pattern expects six fractional-second digits and a zone
                        // offset on created_at.
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class,
                                new DateTypeAdapter("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")).create();

                        CurrentPLayingSongInfo response = gson.fromJson(json, CurrentPLayingSongInfo.class);

                        callback.onSuccessful(response);
                    } else if (statusCode == 204)
                        callback.onNoContent();
                }
                catch(Exception e){
                    LogUtil.e(TAG,
                            "Error when trying to parse the json. json=[%s]", e, json);

                    callback.onFailed();
                    return;
                }


            }

            // Both failure forms reach the caller as plain onFailed, dropping the status code and
            // the body.
            @Override
            public void onFailed() {
                // invoke the callback
                requestCompleted = true;
                callback.onFailed();
            }

            @Override
            public void onFailed(int code, String json) {
                // invoke the callback
                requestCompleted = true;
                callback.onFailed();
            }
        };

        // invoke the request
        AsyncHttp.executeAsync(url, c);
    }

    /**
     * Polling variant: instead of callbacks, results go straight to the event handler and the
     * stored song; no song on air fetches the show. Failures only set the completion flag.
     */
    public static void loopGetCurrentPlayingSong() {
        // When offline, the poll returns without a request and leaves requestCompleted unchanged.
        if (!StreamApplication.isConnectedToInternet()) {
            LogUtil.d(TAG, "App is not connected to the internet. Aborting attempt to get the show information");
            return;
        }

        CommonUtils.getLastPlayed();

        String url = "https://mobile-api.radio-station.example/api/v1/songs/on-air?format=json";
        AsyncRequestCompletedCallback c = new AsyncRequestCompletedCallback() {
            @Override
            public void onSuccessful(int statusCode, String json) {
                requestCompleted = true;

                // skip processing when the response has not changed since the last poll
                if (TextUtils.equals(previous, json)) {
                    // Otherwise previous is replaced before any parsing, so a body that fails to
                    // parse is not handled again until the server sends a different one.
                    return;
                } else
                    previous = json;


                if (TextUtils.isEmpty(json)) {

                    LogUtil.d(TAG, "Json is null for the loopGetCurrentPlayingSong");

                    // empty current playing state
                    StreamApplication.getApplication().getCurrentPlayingSongEventHandler().process(null);

                    // The handler's process returns on null with only a warning, so the stored
                    // song is cleared here directly before the show lookup.
                    StreamApplication.setCurrentSongInfo(null);
                    retrieveShowInformation();

                    return;
                }

                try {

                    // Deserialize the JSON into a POJO
                    if (statusCode == 200) {
                        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class,
                                new DateTypeAdapter("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")).create();

                        CurrentPLayingSongInfo response = gson.fromJson(json, CurrentPLayingSongInfo.class);

                        // The handler resolves the image URLs, stores the song and broadcasts it.
                        StreamApplication.getApplication().getCurrentPlayingSongEventHandler().process(response);
                    } else if (statusCode == 204) {
                        LogUtil.d(TAG, "204 No Content Found");
                        StreamApplication.getApplication().getCurrentPlayingSongEventHandler().process(null);
                        StreamApplication.setCurrentSongInfo(null);
                        retrieveShowInformation();
                    }
                }
                catch(Exception e){
                    // Parse errors are only logged: the stored song stays as it was and no show
                    // lookup follows.
                    LogUtil.e(TAG,
                            "Error when trying to parse the json. json=[%s]", e, json);
                }

            }

            @Override
            public void onFailed() {
                requestCompleted = true;

            }

            @Override
            public void onFailed(int code, String json) {
                requestCompleted = true;

            }
        };

        // invoke the request
        AsyncHttp.executeAsync(url, c);
    }

    /**
     * With no song on air, the show on air takes the song's place on every screen, as after the
     * other song requests.
     */
    private static void retrieveShowInformation() {
        // Only a non-null container reaches the show event handler; failure and abort are just
        // logged.
        ShowRetriever.getShowInformationAsync(new ShowRequestCallback() {
            @Override
            public void onSuccessful(ShowEventContainer showEventContainer) {
                if (showEventContainer != null) {
                    StreamApplication.getApplication().getShowEventHandler().process(showEventContainer);
                }
            }

            @Override
            public void onFailed() {
                LogUtil.e(TAG, "Request to get the Show information from the API failed");
            }

            @Override
            public void onAborted() {
                LogUtil.d(TAG, "Request to get the current Show information from the API was aborted.");
            }
        });
    }
}
