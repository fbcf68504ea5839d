package com.obleno.sdk.csapi.tracking.urls;

import com.obleno.sdk.csapi.tracking.Beacon;

/**
 * A VAST error URL; its [ERRORCODE] macro is replaced with the code when it is sent. The version
 * byte is 0 for the VAST 1 and DAAST form, 2 for VAST 2.
 */
public class ErrorUrl extends Beacon {
    public final String errorCode;
    public final byte version;

    public ErrorUrl(String url, String errorCode) {
        // Without a version the URL is treated as VAST 2.
        this(url, errorCode, (byte) 2);
    }

    public ErrorUrl(String url, String errorCode, byte version) {
        super(url);
        this.errorCode = errorCode;
        this.version = version;
    }

    @Override
    public String resolve() {
        // Every [ERRORCODE] occurrence is replaced; a null errorCode throws NullPointerException.
        return url.replace("[ERRORCODE]", errorCode);
    }
}
