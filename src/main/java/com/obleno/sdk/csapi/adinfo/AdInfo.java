package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;
import com.obleno.sdk.csapi.tracking.Beacon;
import com.obleno.sdk.xml.XmlUtils;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A resolved ad as the loader turns it into a response: ids, its linear creative (empty when it
 * has none), companions and the URLs to track it with, wrappers' URLs included.
 */
public class AdInfo {
    public String adId;
    public String adSystem;
    public String adTitle;
    public String context;
    public int position;
    public Element extensions;
    public Creative creative;
    public ArrayList<CompanionAd> companionAds;
    public ArrayList<Beacon> impressionUrls;
    public ArrayList<Beacon> errorUrls;

    public AdInfo(Ad ad) {
        adId = ad.adElement.getAttribute("id");
        adSystem = XmlUtils.getElementTextByTag(ad.adElement, "AdSystem");
        adTitle = XmlUtils.getElementTextByTag(ad.adElement, "AdTitle");
        context = ad.getAdContext();
        position = ad.getPosition();
        extensions = XmlUtils.getFirstElement(ad.adElement, "Extensions");
        // Only the first linear creative is kept. This is that same object, not a copy, so
        // addWrapper changes it too. An ad without one gets an empty Creative, so addWrapper
        // always has lists to add to.
        creative = ad.linearAds.isEmpty() ? new Creative() : ad.linearAds.get(0);
        // These lists are new copies, so wrapper URLs added later do not change the Ad's own
        // lists.
        companionAds = new ArrayList<>(ad.companionAds);
        impressionUrls = new ArrayList<>(ad.getImpressions());
        errorUrls = new ArrayList<>(ad.getErrors());
    }

    /**
     * Adds what a wrapper around this ad tracks to this ad's own URLs.
     */
    @SuppressWarnings("unchecked")
    public void addWrapper(Ad wrapper) {
        // Wrapper URLs go after the ad's own URLs.
        impressionUrls.addAll(wrapper.getImpressions());
        errorUrls.addAll(wrapper.getErrors());
        // Every linear creative of the wrapper merges into this single creative.
        for (Creative linear : wrapper.linearAds) {
            creative.clickTrackings.addAll(linear.clickTrackings);
            // Each value must be a List<Beacon>; any other type throws ClassCastException.
            for (Map.Entry<String, Object> event : linear.trackingEvents.entrySet()) {
                Object urls = creative.trackingEvents.get(event.getKey());
                if (urls == null) {
                    // A copy, so events added here later leave the wrapper's list unchanged.
                    creative.trackingEvents.put(event.getKey(), new ArrayList<>((List<Beacon>) event.getValue()));
                } else {
                    ((List<Beacon>) urls).addAll((List<Beacon>) event.getValue());
                }
            }
        }
    }
}
