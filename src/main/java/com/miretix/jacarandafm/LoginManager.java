/*
 * Contract for starting Facebook or Google sign-in, each reporting its outcome to the callback
 * listener passed in.
 */
package com.miretix.jacarandafm;

import com.miretix.jacarandafm.facebook.listeners.FacebookLoginCompletedListener;
import com.miretix.jacarandafm.google.listeners.GoogleLoginCompletedListener;

public interface LoginManager {
    public void signIntoFacebook(FacebookLoginCompletedListener callback);
    public void signIntoGoogle(GoogleLoginCompletedListener callback);
}
