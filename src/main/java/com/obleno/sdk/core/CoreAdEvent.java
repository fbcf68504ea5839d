/*
 * Pairs an ad event type with the ad it concerns and hands both out unchanged as an OblenoAdEvent;
 * the values are stored as given.
 */
package com.obleno.sdk.core;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;

final class CoreAdEvent implements OblenoAdEvent {
    private final AdEventType type;
    private final AdData adData;

    CoreAdEvent(AdEventType type, AdData adData) {
        this.type = type;
        this.adData = adData;
    }

    @Override
    public AdEventType getType() {
        return type;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }
}
