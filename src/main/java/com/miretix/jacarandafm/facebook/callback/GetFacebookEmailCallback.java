/*
 * Reports an email lookup's result: either the address or a bare failure.
 */
package com.miretix.jacarandafm.facebook.callback;

public interface GetFacebookEmailCallback {
    void onRequestCompleted(String email);
    void onRequestFailed();
}
