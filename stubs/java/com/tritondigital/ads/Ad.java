// Stand-in for Triton Digital's Ad helper (not served): records the impression by logging it under the tag
// "TritonAds" and returns.
package com.tritondigital.ads;

import android.os.Bundle;
import android.util.Log;

public final class Ad {

    private Ad() {
    }

    public static void trackImpression(Bundle ad) {
        Log.i("TritonAds", "impression " + ad);
    }
}
