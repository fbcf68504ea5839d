/*
 * Outcome callback for looking up a CAS user by email; a 404 response reaches onDoesNotExist.
 */
package com.miretix.jacarandafm.cas.callback;

import com.miretix.jacarandafm.cas.model.GetCasUserResponse;

public interface GetCasUserByEmailCallback {
    void onSuccessful(GetCasUserResponse casUser);
    void onAborted();
    void onFailed(String email);
    void onDoesNotExist(String email);
}
