/*
 * Single-method listener that is handed a FacebookLoginResult once a login attempt finishes.
 */
package com.miretix.jacarandafm.facebook.listeners;

import com.miretix.jacarandafm.facebook.model.FacebookLoginResult;

public interface FacebookLoginCompletedListener {
    void onFacebookLoginCompleted(FacebookLoginResult loginResult);
}
