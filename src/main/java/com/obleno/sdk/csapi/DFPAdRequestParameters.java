package com.obleno.sdk.csapi;

import com.obleno.sdk.OblenoSDK;

/**
 * A DFP (Google Ad Manager) ad tag URL, requested decorated with the SDK's parameters.
 */
public class DFPAdRequestParameters {
    public String url;
    public int timeout = 10000;

    /**
     * Built on each call from the current url.
     */
    public String getDecoratedURL() {
        return OblenoSDK.decorateURL(url);
    }
}
