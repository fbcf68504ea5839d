/*
 * Applies the host's tracking options to TrackingSender, which sends impression requests and
 * retries them.
 */
package com.obleno.sdk.setup;

import android.app.Application;

import com.obleno.sdk.csapi.tracking.TrackingSender;

/**
 * Puts the settings that shape the SDK's background work into force.
 */
public final class AppSetup {
    private AppSetup() {
    }

    /**
     * How tracking (impression) requests are sent and retried.
     */
    public static final class Options {
        final int impressionRequestsTimeout;
        final int retryInterval;
        final int maxInterval;
        final int queueByteSize;
        final int maxAgeHours;

        /**
         * Values are stored as given, with no range checks, and TrackingSender receives them
         * unchanged.
         */
        public Options(int impressionRequestsTimeout, int retryInterval, int maxInterval, int queueByteSize, int maxAgeHours) {
            this.impressionRequestsTimeout = impressionRequestsTimeout;
            this.retryInterval = retryInterval;
            this.maxInterval = maxInterval;
            this.queueByteSize = queueByteSize;
            this.maxAgeHours = maxAgeHours;
        }
    }

    /**
     * Passes all five values positionally, so their order must follow the parameters of
     * TrackingSender.configure.
     */
    public static void configure(Application application, Options options) {
        TrackingSender.configure(options.impressionRequestsTimeout, options.retryInterval, options.maxInterval, options.queueByteSize, options.maxAgeHours);
    }
}
