package com.obleno.sdk.csapi;

import com.obleno.sdk.AdData;

/**
 * Fetches the full (interactive) ad behind a server-side ad from its direct-selection URL.
 */
public class DirectSelectionRequest extends UrlAdRequestParameters {
    /**
     * The kind of ad this request is for.
     */
    public AdData.AdType adType;
}
