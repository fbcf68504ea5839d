/*
 * Receives what a detector reports: ad events, errors, detections with optional custom variables,
 * named events together with their trigger (such as "expired"), and the end of detection.
 */
package com.obleno.sdk.interactiveAds.detection.base;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.csapi.adinfo.vo.interactive.EventTrigger;

import java.util.Map;

public interface DetectorListener {
    void onAdEvent(InteractiveAdEvent detector, OblenoAdEvent.AdEventType eventType);

    void onDetectorError(InteractiveAdEvent detector, Error error);

    void onDetected(InteractiveAdEvent detector, String eventName);

    void onDetected(InteractiveAdEvent detector, String eventName, Map<String, String> customVariables);

    void onDetectorEvent(InteractiveAdEvent detector, String eventName, EventTrigger trackingEvents);

    void onDetectorFinished(InteractiveAdEvent detector);
}
