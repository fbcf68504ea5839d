/*
 * Holds the trigger type that sets off a sensor-driven engine; it cannot change once built.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.TriggerType;

public class TriggerParams {
    public final TriggerType type;

    public TriggerParams(TriggerType type) {
        this.type = type;
    }
}
