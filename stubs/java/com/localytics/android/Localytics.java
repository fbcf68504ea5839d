// Stand-in for the Localytics SDK (not served): records each event, session and upload by logging it under
// the tag "Localytics" and returns.
package com.localytics.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void integrate(Context context) {
        Log.i(TAG, "integrate " + context.getPackageName());
    }

    public static void registerPush(String senderId) {
        Log.i(TAG, "registerPush " + senderId);
    }

    public static void openSession() {
        Log.i(TAG, "openSession");
    }

    public static void closeSession() {
        Log.i(TAG, "closeSession");
    }

    public static void setInAppMessageDismissButtonImage(Resources resources, Bitmap image) {
        Log.i(TAG, "setInAppMessageDismissButtonImage " + image);
    }

    public static void tagEvent(String event) {
        Log.i(TAG, "tagEvent " + event);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, "tagEvent " + event + " " + attributes);
    }

    /**
     * Logs only; the SDK sends its stored events and sessions to its servers here, and this stub
     * stores nothing.
     */
    public static void upload() {
        Log.i(TAG, "upload");
    }
}
