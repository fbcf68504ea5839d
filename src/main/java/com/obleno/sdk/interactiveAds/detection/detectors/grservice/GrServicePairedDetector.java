package com.obleno.sdk.interactiveAds.detection.detectors.grservice;

/**
 * Marks a detector that the gesture recognition service can run beside, when the settings ask
 * for it.
 */
public interface GrServicePairedDetector {
}
