package com.obleno.sdk.interactiveAds;

import com.obleno.sdk.MetadataConnectionListener;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.OblenoSDK;

import java.util.List;
import java.util.Map;

/**
 * Hands the metadata long-poll's items to the SDK (where ad breaks are found) and keeps the
 * identifier of what plays, which a skip reconnects past.
 */
public final class InteractiveMetadataListener implements MetadataConnectionListener {
    final InteractiveAdsController controller;

    public InteractiveMetadataListener(InteractiveAdsController controller) {
        this.controller = controller;
    }

    @Override
    public void onMetadata(List<MetadataItem> list) {
        // Forwards the whole list unchanged; the controller is not involved.
        OblenoSDK.onMetadata(list);
    }

    @Override
    public void onReceivedDetailsInfo(Map<String, String> map) {
        // Only a present identifier replaces the stored one. A map without the key keeps the
        // previous value instead of clearing it.
        if (map.get("adIdentifier") != null) {
            controller.adIdentifier = map.get("adIdentifier");
        }
    }
}
