/*
 * Builds a GrServiceDetector for an event with the given service settings. The detector's
 * constructor is package-private, so code outside the package must go through this method.
 */
package com.obleno.sdk.interactiveAds.detection.detectors.grservice;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveEvent;
import com.obleno.sdk.interactiveAds.detection.base.InteractiveAdEvent;
import com.obleno.sdk.interactiveAds.detection.settings.grservice.GrServiceSettings;

public final class GrServiceDetectorFactory {
    private GrServiceDetectorFactory() {
    }

    public static InteractiveAdEvent create(Context context, InteractiveEvent event, GrServiceSettings settings) {
        return new GrServiceDetector(context, event, settings);
    }
}
