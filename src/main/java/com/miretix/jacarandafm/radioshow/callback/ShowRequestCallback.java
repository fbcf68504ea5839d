/*
 * Receives the outcome of one show request: failure, a parsed result that may be null, or a
 * skipped request.
 */
package com.miretix.jacarandafm.radioshow.callback;

import com.miretix.jacarandafm.radioshow.event.ShowEventContainer;

public interface ShowRequestCallback
{
    void onFailed();
    void onSuccessful(ShowEventContainer container);
    void onAborted();
}
