package com.obleno.sdk.companionView;

/**
 * Which zone companion banners are requested from (the fallback zone when it has none), and
 * whether a banner stays up after its ad break instead of being hidden.
 */
public class CompanionViewRequestParameters {
    public String zoneId;
    /**
     * Asked only by refresh requests, once, after the zone's request fails.
     */
    public String fallbackZoneId;
    public boolean alwaysDisplayAds;
}
