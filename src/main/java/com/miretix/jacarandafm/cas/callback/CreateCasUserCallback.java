/*
 * Outcome callback for creating a CAS user; CreateCasUserRequest calls onAlreadyExists with the
 * parsed body of a 409 response.
 */
package com.miretix.jacarandafm.cas.callback;

import com.miretix.jacarandafm.cas.model.CasUser;
import com.miretix.jacarandafm.cas.model.GetCasUserResponse;

public interface CreateCasUserCallback {
    void onSuccessful(CasUser casUser);
    void onAborted();
    void onFailed();
    void onAlreadyExists(GetCasUserResponse existingCasUser);
}
