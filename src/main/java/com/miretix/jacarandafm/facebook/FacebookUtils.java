/*
 * Reports whether a Facebook session is usable and fetches the user's email for it, caching the
 * result in preferences. getFacebookEmailAsync checks the session first, then the cache, and only
 * then issues a Graph "me" request limited to the email field. That response fills or clears the
 * cache, and a non-empty email also records Facebook as the login type. Every path ends in the
 * callback. The early paths hand it to a fresh thread, while the Graph path calls it from the
 * request's own callback.
 */
package com.miretix.jacarandafm.facebook;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.facebook.callback.GetFacebookEmailCallback;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;

public class FacebookUtils {

    private static final String TAG = "FacebookUtils";

    public static boolean isLoggedInToFacebook() {

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // All three must hold: a token exists, it has not expired, and a profile is loaded. A
        // valid token without a profile still counts as logged out.
        return accessToken != null && !accessToken.isExpired() && Profile.getCurrentProfile() != null;
    }

    public static String getCachedFacebookEmail(Context context) {
        return PreferenceUtils.getFacebookEmailAddress(context);
    }

    /**
     * This will get the email address from the user's facebook profile.
     * If the email address has already been cached the no actual API call to the Facebook server will be made.
     * The cached email will be returned asynchronously.
     *
     * @param onCompletedCallback The callback that will be called once the request has completed.
     */
    public static void getFacebookEmailAsync(final Context context, final GetFacebookEmailCallback onCompletedCallback) {
        LogUtil.d(TAG, "Getting the email address from the user's facebook profile.");

        // When logged out, the callback gets onRequestCompleted with null rather than
        // onRequestFailed, so callers must treat a null email as having no session.
        if(!FacebookUtils.isLoggedInToFacebook()) {
            LogUtil.d(TAG, "Not logged into Facebook. Request for Facebook email address will not happen");
            FacebookUtils.callCallbackOnNewThread(null, onCompletedCallback);
            return;
        }

        String cachedEmail = PreferenceUtils.getFacebookEmailAddress(context);
        // isEmpty rejects both null and an empty string, so an empty cached value falls through to
        // a network request.
        if(!TextUtils.isEmpty(cachedEmail)) {
            LogUtil.d(TAG, "Email address was cached. Using cached email address.");
            FacebookUtils.callCallbackOnNewThread(cachedEmail, onCompletedCallback);
            return;
        }

        // Make an api call to facebook to get the user's email address
        GraphRequest graphRequest = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                (json, graphResponse) -> {
                    LogUtil.d(TAG, "Facebook Graph request to get email completed. json=[%s] graphResponse=[%s]", json, graphResponse);
                    // Only a response error reaches onRequestFailed. A response without an error
                    // completes even when the email is missing.
                    if (graphResponse.getError() != null) {
                        LogUtil.e(TAG, "Error trying to get the email from the facebook graph request. error=[%s]", graphResponse.getError());
                        onCompletedCallback.onRequestFailed();
                    } else {

                        // optString returns an empty string when the field is absent. That clears
                        // the cached email, leaves the login type untouched, and the callback
                        // still completes with the empty string.
                        String email = json.optString("email");

                        if(TextUtils.isEmpty(email))
                            PreferenceUtils.removeFacebookEmailAddress(context);
                        else {
                            PreferenceUtils.setFacebookEmailAddress(context, email);
                            PreferenceUtils.setLoginType(context, LoginActivity.LoginType.FACEBOOK);
                        }

                        LogUtil.d(TAG, "Request for Facebook email has completed. email=[%s]", email);
                        onCompletedCallback.onRequestCompleted(email);
                    }
                }
        );

        LogUtil.d(TAG, "Performing async request to get Facebook email address");
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        graphRequest.setParameters(parameters);
        graphRequest.executeAsync();
    }

    /**
     * Runs the callback off the calling thread, so the cached and logged-out results also arrive
     * asynchronously. Callers must not assume the callback runs on the main thread.
     */
    private static void callCallbackOnNewThread(final String value, final GetFacebookEmailCallback callback) {
        LogUtil.d(TAG, "Starting new thread to invoke the GetFacebookEmailCallback callback");
        new Thread(() -> callback.onRequestCompleted(value)).start();
    }

    public static void initializeFacebookSDK(Application application) {
        // Initialises the SDK only when it reports that it is not initialized yet.
        if(!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(application);
    }
}
