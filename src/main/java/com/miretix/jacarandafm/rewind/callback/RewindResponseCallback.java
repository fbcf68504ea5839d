/*
 * Callback pair reporting either a parsed RewindResponse or a bare failure.
 */
package com.miretix.jacarandafm.rewind.callback;

import com.miretix.jacarandafm.rewind.model.RewindResponse;

public interface RewindResponseCallback {
    void onSuccessful(RewindResponse rewindResponse);
    void onFailed();
}
