package com.obleno.sdk.csapi.adinfo.vo.interactive.types;

/**
 * What sets off a sensor-driven ad engine.
 */
public enum TriggerType {
    /**
     * Sets off an engine, unlike InteractionType.SHAKE, which is an event's gesture.
     */
    SHAKE
}
