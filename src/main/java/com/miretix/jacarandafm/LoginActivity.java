/*
 * Runs Facebook and Google sign-in for its subclasses and reports each outcome to one registered
 * listener per provider. onCreate sets up the Facebook SDK, a callback manager and a Facebook
 * login callback, then builds a GoogleApiClient only when Play services are available.
 * onActivityResult routes results by request code: the login-failed pass-through finishes with the
 * same result code, Google sign-in results go to handleGoogleSignInResult, and every other code
 * goes to the Facebook callback manager. Listeners must be registered before a flow completes, or
 * its outcome is dropped.
 */
package com.miretix.jacarandafm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miretix.jacarandafm.facebook.FacebookUtils;
import com.miretix.jacarandafm.facebook.listeners.FacebookLoginCompletedListener;
import com.miretix.jacarandafm.facebook.model.FacebookLoginResult;
import com.miretix.jacarandafm.google.listeners.GoogleLoginCompletedListener;
import com.miretix.jacarandafm.google.model.GoogleLoginResult;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;

/**
 * Abstract so a subclass supplies the screen and starts the login flows; it is also the
 * connection-failure listener that enableAutoManage needs in onCreate.
 */
public abstract class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LoginActivity";

    /**
     * Constants defining the login type.
     */
    public interface LoginType {

        /**
         * No login.
         */
        int NONE = 0;

        /**
         * Indicates Facebook login.
         */
        int FACEBOOK = 1;

        /**
         * Indicates Google login.
         */
        int GOOGLE = 2;
    }

    public static final String BUNDLE_FACEBOOK_LOGIN_RESULT_KEY = "BUNDLE_FACEBOOK_LOGIN_RESULT_KEY";
    public static final String BUNDLE_GOOGLE_LOGIN_RESULT_KEY = "BUNDLE_GOOGLE_LOGIN_RESULT_KEY";

    /**
     * Must differ from every request code a subclass starts activities with, because
     * onActivityResult sends only this code to the Google handler.
     */
    public static final int RC_GOOGLE_SIGN_IN = 99;
    // Facebook read permissions requested on login
    public static final String[] REQUIRED_PERMISSIONS = {"public_profile", "email"};

    /**
     * Created in onCreate and fed every activity result that is neither the login-failed
     * pass-through nor a handled Google sign-in result.
     */
    CallbackManager callbackManager;
    /**
     * Only one listener per provider is kept: a new registration replaces the previous one, and
     * while this is null outcomes are not reported.
     */
    FacebookLoginCompletedListener facebookLoginCompletedListener;
    GoogleLoginCompletedListener googleLoginCompletedListener;
    /**
     * Stays null when Play services are missing, because onCreate returns before building it.
     */
    GoogleApiClient mGoogleApiClient;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An exception from any branch below is logged and recorded to Crashlytics instead of
        // crashing the activity.
        try {
            super.onActivityResult(requestCode, resultCode, data);
            LogUtil.d(TAG, "onActivityResult requestCode=[%d] resultCode=[%d]", requestCode, resultCode);

            if (requestCode == MainActivity.ACTIVITY_REQUEST_CODE_SHOW_LOGIN_FAILED_ACTIVITY) {
                // This is not showing the results of an actual log in. This is a pass through back
                // to MainActivity. No need to send the data along.
                setResult(resultCode);
                this.finish();
            } else if (requestCode == RC_GOOGLE_SIGN_IN && CommonUtils.isGmsAvailable(this)) {
                // This branch needs Play services; without them a Google result falls to the else
                // branch and the Facebook callback manager.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(result);
            } else {
                // Receives all remaining request codes, so the Facebook callback registered in
                // onCreate sees its own login results here.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Could not log in to Google due to: ", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an app activation with the Facebook app events logger on every resume.
        AppEventsLogger.activateApp(getApplication());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * On success it stores the account's email, names and photo URL and sets the login type to
     * Google, then reports Success with the raw result. Otherwise it reports Cancelled when the
     * status is cancelled and Failed for any other status. Preferences are written even when no
     * listener is registered.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        LogUtil.d(TAG, "handleGoogleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully.
            GoogleSignInAccount acct = result.getSignInAccount();

            // If the GoogleSignInAccount has a value then store the details
            if(acct != null) {
                String emailAddress = acct.getEmail();
                String firstName = acct.getGivenName();
                String lastName = acct.getFamilyName();
                Uri profileUrl = acct.getPhotoUrl();

                PreferenceUtils.setGoogleEmailAddress(this, emailAddress);
                PreferenceUtils.setGoogleFirstName(this, firstName);
                PreferenceUtils.setGoogleLastName(this, lastName);
                // A missing photo is stored as an empty string, so an older URL is overwritten
                // rather than kept.
                if(profileUrl != null) {
                    PreferenceUtils.setGoogleProfilePicUrl(this, profileUrl.toString());
                } else {
                    PreferenceUtils.setGoogleProfilePicUrl(this, "");
                }

                // The login type is set only when an account is present, yet a success with a null
                // account is still reported as Success below.
                PreferenceUtils.setLoginType(this, LoginActivity.LoginType.GOOGLE);
            }

            if(googleLoginCompletedListener != null) {
                googleLoginCompletedListener.onGoogleLoginCompleted(new GoogleLoginResult(GoogleLoginResult.Result.Success, result));
            }
        } else {
            if(googleLoginCompletedListener != null) {
                if(result.getStatus().isCanceled()) { // the user cancelled the login
                    googleLoginCompletedListener.onGoogleLoginCompleted(new GoogleLoginResult(GoogleLoginResult.Result.Cancelled));
                }
                else {
                    // There has been some error
                    googleLoginCompletedListener.onGoogleLoginCompleted(new GoogleLoginResult(GoogleLoginResult.Result.Failed));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the Facebook SDK
        FacebookUtils.initializeFacebookSDK(getApplication());

        // First create the callback manager
        callbackManager = CallbackManager.Factory.create();

        // Register the listener for the Facebook Login screen
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // Success is reported at once when a current profile already exists, otherwise
                    // only after the tracker sees the profile change. In both paths it is reported
                    // only if a listener is set and FacebookUtils reports a logged-in state.
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // Wait for the current profile to be loaded before reporting success.
                        ProfileTracker profileTracker = new ProfileTracker() {
                            @Override
                            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                                Profile.setCurrentProfile(newProfile);
                                // Stopping after the first change means this tracker reports at
                                // most once per login.
                                stopTracking();

                                if(facebookLoginCompletedListener != null && FacebookUtils.isLoggedInToFacebook()) {
                                    facebookLoginCompletedListener.onFacebookLoginCompleted(
                                            new FacebookLoginResult(FacebookLoginResult.Result.Success, loginResult));
                                }
                            }
                        };

                        // Check if user info is already loaded
                        if(Profile.getCurrentProfile() == null) {
                            profileTracker.startTracking();
                        } else {
                            // ProfileTracker starts tracking when constructed, so stopping it here
                            // keeps a later profile change from reporting a second success.
                            profileTracker.stopTracking();
                            if(facebookLoginCompletedListener != null && FacebookUtils.isLoggedInToFacebook()) {
                                facebookLoginCompletedListener.onFacebookLoginCompleted(
                                        new FacebookLoginResult(FacebookLoginResult.Result.Success, loginResult)
                                );
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        if(facebookLoginCompletedListener != null) {
                            // Cancel and error results carry no LoginResult, only the outcome.
                            facebookLoginCompletedListener.onFacebookLoginCompleted(new FacebookLoginResult(FacebookLoginResult.Result.Cancelled));
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if(facebookLoginCompletedListener != null) {
                            facebookLoginCompletedListener.onFacebookLoginCompleted(new FacebookLoginResult(FacebookLoginResult.Result.Failed));
                        }
                    }
                });

        // Everything above runs even without Play services, so Facebook login still works;
        // returning here leaves mGoogleApiClient null.
        if (!CommonUtils.isGmsAvailable(this)) {
            LogUtil.e(TAG, "GMS not available ... exiting!");
            return;
        }

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle and sends
        // unresolved connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * Connection failures are neither logged nor passed to the Google listener.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    public void registerFacebookLoginCompletedListener(FacebookLoginCompletedListener listener) {
        this.facebookLoginCompletedListener = listener;
    }

    public void registerGoogleLoginCompletedListener(GoogleLoginCompletedListener listener) {
        this.googleLoginCompletedListener = listener;
    }

    /**
     * Marks the wizard as completed and finishes this activity with the given result code.
     */
    public void navigateToMainActivity(int resultCode) {
        LogUtil.d(TAG, "Setting wizard to complete and finishing the LoginActivity");
        // Saving the wizard flag before finishing means MainActivity.onCreate skips the intro
        // wizard on the next launch.
        PreferenceUtils.setWizardCompleted(this);
        setResult(resultCode);
        finish();
    }

    public GoogleApiClient getGoogleApiClient() {
        // Null when Play services were unavailable in onCreate, so callers check availability
        // first as signIntoGoogle does.
        return mGoogleApiClient;
    }
}
