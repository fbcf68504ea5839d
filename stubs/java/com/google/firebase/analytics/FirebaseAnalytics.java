// Stand-in for Firebase Analytics: its library (17.4.0) is served, but the Firebase service it reports to is not
// here, so this records each screen by logging it under the tag "FirebaseAnalytics" and returns.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // screenClassOverride is dropped here; Firebase records it as the screen class.
        Log.i(TAG, "screen " + screenName + " in " + activity.getLocalClassName());
    }
}
