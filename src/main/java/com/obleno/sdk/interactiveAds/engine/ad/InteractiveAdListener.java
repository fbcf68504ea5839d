/*
 * Callbacks from an interactive ad engine to its host, each given the engine that fired it, so one
 * listener can tell several ads apart.
 */
package com.obleno.sdk.interactiveAds.engine.ad;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveAdTarget;

import java.util.Map;

public interface InteractiveAdListener {
    void onAdUpdated(InteractiveAd ad);

    void onAdEvent(InteractiveAd ad, OblenoAdEvent.AdEventType adEventType);

    void onCreativeUri(InteractiveAd ad, String uriCreative);

    void onAdError(InteractiveAd ad, Error error);

    void onTargetAction(InteractiveAd ad, String uriCreative, InteractiveAdTarget adTarget);

    void onQueryAction(InteractiveAd ad, String uriCreative, Map<String, String> queryMap);
}
