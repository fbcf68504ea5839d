/*
 * Builds the record of the ad that plays now in one of two ways. fromAdResponse copies a
 * client-side response's id, its duration (seconds to milliseconds), its companions and any
 * interactive info. fromMetadata parses a query-style string for a server-side ad and leaves the
 * response null. Interactive media files and a reconnect URL can arrive later through
 * setInteractiveInfo and setReconnectUrl; both write mediaInfo, and each keeps what the other set.
 */
package com.obleno.sdk.ads;

import com.obleno.sdk.AdData;
import com.obleno.sdk.InteractiveAdData;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdResponseImpl;
import com.obleno.sdk.csapi.DirectSelectionRequest;
import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveInfo;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ad that plays now: a client-side ad from its ad response, or a server-side ad from the
 * "adwData" of the stream's metadata.
 */
public class AdPlaybackInfo implements AdData {
    public List<CompanionAd> companions = new ArrayList<>();
    /**
     * The extended media files of an interactive ad and the URL to reconnect to; null until
     * either is known.
     */
    public InteractiveAdData mediaInfo;
    private final AdType adType;
    private final String adId;
    private final long durationMilliseconds;
    private final AdResponse adResponse;
    /**
     * One request per ad. Its ad type is set in the constructor, and only fromMetadata gives it a
     * URL.
     */
    private final DirectSelectionRequest directSelection = new DirectSelectionRequest();
    private boolean interactive;

    private AdPlaybackInfo(AdType adType, String adId, long durationMilliseconds, AdResponse adResponse) {
        this.adType = adType;
        this.adId = adId;
        this.durationMilliseconds = durationMilliseconds;
        this.adResponse = adResponse;
        // Setting the type here means requests built by either factory carry it.
        directSelection.adType = adType;
    }

    public static AdPlaybackInfo fromAdResponse(AdResponse adResponse) {
        // A 15-second response gives 15000 ms.
        AdPlaybackInfo info = new AdPlaybackInfo(AdType.CLIENT_SIDE, adResponse.adID, adResponse.duration * 1000L, adResponse);
        info.companions.addAll(adResponse.companionAds);
        // Only the AdResponseImpl subtype carries interactive info. Any other response leaves the
        // ad non-interactive, with mediaInfo null.
        if (adResponse instanceof AdResponseImpl && ((AdResponseImpl) adResponse).interactiveInfo != null) {
            info.setInteractiveInfo(((AdResponseImpl) adResponse).interactiveInfo);
        }
        return info;
    }

    /**
     * Reads "name=value" pairs joined by '&', values URL-encoded: adId, duration (seconds),
     * interactive ("1" for an interactive ad) and dsUrl (where its full ad is fetched).
     */
    public static AdPlaybackInfo fromMetadata(String adData) {
        String adId = null;
        String directSelectionUrl = null;
        long duration = 0;
        boolean interactive = false;
        // Trimming first keeps a trailing newline out of the last value.
        for (String pair : adData.trim().split("&")) {
            int mark = pair.indexOf('=');
            // Skips a pair with no '=' (mark -1) or an empty name (mark 0), such as "flag" or
            // "=5".
            if (mark <= 0) {
                continue;
            }
            // Only the value is decoded, and it starts after the first '=', so it may itself
            // contain '='. A repeated name keeps its last value.
            String value = decode(pair.substring(mark + 1));
            switch (pair.substring(0, mark)) {
                case "adId": adId = value; break;
                // Fractional seconds are allowed, so "12.5" gives 12500 ms. A value that is not a
                // number throws NumberFormatException out of fromMetadata.
                case "duration": duration = (long) (Double.parseDouble(value) * 1000); break;
                // Any value other than "1", such as "true", leaves the ad non-interactive.
                case "interactive": interactive = "1".equals(value); break;
                case "dsUrl": directSelectionUrl = value; break;
                default: break;
            }
        }
        // A missing adId stays null and a missing duration stays 0.
        AdPlaybackInfo info = new AdPlaybackInfo(AdType.SERVER_SIDE, adId, duration, null);
        info.interactive = interactive;
        info.directSelection.url = directSelectionUrl;
        return info;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If the charset name is refused, the value is kept as sent. Malformed % escapes still
            // throw IllegalArgumentException to the caller.
            return value;
        }
    }

    @Override
    public AdType getAdType() {
        return adType;
    }

    @Override
    public String getAdID() {
        return adId;
    }

    @Override
    public long getDurationMilliseconds() {
        return durationMilliseconds;
    }

    @Override
    public InteractiveAdData getInteractiveAdData() {
        return mediaInfo;
    }

    /**
     * Null for a server-side ad.
     */
    public AdResponse getAdResponse() {
        return adResponse;
    }

    public boolean isInteractiveAd() {
        return interactive;
    }

    public DirectSelectionRequest getDirectSelection() {
        return directSelection;
    }

    /**
     * Takes the extended media files the interactive info offers, keeping a known reconnect URL.
     */
    public void setInteractiveInfo(InteractiveInfo interactiveInfo) {
        interactive = true;
        // Read before mediaInfo is replaced, so a reconnect URL set earlier survives.
        URL reconnect = mediaInfo != null ? mediaInfo.getReconnectStreamURL() : null;
        mediaInfo = new InteractiveAdData(interactiveInfo.getMediaFileUrls());
        mediaInfo.setReconnectStreamURL(reconnect);
    }

    public void setReconnectUrl(String url) {
        if (mediaInfo == null) {
            // An empty holder lets a reconnect URL be stored before the interactive info arrives;
            // setInteractiveInfo later carries it over.
            mediaInfo = new InteractiveAdData(Collections.<URL>emptyList());
        }
        try {
            mediaInfo.setReconnectStreamURL(url != null ? new URL(url) : null);
        } catch (MalformedURLException e) {
            // A malformed URL clears any reconnect URL set before.
            mediaInfo.setReconnectStreamURL(null);
        }
    }
}
