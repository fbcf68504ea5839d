/*
 * Extends the stream player service so that, while it runs, it sets up analytics, push and
 * Facebook, turns now-playing and show updates from the UI into song metadata and lock screen art,
 * and applies the config's stream URLs. onCreate starts a config retrieval unless one is already
 * running. It also registers a connectivity receiver, on its own background thread, that retries
 * retrieval when the network comes up and unregisters itself once config, current song and talking
 * point requests have all completed. onDestroy undoes these registrations, clears the shared show
 * and song info and resets the retriever flags so a new service instance starts over.
 */
package com.miretix.jacarandafm;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miretix.jacarandafm.asynctasks.ConfigRetrieverAsyncTask;
import com.miretix.jacarandafm.asynctasks.GetImageAsyncTask;
import com.miretix.jacarandafm.asynctasks.StartupActionsAsyncTask;
import com.miretix.jacarandafm.asynctasks.callback.ConfigHasBeenRetrievedCallback;
import com.miretix.jacarandafm.cas.CasManager;
import com.miretix.jacarandafm.cas.callback.CasActionCompletedCallback;
import com.miretix.jacarandafm.facebook.FacebookUtils;
import com.miretix.jacarandafm.radioshow.ShowRetriever;
import com.miretix.jacarandafm.record.TalkingPointRetriever;
import com.miretix.jacarandafm.songs.CurrentPlayingSongRetriever;
import com.miretix.jacarandafm.util.AnalyticsUtil;
import com.miretix.jacarandafm.util.LogUtil;
import com.miretix.jacarandafm.util.PreferenceUtils;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerService;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

public class CustomStreamPlayerService extends StreamPlayerService {

    private static final String TAG = "CustomStreamPlayerService";
    private BroadcastReceiver localBroadcastReceiver;
    private HandlerThread connectivityChangedBroadcastReceiverHandlerThread;
    /**
     * Handler bound to a background looper thread; the connectivity receiver is registered with it
     * so its onReceive runs there rather than on the main thread.
     */
    private Handler connectivityChangedBroadcastReceiverHandler;
    private BroadcastReceiver connectivityChangedBroadcastReceiver;
    /**
     * Set only after registerReceiver returns, so unregistering is attempted only for a receiver
     * that was actually registered.
     */
    private boolean isConnectivityChangedBroadcastReceiverRegistered;
    /**
     * Created lazily by connectToPusherWrapper and nulled by disconnectFromPusherWrapper, both
     * synchronized on the service.
     */
    private PusherWrapper pusherWrapper;
    private LocalyticsActivityLifecycleCallbacks localyticsActivityLifecycleCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "Initializing CustomStreamPlayerService");

        LogUtil.i(TAG, "Initializing localytics.");
        // Kept in a field so onDestroy can unregister this same instance from the application.
        localyticsActivityLifecycleCallbacks = new LocalyticsActivityLifecycleCallbacks(this);
        StreamApplication.getApplication().registerActivityLifecycleCallbacks(localyticsActivityLifecycleCallbacks);
        Localytics.integrate(this);
        Localytics.registerPush(getString(R.string.gcm_defaultSenderId));
        Localytics.openSession();
        Localytics.setInAppMessageDismissButtonImage(getResources(), null);
        Localytics.upload();
        LogUtil.i(TAG, "Localytics have been initialized.");

        AnalyticsUtil.setInitialized();
        FacebookUtils.initializeFacebookSDK(getApplication());
        setCustomStreamPlayerServiceClass(CustomStreamPlayerService.class);
        // Registers the callbacks defined at the end of this class; onDestroy unregisters the same
        // field.
        StreamApplication.getApplication()
                         .registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        registerBroadcastReceiver();

        // Skips starting a second retrieval while another one is already in flight.
        if (!StreamApplication.getConfig()
                              .isConfigIsBeingRetrieved()) {
            final ConfigRetrieverAsyncTask configRetrieverAsyncTask = new ConfigRetrieverAsyncTask(getApplicationContext());
            // Runs on the thread pool executor, so this retrieval is not queued behind other
            // AsyncTasks on the default serial executor.
            configRetrieverAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ConfigHasBeenRetrievedCallback() {

                @Override
                public void onCompleted() {
                    // Stream URLs are applied only if the config reports success; otherwise the
                    // connectivity receiver stays registered and retries when the network reports
                    // connected.
                    if (StreamApplication.getConfig()
                                         .isConfigRetrieved()) {
                        setStreamUrlHigh(StreamApplication.getConfig()
                                                          .getStreamUrlHigh());
                        setStreamUrlLow(StreamApplication.getConfig()
                                                         .getStreamUrlLow());

                        // The connectivity receiver is only dropped when the current song and
                        // talking point requests have also completed; if either is still pending
                        // it stays registered.
                        if (CurrentPlayingSongRetriever.isRequestCompleted() && TalkingPointRetriever.isRequestCompleted()) {
                            unregisterConnectivityChangedBroadcastReceiver();
                        }
                    }
                }
            });
        }

        // Registered even when config may already be done; in that case the receiver's first
        // broadcast finds everything complete and unregisters it.
        registerConnectivityChangedBroadcastReceiver();
        connectToPusherWrapper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        StreamApplication.getApplication()
                         .unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        StreamApplication.getApplication().unregisterActivityLifecycleCallbacks(localyticsActivityLifecycleCallbacks);

        // The empty callback means a failed delete is ignored.
        boolean isFacebookLogin = PreferenceUtils.getLoginType(this) == LoginActivity.LoginType.FACEBOOK;
        CasManager.getInstance().deleteCasSessionAsync(this, isFacebookLogin, new CasActionCompletedCallback() {
            @Override
            public void onCompleted(boolean wasSuccessful) {
            }
        });

        // With the song info cleared, the next show update finds no song and writes show metadata
        // again.
        StreamApplication.setCurrentShowInfo(null);
        StreamApplication.setCurrentSongInfo(null);
        StartupActionsAsyncTask.reset();

        // Resetting these flags makes a new service instance wait for fresh song and talking point
        // results before it unregisters its connectivity receiver.
        TalkingPointRetriever.setIsRequestCompleted(false);
        CurrentPlayingSongRetriever.setIsRequestCompleted(false);
        ShowRetriever.setIsRequestCompleted(false);

        unregisterBroadcastReceiver();
        unregisterConnectivityChangedBroadcastReceiver();
        disconnectFromPusherWrapper();
        
        // The session is closed before the upload so the final session data is included.
        Localytics.closeSession();
        Localytics.upload();
    }

    private void registerConnectivityChangedBroadcastReceiver() {
        // The null check keeps repeated calls from registering a second receiver; unregistering
        // nulls the field, so a later call registers a fresh one.
        if (connectivityChangedBroadcastReceiver == null) {
            LogUtil.d(TAG, "Initializing broadcast receiver to listen for the connectivity changed event.");

            connectivityChangedBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    LogUtil.i(TAG, String.format("Connectivity update detected: %s", networkInfo));

                    // Retries retrieval only when config has not succeeded, the network reports
                    // connected, and no retrieval is already running.
                    if (!StreamApplication.getConfig()
                                          .isConfigRetrieved() && networkInfo.isConnected() && !StreamApplication.getConfig()
                                                                                                                 .isConfigIsBeingRetrieved()) {
                        LogUtil.d(TAG, "Config has not been retrieved and we now have connection to the internet. Performing config retrieval.");
                        // Uses plain execute, so unlike the call in onCreate this retrieval goes
                        // through AsyncTask's default serial executor.
                        new ConfigRetrieverAsyncTask(getApplicationContext()).execute(new ConfigHasBeenRetrievedCallback() {

                            @Override
                            public void onCompleted() {
                                if (StreamApplication.getConfig()
                                                     .isConfigRetrieved()) {
                                    setStreamUrlHigh(StreamApplication.getConfig()
                                                                      .getStreamUrlHigh());
                                    setStreamUrlLow(StreamApplication.getConfig()
                                                                     .getStreamUrlLow());

                                    if (CurrentPlayingSongRetriever.isRequestCompleted() && TalkingPointRetriever.isRequestCompleted()) {
                                        unregisterConnectivityChangedBroadcastReceiver();
                                    }
                                }
                            }
                        });
                    }
                    // runStartupActions is called on each connected broadcast received while the
                    // receiver stays registered.
                    if (networkInfo.isConnected()) {
                        StartupActionsAsyncTask.runStartupActions();
                    }
                    // Covers the case where everything already finished before this broadcast, for
                    // example when onCreate's retrieval succeeded and both requests had completed.
                    if (StreamApplication.getConfig()
                                         .isConfigRetrieved() && CurrentPlayingSongRetriever.isRequestCompleted() && TalkingPointRetriever.isRequestCompleted()) {
                        unregisterConnectivityChangedBroadcastReceiver();
                    }
                }
            };

            // Background-priority thread whose looper delivers the connectivity broadcasts.
            connectivityChangedBroadcastReceiverHandlerThread = new HandlerThread("ConnectivityChangedHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
            // start must come before getLooper, which returns null for a thread that is not alive
            // and otherwise waits until the looper is prepared.
            connectivityChangedBroadcastReceiverHandlerThread.start();
            Looper looper = connectivityChangedBroadcastReceiverHandlerThread.getLooper();
            connectivityChangedBroadcastReceiverHandler = new Handler(looper);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // A null permission means the broadcast is accepted from any sender; the handler sets
            // the thread onReceive runs on.
            registerReceiver(connectivityChangedBroadcastReceiver, intentFilter, null, connectivityChangedBroadcastReceiverHandler);
            isConnectivityChangedBroadcastReceiverRegistered = true;
        }
    }

    /**
     * Can be called repeatedly: after the first call the receiver field is null, so later calls
     * skip unregisterReceiver and only quit the thread again.
     */
    private void unregisterConnectivityChangedBroadcastReceiver() {
        if (connectivityChangedBroadcastReceiver != null) {
            if (isConnectivityChangedBroadcastReceiverRegistered) {
                LogUtil.d(TAG, "Un-registering the ConnectivityChanged broadcast receiver in the StreamApplication.");
                try {
                    // unregisterReceiver throws if the receiver is not registered; the catch logs
                    // it so teardown continues.
                    unregisterReceiver(connectivityChangedBroadcastReceiver);
                } catch (Throwable t) {
                    LogUtil.e(TAG, "Error when trying to unregister the ConnectivityChangedBroadcastReceiver", t);
                }

                connectivityChangedBroadcastReceiver = null;
                isConnectivityChangedBroadcastReceiverRegistered = false;
            }
        }

        if (connectivityChangedBroadcastReceiverHandlerThread != null) {
            // quit stops the looper and drops any broadcasts still queued on it; the thread field
            // is left set.
            connectivityChangedBroadcastReceiverHandlerThread.quit();
            connectivityChangedBroadcastReceiverHandler = null;
        }
    }

    /**
     * Register the broadcast receiver for the UI to communicate with the CustomStreamPlayerService.
     */
    public void registerBroadcastReceiver() {
        // Guards against registering a second local receiver; unregisterBroadcastReceiver nulls
        // the field so a later call registers again.
        if (localBroadcastReceiver == null) {
            LogUtil.d(TAG, "Registering broadcast receiver in StreamApplication.");
            localBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {
                    // Intents with no action are ignored; any action other than the two cases
                    // below falls through the switch unhandled.
                    if (intent != null && intent.getAction() != null) {
                        String action = intent.getAction();
                        LogUtil.v(TAG, "Intent received - action=[%s]", action);

                        switch (action) {
                            case "com.renravio.stream.ui.ACTION_UPDATE_NOW_PLAYING": {
                                final String artist = intent.getStringExtra("com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_ARTIST");
                                final String title = intent.getStringExtra("com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_TITLE");
                                String albumArtUrl = intent.getStringExtra("com.renravio.stream.ui.UPDATE_NOW_PLAYING_INTENT_KEY_ALBUM_ART_URL");
                                LogUtil.d(TAG, "ACTION_UPDATE_NOW_PLAYING - artist=[%1$s] title=[%2$s] albumArtUrl=[%3$s]", artist, title, albumArtUrl);

                                // Metadata and lock screen are only touched once the wizard is
                                // completed; otherwise the broadcast is just logged.
                                if (PreferenceUtils.isWizardCompleted(getApplicationContext())) {
                                    // The art loads off the main thread, and onPostExecute, which
                                    // runs on the main thread, updates the song meta and the lock
                                    // screen art together.
                                    new GetImageAsyncTask(GetImageAsyncTask.ImageOrigin.NowPlaying, albumArtUrl, GetImageAsyncTask.ImageTarget.LockScreen) {

                                        @Override
                                        protected void onPostExecute(Bitmap bitmap) {
                                            super.onPostExecute(bitmap);
                                            changeSongMeta(new Song(title, artist));
                                            updateLockScreenAlbumArt(artist, title, bitmap);
                                        }
                                    }.execute();
                                } else {
                                    LogUtil.v(TAG, "Will not change song meta - user has not completed the wizard");
                                }
                                break;
                            }
                            case "com.renravio.stream.ui.ACTION_UPDATE_SHOW": {
                                String showArtUrl = intent.getStringExtra("com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_ART_URL");
                                final String showName = intent.getStringExtra("com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_NAME");
                                String showSummary = intent.getStringExtra("com.renravio.stream.ui.UPDATE_SHOW_INTENT_KEY_SHOW_SUMMARY");
                                LogUtil.d(TAG, "ACTION_UPDATE_SHOW - showArtUrl=[%s] showName=[%s] showSummary=[%s]",
                                        showArtUrl, showName, showSummary);

                                if (PreferenceUtils.isWizardCompleted(getApplicationContext())) {
                                    // With an art URL, show info is applied after the image loads;
                                    // without one, it is applied at once with the default lock
                                    // screen.
                                    if (!TextUtils.isEmpty(showArtUrl)) {
                                        new GetImageAsyncTask(GetImageAsyncTask.ImageOrigin.Show, showArtUrl, GetImageAsyncTask.ImageTarget.LockScreen) {

                                            @Override
                                            protected void onPostExecute(Bitmap bitmap) {
                                                super.onPostExecute(bitmap);

                                                // Checked when the image finishes loading, so a song
                                                // that arrived meanwhile is not overwritten by the
                                                // show.
                                                if (StreamApplication.getCurrentSongInfo() == null) {
                                                    // update show info only if we don't have song info
                                                    changeSongMeta(new Song(showName, ""));
                                                    updateLockScreenAlbumArt("", showName, bitmap);
                                                }
                                            }
                                        }.execute();
                                    } else {
                                        // we don't have a valid art url - update the show info, but ignore the lock screen art
                                        LogUtil.d(TAG, "Show art url is null. Updating the song meta, but ignoring the lock screen.");
                                        if (StreamApplication.getCurrentSongInfo() == null) {
                                            changeSongMeta(new Song(showName, ""), false);
                                            defaultLockScreen();
                                        }
                                    }
                                } else {
                                    LogUtil.v(TAG, "Will not change song/show meta - user has not completed the wizard");
                                }
                                break;
                            }
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.renravio.stream.ui.ACTION_UPDATE_NOW_PLAYING");
            intentFilter.addAction("com.renravio.stream.ui.ACTION_UPDATE_SHOW");
            // Registered with LocalBroadcastManager, so only broadcasts sent through it within
            // this app's process reach the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter);
        }
    }

    public void unregisterBroadcastReceiver() {
        LogUtil.d(TAG, "Un-registering the UpdateNowPlaying broadcast receiver in the StreamApplication.");
        // The field is nulled afterwards so a later registerBroadcastReceiver creates and
        // registers a new receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        localBroadcastReceiver = null;
    }

    /**
     * Connect to the pusher wrapper asynchronously.
     */
    public synchronized void connectToPusherWrapper() {
        LogUtil.d(TAG, "Connecting to the PusherWrapper asynchronously.");
        // Reuses an existing wrapper; connectAsync is still called on every invocation, even if
        // the wrapper already exists.
        if (pusherWrapper == null) {
            pusherWrapper = new PusherWrapper();
        }
        pusherWrapper.connectAsync();
    }

    /**
     * Disconnect from the pusher wrapper.
     */
    public synchronized void disconnectFromPusherWrapper() {
        LogUtil.d(TAG, "Disconnecting from the PusherWrapper.");
        if (pusherWrapper != null) {
            pusherWrapper.disconnect();
            // Nulled so the next connectToPusherWrapper creates a new wrapper instead of reusing
            // the disconnected one.
            pusherWrapper = null;
        }
    }

    /**
     * Only onActivityResumed does anything, and it only logs MainActivity's class name, not the
     * name of the activity passed in.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogUtil.d(TAG, "Activity is being resumed. Setting it as the activity for the notification. activityName=[%s]", MainActivity.class.getName());
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
}
