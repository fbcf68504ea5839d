/*
 * A plain beacon for a progress event, sent exactly as given.
 */
package com.obleno.sdk.csapi.tracking.urls;

import com.obleno.sdk.csapi.tracking.Beacon;

public class TrackingUrl extends Beacon {
    public TrackingUrl(String url) {
        super(url);
    }
}
