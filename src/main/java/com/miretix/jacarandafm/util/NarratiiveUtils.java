/*
 * Sends one EmTracker hit per call, carrying the site host, the app name resource and the given
 * event. Any exception is passed to the Exception overload of LogUtil.e rather than thrown.
 */
package com.miretix.jacarandafm.util;

import android.content.Context;

import com.miretix.jacarandafm.R;

import em.app.tracker.EmTracker;

public class NarratiiveUtils {

    public static void logEvent(Context context, String event) {
        String appName = context.getString(R.string.app_name);

        try {
            EmTracker.getInstance(context, "www.radio-station.example", appName, event, "YOUR_EM_BASE_KEY", false)
                    .sendHit();
        } catch (Exception e) {
            LogUtil.e("NarratiiveUtils", e.getMessage(), e);
        }
    }
}
