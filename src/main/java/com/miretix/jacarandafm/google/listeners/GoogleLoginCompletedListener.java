/*
 * Single-method listener that is handed a GoogleLoginResult once a login attempt ends.
 */
package com.miretix.jacarandafm.google.listeners;

import com.miretix.jacarandafm.google.model.GoogleLoginResult;

public interface GoogleLoginCompletedListener {
    void onGoogleLoginCompleted(GoogleLoginResult loginResult);
}
