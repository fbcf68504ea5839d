// Stand-in for HMS Analytics' tools (not served): the stand-in always logs what it records, so enabling the
// log only says so.
package com.huawei.hms.analytics;

import android.util.Log;

public class HiAnalyticsTools {

    public static void enableLog() {
        Log.i(HiAnalyticsInstance.TAG, "log enabled");
    }
}
