/*
 * Fetches the current talking point asynchronously and reports the outcome through a
 * TalkingPointRetrievedCallback. When the device is offline it reports onAborted without making a
 * request. Otherwise an empty body gives onSuccessful(null), a body that parses gives onSuccessful
 * with the event, and a parse failure or HTTP failure gives onFailed. Each completed request sets
 * a static flag that all callers share.
 */
package com.miretix.jacarandafm.record;

import android.text.TextUtils;

import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.http.AsyncHttp;
import com.miretix.jacarandafm.http.AsyncRequestCompletedCallback;
import com.miretix.jacarandafm.record.callback.TalkingPointRetrievedCallback;
import com.miretix.jacarandafm.record.event.TalkingPointEvent;
import com.miretix.jacarandafm.util.LogUtil;

public class TalkingPointRetriever {

    private static final String TAG = "TalkingPointRetriever";

    /**
     * Static, so it is shared across all calls; completions set it to true, aborted calls leave it
     * unchanged, and only the setter can clear it.
     */
    private static boolean requestCompleted;

    public static boolean isRequestCompleted() {
        return requestCompleted;
    }

    public static void setIsRequestCompleted(boolean isRequestCompleted) {
        requestCompleted = isRequestCompleted;
    }

    public static void getCurrentTalkingPointAsync(final TalkingPointRetrievedCallback callback){

        if (!StreamApplication.isConnectedToInternet()) {
            LogUtil.d(TAG, "App is not connected to the internet. Aborting attempt to get the current talking point.");
            // Returns before any request is made, so requestCompleted stays as it was.
            callback.onAborted();
            return;
        }

        final String fmUrl = "https://mobile-api.radio-station.example/station/talking_point/topic/";

        AsyncHttp.executeAsync(fmUrl, new AsyncRequestCompletedCallback() {

            @Override
            public void onSuccessful(int responseCode, String jsonData) {

                // Set before the callback runs, so code inside the callback already sees the
                // request as completed.
                requestCompleted = true;

                LogUtil.d(TAG, "TalkingPointEvent data json retrieved. code=[%d] url=[%s] json=[%s]",
                        responseCode, fmUrl, jsonData);

                // TextUtils.isEmpty is true for both null and "", and either case counts as
                // success with no talking point.
                if (TextUtils.isEmpty(jsonData)) {
                    LogUtil.d(TAG, "Json is null for the TalkingPointEvent. Invoking onSuccessful callback with null object.");
                    callback.onSuccessful(null);
                } else {
                    // it is a talking point
                    TalkingPointEvent event = TalkingPointEvent.deserializeFromJson(jsonData);

                    // A body that does not deserialize to an event is reported as a failure, not
                    // as an empty success.
                    if (event != null) {
                        callback.onSuccessful(event);
                    } else {
                        callback.onFailed();
                    }
                }
            }

            @Override
            public void onFailed(int responseCode, String jsonData) {
                requestCompleted = true;
                callback.onFailed();
            }

            // The no-argument failure carries no response code or body, but the caller gets the
            // same onFailed as above.
            @Override
            public void onFailed() {
                requestCompleted = true;
                callback.onFailed();
            }
        });
    }

}
