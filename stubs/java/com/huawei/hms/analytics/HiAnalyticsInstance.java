// Stand-in for HMS Analytics' instance (not served): records each screen by logging it under the tag
// "HiAnalytics" and returns.
package com.huawei.hms.analytics;

import android.app.Activity;
import android.util.Log;

public class HiAnalyticsInstance {

    static final String TAG = "HiAnalytics";

    HiAnalyticsInstance() {
    }

    public void setCurrentActivity(Activity activity, String screenName, String screenClassOverride) {
        Log.i(TAG, "screen " + screenName + " in " + screenClassOverride);
    }
}
