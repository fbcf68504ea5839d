package com.miretix.jacarandafm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.debug.LoggingBehavior;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.miretix.jacarandafm.config.model.Config;
import com.miretix.jacarandafm.facebook.FacebookUtils;
import com.miretix.jacarandafm.radioshow.ShowEventHandler;
import com.miretix.jacarandafm.radioshow.model.CurrentShowInfo;
import com.miretix.jacarandafm.record.handler.TalkingPointEndingEventHandler;
import com.miretix.jacarandafm.record.handler.TalkingPointEventHandler;
import com.miretix.jacarandafm.songs.CurrentPlayingSongEventHandler;
import com.miretix.jacarandafm.songs.model.CurrentPLayingSongInfo;
import com.miretix.jacarandafm.util.LogUtil;
import com.renravio.stream.Utils;

import java.util.concurrent.CountDownLatch;

/**
 * The extended {@link Application} for this streaming application.
 */
public class StreamApplication extends Application
{
    private static final String TAG = "StreamApplication";

    private static StreamApplication application;
    /**
     * Released elsewhere once the config is loaded. Because the count is 1, any thread waiting on
     * it blocks until that first countDown; it can never be re-armed.
     */
    public static final CountDownLatch configLock = new CountDownLatch(1);
    private Activity currentActivity;
    public static String MEDIA_MARK_PLAYER_ID = "YOUR_OBLENO_PLAYER_ID";
    /**
     * The current information about the song that is currently playing.
     */
    private static CurrentPLayingSongInfo currentSongInfo;

    /**
     * The current show information that is currently playing.
     */
    private static CurrentShowInfo currentShowInfo;

    private static boolean isCustomEventHandlingEnabled;

    private FirebaseAnalytics mFirebaseAnalytics;
    private HiAnalyticsInstance mHiAnalytics;

    private CurrentPlayingSongEventHandler currentPlayingSongEventHandler;
    private TalkingPointEventHandler talkingPointEventHandler;
    private TalkingPointEndingEventHandler talkingPointEndingEventHandler;
    private ShowEventHandler showEventHandler;
    private static Config config;
    private Tracker tracker;

    /**
     * The {@link Application.ActivityLifecycleCallbacks} that will assist with getting information on
     * which activity is on the foreground.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbackListener = new Application.ActivityLifecycleCallbacks()
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // nothing to do here
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // nothing to do here
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            currentActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // nothing to do here
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            // nothing to do here
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            // nothing to do here
        }
    };

    /*
     * *************************************************************************************************
     * SINGLETON STUFF
     * *************************************************************************************************
     */
    /**
     * Get the singleton instance of this application.
     * @return The instance of this application.
     */
    public synchronized static StreamApplication getApplication()
    {
        return application;
    }

    /**
     * Get whether custom event handling is enabled or not.
     * @return <code>true</code> if custom event handling is enabled. <code>false</code> otherwise.
     */
    public synchronized static boolean getIsCustomEventHandlingEnabled()
    {
        return isCustomEventHandlingEnabled;
    }

    /**
     * Get the {@link CurrentPLayingSongInfo} that will hold data about the currently playing song.
     * @return The {@link CurrentPLayingSongInfo} that will hold data about the currently playing song.
     */
    public synchronized static CurrentPLayingSongInfo getCurrentSongInfo()
    {
        return currentSongInfo;
    }

    /**
     * Get whether the app is open or not.
     * @return <code>true</code> if the app is in the foreground. <code>false</code> otherwise.
     */
    public boolean isAppInForeground()
    {
        return currentActivity != null;
    }

    /**
     * Get the current activity that is visible.
     * @return The {@link Activity} that is currently visible.
     */
    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    /**
     * Sets the {@link #currentSongInfo} reference to the provided reference.
     * @param currentSongInfo The reference that {@link #currentSongInfo} must be set to.
     */
    public synchronized static void setCurrentSongInfo(CurrentPLayingSongInfo currentSongInfo)
    {
        StreamApplication.currentSongInfo = currentSongInfo;
    }

    /**
     * Get the current show.
     * @return {@link CurrentShowInfo} that is currently playing.
     */
    public synchronized static CurrentShowInfo getCurrentShowInfo()
    {
        return currentShowInfo;
    }

    /**
     * Sets the {@link #currentShowInfo} reference to the provided reference.
     * @param currentShowInfo The reference that {@link #currentShowInfo} must be set to.
     */
    public synchronized static void setCurrentShowInfo(CurrentShowInfo currentShowInfo)
    {
        StreamApplication.currentShowInfo = currentShowInfo;
    }

    /**
     * Get the current {@link CurrentPlayingSongEventHandler} that will handling any {@link CurrentPLayingSongInfo}
     * events.
     * @return The active {@link CurrentPlayingSongEventHandler} that will handle any {@link CurrentPLayingSongInfo} events.
     */
    public CurrentPlayingSongEventHandler getCurrentPlayingSongEventHandler()
    {
        return currentPlayingSongEventHandler;
    }

    /**
     * Checks if the specific {@link Activity} with the specified name is currently the {@link Activity} visible on the screen.
     * @param activity The name of the {@link Activity}.
     * @return <code>true</code> if the currently visible {@link Activity} with the specified name.
     * <code>false</code> otherwise.
     */
    public boolean isSpecificActivityVisible(String activity)
    {
        // Compares against getLocalClassName, which is the class name relative to the app package,
        // such as "ui.MainActivity", not the fully qualified name.
        return this.currentActivity != null && this.currentActivity.getLocalClassName().equals(activity);
    }

    /**
     * The {@link ShowEventHandler} that will process the meta data show events.
     */
    public ShowEventHandler getShowEventHandler()
    {
        return showEventHandler;
    }

    public TalkingPointEventHandler getTalkingPointEventHandler()
    {
        return talkingPointEventHandler;
    }

    public TalkingPointEndingEventHandler getTalkingPointEndingEventHandler()
    {
        return talkingPointEndingEventHandler;
    }


    /*
     * *************************************************************************************************
     * PUBLIC STATICS
     * *************************************************************************************************
     */

    /**
     * Checks whether the device is currently connected to the internet or not.
     * @return <code>true</code> if the device is connected to the internet. <code>false</code> otherwise.
     */
    public static boolean isConnectedToInternet()
    {
        // Throws a NullPointerException if it is called before onCreate sets the application.
        return Utils.isConnectedToNetwork(getApplication().getApplicationContext());
    }

    /*
     * *************************************************************************************************
     * METHODS
     * *************************************************************************************************
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The singleton is assigned before anything else in onCreate, so helpers called later in
        // onCreate can rely on getApplication().
        application = this;
        isCustomEventHandlingEnabled = true;
        config = new Config();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // getApplication() here returns this instance, which was assigned just above.
        FacebookUtils.initializeFacebookSDK(getApplication());
        LogUtil.d(TAG,"Starting the StreamApplication.");

        // The event handlers are created after the lifecycle callbacks are registered. Callers
        // must not process events before onCreate has finished, or the handler getters return
        // null.
        registerActivityLifecycleCallbacks(activityLifecycleCallbackListener);
        currentPlayingSongEventHandler = new CurrentPlayingSongEventHandler();
        talkingPointEventHandler = new TalkingPointEventHandler();
        talkingPointEndingEventHandler = new TalkingPointEndingEventHandler();
        showEventHandler = new ShowEventHandler();
        initializeObleNoSDK();
    }


    /**
     * The SDK server host must be created before init, because init requires it. ERRORS is added
     * both before and after init, so failures during init are also logged.
     */
    private void initializeObleNoSDK()
    {

        // log errors from the SDK
        OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS);

        // configure OblenoSDK
        OblenoSDKConfig sdkConfig = new OblenoSDKConfig();

        // configure the SDK server, this needs to be passed when initializing OblenoSDK
        OblenoSDKServer sdkServer = OblenoSDKServer.createHTTPServer("mediamark.deliveryengine.obleno.com");

        String clientId = "YOUR_OBLENO_CLIENT_ID";

        // start OblenoSDK
        OblenoSDK.init(this, clientId, MEDIA_MARK_PLAYER_ID, sdkServer, sdkConfig);

        // enable detailed logging of ad requests and network traffic
        OblenoSDK.addLoggingBehavior(LoggingBehavior.INFORMATIONAL);
        OblenoSDK.addLoggingBehavior(LoggingBehavior.NETWORK_REQUESTS);
        OblenoSDK.addLoggingBehavior(LoggingBehavior.ERRORS);

        CompanionViewRequestParameters cvrp = new CompanionViewRequestParameters();
        // Zone 23 is requested when zone 21 cannot serve a companion ad.
        cvrp.zoneId = "21";
        cvrp.fallbackZoneId = "23";
        cvrp.alwaysDisplayAds = false;
        OblenoSDK.setCompanionViewRequestParameters(cvrp);
    }

    public static String getStreamIdentifier()
    {
        return "jacaranda";
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // MultiDex must be installed in attachBaseContext, before onCreate, so classes in
        // secondary dex files can load on older runtimes.
        MultiDex.install(this);
    }

    public static Config getConfig()
    {
        return config;
    }

    public static void setConfig(Config config)
    {
        StreamApplication.config = config;
    }

    /**
     * Lazily created on first use; synchronized so concurrent callers get the same instance.
     */
    synchronized public FirebaseAnalytics getDefaultTracker() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics=FirebaseAnalytics.getInstance(this);
        }
            return mFirebaseAnalytics;
    }

    synchronized public HiAnalyticsInstance getHuaweiDefaultTracker() {
        if (mHiAnalytics == null) {
            mHiAnalytics = HiAnalytics.getInstance(this);
        }
            return mHiAnalytics;
    }

    /**
     * Set the Current playing show
     *
     * @param show The show that is currently playing.
     */
    public static void setShow(CurrentShowInfo show)
    {
        // This writes a separate field, displayedShowInfo, not currentShowInfo. getCurrentShowInfo
        // does not see values set here.
        StreamApplication.displayedShowInfo = show;
    }

    //Current show Infromation
    public static CurrentShowInfo displayedShowInfo;

    /**
     * Set the Current playing song
     *
     * @param currentSong The song that is currently playing.
     */
    public static void setSong(CurrentPLayingSongInfo currentSong)
    {
        // This writes the public field displayedSongInfo, not currentSongInfo.
        // getCurrentSongInfo does not see values set here.
        StreamApplication.displayedSongInfo = currentSong;
    }

    public static CurrentPLayingSongInfo displayedSongInfo;
}
