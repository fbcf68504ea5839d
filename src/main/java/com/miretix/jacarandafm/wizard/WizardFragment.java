package com.miretix.jacarandafm.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.miretix.jacarandafm.LoginActivity;
import com.miretix.jacarandafm.MainActivity;
import com.miretix.jacarandafm.R;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.facebook.LoginFailActivity;
import com.miretix.jacarandafm.facebook.listeners.FacebookLoginCompletedListener;
import com.miretix.jacarandafm.facebook.model.FacebookLoginResult;
import com.miretix.jacarandafm.google.listeners.GoogleLoginCompletedListener;
import com.miretix.jacarandafm.google.model.GoogleLoginResult;
import com.miretix.jacarandafm.ui.PressAnimator;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;

import java.util.Arrays;

/**
 * Each wizard fragment represents a page in the wizard.
 */
public class WizardFragment extends Fragment {

    /*
     * The only data the fragment needs is the position of the fragment in the Wizard
     */
    public static final String POSITION = "position";

    /*
     * The tag is what helps the screen to identify the logs
     */
    private static final String TAG = "WizardFragment";

    WizardActivity wizardActivity;

    /**
     * Gets active reference to the wizardActivity and allows the fragment to
     * make callbacks into the host activity. It can also be used to check the
     * context.
     *
     * @param activity - the hosting activity (should be WizardActivity).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails at attach time if the host does not implement WizardActivity; later code
        // also casts it to LoginActivity, so the host must be both.
        wizardActivity = (WizardActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach is why the login callbacks test wizardActivity for null
        // before using it.
        wizardActivity = null;
    }

    /*
     * Handles the data which was returned by sub activities
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtil.d(TAG, "onActivityResult requestCode=[%d] resultCode=[%d]", requestCode, resultCode);

        switch (requestCode) {

            //returned from the LoginFailActivity
            case MainActivity.ACTIVITY_REQUEST_CODE_SHOW_LOGIN_FAILED_ACTIVITY:
                switch (resultCode) {
                    // These are the same codes passed to navigateToMainActivity for just tune in,
                    // Facebook and Google, so a choice made on the fail screen continues with that
                    // path.
                    case MainActivity.ACTIVITY_RESULT_CODE_JUST_TUNE_IN:
                    case MainActivity.ACTIVITY_RESULT_CODE_FACEBOOK_LOGIN_SUCCESS:
                    case MainActivity.ACTIVITY_RESULT_CODE_GOOGLE_LOGIN_SUCCESS:
                        //now transfer the user to the main activity without the user having to press the continue
                        //button on the finish layout after the login screen
                        ((LoginActivity) wizardActivity).navigateToMainActivity(resultCode);
                        break;
                    default:
                        //do nothing
                        break;
                }
                break;
            default:
                //do nothing
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        /*
         * Grab the position of the fragment in the wizard to inflate the
         * correct layout.
         */
        int position = getArguments().getInt(POSITION);

        LogUtil.d(TAG, "Position: " + position);

        View rootView = inflater.inflate(
                getLayoutIdFromPosition(position), container, false);

        setupWizardFragments(rootView);

        return rootView;
    }

    private void setupWizardFragments(View view) {
        Button btnWizardJustTuneIn = view.findViewById(R.id.btnWizardJustTuneIn);
        // Each control is looked up in the inflated page and is wired only when that layout
        // contains it, so one method serves all five pages.
        if (btnWizardJustTuneIn != null) {
            btnWizardJustTuneIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //make sure we track that the user wasn't interested in logging in
                    AnalyticsUtil.localyticsEvent(getString(R.string.analytics_intro_just_tune_in));

                    //now transfer the user to the main activity without the user having to press the continue button
                    //on the finish layout after the login screen
                    ((LoginActivity) wizardActivity).navigateToMainActivity(MainActivity.ACTIVITY_RESULT_CODE_JUST_TUNE_IN);

                    // The login type is stored after navigateToMainActivity, so it still uses the
                    // activity reference after navigation has started.
                    PreferenceUtils.setLoginType(((LoginActivity) wizardActivity), LoginActivity.LoginType.NONE);
                }
            });
        }

        TextView txtWizardSwipeToLearnMore = view.findViewById(R.id.txtWizardSwipeToLearnMore);
        if (txtWizardSwipeToLearnMore != null) {
            txtWizardSwipeToLearnMore.setOnClickListener(v -> WizardFragment.this.wizardActivity.goToNext());
        }

        setupLoginButtons(view, R.id.btnWizardFacebook, R.id.btnGoogleSignIn);
    }

    private void setupLoginButtons(View view, int facebookButtonId, int googleButtonId) {
        FrameLayout btnWizardFacebook = view.findViewById(facebookButtonId);
        FrameLayout btnGoogleSignIn = view.findViewById(googleButtonId);
        final ImageView imgWizardFacebook = view.findViewById(R.id.imgWizardFacebook);
        final ImageView imgGoogleSignIn = view.findViewById(R.id.imgGoogleSignIn);

        // Login buttons are wired only when a page has both the Facebook and the Google button.
        if (btnWizardFacebook != null && btnGoogleSignIn != null) {
            new PressAnimator(btnWizardFacebook, imgWizardFacebook);
            btnWizardFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LoginActivity) wizardActivity).registerFacebookLoginCompletedListener(new FacebookLoginCompletedListener() {
                        @Override
                        public void onFacebookLoginCompleted(FacebookLoginResult result) {

                            switch (result.getResult()) {
                                case Success:

                                    // When the fragment is still attached, the hosting activity
                                    // handles navigation with the Facebook login result;
                                    // otherwise the host activity is finished with that result
                                    // and the wizard is marked complete.
                                    if (wizardActivity != null) {
                                        //store the login type and clear the animation on the button
                                        PreferenceUtils.setLoginType((LoginActivity) wizardActivity, LoginActivity.LoginType.FACEBOOK);
                                        ((LoginActivity) wizardActivity).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgWizardFacebook.clearAnimation();
                                            }
                                        });
                                        LogUtil.d(TAG, "User successfully logged into facebook. Start the cas session.");
                                        // The true flag marks a Facebook session; the Google path
                                        // passes false.
                                        CasManager.getInstance().startCasSessionAsync((LoginActivity) wizardActivity, true);

                                        LogUtil.d(TAG, "Navigate the user to the main activity with a successful login result.");


                                        AnalyticsUtil.localyticsEvent(getString(R.string.analytics_intro_facebook_login));

                                        ((LoginActivity) wizardActivity).navigateToMainActivity(MainActivity.ACTIVITY_RESULT_CODE_FACEBOOK_LOGIN_SUCCESS);
                                    } else {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            //store the login type and clear the animation on the button
                                            PreferenceUtils.setLoginType(activity, LoginActivity.LoginType.FACEBOOK);
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    imgWizardFacebook.clearAnimation();
                                                }
                                            });
                                            CasManager.getInstance().startCasSessionAsync(activity, true);
                                            LogUtil.d(TAG, "Setting wizard to complete and finishing the LoginActivity");
                                            //mark the wizard as completed
                                            PreferenceUtils.setWizardCompleted(activity);

                                            //send the user back to the main activity
                                            activity.setResult(MainActivity.ACTIVITY_RESULT_CODE_FACEBOOK_LOGIN_SUCCESS);
                                            activity.finish();
                                        }
                                    }
                                    break;
                                case Cancelled:
                                case Failed:

                                    imgWizardFacebook.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgWizardFacebook.clearAnimation();
                                        }
                                    });

                                    //show the user the login fail activity, while attached to an activity to show it from
                                    if (wizardActivity != null) {
                                        showFacebookLoginFailedActivity(result.getResult());
                                    }

                                    break;
                            }
                        }

                        private void showFacebookLoginFailedActivity(FacebookLoginResult.Result result) {
                            //launch the login fail activity with the facebook login result
                            Intent intent = new Intent((Activity)wizardActivity, LoginFailActivity.class);
                            intent.putExtra(LoginActivity.BUNDLE_FACEBOOK_LOGIN_RESULT_KEY, result);
                            // This is the fragment's startActivityForResult, so the result returns
                            // to this fragment's onActivityResult rather than only to the
                            // activity.
                            startActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_CODE_SHOW_LOGIN_FAILED_ACTIVITY);
                        }
                    });

                    LogUtil.d(TAG, "Performing Facebook login");
                    LoginManager.getInstance().logInWithReadPermissions((LoginActivity) wizardActivity,
                            Arrays.asList(LoginActivity.REQUIRED_PERMISSIONS));

                }
            });

            new PressAnimator(btnGoogleSignIn, imgGoogleSignIn);
            btnGoogleSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LoginActivity) wizardActivity).registerGoogleLoginCompletedListener(new GoogleLoginCompletedListener() {
                        @Override
                        public void onGoogleLoginCompleted(GoogleLoginResult result) {

                            switch (result.getResult()) {
                                case Success:
                                    if (wizardActivity != null) {
                                        //clear the animation on the button
                                        ((LoginActivity) wizardActivity).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgGoogleSignIn.clearAnimation();
                                            }
                                        });
                                        LogUtil.d(TAG, "User successfully logged into google. Start the cas session.");
                                        CasManager.getInstance().startCasSessionAsync((LoginActivity) wizardActivity, false);

                                        LogUtil.d(TAG, "Navigate the user to the main activity with a successful login result.");


                                        AnalyticsUtil.localyticsEvent(getString(R.string.analytics_intro_google_login));
                                        ((LoginActivity) wizardActivity).navigateToMainActivity(MainActivity.ACTIVITY_RESULT_CODE_GOOGLE_LOGIN_SUCCESS);
                                    } else {
                                        //clear the animation on the button
                                        imgGoogleSignIn.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                imgGoogleSignIn.clearAnimation();
                                            }
                                        });

                                        Activity activity = getActivity();

                                        if (activity != null) {
                                            CasManager.getInstance().startCasSessionAsync(activity, false);
                                            LogUtil.d(TAG, "Setting wizard to complete and finishing the LoginActivity");
                                            //mark the wizard as completed
                                            PreferenceUtils.setWizardCompleted(activity);

                                            //send the user back to the main activity
                                            activity.setResult(MainActivity.ACTIVITY_RESULT_CODE_GOOGLE_LOGIN_SUCCESS);
                                            activity.finish();
                                        }

                                    }
                                    break;
                                case Cancelled:
                                case Failed:

                                    imgGoogleSignIn.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgGoogleSignIn.clearAnimation();
                                        }
                                    });

                                    //show the user the login fail activity, while attached to an activity to show it from
                                    if (wizardActivity != null) {
                                        showGoogleLoginFailedActivity(result.getResult());
                                    }
                                    break;
                            }

                        }

                        private void showGoogleLoginFailedActivity(GoogleLoginResult.Result result) {

                            //launch the login fail activity with the google login result
                            Intent intent = new Intent((Activity)wizardActivity, LoginFailActivity.class);
                            intent.putExtra(LoginActivity.BUNDLE_GOOGLE_LOGIN_RESULT_KEY, result);
                            startActivityForResult(intent, MainActivity.ACTIVITY_REQUEST_CODE_SHOW_LOGIN_FAILED_ACTIVITY);
                        }
                    });

                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(((LoginActivity) wizardActivity).getGoogleApiClient());
                    ((LoginActivity) wizardActivity).startActivityForResult(signInIntent, LoginActivity.RC_GOOGLE_SIGN_IN);
                }
            });
        }
    }

    /**
     * Returns the layout ID depending on the position provided in the fragment arguments.
     * @param position - the position of the fragment in the containing activity
     * @return an integer identifying the layout id
     */
    private int getLayoutIdFromPosition(int position) {
        int layoutId;
        switch (position) {
            case 1:
                layoutId = R.layout.fragment_intro_wizard_splash;
                break;
            case 2:
                layoutId = R.layout.fragment_intro_wizard_0;
                break;
            case 3:
                layoutId = R.layout.fragment_intro_wizard_1;
                break;
            case 4:
                layoutId = R.layout.fragment_intro_wizard_2;
                break;
            // Any position other than 1 to 4, including 5 and out-of-range values, gets the last
            // wizard layout.
            default:
                layoutId = R.layout.fragment_intro_wizard_3;
                break;
        }
        return layoutId;
    }
}
