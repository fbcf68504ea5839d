/*
 * Outcome callback for ending a CAS session, which hands back the email the request used.
 */
package com.miretix.jacarandafm.cas.callback;

public interface DeleteCasSessionCallback {
    void onSuccessful(String email);
    void onAborted();
    void onFailed(String email);
}
