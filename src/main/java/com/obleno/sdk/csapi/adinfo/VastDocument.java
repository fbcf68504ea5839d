package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.wrapper.source.AdSource;

import java.util.ArrayList;

/**
 * The ads a VAST answer resolved to, wrappers followed.
 */
public class VastDocument {
    private final ArrayList<AdInfo> ads;

    /**
     * Stores the list as given.
     */
    public VastDocument(ArrayList<AdInfo> ads) {
        this.ads = ads;
    }

    /**
     * Every source sees the same ads.
     */
    public ArrayList<AdInfo> getAds(AdSource source) {
        // The source is ignored. Every caller gets this same list, not a copy.
        return ads;
    }
}
