// Stand-in for HMS Location (not served): the fused location client of the stand-in.
package com.huawei.hms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
