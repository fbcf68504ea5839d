package com.obleno.sdk;

/**
 * An ad event handed to the host's listeners on the main thread.
 */
public interface OblenoAdEvent {
    AdEventType getType();

    AdData getAdData();

    enum AdEventType {
        /**
         * The quartile events fall at a quarter, a half and three quarters of the ad's duration.
         */
        AD_BREAK_STARTED, AD_BREAK_ENDED, IMPRESSION, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED,
        AD_SKIPPED, INTERACTION_DETECTED, INTERACTION_AD_EXTENDED, INTERACTION_AD_EXTENDED_FINISHED
    }

    interface AdEventListener {
        void onAdEvent(OblenoAdEvent event);
    }
}
