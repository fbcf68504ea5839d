/*
 * Exposes the SDK as static methods over one OblenoCoreSession subclass kept in a volatile field.
 * init fills that session's server, identifiers, user agent and podcast ad loader, publishes the
 * instance, and then starts it. Guarded calls fetch the session through session(), which logs a
 * developer error while it is null, and they fall back to a neutral result. Logging setup, the
 * version, the repo key and click tracking do not go through the session. Two shared executors are
 * created when the class loads: a cached pool at high priority and a single sonar thread.
 */
package com.obleno.sdk;

import android.app.Application;

import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.core.OblenoCoreSession;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.VastAdResponse;
import com.obleno.sdk.csapi.request.PodcastManager;
import com.obleno.sdk.csapi.request.PodcastVastLoader;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.InteractiveAdsManager;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.OblenoSimpleMediaPlayer;
import com.obleno.sdk.player.playback.UserAgentBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's static entry points. init creates the one session; every other call goes to that
 * session's *_impl method and does nothing (or returns its input) before init.
 */
public final class OblenoSDK extends OblenoCoreSession {
    private static final String TAG = "OblenoSDK";
    private static final String VERSION = "6.11.7";

    /**
     * Creates threads as needed and reuses idle ones. All are daemon threads named
     * com.obleno.Worker at maximum priority, so they do not hold up the VM's exit.
     */
    public static final ExecutorService OBLENO_MAX_PRIORITY_POOL_EXECUTOR = Executors.newCachedThreadPool(threads("com.obleno.Worker", Thread.MAX_PRIORITY));
    /**
     * Uses one daemon thread at normal priority, so sonar tasks run one at a time in the order
     * they are submitted.
     */
    public static final ExecutorService OBLENO_SONAR_POOL_EXECUTOR = Executors.newSingleThreadExecutor(threads("com.obleno.Sonar", Thread.NORM_PRIORITY));

    /**
     * Volatile, so a session that init publishes on one thread is seen by calls on other threads,
     * together with the fields init set before publishing it.
     */
    private static volatile OblenoSDK instance;
    private PodcastManager podcastManager;

    private OblenoSDK(Application application, OblenoSDKConfig config) {
        super(application, config);
    }

    private static ThreadFactory threads(final String name, final int priority) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };
    }

    /**
     * Logs on every call made before init, not only the first, and callers must handle the null it
     * then returns.
     */
    private static OblenoSDK session() {
        if (instance == null) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, TAG, "Call OblenoSDK.init() first.");
        }
        return instance;
    }

    /**
     * The settings file the session loads is named after clientId; playerId is sent with every
     * decorated URL.
     */
    public static synchronized void init(Application application, String clientId, String playerId, OblenoSDKServer server, OblenoSDKConfig config) {
        // A second init is ignored whatever its arguments, so the clientId, server and config of
        // the first call stay in force.
        if (instance != null) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, TAG, "OblenoSDK is already initialized.");
            return;
        }
        OblenoSDK sdk = new OblenoSDK(application, config);
        sdk.mData.configName = clientId;
        sdk.mData.playerId = playerId;
        sdk.mOblenoServer = server;
        sdk.userAgent = UserAgentBuilder.buildUserAgent(application, "OblenoSDK", VERSION);
        sdk.mAdsLoader = new PodcastVastLoader(application, sdk);
        // The cast holds because mAdsLoader was assigned a PodcastVastLoader on the line before,
        // and the podcast manager shares that loader.
        sdk.podcastManager = new PodcastManager((PodcastVastLoader) sdk.mAdsLoader);
        // The session is published before init_impl runs, so static calls reached while it runs
        // find the session instead of null.
        instance = sdk;
        sdk.init_impl();
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Logger.addLoggingBehavior(behavior);
    }

    public static String getInternalVersion() {
        return VERSION;
    }

    /**
     * The key live reporting sends with a stream: the obfuscated time of the request.
     */
    public static String getRepoKey() {
        // Not routed through session(), so calling it before init logs no error.
        return getBase64XorTimestamp();
    }

    public static String decorateURL(String url) {
        return decorateURL(url, null);
    }

    public static String decorateURL(String url, OblenoPlaybackSessionConfiguration configuration) {
        OblenoSDK sdk = session();
        // Before init the URL comes back unchanged, so a player can still open it undecorated.
        return sdk != null ? sdk.decorateURL_impl(url, configuration) : url;
    }

    public static OblenoMediaPlayer newOblenoMediaPlayer() {
        OblenoSDK sdk = session();
        return sdk != null ? sdk.newOblenoMediaPlayerImpl() : null;
    }

    public static OblenoSDKServer getOblenoServer() {
        OblenoSDK sdk = session();
        return sdk != null ? sdk.mOblenoServer : null;
    }

    public static AdsLoader getAdsLoader() {
        OblenoSDK sdk = session();
        return sdk != null ? sdk.mAdsLoader : null;
    }

    public static InteractiveAdsManager getInteractiveAdsManager() {
        OblenoSDK sdk = session();
        return sdk != null ? sdk.mInteractiveAdsManager : null;
    }

    public static PodcastManager getPodcastManager() {
        OblenoSDK sdk = session();
        return sdk != null ? sdk.podcastManager : null;
    }

    /**
     * The host's own account of its state wins when it chose to give one.
     */
    public static boolean isAppOnForeground() {
        OblenoSDK sdk = session();
        if (sdk == null) {
            return false;
        }
        // Before init this returns false. After init, the host's flag is used only when
        // mUseClientForegroundLogic is set; otherwise the interactive-ads core decides.
        return sdk.mUseClientForegroundLogic ? sdk.mClientIsForeground : sdk.mInteractiveAdsManager.sdkCore.isAppOnForeground();
    }

    public static void setCompanionViewRequestParameters(CompanionViewRequestParameters parameters) {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.mCompanionAdManager.setRequestParameters(parameters);
        }
    }

    public static void setMetricsRequestParameters(MetricsRequestParameters parameters) {
        OblenoSDK sdk = session();
        if (sdk != null) {
            // Stores the host's object itself rather than its values, so later changes to its
            // fields are seen through the session.
            sdk.mMetricsRequestParams = parameters;
        }
    }

    /**
     * Adds the listener once; it is held weakly.
     */
    public static void setAdEventListener(OblenoAdEvent.AdEventListener listener) {
        OblenoSDK sdk = session();
        if (sdk == null) {
            return;
        }
        // Compares by identity, so the same listener object is added only once while it is still
        // referenced. Cleared references are not removed here.
        for (WeakReference<OblenoAdEvent.AdEventListener> reference : sdk.mOblenoAdEventListeners) {
            if (reference.get() == listener) {
                return;
            }
        }
        // The list holds only a weak reference, so a listener that the host does not keep
        // referenced elsewhere can be collected and stop getting events.
        sdk.mOblenoAdEventListeners.add(new WeakReference<>(listener));
    }

    public static void setMediaPlayer(OblenoSimpleMediaPlayer player) {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.setMediaPlayerImpl(player);
        }
    }

    public static void setPlaybackSpeed(float speed) {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.setPlaybackSpeedImpl(speed);
        }
    }

    public static void onPlay(String url) {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.onPlay_impl(url);
        }
    }

    public static void onStop() {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.onStop_impl();
        }
    }

    public static List<MetadataItem> onMetadata(List<MetadataItem> items) {
        OblenoSDK sdk = session();
        return sdk != null ? sdk.onMetadata_impl(items) : items;
    }

    public static AdData onStartPlayingAd(AdResponse adResponse) {
        OblenoSDK sdk = session();
        return sdk != null ? sdk.onStartPlayingAd_impl(adResponse) : null;
    }

    public static void onPauseOrOnStopPlayingAd() {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.onPauseOrOnStopPlayingAd_impl();
        }
    }

    public static void onResumePlayingAd() {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.onResumePlayingAd_impl();
        }
    }

    public static void onAdPositionChange(long position) {
        OblenoSDK sdk = session();
        if (sdk != null) {
            sdk.onPositionChangeImpl(position);
        }
    }

    /**
     * Sends the click trackers of a client-side ad.
     */
    public static void onClickAd(AdResponse adResponse) {
        // Only VAST responses have trackers to send; any other response, or null, is ignored. This
        // call does not need init.
        if (adResponse instanceof VastAdResponse) {
            PodcastVastLoader.trackEvent(adResponse, "AdClickTracking");
        }
    }
}
