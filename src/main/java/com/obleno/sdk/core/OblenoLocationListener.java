/*
 * Callback that receives a changed device position as an Android Location.
 */
package com.obleno.sdk.core;

import android.location.Location;

public interface OblenoLocationListener {
    void onLocationChanged(Location location);
}
