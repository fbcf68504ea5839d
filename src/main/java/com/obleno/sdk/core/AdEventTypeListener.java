package com.obleno.sdk.core;

import com.obleno.sdk.OblenoAdEvent;

/**
 * Told of an ad event of the ad that is playing now.
 */
public interface AdEventTypeListener {
    /**
     * Only the type is passed; the ad itself comes from elsewhere.
     */
    void onAdEventType(OblenoAdEvent.AdEventType adEventType);
}
