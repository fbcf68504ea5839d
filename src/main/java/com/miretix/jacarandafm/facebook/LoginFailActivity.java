/*
 * Shows why a Facebook or Google sign-in failed and lets the user retry it, try the other
 * provider, or continue without signing in. onCreate reads the two failure results from the
 * launching intent, fills in the reason text and picks which buttons to show. Each click registers
 * a login listener before starting the login. On success the listener opens the main activity and
 * starts a CAS session. Otherwise it re-runs the same setup with the new result, so the screen
 * switches to the provider that just failed.
 */
package com.miretix.jacarandafm.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.MainActivity;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.facebook.listeners.FacebookLoginCompletedListener;
import com.miretix.jacarandafm.facebook.model.FacebookLoginResult;
import com.miretix.jacarandafm.google.listeners.GoogleLoginCompletedListener;
import com.miretix.jacarandafm.google.model.GoogleLoginResult;
import com.miretix.jacarandafm.ui.PressAnimator;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.util.Arrays;

/**
 * This activity is responsible for showing various login failed messages
 * in case the user's Google/Facebook login was not success.
 * There will be a button that the user can use to retry their login.
 * There will also be a button that the user can use to just use the
 * app without logging in.
 */
public class LoginFailActivity extends LoginActivity {

    private static final String TAG = "LoginFailActivity";

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_fail);

        // getSerializableExtra returns null when the extra is absent, and the casts succeed on
        // null. Which of the two results is non-null drives the rest of the screen.
        FacebookLoginResult.Result facebookResult = (FacebookLoginResult.Result) this.getIntent().getSerializableExtra(BUNDLE_FACEBOOK_LOGIN_RESULT_KEY);
        GoogleLoginResult.Result googleResult = (GoogleLoginResult.Result) this.getIntent().getSerializableExtra(BUNDLE_GOOGLE_LOGIN_RESULT_KEY);

        this.setupActivity(facebookResult, googleResult);
        // A missing Facebook result is treated as a Google failure for the button layout, even if
        // the Google result is also missing.
        this.setupLoginButtons(facebookResult != null);
    }

    private void setupActivity(FacebookLoginResult.Result facebookResult, GoogleLoginResult.Result googleResult) {
        int failReasonStringResId = -1;

        // The Facebook result is checked first, so when both are set the Google result is ignored.
        // Any value other than Cancelled, including Success, maps to the generic failed message.
        if(facebookResult != null) {
            switch (facebookResult) {
                case Cancelled:
                    failReasonStringResId = R.string.wizardFacebookLoginCancelled;
                    break;

                default:
                    failReasonStringResId = R.string.wizardFacebookLoginFailed;
                    break;
            }
        }
        else if(googleResult != null) {
            switch (googleResult) {
                case Cancelled:
                    failReasonStringResId = R.string.wizardGoogleLoginCancelled;
                    break;

                default:
                    failReasonStringResId = R.string.wizardGoogleLoginFailed;
                    break;
            }
        }

        ((TextView)this.findViewById(R.id.textLoginFailReason)).setText(this.getString(failReasonStringResId));
        ((TextView)this.findViewById(R.id.textLoginFailContinue)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skip the login.
                LogUtil.d(TAG, "Skipping login and just tuning in.");
                LogUtil.d(TAG, "Finishing the LoginActivity.");

                // The result code goes back to the activity that started this one and marks the
                // choice to use the app without logging in.
                LoginFailActivity.this.setResult(MainActivity.ACTIVITY_RESULT_CODE_JUST_TUNE_IN);
                LoginFailActivity.this.finish();
            }
        });
    }

    /**
     * Each provider has a sign-in button and a retry button wired to the same handler. Only the
     * icon passed in differs, and that icon's animation is the one cleared when the login ends.
     */
    private void setupLoginButtons(boolean didFacebookLoginFail) {
        final FrameLayout btnFacebookSignIn = this.findViewById(R.id.btnWizardFacebookSignIn);
        final FrameLayout btnGoogleSignIn = this.findViewById(R.id.btnWizardGoogleSignIn);
        final FrameLayout btnFacebookRetry = this.findViewById(R.id.btnWizardFacebookRetry);
        final FrameLayout btnGoogleRetry = this.findViewById(R.id.btnWizardGoogleRetry);

        final ImageView imgFacebookRetry = this.findViewById(R.id.imgWizardFacebookRetry);
        final ImageView imgGoogleRetry = this.findViewById(R.id.imgWizardGoogleRetry);
        final ImageView imgFacebookLogin = this.findViewById(R.id.imgFacebookSignIn);
        final ImageView imgGoogleLogin = this.findViewById(R.id.imgGoogleSignIn);

        new PressAnimator(btnFacebookSignIn, imgFacebookLogin);
        // Captured by the anonymous listeners below, which pass it as the LoginActivity that the
        // handlers register with.
        final LoginFailActivity activity = this;
        btnFacebookSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFacebookSignInClick(activity, imgFacebookLogin);
            }
        });

        new PressAnimator(btnGoogleSignIn, imgGoogleLogin);
        btnGoogleSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGoogleSignInClick(activity, imgGoogleLogin);
            }
        });

        new PressAnimator(btnFacebookRetry, imgFacebookRetry);
        btnFacebookRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFacebookSignInClick(activity, imgFacebookRetry);
            }
        });

        new PressAnimator(btnGoogleRetry, imgGoogleRetry);
        btnGoogleRetry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                handleGoogleSignInClick(activity, imgGoogleRetry);
            }
        });

        // Exactly one button per provider is visible: a retry for the provider that failed and a
        // plain sign-in for the other. For example, a Facebook cancel shows Facebook Retry and
        // Google Sign In.
        if(didFacebookLoginFail) {
            btnFacebookRetry.setVisibility(View.VISIBLE);
            btnGoogleSignIn.setVisibility(View.VISIBLE);
            btnFacebookSignIn.setVisibility(View.GONE);
            btnGoogleRetry.setVisibility(View.GONE);
        } else {
            btnGoogleRetry.setVisibility(View.VISIBLE);
            btnFacebookSignIn.setVisibility(View.VISIBLE);
            btnFacebookRetry.setVisibility(View.GONE);
            btnGoogleSignIn.setVisibility(View.GONE);
        }
    }

    /**
     * The completion listener is registered before the login starts, so it is already in place
     * when the result comes back. The read permissions ask for the public profile and the email,
     * and the email field is what FacebookUtils later requests through the Graph API.
     */
    private void handleFacebookSignInClick(final LoginActivity activity, final View imgAnimIcon) {
        // Register a listener to notify when the Facebook login
        // has completed.
        activity.registerFacebookLoginCompletedListener(new FacebookLoginCompletedListener() {
            @Override
            public void onFacebookLoginCompleted(FacebookLoginResult result) {

                switch (result.getResult()) {

                    // runOnUiThread runs the clear at once when already on the UI thread and posts
                    // it otherwise. The login type, navigation and CAS start follow without
                    // waiting for it.
                    case Success:
                        LoginFailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgAnimIcon.clearAnimation();
                            }
                        });

                        PreferenceUtils.setLoginType(activity, LoginType.FACEBOOK);

                        LoginFailActivity.this.navigateToMainActivity(MainActivity.ACTIVITY_RESULT_CODE_FACEBOOK_LOGIN_SUCCESS);
                        // The CAS session starts after navigation is requested. Its flag is true
                        // on this Facebook path and false on the Google path.
                        CasManager.getInstance().startCasSessionAsync(activity, true);
                        break;
                    // Cancelled and Failed both redraw the screen with the new result. A retried
                    // Facebook login that is cancelled therefore shows the cancelled message and
                    // keeps the Facebook retry button.
                    case Cancelled:
                    case Failed:

                        LoginFailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgAnimIcon.clearAnimation();
                            }
                        });

                        LoginFailActivity.this.setupActivity(result.getResult(), null);
                        LoginFailActivity.this.setupLoginButtons(true);
                        break;
                }
            }
        });

        LogUtil.d(TAG, "Performing Facebook login");
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    /**
     * The listener is registered on this activity rather than on the parameter, unlike the
     * Facebook handler. Every caller here passes this activity, so both refer to the same object.
     */
    private void handleGoogleSignInClick(final LoginActivity activity, final View imgAnimIcon) {
        // Register a listener to notify when the Google login
        // has completed.
        this.registerGoogleLoginCompletedListener(new GoogleLoginCompletedListener() {
            @Override
            public void onGoogleLoginCompleted(GoogleLoginResult result) {

                switch (result.getResult()) {
                    case Success:
                        LoginFailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgAnimIcon.clearAnimation();
                            }
                        });

                        LogUtil.d(TAG, "User successfully logged into google. Start the cas session.");

                        // User successfully logged in. Start the CAS session now.
                        LoginFailActivity.this.navigateToMainActivity(MainActivity.ACTIVITY_RESULT_CODE_GOOGLE_LOGIN_SUCCESS);
                        // Unlike the Facebook path, Google success stores no login type here
                        // before starting the CAS session.
                        CasManager.getInstance().startCasSessionAsync(activity, false);

                        LogUtil.d(TAG, "Navigate the user to the main activity with a successful login result.");
                        break;
                    case Cancelled:
                    case Failed:

                        LoginFailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgAnimIcon.clearAnimation();
                            }
                        });

                        // A null Facebook result makes setupActivity fall through to the Google
                        // messages, and false keeps the Google retry button visible.
                        LoginFailActivity.this.setupActivity(null, result.getResult());
                        LoginFailActivity.this.setupLoginButtons(false);
                        break;
                }
            }

        });

        // Without Google Play services no intent is launched and the registered listener is never
        // called.
        if(CommonUtils.isGmsAvailable(this)) {
            // The sign-in intent comes from the activity's Google API client, and its result comes
            // back to this activity with request code RC_GOOGLE_SIGN_IN.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(activity.getGoogleApiClient());
            startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
        }
    }
}
