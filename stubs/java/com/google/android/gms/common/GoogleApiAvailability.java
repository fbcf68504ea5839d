// Stand-in for Google Play services' availability check (play-services-base): the host has no Play services
// app to ask, so the system property stub.gms says whether the device has them (absent or "true": it has).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Boolean.parseBoolean(System.getProperty("stub.gms", "true")) ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** There is no store on the host to install Play services from, so no error can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // requestCode is never used: the dialog only shows the error code and offers no way to
        // resolve it.
        return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ")").create();
    }
}
