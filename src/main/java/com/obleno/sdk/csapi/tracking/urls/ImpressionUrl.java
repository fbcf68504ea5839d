/*
 * A beacon that also carries an impression id; its URL is sent unchanged.
 */
package com.obleno.sdk.csapi.tracking.urls;

import com.obleno.sdk.csapi.tracking.Beacon;

public class ImpressionUrl extends Beacon {
    public final String id;

    public ImpressionUrl(String url, String id) {
        super(url);
        this.id = id;
    }
}
