package com.obleno.sdk.interactiveAds.detection.detectors.internal;

/**
 * Marks a detector the SDK drives itself rather than the listener's gesture: its detections give
 * no sound or vibration, and starting one stops no other.
 */
public interface InternalDetector {
}
