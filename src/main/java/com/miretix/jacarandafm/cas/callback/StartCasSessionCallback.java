/*
 * Outcome callback for starting a CAS session, which delivers the parsed user on success.
 */
package com.miretix.jacarandafm.cas.callback;

import com.miretix.jacarandafm.cas.model.CasUser;

public interface StartCasSessionCallback {
    void onSuccessful(CasUser casUser);
    void onAborted();
    void onFailed();
}
