/*
 * Builds an inline ad from a VAST Ad element by sorting each Creative into linear, companion or
 * non-linear ads, and reads impressions and ad parameters lazily. The constructor walks
 * Creatives/Creative. It hands Linear and each Companion element to AdFactory together with the
 * first Extensions element found under the ad. It passes NonLinearAds to handleNonLinearAds, which
 * subclasses override because the base version only logs. Impressions and ad parameters are read
 * on the first call and cached in inherited fields. The static parseTrackingEvents turns a
 * TrackingEvents block into a map from event name to tracking URLs.
 */
package com.obleno.sdk.csapi.adinfo.vast.inline;

import com.obleno.sdk.csapi.adinfo.Ad;
import com.obleno.sdk.csapi.adinfo.AdFactory;
import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.params.AdParameters;
import com.obleno.sdk.csapi.tracking.Beacon;
import com.obleno.sdk.csapi.tracking.urls.ImpressionUrl;
import com.obleno.sdk.csapi.tracking.urls.TrackingUrl;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.xml.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InlineAd extends Ad {
    private static final String logTag = "a";

    /**
     * The single-argument form treats the ad as a non-wrapper, so AdFactory receives isWrapper
     * false for linear and companion creatives.
     */
    public InlineAd(Element adElement) { this(adElement, false); }

    /**
     * isWrapper is passed unchanged to AdFactory for linear and companion creatives, but not to
     * handleNonLinearAds. The constructor calls the overridable handleNonLinearAds. Subclass
     * overrides therefore run before subclass field initializers and constructor bodies, and must
     * not read subclass fields.
     */
    public InlineAd(Element adElement, boolean isWrapper) {
        super(adElement);
        Element creatives = XmlUtils.getFirstElementByTag(this.adElement, "Creatives", true);
        if(creatives != null) {
            NodeList creativeList = XmlUtils.findElementsByTag(creatives, "Creative", true);
            int creativeCount;
            int index;
            // A null list is counted as zero creatives, so the loop is skipped and nothing is
            // added.
            if(creativeList != null) {
                creativeCount = creativeList.getLength();
            } else {
                creativeCount = 0;
            }

            for(index = 0; index < creativeCount; ++index) {
                Element creative = (Element)creativeList.item(index);
                Element extensions = null;
                // The child tag name decides the branch. Any other name falls to the last branch,
                // where it is logged and the creative is dropped.
                String creativeType = XmlUtils.findChildTagName(creative, "Linear", "NonLinearAds", "CompanionAds");
                Element child;
                if(creativeType.equalsIgnoreCase("Linear")) {
                    child = XmlUtils.getFirstElement(creative, "Linear");
                    // getElementsByTagName searches all descendants, so the first Extensions
                    // element anywhere under the ad is shared by every creative.
                    if(this.adElement.getElementsByTagName("Extensions").getLength() > 0) {
                        extensions = (Element)this.adElement.getElementsByTagName("Extensions").item(0);
                    } else {
                        extensions = null;
                    }

                    if(child != null) {
                        // Only the first Linear child of a Creative becomes a linear ad.
                        this.linearAds.add(AdFactory.create(child, "vast1linear", this.sourceType, extensions, isWrapper));
                    }
                } else if(creativeType.equalsIgnoreCase("NonLinearAds")) {
                    child = XmlUtils.getFirstElement(creative, "NonLinearAds");
                    if(child != null) {
                        this.handleNonLinearAds(child);
                    }
                } else if(creativeType.equalsIgnoreCase("CompanionAds")) {
                    child = XmlUtils.getFirstElement(creative, "CompanionAds");
                    if(this.adElement.getElementsByTagName("Extensions").getLength() > 0) {
                        extensions = (Element)this.adElement.getElementsByTagName("Extensions").item(0);
                    } else {
                        extensions = null;
                    }

                    if(child != null) {
                        NodeList companions = child.getElementsByTagName("Companion");

                        // Every Companion descendant becomes one entry. The factory result is cast
                        // to CompanionAd, so any other returned type throws ClassCastException
                        // here.
                        for(int companionIndex = 0; companionIndex < companions.getLength(); ++companionIndex) {
                            this.companionAds.add((CompanionAd)AdFactory.create((Element)companions.item(companionIndex), "vast2companion", this.sourceType, extensions, isWrapper));
                        }
                    }
                } else {
                    Logger.log(LoggingBehavior.ERRORS, "a", "This type of creative is not accepted: [" + creativeType + "]");
                }
            }

        } else {
            Logger.log(LoggingBehavior.ERRORS, "a", "There is no creative in the inline ad!");
        }
    }

    /**
     * Returns a map from lower-cased event name to an ArrayList of TrackingUrl. Every path returns
     * the map, and it is empty when no TrackingEvents or Tracking tags exist. Example: Tracking
     * event="Start" and event="start" both land under "start".
     */
    public static HashMap<String, Object> parseTrackingEvents(Element trackingElement) {
        Element trackingEventsXml = XmlUtils.getFirstElement(trackingElement, "TrackingEvents");
        HashMap<String, Object> trackingEventMap = new HashMap();
        if(trackingEventsXml != null) {
            NodeList trackingList = trackingEventsXml.getElementsByTagName("Tracking");
            if(trackingList.getLength() > 0) {
                for(int index = 0; index < trackingList.getLength(); ++index) {
                    Element tracking = (Element)trackingList.item(index);
                    // DOM getAttribute returns an empty string for a missing attribute, so a
                    // Tracking tag without an event takes the logging branch.
                    String event = tracking.getAttribute("event").toLowerCase(Locale.ROOT);
                    if(event != null && !event.isEmpty()) {
                        // The list is created before the text check, so an event whose Tracking
                        // text is empty still appears, with an empty list.
                        if(trackingEventMap.get(event) == null) {
                            trackingEventMap.put(event, (new ArrayList()));
                        }

                        if(com.obleno.sdk.xml.Strings.isValid(XmlUtils.getElementText(tracking))) {
                            ((ArrayList)trackingEventMap.get(event)).add(new TrackingUrl(XmlUtils.getElementText(tracking)));
                        }
                    } else {
                        Logger.log(LoggingBehavior.ERRORS, logTag, XmlUtils.DEFAULT_VALUE + "NodeName: Tracking -> attribute: event");
                    }
                }

                return trackingEventMap;
            } else {
                Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "No Tracking tag in the TrackingEvents! Empty dictionary will be provided.");
                return trackingEventMap;
            }
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, logTag, "No TrackingEvents tag! Empty dictionary will be provided.");
            return trackingEventMap;
        }
    }

    /**
     * Base hook called from the constructor. It only logs, so non-linear creatives are dropped
     * unless a subclass overrides it.
     */
    protected void handleNonLinearAds(Element nonLinearAds) {
        Logger.log(LoggingBehavior.ERRORS, "a", "133 Override");
    }

    @Override
    public final ArrayList<Beacon> getImpressions() {
        // After the first call the field is non-null, even as an empty list when no Impression
        // exists. The lookup and its error log therefore happen once.
        if(this.impressions == null) {
            ArrayList impressionList = new ArrayList();
            ArrayList<String> impressionTexts = XmlUtils.getNonEmptyTexts(this.adElement, "Impression");
            int index;
            if(impressionTexts != null && impressionTexts.size() > 0) {
                for(index = 0; index < impressionTexts.size(); ++index) {
                    String impressionText = impressionTexts.get(index);
                    // Each non-empty Impression text, in document order, becomes one ImpressionUrl
                    // with an empty second argument.
                    impressionList.add(new ImpressionUrl(impressionText, ""));
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, "a", "There is no Impression!");
            }

            this.impressions = impressionList;
        }

        return this.impressions;
    }

    @Override
    public final AdParameters getAdParameters() {
        // Only the first non-empty AdParameters text is used, URL-decoded as UTF-8, or taken as it
        // is when a '%' in it is no escape. On failure the field stays null and the next call
        // tries again.
        if(this.adParameters == null) {
            String decoded = null;
            ArrayList<String> parameterTexts = XmlUtils.getNonEmptyTexts(this.adElement, "AdParameters");
            if(parameterTexts != null && parameterTexts.size() > 0) {
                try {
                    // URLDecoder also turns '+' into a space, e.g. "a+b%3D1" becomes "a b=1".
                    decoded = URLDecoder.decode(parameterTexts.get(0), "UTF-8");
                    this.adParameters = new AdParameters(decoded);
                } catch (UnsupportedEncodingException e) {
                    Logger.log(LoggingBehavior.ERRORS, "a", "AdParameters UnsupportedEncodingException e=" + e.toString());
                } catch (IllegalArgumentException e) {
                    // Example: "50%off" has no valid escape after '%', so the raw text is kept.
                    this.adParameters = new AdParameters(parameterTexts.get(0));
                }
            } else {
                Logger.log(LoggingBehavior.ERRORS, "a", "There is no AdParameters!");
            }
        }

        return this.adParameters;
    }
}
