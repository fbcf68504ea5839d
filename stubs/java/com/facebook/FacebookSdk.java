// Stand-in for the Facebook SDK's FacebookSdk (sign-in and app events stand-ins; Facebook's service is not
// here). The real SDK initialises itself from its own manifest entry, which this build does not merge, so the
// stand-in is initialised by sdkInitialize or by the first AppEventsLogger.activateApp.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    /**
     * Null before initialisation here; the SDK throws instead.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
