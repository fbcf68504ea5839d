package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.tracking.AdTracker;

/**
 * An ad response read from VAST, with the tracker of its impression, progress and click URLs.
 */
public class VastAdResponse extends AdResponseImpl {
    /**
     * Null until assigned.
     */
    public AdTracker tracker;
}
