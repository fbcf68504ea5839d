/*
 * Handles shake gestures only. The NATIVE implementation gets the accelerometer ShakeDetector; any
 * other implementation is looked up in the configured detector list and built by
 * GrServiceDetectorFactory. Every other case is logged as an error and returns null, so callers
 * must check the result.
 */
package com.obleno.sdk.interactiveAds.detection.base;

import android.content.Context;

import com.obleno.sdk.InteractiveAdsConfig;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveEvent;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionType;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.detection.detectors.grservice.GrServiceDetectorFactory;
import com.obleno.sdk.interactiveAds.detection.detectors.shake.ShakeDetector;
import com.obleno.sdk.interactiveAds.detection.model.DetectorImplementation;
import com.obleno.sdk.interactiveAds.detection.settings.grservice.GrServiceSettings;

/**
 * Builds the detector of an event's gesture with the given implementation; null for a gesture
 * the SDK cannot detect that way.
 */
public final class DetectorFactory {
    private DetectorFactory() {
    }

    public static InteractiveAdEvent create(DetectorImplementation implementation, Context context, InteractiveEvent event) {
        if (event.trigger.type == InteractionType.SHAKE) {
            if (implementation == DetectorImplementation.NATIVE) {
                return new ShakeDetector(context, event);
            }
            // The first configuration whose implementation matches and whose settings are
            // gesture-service settings wins; its own gesture type is not compared.
            for (DetectorConfiguration configuration : InteractiveAdsConfig.getInstance().getDetectorConfigurations()) {
                if (configuration.implementation == implementation && configuration.settings instanceof GrServiceSettings) {
                    return GrServiceDetectorFactory.create(context, event, (GrServiceSettings) configuration.settings);
                }
            }
        }
        // Reached for gestures other than shake, and for a non-native implementation that has no
        // matching configuration.
        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No " + implementation + " detector for " + event.trigger.type);
        return null;
    }
}
