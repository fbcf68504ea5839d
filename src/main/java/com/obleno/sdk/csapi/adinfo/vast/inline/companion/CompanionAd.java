package com.obleno.sdk.csapi.adinfo.vast.inline.companion;

import com.obleno.sdk.csapi.adinfo.Creative;
import com.obleno.sdk.xml.XmlUtils;

import org.w3c.dom.Element;

/**
 * A companion banner: its size, one resource (an image, an iframe URL or HTML), where a click
 * leads, and how long it stays after its ad, in milliseconds (an AdServer extension's
 * ExtraExposureTime, in seconds). A companion built without an element shows nothing.
 */
public class CompanionAd extends Creative {
    public int width;
    public int height;
    public String staticResource;
    public String creativeType;
    public String iFrameResource;
    public String htmlResource;
    public long extraExposureTime;
    private String clickThrough;

    public CompanionAd() {
    }

    public CompanionAd(Element companion, String sourceType, Element extensions, boolean isWrapper) {
        // The base constructor also reads Duration, MediaFile and the click elements under the
        // companion.
        super(companion, "vast2companion", sourceType, extensions, isWrapper);
        // Unreadable text gives 0, as in WrapperAd.
        width = XmlUtils.parseIntOrZero(companion.getAttribute("width"));
        height = XmlUtils.parseIntOrZero(companion.getAttribute("height"));
        Element image = XmlUtils.getFirstElement(companion, "StaticResource");
        if (image != null) {
            staticResource = XmlUtils.getElementText(image);
            creativeType = image.getAttribute("creativeType");
        }
        iFrameResource = XmlUtils.getElementTextByTag(companion, "IFrameResource");
        htmlResource = XmlUtils.getElementTextByTag(companion, "HTMLResource");
        clickThrough = XmlUtils.getElementTextByTag(companion, "CompanionClickThrough");
        // Without extensions the extra exposure time is 0.
        String extra = extensions != null ? XmlUtils.getElementTextByTag(extensions, "ExtraExposureTime") : null;
        // Seconds become milliseconds, for example "5" gives 5000. The 1000L keeps the product in
        // long arithmetic.
        extraExposureTime = extra != null ? XmlUtils.parseIntOrZero(extra) * 1000L : 0L;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    /**
     * Whether it has anything to show.
     */
    public boolean hasResource() {
        // The click-through does not count. Any non-null resource counts, even empty text. A
        // companion built without an element has none.
        return staticResource != null || iFrameResource != null || htmlResource != null;
    }
}
