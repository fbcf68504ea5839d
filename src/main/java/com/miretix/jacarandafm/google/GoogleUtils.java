/*
 * Static helpers around Google sign-in. The cached profile getters read stored values through
 * PreferenceUtils using the application context, so they need no live client. connect, disconnect
 * and logout act on a GoogleApiClient the caller passes in. logout makes sure the client is
 * connected before asking the sign-in API to sign out, and it hands the outcome to the caller's
 * ResultCallback.
 */
package com.miretix.jacarandafm.google;

import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.StreamApplication;
import com.miretix.jacarandafm.util.PreferenceUtils;

public class GoogleUtils {

    public static String getCachedGoogleEmail() {
        return PreferenceUtils.getGoogleEmailAddress(StreamApplication.getApplication().getApplicationContext());
    }

    public static String getCachedGoogleFirstName() {
        return PreferenceUtils.getGoogleFirstName(StreamApplication.getApplication().getApplicationContext());
    }

    public static String getCachedGoogleLastName() {
        return PreferenceUtils.getGoogleLastName(StreamApplication.getApplication().getApplicationContext());
    }

    /**
     * Joins the first and last names with one space; if either stored value is null, string
     * concatenation puts the text "null" in its place.
     */
    public static String getCachedGoogleFullName() {
        return getCachedGoogleFirstName() + " " + getCachedGoogleLastName();
    }

    public static String getCachedGoogleProfilePicUrl() {
        return PreferenceUtils.getGoogleProfilePicUrl(StreamApplication.getApplication().getApplicationContext());
    }

    /**
     * The guard makes a call on a null or already-disconnected client do nothing; connect below
     * mirrors this for the connected case.
     */
    public static void disconnect(GoogleApiClient client) {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    public static void connect(GoogleApiClient client) {
        if (client != null && !client.isConnected()) {
            client.connect();
        }
    }

    /**
     * Signs out either at once or, when the client must connect first, from its onConnected
     * callback; a null client returns without ever invoking the callback.
     */
    public static void logout(final GoogleApiClient client, final ResultCallback<Result> callback) {
        if (client == null) {
            return;
        }

        //check whether client is already connected
        if (client.isConnected()) {
            logoutNow(client, callback);
        }
        //attempt connecting to google play and then logout
        else {
            // connect() may finish asynchronously, so the state is checked again right after it to
            // choose between waiting for onConnected and signing out now.
            GoogleUtils.connect(client);
            //if not yet connected, log out once the connection is established
            if (!client.isConnected()) {
                // The listener unregisters itself, so a later reconnect on this client does not
                // sign out again.
                client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        client.unregisterConnectionCallbacks(this);
                        logoutNow(client, callback);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                });
            }
            //connected
            else {
                // The connection was established during connect(), so no callback needs
                // registering.
                logoutNow(client, callback);
            }
        }
    }

    /**
     * The sign-out result arrives later through the returned PendingResult, which passes it to the
     * caller's callback.
     */
    private static void logoutNow(GoogleApiClient client, final ResultCallback<Result> callback) {
        Auth.GoogleSignInApi.signOut(client).setResultCallback(callback);
    }

    /**
     * Decided only by the stored login type, not by asking a client about a live session.
     */
    public static boolean isLoggedInToGoogle() {
        return PreferenceUtils.getLoginType(StreamApplication.getApplication().getApplicationContext()) == LoginActivity.LoginType.GOOGLE;
    }
}
