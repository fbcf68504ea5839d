package com.obleno.sdk.csapi.tracking;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

/**
 * Hears how many click-tracking URLs of an ad were sent.
 */
public class ClickTrackingCallback {
    /**
     * The default only logs. AdTracker calls it on each trackClick whose event carries it.
     */
    public void onClickTracked(int urlCount) {
        Logger.log(LoggingBehavior.INFORMATIONAL, "AdTracker", "Click tracked with " + urlCount + " URLs");
    }
}
