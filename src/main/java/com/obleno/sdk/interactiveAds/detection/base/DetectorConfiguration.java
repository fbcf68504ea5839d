/*
 * Immutable record that pairs a gesture type with a detector implementation and its settings.
 */
package com.obleno.sdk.interactiveAds.detection.base;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionType;
import com.obleno.sdk.interactiveAds.detection.model.DetectorImplementation;

/**
 * One way the SDK can detect a gesture, with the settings its implementation needs.
 */
public class DetectorConfiguration {
    public final InteractionType type;
    public final DetectorImplementation implementation;
    /**
     * This field is untyped. DetectorFactory uses it only when it is a GrServiceSettings for the
     * requested implementation.
     */
    public final Object settings;
    /**
     * Fixed when the configuration is built and readable only through isAvailable.
     */
    private final boolean available;

    public DetectorConfiguration(InteractionType type, DetectorImplementation implementation, Object settings, boolean available) {
        this.type = type;
        this.implementation = implementation;
        this.settings = settings;
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
