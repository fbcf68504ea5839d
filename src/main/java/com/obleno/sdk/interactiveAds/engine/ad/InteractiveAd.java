package com.obleno.sdk.interactiveAds.engine.ad;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveConfig;
import com.obleno.sdk.interactiveAds.detection.detectors.shake.ShakeDetector;

/**
 * An ad engine set off by the listener's gesture outside any ad: each shake asks its listener
 * for the creative.
 */
public class InteractiveAd extends ShakeDetector {
    private final InteractiveConfig config;

    public InteractiveAd(Context context, InteractiveConfig config) {
        // There is no InteractiveEvent: this engine answers shakes through adListener rather than
        // the detection listener.
        super(context, null);
        this.config = config;
    }

    @Override
    protected void onShake() {
        if (adListener != null) {
            // The creative URI is the trigger type's name in lower case; a type named SHAKE would
            // give "shake".
            adListener.onCreativeUri(this, config.triggerParams.type.name().toLowerCase());
        }
    }
}
