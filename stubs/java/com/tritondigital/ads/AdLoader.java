// Stand-in for Triton Digital's ad loader (an ad client whose ad server is not here): every request answers
// "no ad", through the listener's onAdLoadingError on the main thread, as a request with no fill would.
package com.tritondigital.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdLoader {

    /** The error code of a request that the ad server had no ad for. */
    private static final int ERROR_NO_INVENTORY = 204;

    public interface AdLoaderListener {
        void onAdLoaded(AdLoader adLoader, Bundle ad);

        void onAdLoadingError(AdLoader adLoader, int errorCode);
    }

    private AdLoaderListener listener;

    public void setListener(AdLoaderListener listener) {
        this.listener = listener;
    }

    public void load(AdRequestBuilder request) {
        Log.i("TritonAds", "no ad for " + request.build());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadingError(this, ERROR_NO_INVENTORY);
            }
        });
    }
}
