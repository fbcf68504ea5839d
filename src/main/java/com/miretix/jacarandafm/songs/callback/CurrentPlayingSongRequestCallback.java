package com.miretix.jacarandafm.songs.callback;

import com.miretix.jacarandafm.songs.model.CurrentPLayingSongInfo;

/**
 * Result hooks for a one-shot now-playing request.
 */
public interface CurrentPlayingSongRequestCallback {
    void onSuccessful(CurrentPLayingSongInfo response);

    void onFailed();

    void onAborted();

    /**
     * Called for HTTP 204 or an empty body: nothing is on air.
     */
    void onNoContent();
}
