/*
 * Callbacks a companion view makes before and after it shows a banner, when showing fails, and
 * when its banner comes down.
 */
package com.obleno.sdk.companionView;

public interface OblenoCompanionListener {
    void onCompanionViewWillLoadAd(OblenoCompanionView companionView);

    void onCompanionViewDidDisplayAd(OblenoCompanionView companionView);

    void onCompanionViewDidFailToDisplay(OblenoCompanionView companionView, String errorDescription, String errorDetail);

    void onCompanionViewOutOfContext(OblenoCompanionView companionView);
}
