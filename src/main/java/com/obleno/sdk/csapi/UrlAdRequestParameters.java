package com.obleno.sdk.csapi;

import com.obleno.sdk.AdData;

/**
 * An ad request to a ready-made URL, sent as it is.
 */
public class UrlAdRequestParameters extends AdRequestParameters {
    public String url;
    /**
     * A client-side request unless the caller sets another type.
     */
    public AdData.RequestType requestType = AdData.RequestType.CLIENT_SIDE;
}
