package com.miretix.jacarandafm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.common.api.Status;
import com.miretix.jacarandafm.asynctasks.StartupActionsAsyncTask;
import com.miretix.jacarandafm.facebook.listeners.FacebookLoginCompletedListener;
import com.miretix.jacarandafm.google.listeners.GoogleLoginCompletedListener;
import com.miretix.jacarandafm.google.model.GoogleLoginResult;
import com.miretix.jacarandafm.services.PresentationService;
import com.miretix.jacarandafm.util.CommonUtils;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PermissionUtils;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.miretix.jacarandafm.wizard.IntroWizardActivity;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;

import java.util.Arrays;
import java.util.List;

/**
 * Single host activity. It runs the first-launch wizard, binds to the stream player service, asks
 * for permissions and provides Facebook and Google login.
 */
public class MainActivity extends LoginActivity implements LoginManager {

    private static final String TAG = "MainActivity";

    /**
     * 'Result code' for activities which return a result.
     */
    public static final int ACTIVITY_RESULT_CODE_BACK_PRESSED = 72;
    /**
     * These result codes must not clash with RESULT_OK (-1) or RESULT_CANCELED (0). The wizard
     * treats any code other than BACK_PRESSED as finished.
     */
    public static final int ACTIVITY_RESULT_CODE_JUST_TUNE_IN = 73;
    public static final int ACTIVITY_RESULT_CODE_FACEBOOK_LOGIN_SUCCESS = 74;
    public static final int ACTIVITY_RESULT_CODE_GOOGLE_LOGIN_SUCCESS = 75;

    /**
     * 'Request code' for starting activities for a result.
     */
    public static final int ACTIVITY_REQUEST_CODE_SHOW_INTRO_WIZARD = 1;
    /**
     * LoginActivity checks this code to pass a login-failed result straight back, so its value
     * must stay unique among request codes.
     */
    public static final int ACTIVITY_REQUEST_CODE_SHOW_LOGIN_FAILED_ACTIVITY = 2;
    public static final int ACTIVITY_REQUEST_CODE_SHOW_RECORD_ACTIVITY = 3;
    public static final int ACTIVITY_REQUEST_CODE_SHOW_PREFERENCES_ACTIVITY = 4;


    /** talking point intent action */
    public static final String ACTION_TALKING_POINT = "ACTION_TALKING_POINT";

    /** talking point intent key */
    public static final String KEY_TALKING_POINT_ID = "KEY_TALKING_POINT_ID";

    /* unique request code for checking all permissions on the main activity */
    private static final int PERMISSIONS_REQUEST_CODE = 888;

    /**
     * castContext is set in onCreate and mediaRouteMenuItem in onCreateOptionsMenu.
     */
    private CastContext castContext;
    private MenuItem mediaRouteMenuItem;

    /**
     * Shows the presentation on the Cast device while a Cast session runs.
     */
    private final SessionManagerListener<CastSession> castSessionListener = new SessionManagerListener<CastSession>() {

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            LogUtil.d(TAG, "Cast session started, starting the presentation");
            CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings.Builder()
                    .setNotificationPendingIntent(PendingIntent.getActivity(MainActivity.this, 0, new Intent(MainActivity.this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                    .build();
            CastRemoteDisplayLocalService.startService(getApplicationContext(), PresentationService.class, getString(R.string.app_id),
                    session.getCastDevice(), settings, castServiceCallbacks);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            LogUtil.d(TAG, "Cast session ended, stopping the presentation");
            CastRemoteDisplayLocalService.stopService();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    private final CastRemoteDisplayLocalService.Callbacks castServiceCallbacks = new CastRemoteDisplayLocalService.Callbacks() {

        @Override
        public void onServiceCreated(CastRemoteDisplayLocalService service) {
        }

        @Override
        public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service) {
        }

        @Override
        public void onRemoteDisplaySessionError(Status status) {
            LogUtil.e(TAG, "Cast remote display failed: %s", status);
        }

        @Override
        public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService service) {
        }
    };

    /** Check permission handler */
    private Handler checkPermissionsHandler;

    /**
     * StreamPlayerService binding state and listener for changes coming from the service
     */
    private boolean serviceBound = false;
    /**
     * Only valid while connected. It is set and cleared by serviceConnection.
     */
    private StreamPlayerServiceMonitor serviceMonitor = null;
    /**
     * Termination of the service unbinds and closes this activity, because there is nothing left
     * to play. The other callbacks do nothing here.
     */
    private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {

        /**
         * Stream player state changed.
         * @param newState The new {@link StreamState}
         */
        @Override
        public void onStreamPlayerStateChanged(StreamState newState) {
            LogUtil.d(TAG, "StreamPlayerStateChanged. newState=[%s]", newState);
        }

        /**
         * Stream service termination.
         */
        @Override
        public void onServiceTermination() {
            LogUtil.d(TAG, "onServiceTermination");
            doUnbind();
            finish();
        }

        /**
         * App muted.
         */
        @Override
        public void onMute() {

        }

        /**
         * App unmuted.
         */
        @Override
        public void onUnMute() {

        }

        /**
         * Volume changed.
         * @param newVolume The new volume.
         */
        @Override
        public void onVolumeChanged(int newVolume) {

        }

        /**
         * Service anomaly.
         */
        @Override
        public void onStreamPlayerServiceAnomaly(Throwable error) {

        }

        /**
         * Player error.
         * @param error The error thrown.
         */
        @Override
        public void onPlayerException(Throwable error) {

        }

        /**
         * Song changed.
         * @param song The new song.
         * @param successForegroundStart True when the service went to the foreground with the song's notification.
         */
        @Override
        public void onSongChanged(Song song, boolean successForegroundStart) {

        }
    };

    /**
     * ServiceConnection: Ability to monitor the state of the playback service
     * @see ServiceConnection
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only when the service runs in this process and its binder implements
            // StreamPlayerServiceMonitor. Otherwise a ClassCastException is thrown.
            serviceMonitor = (StreamPlayerServiceMonitor) service;
            LogUtil.v(TAG, "Binding MainActivity to StreamPlayerService");
            serviceMonitor.registerListener(streamPlayerServiceListener);
            LogUtil.v(TAG, "MainActivity's StreamPlayerServiceListener has been added");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays after an unexpected disconnect, so doUnbind still unbinds.
            serviceMonitor = null;
            LogUtil.v(TAG, "Application unbound from StreamPlayerService");
        }
    };


    /**
     * Removes the listener and unbinds from the player service if bound.
     */
    protected synchronized void doUnbind() {
        // The flag check makes repeat calls harmless, for example one from onServiceTermination
        // followed by one from onDestroy, so unbindService is called only once.
        if (serviceBound) {
            if (serviceMonitor != null) {
                serviceMonitor.removeListener(streamPlayerServiceListener);
            }
            serviceBound = false;
            unbindService(serviceConnection);
        }
    }

    /**
     * The Cast framework creates it from its name in the manifest. Returning null means there are
     * no extra session providers.
     */
    public static class CastOptionsProvider implements OptionsProvider {

        @Override
        public CastOptions getCastOptions(Context appContext) {
            return new CastOptions.Builder()
                    .setReceiverApplicationId(appContext.getString(R.string.app_id))
                    .build();
        }

        @Override
        public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
            return null;
        }
    }


    /**
     * {@inheritDoc}
     *
     * @param cIcicle Caches initialization values for quick restores from memory.
     */
    @Override
    public void onCreate(final Bundle cIcicle) {
        // super.onCreate sets up the Facebook callback and Google client before anything here can
        // start a login.
        super.onCreate(cIcicle);

        // Set the content view
        setContentView(R.layout.activity_main);
        castContext = CastContext.getSharedInstance(this);

        // Start the wizard if this is the first launch
        if(!PreferenceUtils.isWizardCompleted(this)) {
            // Starting wizard for a result
            Intent wizardActivityIntent = new Intent(this, IntroWizardActivity.class);
            // The startup actions and permission check are deferred until the wizard returns a
            // result in onActivityResult.
            startActivityForResult(wizardActivityIntent, ACTIVITY_REQUEST_CODE_SHOW_INTRO_WIZARD);
        } else if (cIcicle == null && PreferenceUtils.isWizardCompleted(getApplicationContext())) {
            // Only run the startup actions on a non-config change after the wizard has been
            // completed.
            StartupActionsAsyncTask.runStartupActions();
            checkPermissionsHandler = new Handler();
            // The permission check is delayed by one second (1 * 1000 ms). On a restore after a
            // configuration change, cIcicle is not null, so the startup actions and permission
            // check are skipped.
            checkPermissionsHandler.postDelayed(checkPermissionsRunnable, 1 * 1000);
        }
        LogUtil.d(TAG, "Binding to StreamPlayerService from onCreate");

        // Bind to the player service
        Intent serviceIntent = new Intent(this, CustomStreamPlayerService.class);
        // Binding happens on every create, including while the wizard is showing. BIND_AUTO_CREATE
        // starts the service if it is not running, and onDestroy undoes the binding.
        serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // Lollipop specific!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Setting the status bar colour needs API 21 or later and the
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag.
            Window window = getWindow();
            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.toolbarBackgroundColourDark));
        }

        // This runs on every create, including a restore. The replace swaps out any MainFragment
        // the system restored.
        showFragment(new MainFragment(), "MainFragment", false, null);
    }

    /**
     * Shows a fragment in the MainActivity's content frame
     *
     * @param newFragment              Fragment to show up
     * @param fragmentTag              Constant representing the fragment instance
     * @param addToBackStack           If we want to be able to navigate back to the current view
     * @param fragmentToBeMarkedToKill A fragment to remove (allows us to gracefully exit the app)
     */
    private void showFragment(final Fragment newFragment, final String fragmentTag,
                              final boolean addToBackStack, final Fragment fragmentToBeMarkedToKill) throws IllegalStateException {

        // If addToBackStack is true, the back stack entry is named after the tag. The optional
        // fragment is removed in the same transaction as the replace.
        final FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();

        if (addToBackStack) {
            transaction.addToBackStack("" + fragmentTag);

            // Set Transition.
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }

        if (fragmentToBeMarkedToKill != null) {
            transaction.remove(fragmentToBeMarkedToKill);
        }

        // Replace whatever is in the fragment_container view with this
        // fragment, and add the transaction to the back stack if needed.
        transaction.replace(R.id.content_frame, newFragment, fragmentTag);

        try {
            // This might cause an exception if doing it while the Activity is
            // being closed.
            // Also if called from a listener, this might be called when the
            // activity is not in foreground.
            // Add allowing loss since this is a single main activity with a
            // single main UX with a single navigation stack. If the user was on
            // this fragment when they left, they expect to return to it in the
            // same state they left it when they return.
            transaction.commitAllowingStateLoss();
        } catch(IllegalStateException ise) {
            // Failures are logged and the fragment is simply not shown. The caller is not told.
            LogUtil.e(TAG, "problem showing fragment: " + fragmentTag, ise);
        }
    }


    /**
     * {@inheritDoc}
     *
     * <p>Handles the results of the intro wizard and the preferences activity.
     *
     * @param requestCode The activity request.
     * @param resultCode  The activity result.
     * @param data        The intent data.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // super routes Facebook and Google results first. Because super calls the Facebook manager
        // for these request codes too, the Facebook SDK also sees them.
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult requestCode=[%d] resultCode=[%d]", requestCode, resultCode);
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_SHOW_INTRO_WIZARD:
                // Any result code other than BACK_PRESSED counts as a finished wizard, including
                // RESULT_CANCELED, for example when the wizard is closed by the system.
                if (resultCode == ACTIVITY_RESULT_CODE_BACK_PRESSED) {
                    // User has backed out of the wizard. Got nowhere to go, finish.
                    LogUtil.d(TAG, "User has backed out of wizard. Clean up resources.");
                    finish();
                    break;
                } else {
                    LogUtil.i(TAG, "Intro wizard has finished, instructing service to play music");

                    // Playback starts only after the wizard. On later launches only a bind
                    // happens, which does not send PLAY.
                    Intent streamServiceIntent = new Intent(MainActivity.this, CustomStreamPlayerService.class);
                    streamServiceIntent.setAction("com.renravio.action.PLAY");
                    startService(streamServiceIntent);

                    // Perform any startup actions required once the wizard has been completed.
                    StartupActionsAsyncTask.runStartupActions();
                    // A new Handler replaces any earlier one. Only the newest is cancelled in
                    // onDestroy.
                    checkPermissionsHandler = new Handler();
                    checkPermissionsHandler.postDelayed(checkPermissionsRunnable, 1 * 1000);
                }
                break;
            case ACTIVITY_REQUEST_CODE_SHOW_PREFERENCES_ACTIVITY:
                LogUtil.d(TAG, "Activity result received for the Preferences Activity.");
                break;
        }
    }

    /**
     * Requests the required permissions if any of them has not been granted yet.
     */
    private void checkPermissionsIfRequired() {
        // Check for the required permissions
        if(!PermissionUtils.hasPermissions(this, PermissionUtils.PERMISSIONS_ALL_REQUIRED)) {
            // All required permissions are requested together, even if only some are missing.
            LogUtil.d(TAG, "App does not have the following permissions. Going to request them: %s", Arrays.toString(PermissionUtils.PERMISSIONS_ALL_REQUIRED));

            // Request permissions
            ActivityCompat.requestPermissions(this, PermissionUtils.PERMISSIONS_ALL_REQUIRED, PERMISSIONS_REQUEST_CODE);
        }
    }

    private Runnable checkPermissionsRunnable = new Runnable() {
        @Override
        public void run() {
            checkPermissionsIfRequired();
        }
    };

    /**
     * The dialogs follow Android behaviour: an empty array means the request was interrupted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LogUtil.d(TAG, "onRequestPermissionsResult. result=[%d] permissions=%s grantResults=%s", requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (permissions.length == 0) {
                    // The permissions request was cancelled.
                    LogUtil.d(TAG, "The user cancelled the the permission requests.");
                    return;
                }

                // Check to see if all granted
                boolean allGranted = true;
                // One denial is enough to treat the whole set as not granted.
                for(int permissionResult : grantResults) {
                    if(permissionResult == PackageManager.PERMISSION_DENIED) {
                        allGranted = false;
                        break;
                    }
                }

                if(!allGranted) {
                    LogUtil.d(TAG, "Some permissions weren't granted.");
                    // False here after a denial usually means "don't ask again" was chosen, so a
                    // re-prompt would fail silently and only an explanation is shown.
                    if(PermissionUtils.shouldShowRequestPermissionRationale(this, PermissionUtils.PERMISSIONS_ALL_REQUIRED)) {
                        // The user denied the request. Show a dialog explaining that the
                        // permissions are required and offer to ask for them again.
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.app_name)
                                .setMessage(getString(R.string.permissionsRequiresPermissions, getString(R.string.app_name)))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Asks again only for the permissions still missing. This
                                        // can loop through the rationale dialog until the user
                                        // grants them or cancels.
                                        checkPermissionsIfRequired(); // this will request the permissions again to show them the dialog
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Just show a debug that the user has selected not to reattempt and give the permission
                                        LogUtil.d(TAG, "User chose to not try and perform the permission request again.");
                                    }
                                })
                                .create().show();
                    } else {
                        // User has checked the never ask option. Respect their decision
                        // and don't ask them again. Since we can't do anything about it just
                        // show a dialog explaining as much.
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setMessage(R.string.permissionsAllDeniedForever)
                                .setCancelable(false)
                                .setNeutralButton(R.string.ok, null)
                                .create();
                        dialog.show();
                    }
                }
                break;
            default:
                // Other request codes go to the framework, for example fragment permission
                // requests.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the delayed permission check so it cannot run and show dialogs on a destroyed
        // activity.
        if(checkPermissionsHandler != null) {
            checkPermissionsHandler.removeCallbacks(checkPermissionsRunnable);
        }

        // Always unbinds, because onCreate always binds. The method does nothing if already
        // unbound.
        doUnbind();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This repeats the Facebook activation that super.onResume already performs, so each
        // resume is logged twice.
        AppEventsLogger.activateApp(getApplication());
        cleanupTalkingPointNotification(getIntent());
        castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterFromHockeyIfNecessary();
        castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(this, menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest launch, such as a
        // talking point action.
        setIntent(intent);
    }

    /**
     * If the intent results from actioning a talking point notification, clear all system notifications, otherwise, do nothing.
     *
     * @param intent intent
     */
    private void cleanupTalkingPointNotification(final Intent intent) {
        // Cancels every notification the app has posted, not only the talking point one.
        if (intent != null && ACTION_TALKING_POINT.equals(intent.getAction())) {
            LogUtil.i(TAG, "intent results from actioning a talking point notification, clearing all system notifications...");
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } else {
            LogUtil.d(TAG, String.format("Intent does not result talking point, no action taken: %s", intent));
        }
    }

    @Override
    public void signIntoFacebook(FacebookLoginCompletedListener callback) {
        // Register the callback
        registerFacebookLoginCompletedListener(callback);

        // Perform the Facebook login
        LogUtil.d(TAG, "Performing Facebook login");
        // The result comes back through onActivityResult to the callback manager, and then to the
        // listener registered just above.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList(REQUIRED_PERMISSIONS));
    }

    @Override
    public void signIntoGoogle(GoogleLoginCompletedListener callback) {
        // Register the callback
        registerGoogleLoginCompletedListener(callback);

        // Perform the Google login
        LogUtil.d(TAG, "Performing Google login");
        // Without Play services the sign-in fails at once.
        if (CommonUtils.isGmsAvailable(this)) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(getGoogleApiClient());
            startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
        } else {
            callback.onGoogleLoginCompleted(new GoogleLoginResult(GoogleLoginResult.Result.Failed));
        }
    }

    private void checkForHockeyUpdatesIfRequired() {
    }

    private void unregisterFromHockeyIfNecessary() {
    }
}
