/*
 * Hands out the engine for an interactive ad config; the engine is an InteractiveAd, which reacts
 * to the device being shaken.
 */
package com.obleno.sdk.interactiveAds.detection.sensors.factory;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveConfig;
import com.obleno.sdk.interactiveAds.detection.base.InteractiveAdEvent;
import com.obleno.sdk.interactiveAds.engine.ad.InteractiveAd;

/**
 * Builds the sensor-driven ad engine a config describes.
 */
public final class DetectorFactory {
    private DetectorFactory() {
    }

    /**
     * Each call builds a new engine, and the context goes on to the shake detector that the engine
     * extends.
     */
    public static InteractiveAdEvent create(Context context, InteractiveConfig config) {
        return new InteractiveAd(context, config);
    }
}
