package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;

import org.w3c.dom.Element;

/**
 * Builds the creative a VAST element describes: "vast2companion" gives a companion ad, the
 * linear and non-linear kinds a creative.
 */
public final class AdFactory {
    private AdFactory() {
    }

    public static Creative create(Element element, String kind, String sourceType, Element extensions) {
        // Builds the creative with isWrapper false.
        return create(element, kind, sourceType, extensions, false);
    }

    public static Creative create(Element element, String kind, String sourceType, Element extensions, boolean isWrapper) {
        // Only the exact kind "vast2companion" gives a CompanionAd. Any other kind, null included,
        // gives a plain Creative.
        if ("vast2companion".equals(kind)) {
            return new CompanionAd(element, sourceType, extensions, isWrapper);
        }
        return new Creative(element, kind, sourceType, extensions, isWrapper);
    }
}
