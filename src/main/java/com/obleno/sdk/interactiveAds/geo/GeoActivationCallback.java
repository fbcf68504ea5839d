/*
 * Receives the InteractiveInfo that GeoActivationFetcher builds from a fetched reply.
 */
package com.obleno.sdk.interactiveAds.geo;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveInfo;

public interface GeoActivationCallback {
    void onAdInfoLoaded(InteractiveInfo adInfo);
}
