package com.miretix.jacarandafm.competitions.callback;

import com.miretix.jacarandafm.competitions.model.CompetitionsResponse;

/**
 * Callback for the result of a competitions request.
 */
public interface CompetitionsResponseCallback {
    /**
     * Receives the parsed page; its next page of 0 means there are no more pages.
     */
    void onSuccessful(CompetitionsResponse response);

    void onFailed();
}
