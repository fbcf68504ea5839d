/*
 * Reads a linear or non-linear creative element once, in the constructor, into public fields that
 * AdInfo and wrappers later extend. Tracking events come from InlineAd.parseTrackingEvents and the
 * duration from the Duration text. Media files, click-throughs, click trackings and custom clicks
 * come from every matching descendant. parseDuration turns the VAST time text into whole seconds.
 */
package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vast.inline.InlineAd;
import com.obleno.sdk.csapi.tracking.Beacon;
import com.obleno.sdk.csapi.tracking.urls.TrackingUrl;
import com.obleno.sdk.xml.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A linear or non-linear creative of a VAST ad: its media, length in seconds, click URLs and
 * tracking events. A creative built without an element is empty.
 */
public class Creative {
    public String kind;
    public String sourceType;
    public Element extensions;
    public boolean isWrapper;
    public int duration;
    public ArrayList<MediaFile> mediaFiles = new ArrayList<>();
    public ArrayList<String> clickThroughs = new ArrayList<>();
    public ArrayList<Beacon> clickTrackings = new ArrayList<>();
    public ArrayList<Beacon> customClicks = new ArrayList<>();
    public HashMap<String, Object> trackingEvents = new HashMap<>();

    /**
     * Leaves kind and sourceType null, duration 0 and every list and map empty; AdInfo uses it
     * when an ad has no linear creative.
     */
    public Creative() {
    }

    public Creative(Element element, String kind, String sourceType, Element extensions, boolean isWrapper) {
        this.kind = kind;
        this.sourceType = sourceType;
        this.extensions = extensions;
        this.isWrapper = isWrapper;
        // Replaces the empty default map; AdInfo.addWrapper casts the values of this map to
        // List<Beacon>.
        this.trackingEvents = InlineAd.parseTrackingEvents(element);
        this.duration = parseDuration(XmlUtils.getElementTextByTag(element, "Duration"));
        NodeList files = element.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            mediaFiles.add(new MediaFile(XmlUtils.getElementText(file), file.getAttribute("type"), XmlUtils.parseIntOrZero(file.getAttribute("bitrate"))));
        }
        // ClickThrough URLs are added before NonLinearClickThrough ones, so index 0 is a
        // ClickThrough whenever one exists.
        clickThroughs.addAll(XmlUtils.getNonEmptyTexts(element, "ClickThrough"));
        clickThroughs.addAll(XmlUtils.getNonEmptyTexts(element, "NonLinearClickThrough"));
        for (String url : XmlUtils.getNonEmptyTexts(element, "ClickTracking")) {
            clickTrackings.add(new TrackingUrl(url));
        }
        for (String url : XmlUtils.getNonEmptyTexts(element, "CustomClick")) {
            customClicks.add(new TrackingUrl(url));
        }
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in whole seconds; 0 when absent or unreadable.
     */
    static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        String[] parts = text.trim().split(":");
        if (parts.length != 3) {
            return 0;
        }
        try {
            // The seconds part may carry a fraction that the cast truncates: "00:01:30.500" gives
            // 0*3600 + 1*60 + 30 = 90.
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
