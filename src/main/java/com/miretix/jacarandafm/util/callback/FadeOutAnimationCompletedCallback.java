package com.miretix.jacarandafm.util.callback;

/**
 * Callback which fires when the fade out animation has been completed.
 */
public interface FadeOutAnimationCompletedCallback {

    /**
     * Event which is called when the fade out animation has ended.
     */
    void onCompleted();

}
