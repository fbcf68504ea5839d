// Stand-in for the Facebook SDK's app events (Facebook's service is not here): records each app activation by
// logging it under the tag "AppEventsLogger" and returns. It initialises the FacebookSdk stand-in when
// nothing has yet (see FacebookSdk).
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

    public static void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(application);
        }
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
