/*
 * The constructor starts a daemon timer that asks LocationManager for one fix per interval. Each
 * fix is delivered on the main looper and passed to the listener through onLocationChanged.
 * getLastLocation separately reads cached fixes and needs no instance. Without the location
 * service, without fine or coarse permission, or with an interval of zero or less, no timer is
 * made and timer stays null.
 */
package com.obleno.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks the system for one location fix of the given accuracy at every interval and hands each
 * fix to the listener.
 */
final class LocationHelper implements LocationListener {
    static final String TAG = "LocationHelper";

    Timer timer;
    LocationManager systemLocationManager;
    private final OblenoLocationListener listener;

    LocationHelper(Context context, OblenoLocationListener listener, long interval, final Criteria criteria) {
        this.listener = listener;
        systemLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Timer.schedule would throw IllegalArgumentException for a period of zero or less, so
        // such an interval starts nothing.
        if (systemLocationManager == null || !hasLocationPermission(context) || interval <= 0) {
            return;
        }
        // A daemon thread does not keep the process alive. The first request goes out at once
        // (delay 0).
        timer = new Timer("com.obleno.Location", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A null manager skips this tick's request.
                    LocationManager manager = systemLocationManager;
                    if (manager != null) {
                        // Each tick makes a new single request. Its callback runs on the main
                        // thread, not on the timer thread.
                        manager.requestSingleUpdate(criteria, LocationHelper.this, Looper.getMainLooper());
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // A revoked permission, or no provider matching the criteria, is only logged,
                    // and the next tick tries again.
                    Logger.log(LoggingBehavior.ERRORS, TAG, "Location request failed: " + e.getMessage());
                }
            }
        }, 0, interval);
        Logger.log(LoggingBehavior.INFORMATIONAL, TAG, "startGettingLocation", Logger.Category.APP_LIFE_CYCLE);
    }

    static boolean hasLocationPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest fix any provider has, or null.
     */
    static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager == null) {
            return null;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time; on a tie the provider listed first wins.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Fixes gathered before the exception are still returned.
            Logger.log(LoggingBehavior.ERRORS, TAG, "No permission for the last location: " + e.getMessage());
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
