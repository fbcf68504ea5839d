package com.miretix.jacarandafm.util.callback;

/**
 * Callback which fires when the fade in animation has been completed.
 */
public interface FadeInAnimationCompletedCallback {

    /**
     * Event which is called when the fade in animation has ended.
     */
    void onCompleted();

}
