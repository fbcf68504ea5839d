package com.obleno.sdk;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionType;
import com.obleno.sdk.interactiveAds.detection.base.DetectorConfiguration;
import com.obleno.sdk.interactiveAds.detection.model.DetectorImplementation;
import com.obleno.sdk.interactiveAds.detection.settings.grservice.GrServiceSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The gestures the SDK can detect and how: a shake with the device's sensors and, when the
 * settings enable it for the native shake, with the gesture recognition service beside it.
 */
public final class InteractiveAdsConfig {
    private static final InteractiveAdsConfig instance = new InteractiveAdsConfig();
    private static final DetectorConfiguration NATIVE_SHAKE = new DetectorConfiguration(InteractionType.SHAKE, DetectorImplementation.NATIVE, null, true);
    private static final DetectorConfiguration SERVICE_SHAKE = new DetectorConfiguration(InteractionType.SHAKE, DetectorImplementation.GR_SERVICE,
            new GrServiceSettings("com.obleno.grservice", "com.obleno.grservice.action.START", "com.obleno.grservice.action.DETECTED"), true);

    public boolean grServiceEnabled;

    private InteractiveAdsConfig() {
    }

    public static InteractiveAdsConfig getInstance() {
        // Re-read from the settings on every call, so a settings file applied since the last call
        // takes effect. A value set by hand lasts only until the next call.
        instance.grServiceEnabled = SdkSettings.getInstance().grServiceForNativeShakeEnabled;
        return instance;
    }

    public List<DetectorConfiguration> getDetectorConfigurations() {
        // A new list on each call, so changing it does not change the config.
        List<DetectorConfiguration> configurations = new ArrayList<>();
        // Native comes first, so getDetectorConfiguration returns it for SHAKE even when the
        // service is enabled too.
        configurations.add(NATIVE_SHAKE);
        if (grServiceEnabled) {
            configurations.add(SERVICE_SHAKE);
        }
        return configurations;
    }

    /**
     * The first way to detect the gesture, or null when the SDK has none.
     */
    public DetectorConfiguration getDetectorConfiguration(InteractionType type) {
        for (DetectorConfiguration configuration : getDetectorConfigurations()) {
            if (configuration.type == type) {
                return configuration;
            }
        }
        return null;
    }
}
