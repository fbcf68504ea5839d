package com.obleno.sdk.interactiveAds.detection.model;

/**
 * Who detects a gesture: the SDK with the device's sensors, or the external gesture recognition
 * (GR) service.
 */
public enum DetectorImplementation {
    /**
     * The names are public API: renaming one changes what name() and valueOf() give.
     */
    NATIVE, GR_SERVICE
}
