/*
 * Reads the dynamic geo activation settings from the first element of a DOM node list into an
 * enabled flag, a campaign URL and a cooldown in milliseconds. parse is the only way to build one,
 * and it returns null when no non-empty campaign URL is found.
 */
package com.obleno.sdk.interactiveAds.geo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class GeoActivationConfig {
    private static String ENABLED_TAG = "sdk-dynamic-geo-activation-enabled";
    private static String CAMPAIGN_URL_TAG = "sdk-campaign-url";
    private static String COOLDOWN_TAG = "sdk-dynamic-geo-activation-cooldown";
    
    public boolean enabled;
    public String campaignUrl;
    /**
     * Package-private, so GeoActivationFetcher can read it as the minimum gap in milliseconds
     * between fetches.
     */
    long cooldown;
    
    private GeoActivationConfig(boolean enabled, String campaignUrl, long cooldown) {
        this.enabled = enabled;
        this.campaignUrl = campaignUrl;
        this.cooldown = cooldown;
    }
    
    public static GeoActivationConfig parse(NodeList nodeList) {

        // item(0) yields null for an empty list, which falls through to the null return.
        Element sdkConfigElement = (Element) nodeList.item(0);
        if (sdkConfigElement != null) {
            
            // getElementsByTagName searches all descendants, and only the first match of each tag
            // is used.
            NodeList enabledTags = sdkConfigElement.getElementsByTagName(ENABLED_TAG);
            boolean enabled = false;
            if(enabledTags != null && enabledTags.getLength() > 0) {
                Node enabledNode = enabledTags.item(0);
                String enabledRaw = enabledNode.getTextContent();
                // parseBoolean gives true only for "true" in any letter case, so "yes", "1" or
                // padded text give false.
                enabled = Boolean.parseBoolean(enabledRaw);
            }
            
            NodeList campaignUrlTags = sdkConfigElement.getElementsByTagName(CAMPAIGN_URL_TAG);
            String campaignUrl = null;
            if(campaignUrlTags != null && campaignUrlTags.getLength() > 0) {
                Node campaignUrlNode = campaignUrlTags.item(0);
                campaignUrl = campaignUrlNode.getTextContent();
            }
    
            // Default used when the tag is absent.
            long cooldown = 2000;
            NodeList cooldownTags = sdkConfigElement.getElementsByTagName(COOLDOWN_TAG);
            if(cooldownTags != null && cooldownTags.getLength() > 0) {
                Node cooldownNode = cooldownTags.item(0);
                String cooldownRaw = cooldownNode.getTextContent();
                // Text that is not a plain decimal long, including text with surrounding
                // whitespace, throws NumberFormatException out of parse.
                cooldown = Long.parseLong(cooldownRaw);
            }
    
            // Without a non-empty campaign URL the other settings are discarded and null is
            // returned, even when enabled is true.
            if (campaignUrl != null && !campaignUrl.isEmpty()) {
                return new GeoActivationConfig(enabled, campaignUrl, cooldown);
            }
        }
        return null;
    }
    
}
