package com.obleno.sdk;

import android.location.Criteria;

/**
 * Host choices given to OblenoSDK.init; a new instance holds the defaults.
 */
public class OblenoSDKConfig {
    /**
     * 15 * 60 * 1000 = 900000 ms, which refreshes the location every 15 minutes at coarse
     * accuracy.
     */
    public LocationParameters locationParameters = new LocationParameters(15 * 60 * 1000L, Criteria.ACCURACY_COARSE);
    /**
     * Seconds between metrics pings.
     */
    public int metricsPingInterval = 30;
    public boolean profileDataDisable;
    /**
     * Null while the user was not asked for GDPR consent.
     */
    public Boolean gdprConsentValue;

    /**
     * How often the location is refreshed (a negative interval disables location) and how
     * accurate it must be.
     */
    public static class LocationParameters {
        private final long updateInterval;
        private final int accuracy;

        public LocationParameters(long updateInterval, int accuracy) {
            this.updateInterval = updateInterval;
            this.accuracy = accuracy;
        }

        public long getUpdateInterval() {
            return updateInterval;
        }

        public Criteria getCriteria() {
            // A new Criteria on each call, so callers may change it freely.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(accuracy);
            return criteria;
        }
    }
}
