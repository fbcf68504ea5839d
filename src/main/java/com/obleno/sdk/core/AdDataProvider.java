package com.obleno.sdk.core;

import com.obleno.sdk.ads.AdPlaybackInfo;

/**
 * Gives the ad that is playing now, or null.
 */
public interface AdDataProvider {
    /**
     * A server-side ad's info has no ad response; check getAdResponse for null.
     */
    AdPlaybackInfo getOblenoAdData();
}
