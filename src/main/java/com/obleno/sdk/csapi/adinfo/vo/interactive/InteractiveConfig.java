package com.obleno.sdk.csapi.adinfo.vo.interactive;

/**
 * How a sensor-driven ad engine is set off.
 */
public class InteractiveConfig {
    public final TriggerParams triggerParams;

    /**
     * triggerParams is stored as given, and a null value is accepted.
     */
    public InteractiveConfig(TriggerParams triggerParams) {
        this.triggerParams = triggerParams;
    }
}
