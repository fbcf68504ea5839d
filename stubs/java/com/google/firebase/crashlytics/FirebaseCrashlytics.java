// Stand-in for Firebase Crashlytics (not served): records each log line and non-fatal exception by logging
// it under the tag "FirebaseCrashlytics" and returns.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.i(TAG, "non-fatal", throwable);
    }
}
