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
     * Called for HTTP 204 with a non-empty body.
     */
    void onNoContent();
}
