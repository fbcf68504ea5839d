/*
 * Runs one SDK listening session: it adds device, location, consent, sonar and capability
 * parameters to stream URLs, sends periodic metrics pings while playing, and turns in-stream
 * metadata or ad responses into ad breaks, quartile tracking and ad events. init_impl loads local
 * preferences into the shared SdkSettings, then loads a remote config file in the background;
 * onSettingsLoaded runs whether that load succeeds or fails, and it starts geo activation, sonar
 * and location. Playback callbacks such as play, stop, seek, speed change and ad start, pause and
 * resume update the shared playing and adPlaying flags, currentAdData, the AdBreakManager timer
 * and the PodcastVastLoader cue schedule. Ad events are posted to the main thread and delivered to
 * each listener that is still weakly reachable.
 */
package com.obleno.sdk.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKConfig;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.MetadataConnectionListener;
import com.obleno.sdk.MetadataItem;
import com.obleno.sdk.MetricsRequestParameters;
import com.obleno.sdk.SdkSettings;
import com.obleno.sdk.SettingsLoadTask;
import com.obleno.sdk.ads.AdPlaybackInfo;
import com.obleno.sdk.ads.managers.AdBreakManager;
import com.obleno.sdk.ads.managers.CompanionAdManager;
import com.obleno.sdk.ads.managers.MetadataPoller;
import com.obleno.sdk.ads.managers.MetadataPollTask;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveConfig;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveInfo;
import com.obleno.sdk.csapi.adinfo.vo.interactive.TriggerParams;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.TriggerType;
import com.obleno.sdk.csapi.request.ScheduledTask;
import com.obleno.sdk.csapi.request.PodcastVastLoader;
import com.obleno.sdk.csapi.request.ImpressionTask;
import com.obleno.sdk.csapi.request.FirstQuartileTask;
import com.obleno.sdk.csapi.request.MidpointTask;
import com.obleno.sdk.csapi.request.ThirdQuartileTask;
import com.obleno.sdk.csapi.request.CompleteTask;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.InteractiveAdsController;
import com.obleno.sdk.interactiveAds.InteractiveMetadataListener;
import com.obleno.sdk.interactiveAds.detection.sensors.factory.DetectorFactory;
import com.obleno.sdk.interactiveAds.geo.GeoActivationConfig;
import com.obleno.sdk.interactiveAds.geo.GeoActivationFetcher;
import com.obleno.sdk.player.OblenoMediaPlayer;
import com.obleno.sdk.player.OblenoSimpleMediaPlayer;
import com.obleno.sdk.player.playback.MediaPlayerImpl;
import com.obleno.sdk.setup.AppSetup;
import com.obleno.sdk.sonar.SonarManager;
import com.obleno.sdk.sonar.SelfDeclaredTraining;
import com.obleno.sdk.sonar.data.DataFormat;
import com.obleno.sdk.sonar.data.PermissionHelper;
import com.obleno.sdk.util.UrlBuilder;
import com.obleno.sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The session is its own ad-event sink, location listener, ad-data provider and interactive-ads
 * listener. The managers it builds therefore call back into this object, and ad-break and
 * event-type notifications pass through onAdEvent.
 */
public class OblenoCoreSession extends OblenoCoreBase implements OblenoAdEvent.AdEventListener, OblenoLocationListener, AdDataProvider, AdEventTypeListener, InteractiveAdsController.InteractiveAdsListener {
    public SessionData mData;
    public SdkSettings mSettings;
    private Application application;
    private Context context;
    /**
     * Wall-clock milliseconds at which onPlay_impl last started playback.
     */
    protected long playStartTime;
    /**
     * The last rate passed to setPlaybackSpeedImpl. onStartPlayingAd_impl hands an ad to the
     * interactive-ads manager only while this is exactly 1.0.
     */
    private float playbackSpeed = 1.0F;
    public OblenoSDKConfig.LocationParameters mLocationParameters;
    /**
     * Ping interval in seconds. startPinging multiplies it by 1000 to get the Timer period, and
     * onPingTick uses (interval - 1) * 1000 as the minimum gap between pings.
     */
    public int mPingInterval;
    public boolean mIsProfileDataDisabled;
    /**
     * Set by onPlay_impl, onResume_impl and startPinging, and cleared by onStop_impl. Once it is
     * false, the next timer tick cancels the ping timer.
     */
    protected boolean playing;
    /**
     * Guards the ad pause and resume paths, so repeated pause calls or repeated resume calls stop
     * or start the ad-break timer only once.
     */
    protected boolean adPlaying;
    /**
     * Source of the query string copied into metrics ping URLs and base of the reconnect URL.
     * onStop_impl keeps it after a skip.
     */
    protected String streamUrl;
    /**
     * Set from stream metadata, from client-side ad responses and when an ad break starts. It is
     * cleared when the break ends.
     */
    protected AdPlaybackInfo currentAdData;
    public AdsLoader mAdsLoader;
    public OblenoLocationListener mLocationListener;
    private LocationHelper locationManager;
    /**
     * Null until a redirect response carries a listeningSessionID. From then on, sendPing uses
     * this URL as it is instead of rebuilding it.
     */
    protected URL pingUrl;
    protected String listeningSessionId;
    protected Timer pingTimer;
    /**
     * SystemClock.elapsedRealtime of the last ping round. Zero means no ping has been sent yet in
     * this playback, which forces the first tick to ping.
     */
    protected long lastPingTime;
    private MetadataPoller metadataPoller;
    private OblenoPlaybackSessionConfiguration playbackConfig;
    public CompanionAdManager mCompanionAdManager;
    public AdBreakManager mAdBreakManager;
    public InteractiveAdsController mInteractiveAdsManager;
    /**
     * Set when an AD_SKIPPED interactive event arrives, and consumed by onStop_impl so that the
     * stream URL survives the stop that follows the skip.
     */
    AtomicBoolean adSkipped = new AtomicBoolean(false);
    public MetricsRequestParameters mMetricsRequestParams = null;
    /**
     * Weak references, so registering a listener does not keep it alive. hasActiveListeners drops
     * the references that have been cleared.
     */
    public List<WeakReference<OblenoAdEvent.AdEventListener>> mOblenoAdEventListeners = new ArrayList<>();
    private WeakReference<OblenoSimpleMediaPlayer> mediaPlayerRef;
    public OblenoSDKServer mOblenoServer = null;
    public boolean mUseClientForegroundLogic = false;
    public boolean mClientIsForeground = true;
    /**
     * Written on each sendPing call and closed or disconnected in that call's finally block,
     * together with responseStream.
     */
    HttpURLConnection connection;
    /**
     * Cookie jar used only by metrics pings; it accepts every cookie. onPlay_impl replaces it at
     * each playback start, so pings of a new playback begin with no cookies. It is separate from
     * the process-wide CookieHandler that decorateURL_impl may install.
     */
    CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    InputStream responseStream = null;

    /**
     * Leaves mData, mSettings and the managers null, so methods that dereference them cannot be
     * used on an instance built this way.
     */
    protected OblenoCoreSession() {
    }

    /**
     * Builds the session state from the config and creates the companion, ad-break and
     * interactive-ads managers. Settings are not read here; init_impl must run before the
     * settings-driven features start.
     */
    protected OblenoCoreSession(Application application, OblenoSDKConfig oblenoSDKConfig) {
        this.application = application;
        this.context = application.getApplicationContext();
        this.mData = new SessionData();
        // Location starts as not in use. startLocationManagerIfNeeded and decorateURL_impl later
        // move this status forward.
        this.mData.locationStatus = "LOC_NOI";
        this.playing = false;
        this.adPlaying = false;
        this.streamUrl = null;
        this.pingUrl = null;
        this.listeningSessionId = null;
        this.pingTimer = null;
        this.lastPingTime = 0L;
        // A null config is replaced by a default one, so the location, ping, profile and consent
        // values always come from some config object.
        if (oblenoSDKConfig == null) {
            oblenoSDKConfig = new OblenoSDKConfig();
        }
        this.mLocationParameters = oblenoSDKConfig.locationParameters;
        this.mPingInterval = oblenoSDKConfig.metricsPingInterval;
        this.mIsProfileDataDisabled = oblenoSDKConfig.profileDataDisable;
        this.gdprConsentValue = oblenoSDKConfig.gdprConsentValue;
        this.mCompanionAdManager = new CompanionAdManager();
        this.mAdBreakManager = new AdBreakManager();
        // The ad-break listener keeps currentAdData in step with the break lifecycle and turns
        // each transition into a session ad event.
        this.mAdBreakManager.setListener(new AdBreakManager.Listener() {
            @Override
            public final void onAdBreakStarted(AdPlaybackInfo adPlaybackInfo) {
                // Stored before the event is dispatched, because dispatchAdEvent reads
                // currentAdData to fill the event.
                OblenoCoreSession.this.currentAdData = adPlaybackInfo;
                OblenoCoreSession.this.mCompanionAdManager.onAdBreakStarted(adPlaybackInfo, null);
                OblenoCoreSession.this.dispatchAdEvent(OblenoAdEvent.AdEventType.AD_BREAK_STARTED, OblenoCoreSession.this.currentAdData);
            }

            @Override
            public final void onAdBreakEnded(boolean stopped) {
                OblenoCoreSession.this.mCompanionAdManager.onAdBreakEnded(stopped);
                // The ended break's data is saved before currentAdData is cleared. AD_BREAK_ENDED
                // still carries that data, while getOblenoAdData already returns null.
                AdPlaybackInfo adPlaybackInfo = OblenoCoreSession.this.currentAdData;
                OblenoCoreSession.this.currentAdData = null;
                // An extended interactive ad first reports INTERACTION_AD_EXTENDED_FINISHED, then
                // the regular AD_BREAK_ENDED, in that order.
                if (OblenoCoreSession.this.mAdBreakManager.extended) {
                    OblenoCoreSession.this.dispatchAdEvent(OblenoAdEvent.AdEventType.INTERACTION_AD_EXTENDED_FINISHED, adPlaybackInfo);
                }
                OblenoCoreSession.this.dispatchAdEvent(OblenoAdEvent.AdEventType.AD_BREAK_ENDED, adPlaybackInfo);
            }
        });
        this.mInteractiveAdsManager = new InteractiveAdsController(this.context, this, this, new AppStateObserver(application));
        // The shared settings singleton; init_impl and the settings loader fill it in later.
        this.mSettings = SdkSettings.getInstance();
    }

    /**
     * Wraps the type and data in a CoreAdEvent and routes it through onAdEvent, so listeners
     * receive it on the main thread.
     */
    private void dispatchAdEvent(OblenoAdEvent.AdEventType adEventType, AdData adData) {
        onAdEvent(new CoreAdEvent(adEventType, adData));
    }

    /**
     * Runs on the main thread from runnables posted by onAdEvent and onInteractiveAdEvent. Cleared
     * references are pruned first and skipped here.
     */
    private void dispatchToListeners(OblenoAdEvent oblenoAdEvent) {
        if (hasActiveListeners()) {
            for (WeakReference<OblenoAdEvent.AdEventListener> weakReference : this.mOblenoAdEventListeners) {
                OblenoAdEvent.AdEventListener adEventListener = weakReference.get();
                if (adEventListener != null) {
                    // Anything a listener throws is swallowed, so one failing listener does not
                    // stop delivery to the listeners after it.
                    try {
                        adEventListener.onAdEvent(oblenoAdEvent);
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    protected static String getBase64XorTimestamp() {
        String encodeToString;
        // The timestamp is XOR-ed with a fixed constant, written as a decimal string, then
        // Base64-encoded with NO_WRAP, so the result has no line breaks. Returns null
        // only if UTF-8 encoding fails.
        long timestamp = Utils.getTimestamp() ^ 0xce598f0dL;
        try {
            encodeToString = Base64.encodeToString(Long.toString(timestamp).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Logger.log(LoggingBehavior.ERRORS, "getBase64XORTimestamp", "error: ".concat(String.valueOf(e)));
            encodeToString = null;
        }
        return encodeToString;
    }

    // Applies the loaded settings and starts the features that depend on them.
    private void onSettingsLoaded() {
        // -1 only marks "no location parameters" in the log line below.
        long updateInterval;
        if (this.mLocationParameters != null) {
            updateInterval = this.mLocationParameters.getUpdateInterval();
        } else {
            updateInterval = -1L;
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Init called: GpsUpdateInterval=" + updateInterval + ", pingInterval=" + this.mPingInterval + ", metricsURL=" + this.mSettings.metricsUrl);
        // The companion request timeout and fallback refresh interval come from the settings that
        // have just been loaded, or from the local defaults if the load failed.
        CompanionAdManager.setRequestTimeout(this.mSettings.companionRequestTimeout);
        this.mCompanionAdManager.refreshInterval = this.mSettings.fallbackRefreshInterval;
        InteractiveAdsController interactiveAdsController = this.mInteractiveAdsManager;
        GeoActivationConfig geoConfig = SdkSettings.getInstance().getGeoActivationConfig();
        // Geo activation needs four things: an enabled config, a campaign URL that builds,
        // geolocation enabled in settings, and location permission. If any is missing, no detector
        // is created.
        if (geoConfig != null && geoConfig.enabled) {
            URL url;
            try {
                // The campaign URL gets the same session parameters as a stream URL. A malformed
                // result is logged and leaves url null, which skips the detector.
                url = new URL(OblenoSDK.decorateURL(geoConfig.campaignUrl));
            } catch (Exception e) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "DynamicGeoActivation Error: " + e.getClass().getSimpleName() + " message:" + e.getLocalizedMessage());
                url = null;
            }
            if (url != null && SdkSettings.getInstance().geolocationEnabled && LocationHelper.hasLocationPermission(interactiveAdsController.context)) {
                // A shake trigger detector is created. Its listener, a GeoActivationFetcher,
                // receives the decorated campaign URL, and the detector starts listening at once.
                interactiveAdsController.detector = DetectorFactory.create(interactiveAdsController.context, new InteractiveConfig(new TriggerParams(TriggerType.SHAKE)));
                interactiveAdsController.detector.setListener(new GeoActivationFetcher(interactiveAdsController, url));
                interactiveAdsController.detector.start();
            }
        }
        // Sonar is off when the app disabled profile data or the settings disable it. Only the
        // disabled state is logged in that case.
        if (isSonarDisabled()) {
            Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "sonar_init", Logger.Category.APP_LIFE_CYCLE, "sonar is disabled", new HashMap<String, Object>() {
                {
                    put("sonar_enabled", 0);
                }
            });
        } else {
            final SonarManager.Config sonarConfig = SonarManager.getInstance().new Config();
            sonarConfig.profileEnabled = this.mSettings.sonarProfileEnabled;
            // A non-zero dynamic upload interval enables dynamic collection, and a non-zero
            // polling interval enables polling. For example, the default 120000 ms polling
            // interval turns polling on, while 0 turns it off.
            sonarConfig.dynamicEnabled = this.mSettings.sonarDynamicUploadInterval > 0L;
            sonarConfig.pollingEnabled = this.mSettings.sonarPollingInterval > 0L;
            sonarConfig.trackingEnabled = this.mSettings.sonarTrackingEnabled;
            final boolean trainingEnabled = this.mSettings.sonarSelfDeclaredEnabled;
            Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "sonar_init", Logger.Category.APP_LIFE_CYCLE, "'/profile' is " + (sonarConfig.profileEnabled ? "enabled" : "disabled ") + ", '/dynamic' is " + (sonarConfig.dynamicEnabled ? "enabled" : "disabled ") + ", '/tracking' is " + (sonarConfig.trackingEnabled ? "enabled" : "disabled ") + ", '/train' is " + (trainingEnabled ? "enabled" : "disabled ") + ", '/pooling' is " + (this.mSettings.sonarPollingInterval <= 0L ? "disabled " : "enabled"), new HashMap<String, Object>() {
                {
                    put("sonar_enabled", 1);
                    put("segment_profile_enabled", Integer.valueOf(sonarConfig.profileEnabled ? 1 : 0));
                    put("segment_dynamic_enabled", Integer.valueOf(sonarConfig.dynamicEnabled ? 1 : 0));
                    put("segment_tracking_enabled", Integer.valueOf(sonarConfig.trackingEnabled ? 1 : 0));
                    put("segment_training_enabled", Integer.valueOf(trainingEnabled ? 1 : 0));
                    put("segment_pooling_enabled", Integer.valueOf(sonarConfig.pollingEnabled ? 1 : 0));
                }
            });
            // Sonar gets the ad-break manager here.
            SonarManager.getInstance().start(this.context, this.mAdBreakManager, sonarConfig);
        }
        // Location starts after sonar. AppSetup.configure then runs again with the setup options,
        // which may have changed after the remote load; init_impl already configured it once with
        // local values.
        startLocationManagerIfNeeded();
        AppSetup.configure(this.application, this.mSettings.getSetupOptions());
    }

    /**
     * Removes cleared weak references while iterating and reports whether any listener is left.
     * With no listeners, onAdEvent does not post anything.
     */
    private boolean hasActiveListeners() {
        Iterator<WeakReference<OblenoAdEvent.AdEventListener>> it = this.mOblenoAdEventListeners.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        return this.mOblenoAdEventListeners.size() > 0;
    }

    /**
     * Runs off the main thread when init_impl is called on the main looper. Any failure is logged
     * and leaves listenerId at its empty initial value, so decorateURL_impl omits the listener
     * parameters.
     */
    final void obtainListenerId() {
        try {
            this.mData.listenerId.set(AdvertisingIdHelper.getAdvertisingId(this.context));
            // Stores the negation of isLimitAdTrackingEnabled. decorateURL_impl sends "0" when
            // this field is true, so aw_0_req.lmt is "1" exactly when the helper reports limit ad
            // tracking as enabled.
            this.mData.limitAdTracking = !AdvertisingIdHelper.isLimitAdTrackingEnabled(this.context);
        } catch (Throwable th) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "obtainListenerId() exception=" + th.toString());
        }
    }

    /**
     * The app-level profile data switch takes precedence: when it is set, sonar stays off even if
     * the settings enable it.
     */
    private boolean isSonarDisabled() {
        return this.mIsProfileDataDisabled || !this.mSettings.sonarEnabled;
    }

    /**
     * Location is off when there are no location parameters, when the app asks for a negative
     * update interval, or when settings disable geolocation.
     */
    private boolean isLocationDisabled() {
        if (this.mLocationParameters == null || this.mLocationParameters.getUpdateInterval() < 0 || !this.mSettings.geolocationEnabled) {
            return true;
        }
        return false;
    }

    /**
     * Cancels any earlier ping timer first, so at most one timer per session is ticking. It also
     * sets playing, so the first tick does not cancel itself.
     */
    private void startPinging() {
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer = null;
        }
        this.playing = true;
        this.pingTimer = new Timer();
        // The first tick comes after 100 ms, then ticks repeat every mPingInterval seconds. For
        // example, 30 gives a period of 30000 ms. A non-positive interval makes
        // scheduleAtFixedRate throw IllegalArgumentException.
        this.pingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                OblenoCoreSession.this.onPingTick();
            }
        }, 100L, this.mPingInterval * 1000);
    }

    // Returns false when the ping was redirected (new session) or could not be sent, so the caller retries.
    private boolean sendPing() {
        // The ping is still sent without metrics request parameters; only the content and download
        // type parameters are left out.
        if (this.mMetricsRequestParams == null) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "OblenoSDK", "Call OblenoSDK.setMetricsRequestParameters() in order to use metrics properly.");
        }
        boolean redirected = false;
        try {
            URL url = this.pingUrl;
            if (url == null) {
                String metricsUrl = this.mSettings.metricsUrl;
                StringBuilder builder;
                if (metricsUrl.contains("?")) {
                    builder = new StringBuilder();
                    builder.append(metricsUrl);
                    builder.append("&");
                    String stream = this.streamUrl;
                    builder.append(stream.substring(stream.indexOf("?") + 1));
                } else {
                    builder = new StringBuilder();
                    builder.append(metricsUrl);
                    String stream = this.streamUrl;
                    builder.append(stream.contains("?") ? stream.substring(stream.indexOf("?")) : "");
                }
                String urlString = builder.toString();
                if (this.mMetricsRequestParams != null) {
                    urlString = urlString + (urlString.charAt(urlString.length() - 1) != '&' ? "&" : "") + "aw_0_1st.contenttype=" + this.mMetricsRequestParams.contentType.getValue() + "&aw_0_1st.downloadtype=" + this.mMetricsRequestParams.downloadType.getValue();
                }
                url = new URL(urlString);
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "urlstr: ".concat(String.valueOf(urlString)));
            }
            // A URL with a space is not sent. Returning false makes onPingTick try again, up to
            // its five attempts, with the same URL.
            if (url.toString().contains(" ")) {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Ping URL contains whitespaces, cancelling request");
                return false;
            }
            this.connection = (HttpURLConnection) url.openConnection();
            // Cookies stored for this URL are sent back, with several values under one header name
            // joined by ';'.
            for (Map.Entry<String, List<String>> entry : this.cookieManager.get(url.toURI(), new TreeMap<String, List<String>>()).entrySet()) {
                StringBuilder sb = new StringBuilder();
                for (String value : entry.getValue()) {
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    sb.append(value);
                }
                this.connection.addRequestProperty(entry.getKey(), sb.toString());
            }
            // The connection is closed after each ping, and the read timeout is 10 seconds.
            this.connection.setRequestProperty("connection", "close");
            this.connection.addRequestProperty("User-Agent", userAgent);
            this.connection.setReadTimeout(10000);
            // Redirects are not followed, so the Location header of a 301, 302 or 303 response can
            // be read here instead of being consumed by the connection.
            this.connection.setInstanceFollowRedirects(false);
            this.connection.connect();
            // Response cookies are stored in the per-playback jar before the status is examined,
            // so a redirect's cookies reach the next ping.
            this.cookieManager.put(url.toURI(), this.connection.getHeaderFields());
            int responseCode = this.connection.getResponseCode();
            String location = this.connection.getHeaderField("Location");
            if (location == null) {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Null Location header");
            } else {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Location header is ".concat(String.valueOf(location)));
            }
            // Only a 301, 302 or 303 response that has a Location header counts as a redirect. Any
            // other response counts as a completed ping.
            if ((responseCode != HttpURLConnection.HTTP_MOVED_TEMP && responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_SEE_OTHER) || location == null) {
                redirected = false;
            } else {
                // The new session id comes from the listeningSessionID query parameter. When it is
                // present, later pings go straight to the redirect target. When it is absent,
                // pingUrl stays as it was, yet the call still reports a redirect.
                this.listeningSessionId = Uri.parse(location).getQueryParameter("listeningSessionID");
                if (this.listeningSessionId != null) {
                    this.pingUrl = new URL(location);
                    Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "New listeningSessionID is " + this.listeningSessionId);
                } else {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Null received listeningSessionID");
                }
                redirected = true;
            }
            this.responseStream = this.connection.getInputStream();
            Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "HTTP connection response: ".concat(String.valueOf(responseCode)));
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Runs on every path, including the whitespace early return, and closes whatever
            // stream and connection the fields currently hold.
            InputStream stream = this.responseStream;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            HttpURLConnection conn = this.connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
        return !redirected;
    }

    /**
     * Called from the Timer thread. While playing, it pings at most once per interval. Otherwise
     * it stops the timer, which makes onStop_impl's state change end the pinging.
     */
    protected final void onPingTick() {
        if (this.playing) {
            // Timer ticks may arrive slightly early, so one second of slack is allowed. With a
            // 30-second interval, a tick 29500 ms after the last ping sends, while one at 28000 ms
            // would not.
            if (this.lastPingTime == 0L || SystemClock.elapsedRealtime() - this.lastPingTime > (this.mPingInterval - 1) * 1000) {
                // Retries at once while sendPing returns false. A redirect therefore leads
                // straight to a ping on the new session URL, and at most five attempts are made
                // per tick.
                for (int attempt = 0; attempt < 5 && !sendPing(); attempt++) {
                }
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "PING REQUEST: " + this.pingUrl);
                this.lastPingTime = SystemClock.elapsedRealtime();
            }
        } else {
            // Setting playing to false is enough to stop pinging: the next tick cancels and drops
            // the timer.
            if (this.pingTimer != null) {
                this.pingTimer.cancel();
            }
            this.pingTimer = null;
        }
    }

    /**
     * Decorates without a playback configuration, which also clears any configuration stored by an
     * earlier call.
     */
    public final String decorateURL_impl(String url) {
        return decorateURL_impl(url, null);
    }

    /**
     * Appends SDK, session, location, consent, companion, sonar and device capability parameters
     * to a stream URL. It also stores the playback configuration that onPlay_impl later uses to
     * start metadata polling.
     */
    public final String decorateURL_impl(String url, OblenoPlaybackSessionConfiguration oblenoPlaybackSessionConfiguration) {
        this.playbackConfig = oblenoPlaybackSessionConfiguration;
        if (this.playbackConfig != null && (this.playbackConfig.listener != null || this.playbackConfig.enableLiveReporting)) {
            // Metadata polling needs the stream's AISSessionId cookie. A process-wide
            // CookieManager is installed if none exists, so stream requests made later in the
            // process can record that cookie.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager());
            }
        }
        if (this.mInteractiveAdsManager != null) {
            this.mInteractiveAdsManager.playbackConfiguration = this.playbackConfig;
        }
        UrlBuilder urlBuilder = UrlBuilder.from(url);
        // An exception at any step stops further parameters from being added. The URL built up to
        // that point is still returned.
        try {
            urlBuilder.addParameter("aw_0_1st.version", URLEncoder.encode(OblenoSDK.getInternalVersion(), "UTF-8"));
            if (this.playbackConfig != null && this.playbackConfig.enableLiveReporting) {
                urlBuilder.addParameter("repokey", URLEncoder.encode(OblenoSDK.getRepoKey(), "UTF-8"));
            }
            // A fresh timestamp is added on each call, so two decorations of the same URL differ.
            urlBuilder.addParameter("aw_0_1st.ts", URLEncoder.encode(String.valueOf(Utils.getTimestamp()), "UTF-8"));
            if (this.mData.playerId != null && !this.mData.playerId.isEmpty()) {
                urlBuilder.addParameter("aw_0_1st.playerid", URLEncoder.encode(this.mData.playerId, "UTF-8"));
            }
            // The listener id starts as an empty string, so the listener id and the lmt flag are
            // sent only after obtainListenerId has stored a non-empty id.
            if (this.mData.listenerId != null && !this.mData.listenerId.get().isEmpty()) {
                urlBuilder.addParameter("aw_0_awz.listenerid", URLEncoder.encode(this.mData.listenerId.get(), "UTF-8"));
                urlBuilder.addParameter("aw_0_req.lmt", this.mData.limitAdTracking ? "0" : "1");
            }
            // With location enabled, a last known fix is read when permission allows. Without
            // permission, the status becomes LOC_NOE, but coordinates stored earlier can still be
            // sent.
            if (!isLocationDisabled()) {
                if (LocationHelper.hasLocationPermission(this.context)) {
                    Location location = LocationHelper.getLastLocation(this.context);
                    if (location != null) {
                        setLocationInternal(location);
                    }
                } else {
                    this.mData.locationStatus = "LOC_NOE";
                }
                // Double.MAX_VALUE marks a coordinate that is not known yet. Both coordinates must
                // be known before either is sent, formatted with the gpsDecimalNumbers setting (4
                // unless overridden).
                if (this.mData.latitude != Double.MAX_VALUE && this.mData.longitude != Double.MAX_VALUE) {
                    int decimals = this.mSettings.gpsDecimalNumbers;
                    urlBuilder.addParameter("aw_0_1st.gpslat", URLEncoder.encode(Utils.formatCoordinate(this.mData.latitude, decimals), "UTF-8"));
                    urlBuilder.addParameter("aw_0_1st.gpslong", URLEncoder.encode(Utils.formatCoordinate(this.mData.longitude, decimals), "UTF-8"));
                } else {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "GPS location unknown, skipping parameters");
                }
            }
            // The consent parameter is added only once the consent question has been asked, and
            // setGDPRQueryItem may return a different builder, which replaces the current one.
            if (OblenoCoreBase.isGDPRConsentAsked()) {
                urlBuilder = OblenoCoreBase.setGDPRQueryItem(urlBuilder);
            }
            CompanionAdManager companionAdManager = this.mCompanionAdManager;
            // "companionAds=true" tells the server that a companion container is set and at least
            // one slot is registered.
            if (CompanionAdManager.getContainer() != null && companionAdManager.slots.size() > 0) {
                urlBuilder.addParameter("companionAds", "true");
            }
            if (this.context != null) {
                String packageName = this.context.getPackageName();
                if (packageName != null) {
                    urlBuilder.addParameter("aw_0_req.bundleId", packageName);
                }
            }
            // Sonar status goes from SON_NOI (disabled) to SON_NOA (enabled), and to SON_OK only
            // when an enabled profiler returns cached data for this builder.
            String sonarStatus = "SON_NOI";
            if (!isSonarDisabled()) {
                sonarStatus = "SON_NOA";
                SonarManager sonarManager = SonarManager.getInstance();
                if ((sonarManager.profiler != null && sonarManager.profiler.enabled ? sonarManager.profiler.getCachedData(urlBuilder) : null) != null) {
                    sonarStatus = "SON_OK";
                }
            }
            // When interactive ads are enabled, the device's capabilities are reported: telephony,
            // pkpass viewing, in-app notifications, storage and microphone permissions, and a
            // permissions summary.
            if (this.mSettings.interactiveAdsEnabled) {
                InteractiveAdsController interactiveAdsController = this.mInteractiveAdsManager;
                urlBuilder.addParameter("sdkiad", "1");
                TelephonyManager telephonyManager = (TelephonyManager) interactiveAdsController.context.getSystemService(Context.TELEPHONY_SERVICE);
                // PHONE_TYPE_NONE means the device cannot place calls.
                if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    urlBuilder.addParameter("call", "1");
                }
                // A probe intent checks whether any activity can open a pkpass file.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setDataAndType(Uri.parse("http://0.0.0.0/0.pkpass"), "application/vnd.apple.pkpass");
                if (intent.resolveActivity(interactiveAdsController.context.getPackageManager()) != null) {
                    urlBuilder.addParameter("pkpass", "1");
                }
                // In-app notification support is reported only when the app has given the
                // interactive manager a notification handler.
                if (interactiveAdsController.inAppNotifications.handler != null) {
                    urlBuilder.addParameter("inAppNotif", "1");
                }
                if (interactiveAdsController.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    urlBuilder.addParameter("wrt_ext_storage", "1");
                }
                // Record-audio permission turns on both the microphone and the speech flags.
                if (interactiveAdsController.context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    urlBuilder.addParameter("mic", "1");
                    urlBuilder.addParameter("speech", "1");
                }
                urlBuilder.addParameter("aw_0_req.permissions", PermissionHelper.getPermissionsString(interactiveAdsController.context));
            }
            // Location and sonar status are joined with "-". For example, a received fix with
            // sonar data gives "LOC_OK-SON_OK", and disabled location with sonar off gives
            // "LOC_NOI-SON_NOI".
            urlBuilder.addParameter("aw_0_1st.suppstatus", URLEncoder.encode(this.mData.locationStatus, "UTF-8") + "-" + URLEncoder.encode(sonarStatus, "UTF-8"));
            urlBuilder.addParameter("aw0_req.uiMode", String.valueOf(Utils.getUiMode(this.context)));
            urlBuilder.addParameter("aw_0_awz.appVers", Utils.getAppVersion(this.context));
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "Could not decorate url with reason:" + e.getMessage());
        }
        String decoratedUrl = urlBuilder.toString();
        // Self-declared sonar training starts once per SonarManager, after it is initialized. It
        // receives the fully decorated URL and runs on the sonar executor.
        if (!isSonarDisabled() && this.mSettings.sonarSelfDeclaredEnabled) {
            SonarManager sonarManager = SonarManager.getInstance();
            if (sonarManager.initialized && !sonarManager.trainingStarted) {
                sonarManager.trainingStarted = true;
                OblenoSDK.OBLENO_SONAR_POOL_EXECUTOR.execute(new SelfDeclaredTraining(sonarManager, decoratedUrl));
            }
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "decorateURL: ".concat(String.valueOf(decoratedUrl)));
        return decoratedUrl;
    }

    @Override
    public AdPlaybackInfo getOblenoAdData() {
        return this.currentAdData;
    }

    /**
     * The player set through setMediaPlayerImpl comes first, as long as it has not been collected.
     * Otherwise the player from the last stored playback configuration is returned, or null.
     */
    public OblenoSimpleMediaPlayer getMediaPlayerImpl() {
        OblenoSimpleMediaPlayer oblenoSimpleMediaPlayer;
        if (this.mediaPlayerRef != null) {
            oblenoSimpleMediaPlayer = this.mediaPlayerRef.get();
        } else {
            oblenoSimpleMediaPlayer = null;
        }
        if (oblenoSimpleMediaPlayer != null) {
            return oblenoSimpleMediaPlayer;
        }
        if (this.playbackConfig != null) {
            return this.playbackConfig.player;
        }
        return null;
    }

    /**
     * Builds a URL for reconnecting to the stream past the current item. Returns null when there
     * is no stream URL or when the skip-song parameter cannot be built.
     */
    public String getReconnectStreamUrl() {
        if (this.streamUrl != null && !this.streamUrl.isEmpty()) {
            UrlBuilder urlBuilder = UrlBuilder.from(this.streamUrl);
            // A current ad with an id is skipped by its id through aw_0_ais.skipad.
            if ((this.currentAdData != null ? this.currentAdData.getAdID() : null) != null) {
                urlBuilder.addParameter("aw_0_ais.skipad", this.currentAdData.getAdID());
            } else {
                try {
                    // Without an ad id, the interactive manager's adIdentifier is Base64-encoded
                    // without line wrapping, then URL-encoded, because Base64 output can contain
                    // '+', '/' and '='. Any failure, including a failed cast, returns null instead
                    // of a URL.
                    String adIdentifier = ((InteractiveAdsController) OblenoSDK.getInteractiveAdsManager()).adIdentifier;
                    urlBuilder.addParameter("aw_0_ais.skipsong", URLEncoder.encode(new String(Base64.encode(adIdentifier.getBytes(), Base64.NO_WRAP), "UTF-8"), "UTF-8"));
                } catch (Exception e) {
                    return null;
                }
            }
            return urlBuilder.toString();
        }
        return null;
    }

    @Override
    public Boolean hasMoreMetadata() {
        if (this.metadataPoller != null) {
            return Boolean.valueOf(this.metadataPoller.pendingMetadata.size() > 0);
        }
        return null;
    }

    /**
     * Starts the listener id lookup, fills SdkSettings from shared preferences with built-in
     * defaults, applies overrides, configures app setup, then loads "<configName>.xml" in the
     * background.
     */
    public final void init_impl() {
        // On the main looper, the listener id lookup is moved to the high-priority executor. On
        // any other thread it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public final void run() {
                    OblenoCoreSession.this.obtainListenerId();
                }
            });
        } else {
            obtainListenerId();
        }
        SdkSettings settings = this.mSettings;
        // Each setting is read from the "OblenoSDKPrefs" preferences, falling back to the literal
        // default. Cached config state is reset before overrides are applied.
        settings.preferences = this.context.getSharedPreferences("OblenoSDKPrefs", Context.MODE_PRIVATE);
        settings.interactiveAdsEnabled = settings.preferences.getBoolean("sdk-interactive-ads-enabled", true);
        settings.grServiceForNativeShakeEnabled = settings.preferences.getBoolean("sdk-interactive-ads-grservice-enabled-for-native-shake", false);
        settings.geolocationEnabled = settings.preferences.getBoolean("sdk-geolocation-enabled", true);
        settings.metricsEnabled = settings.preferences.getBoolean("sdk-metrics-enabled", false);
        settings.metricsUrl = settings.preferences.getString("sdk-metrics-url", "http://metrics.example/metrics/sdk_update");
        settings.fallbackRefreshInterval = settings.preferences.getInt("sdk-fallback-refresh-interval", 30000);
        settings.companionRequestTimeout = settings.preferences.getInt("sdk-timeout-companion-request", 5000);
        settings.impressionRequestsTimeout = settings.preferences.getInt("sdk-impression-requests-timeout", 5000);
        settings.uniqueHostImpressionRequestInterval = settings.preferences.getInt("sdk-unique-host-impression-request-interval-ms", 30000);
        settings.impressionRequestsMaxInterval = settings.preferences.getInt("sdk-impression-requests-max-interval-ms", 100000);
        settings.impressionRequestsQueueByteSize = settings.preferences.getInt("sdk-impression-requests-queue-byte-size", 5000000);
        settings.impressionRequestsMaxAgeHours = settings.preferences.getInt("sdk-impression-requests-max-age-hours", 720);
        settings.sonarEnabled = settings.preferences.getBoolean("sdk-sonar-enabled", false);
        settings.sonarBaseUrl = settings.preferences.getString("sdk-sonar-base-url", "https://sonar.example");
        settings.sonarProfileEnabled = settings.preferences.getBoolean("sdk-sonar-profile-enabled", true);
        settings.sonarDynamicUploadInterval = settings.preferences.getLong("sdk-sonar-dynamic-upload-interval", 30000L);
        settings.sonarPollingInterval = settings.preferences.getLong("sdk-sonar-polling-interval", 120000L);
        settings.sonarPollingAdBreakInterval = settings.preferences.getLong("sdk-sonar-polling-ad-break-interval", 5000L);
        settings.sonarDynamicCollectTime = settings.preferences.getLong("sdk-sonar-dynamic-collect-time", 120000L);
        settings.sonarDynamicCheckInterval = settings.preferences.getLong("sdk-sonar-dynamic-check-interval", 3600000L);
        settings.sonarSelfDeclaredEnabled = settings.preferences.getBoolean("sdk-sonar-self-declared-enabled", true);
        settings.sonarTrackingEnabled = settings.preferences.getBoolean("sdk-sonar-tracking-enabled", true);
        settings.sonarGlobalDataFormat = DataFormat.fromString(settings.preferences.getString("sdk-sonar-global-data-format", DataFormat.JSON.toString()));
        settings.sonarDynamicDataFormat = DataFormat.fromString(settings.preferences.getString("sdk-sonar-dynamic-data-format", null));
        settings.sonarAppListCollection = settings.preferences.getBoolean("sdk-sonar-applist-collection", false);
        settings.sonarTrackingInterval = settings.preferences.getLong("sdk-sonar-tracking-interval", 600000L);
        settings.maxWrapperRedirects = settings.preferences.getInt("sdk-max-wrapper-redirects", 100);
        settings.gpsDecimalNumbers = settings.preferences.getInt("sdk-gps-decimal-numbers", 4);
        settings.dfpSupportEnabled = settings.preferences.getBoolean("sdk-enable-dfp-support", false);
        settings.gpsUpdateInterval = settings.preferences.getLong("sdk-gps-update-interval", 86400000L);
        settings.cachedConfig = null;
        settings.cachedConfigSource = null;
        settings.applyOverrides();
        // App setup is configured now from local values. onSettingsLoaded configures it again
        // after the remote load finishes.
        AppSetup.configure(this.application, this.mSettings.getSetupOptions());
        SdkSettings loadingSettings = this.mSettings;
        String configFile = this.mData.configName + ".xml";
        // Success and failure both go to onSettingsLoaded, so sonar, geo activation and location
        // always start, either with remote values or with the local ones.
        SdkSettings.LoadListener loadListener = new SdkSettings.LoadListener() {
            @Override
            public final void onLoaded() {
                OblenoCoreSession.this.onSettingsLoaded();
            }

            @Override
            public final void onLoadFailed() {
                OblenoCoreSession.this.onSettingsLoaded();
            }
        };
        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new SettingsLoadTask(loadingSettings, configFile, loadListener));
    }

    /**
     * Returns null instead of throwing. A NoClassDefFoundError means the player's ExoPlayer
     * dependency is missing from the app build; any other failure is logged separately.
     */
    public OblenoMediaPlayer newOblenoMediaPlayerImpl() {
        try {
            return new MediaPlayerImpl(this.context);
        } catch (NoClassDefFoundError e) {
            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, "OblenoSDK", "Could not create OblenoMediaPlayer. Missing implementation 'com.google.android.exoplayer:exoplayer-core' from gradle. Exception: " + e.getClass().getSimpleName() + " : " + e.getLocalizedMessage());
            return null;
        } catch (Throwable th) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "Could not create OblenoMediaPlayer with reason: " + th.getClass().getSimpleName() + " : " + th.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Events are delivered on the main looper even when they arise on timer or network threads.
     * Nothing is posted when no listener is left.
     */
    @Override
    public void onAdEvent(final OblenoAdEvent oblenoAdEvent) {
        if (hasActiveListeners()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    OblenoCoreSession.this.dispatchToListeners(oblenoAdEvent);
                }
            });
        }
    }

    @Override
    public void onAdEventType(OblenoAdEvent.AdEventType adEventType) {
        dispatchAdEvent(adEventType, this.currentAdData);
    }

    /**
     * Updates session state for skip and extension events on the calling thread, then dispatches
     * on the main thread. This path bypasses onAdEvent.
     */
    @Override
    public void onInteractiveAdEvent(final OblenoAdEvent.AdEventType adEventType, final Map map, final InteractiveInfo interactiveInfo) {
        // A skip stores a reconnect URL on the current ad when a stream is playing, and marks the
        // skip so onStop_impl keeps streamUrl. This path requires currentAdData to be set.
        if (adEventType == OblenoAdEvent.AdEventType.AD_SKIPPED) {
            if (this.streamUrl != null) {
                this.currentAdData.setReconnectUrl(getReconnectStreamUrl());
            }
            this.adSkipped.set(true);
        }
        if (adEventType == OblenoAdEvent.AdEventType.INTERACTION_AD_EXTENDED && map != null) {
            AdBreakManager adBreakManager = this.mAdBreakManager;
            // The extension length comes from the "mediaFileDuration" string in the map; a
            // non-numeric value throws NumberFormatException.
            long extensionDuration = Long.parseLong((String) map.get("mediaFileDuration"));
            adBreakManager.extended = true;
            adBreakManager.stopTimer();
            // The break end moves to the current position plus the extension. Position 20000 with
            // duration "15000" gives an end of 35000. The timer is stopped and restarted so the
            // new end takes effect.
            adBreakManager.endPosition = adBreakManager.position + extensionDuration;
            adBreakManager.startTimer();
            AdPlaybackInfo adPlaybackInfo = this.currentAdData;
            URL url = null;
            try {
                // A malformed media file URL is ignored, which leaves the selected media file
                // unchanged.
                url = new URL((String) map.get("mediaFile"));
            } catch (Exception e) {
            }
            // When the extension's media file is one of the ad's playable files, its index becomes
            // the selected one.
            if (url != null && adPlaybackInfo.mediaInfo != null) {
                List<URL> mediaFilesURLsToPlay = adPlaybackInfo.mediaInfo.getMediaFilesURLsToPlay();
                if (mediaFilesURLsToPlay.contains(url)) {
                    adPlaybackInfo.mediaInfo.selectedMediaFileIndex = mediaFilesURLsToPlay.indexOf(url);
                }
            }
            if (this.streamUrl != null) {
                this.currentAdData.setReconnectUrl(getReconnectStreamUrl());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                OblenoCoreSession.this.dispatchToListeners(new CoreAdEvent(adEventType, OblenoCoreSession.this.currentAdData));
                // On the main thread, after listeners are told of the extension, the interactive
                // info is attached and the reconnect URL is refreshed.
                if (adEventType == OblenoAdEvent.AdEventType.INTERACTION_AD_EXTENDED && map != null) {
                    OblenoCoreSession.this.currentAdData.setInteractiveInfo(interactiveInfo);
                    if (OblenoCoreSession.this.streamUrl != null) {
                        OblenoCoreSession.this.currentAdData.setReconnectUrl(OblenoCoreSession.this.getReconnectStreamUrl());
                    }
                }
            }
        });
    }

    @Override
    public void onInteractiveInfo(InteractiveInfo interactiveInfo) {
        if (this.currentAdData != null && interactiveInfo != null) {
            this.currentAdData.setInteractiveInfo(interactiveInfo);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        setLocationInternal(location);
    }

    /**
     * Finds embedded ad data in a metadata item, starts an ad break from it, and removes the ad
     * data from the value returned to the caller.
     */
    public final MetadataItem onMetadata_impl(MetadataItem metadataItem) {
        try {
            // The last "adwData=" in the value, or the last "adwData" in the key, marks ad
            // metadata. Items with neither pass through unchanged.
            int valueIndex = metadataItem.value != null ? metadataItem.value.lastIndexOf("adwData=") : -1;
            int keyIndex = metadataItem.key != null ? metadataItem.key.lastIndexOf("adwData") : -1;
            if (valueIndex >= 0 || keyIndex >= 0) {
                // With value "title=Song;adwData=XYZ", skipping the 8 characters of "adwData="
                // yields "XYZ". When only the key matches, the whole trimmed value is parsed
                // instead.
                String adData = valueIndex >= 0 ? metadataItem.value.substring(valueIndex + 8, metadataItem.value.length()) : metadataItem.value != null ? metadataItem.value.trim() : "";
                Logger.log(LoggingBehavior.INFORMATIONAL, "adwStringData", adData);
                AdPlaybackInfo adPlaybackInfo = AdPlaybackInfo.fromMetadata(adData);
                this.currentAdData = adPlaybackInfo;
                // The parsed ad becomes current before the break starts, and interactive handling
                // follows only when interactive ads are enabled.
                this.mAdBreakManager.start(adPlaybackInfo);
                if (this.mSettings.interactiveAdsEnabled) {
                    this.mInteractiveAdsManager.handleInteractiveAd(adPlaybackInfo);
                }
                // In the example, the value becomes "title=Song;". A key-only match empties the
                // value completely.
                if (valueIndex >= 0) {
                    metadataItem.value = metadataItem.value.substring(0, valueIndex);
                } else {
                    metadataItem.value = "";
                }
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "onMetadata exception e=" + e.toString());
            // Parse errors are logged and the item is returned as it is, except when the app's
            // DEBUG build flag is set, in which case the exception is rethrown.
            if (Utils.isBuildConfigFlagSet(this.context, "DEBUG")) {
                throw e;
            }
        }
        return metadataItem;
    }

    /**
     * Processes the items in order and returns a new list in the same order.
     */
    public final List<MetadataItem> onMetadata_impl(List<MetadataItem> list) {
        List<MetadataItem> arrayList = new ArrayList<>(list.size());
        for (MetadataItem metadataItem : list) {
            arrayList.add(onMetadata_impl(metadataItem));
        }
        return arrayList;
    }

    /**
     * mAdsLoader must be a PodcastVastLoader, or the cast throws. Pausing cue playback and
     * stopping the break timer happen only when an ad was playing.
     */
    public final void onPauseOrOnStopPlayingAd_impl() {
        if (this.adPlaying) {
            this.adPlaying = false;
            this.mAdBreakManager.stopTimer();
            ((PodcastVastLoader) this.mAdsLoader).pausePlayback();
            if (this.mSettings.interactiveAdsEnabled) {
                this.mInteractiveAdsManager.stopDetectors();
            }
        }
    }

    /**
     * Ignored while already playing. Otherwise it sets up metadata polling when a listener or live
     * reporting is configured, resets and starts metrics pinging, schedules a companion refresh
     * and refreshes sonar.
     */
    public final void onPlay_impl(String url) {
        if (!this.playing) {
            boolean hasSessionCookie = false;
            this.playing = true;
            if (this.playbackConfig != null && (this.playbackConfig.listener != null || this.playbackConfig.enableLiveReporting)) {
                MetadataPoller poller = new MetadataPoller();
                this.metadataPoller = poller;
                OblenoPlaybackSessionConfiguration config = this.playbackConfig;
                if (config.player == null && config.enableLiveReporting) {
                    Logger.log(LoggingBehavior.DEVELOPER_ERRORS, MetadataPoller.TAG, MetadataPoller.TAG + ": player can not be null for Live Reporting");
                }
                if (url != null && !url.isEmpty()) {
                    // The poller thread starts only when a default cookie handler exists, the
                    // stream URL has a non-empty AISSessionId cookie, and the URL has a host part.
                    // The cast requires that handler to be a CookieManager.
                    if (CookieHandler.getDefault() != null) {
                        Iterator<HttpCookie> it = ((CookieManager) CookieHandler.getDefault()).getCookieStore().get(URI.create(url)).iterator();
                        while (it.hasNext()) {
                            HttpCookie next = it.next();
                            if ("AISSessionId".equals(next.getName()) && next.getValue() != null && !next.getValue().isEmpty()) {
                                hasSessionCookie = true;
                                break;
                            }
                        }
                        if (!hasSessionCookie) {
                            Logger.log(LoggingBehavior.DEVELOPER_ERRORS, MetadataPoller.TAG, MetadataPoller.TAG + ": AISSessionId can not be null or empty ");
                        } else {
                            poller.stopped = false;
                            poller.player = config.player;
                            poller.liveReporting = config.enableLiveReporting;
                            poller.listeners.add(new WeakReference<>(config.listener));
                            String[] split = url.split("/");
                            if (split.length < 3) {
                                Logger.log(LoggingBehavior.DEVELOPER_ERRORS, MetadataPoller.TAG, MetadataPoller.TAG + ": urlString has invalid format");
                            } else {
                                String pollUrl = split[0] + "//" + split[2] + "/metadata?type=json&aw_0_1st.cb=" + Utils.getCacheBuster() + "&longPolling=true" + (poller.liveReporting ? "&liveReporting=true" : "");
                                // Long polling runs on its own named thread at maximum priority.
                                poller.thread = new Thread(new MetadataPollTask(poller, pollUrl));
                                poller.thread.setPriority(Thread.MAX_PRIORITY);
                                poller.thread.setName("com.obleno.MetadataLongPolling");
                                poller.thread.start();
                            }
                        }
                    } else {
                        Logger.log(LoggingBehavior.DEVELOPER_ERRORS, MetadataPoller.TAG, MetadataPoller.TAG + ": default Cookie Handler is not set ");
                    }
                } else {
                    Logger.log(LoggingBehavior.DEVELOPER_ERRORS, MetadataPoller.TAG, MetadataPoller.TAG + ": url can not be null or empty ");
                }
                // The interactive metadata listener is created once and is registered on the
                // poller even when the polling thread was not started.
                MetadataPoller currentPoller = this.metadataPoller;
                InteractiveAdsController interactiveAdsController = this.mInteractiveAdsManager;
                if (interactiveAdsController.metadataListener == null) {
                    interactiveAdsController.metadataListener = new InteractiveMetadataListener(interactiveAdsController);
                }
                MetadataConnectionListener metadataConnectionListener = interactiveAdsController.metadataListener;
                currentPoller.listeners.add(new WeakReference<>(metadataConnectionListener));
            }
            this.playStartTime = System.currentTimeMillis();
            this.streamUrl = url;
            // Each playback starts metrics from scratch: no session URL, no session id, a first
            // ping on the first tick and an empty cookie jar.
            if (this.mSettings.metricsEnabled) {
                this.pingUrl = null;
                this.listeningSessionId = null;
                this.lastPingTime = 0L;
                this.cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                startPinging();
            } else {
                Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "Metrics disabled, pings are not sent.");
            }
            CompanionAdManager companionAdManager = this.mCompanionAdManager;
            if (companionAdManager.isEnabled()) {
                companionAdManager.cancelCallbacks();
                // The companion refresh runs 5 seconds after playback starts, and only when the
                // manager asks for a refresh.
                if (companionAdManager.shouldRefresh()) {
                    companionAdManager.handler.postDelayed(companionAdManager.refreshRunnable, 5000L);
                }
            }
            SonarManager.getInstance().refresh();
        }
    }

    /**
     * Handles a seek. Pending quartile cues and the ad-break timer are rescheduled relative to the
     * new position, and interactive detectors stop.
     */
    public void onPositionChangeImpl(long position) {
        PodcastVastLoader loader = (PodcastVastLoader) this.mAdsLoader;
        // The pending cues are static and shared. While they run, a pause and resume around the
        // position change reschedules them. When paused, only the position is stored.
        if (PodcastVastLoader.pendingTasks.size() > 0) {
            if (!loader.paused) {
                loader.pausePlayback();
                loader.totalPlayedTime = position;
                loader.resumePlayback();
            } else {
                loader.totalPlayedTime = position;
            }
        }
        AdBreakManager adBreakManager = this.mAdBreakManager;
        if (adBreakManager.active) {
            if (!adBreakManager.paused) {
                adBreakManager.stopTimer();
                adBreakManager.position = position;
                adBreakManager.startTimer();
            } else {
                adBreakManager.position = position;
            }
            // The break's start is moved back by the position. Seeking to 12000 ms sets startTime
            // 12 seconds before now.
            adBreakManager.startTime = System.currentTimeMillis() - position;
        }
        if (this.mSettings.interactiveAdsEnabled) {
            this.mInteractiveAdsManager.stopDetectors();
        }
    }

    /**
     * Resumes only an ad that was paused; a second call does nothing.
     */
    public final void onResumePlayingAd_impl() {
        if (this.adPlaying) {
            return;
        }
        this.adPlaying = true;
        this.mAdBreakManager.startTimer();
        ((PodcastVastLoader) this.mAdsLoader).resumePlayback();
        SonarManager.getInstance().refresh();
    }

    /**
     * Sets the playing flag only; metrics pinging is not restarted here.
     */
    public final void onResume_impl() {
        if (!this.playing) {
            this.playing = true;
        }
    }

    /**
     * Ends any ad in progress, starts a break for the new ad response, and schedules its
     * impression and quartile tracking relative to the ad's duration and the playback rate.
     */
    public final AdData onStartPlayingAd_impl(AdResponse adResponse) {
        onPauseOrOnStopPlayingAd_impl();
        this.adPlaying = true;
        AdPlaybackInfo adPlaybackInfo = AdPlaybackInfo.fromAdResponse(adResponse);
        adPlaybackInfo.companions = this.mCompanionAdManager.getCurrentCompanions();
        this.mAdBreakManager.start(adPlaybackInfo);
        PodcastVastLoader loader = (PodcastVastLoader) this.mAdsLoader;
        loader.paused = false;
        AdResponse response = adPlaybackInfo.getAdResponse();
        // The duration is in seconds. A non-positive value schedules no tracking cues, but the
        // break still starts.
        int durationMs = response.duration * 1000;
        if (durationMs <= 0) {
            Logger.log(LoggingBehavior.ERRORS, "OblenoCSAPI", "Ad duration should not be zero or negative!");
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "aData.getDurationMiliseconds()=" + adPlaybackInfo.getDurationMilliseconds());
            ImpressionTask startAction = new ImpressionTask(loader, loader, response);
            FirstQuartileTask firstQuartileAction = new FirstQuartileTask(loader, loader, response);
            MidpointTask midpointAction = new MidpointTask(loader, loader, response);
            ThirdQuartileTask thirdQuartileAction = new ThirdQuartileTask(loader, loader, response);
            CompleteTask completeAction = new CompleteTask(loader, loader, response);
            // Earlier callbacks and cues are dropped so tracking for a previous ad cannot fire
            // during this one.
            synchronized (loader.mainHandler) {
                loader.mainHandler.removeCallbacksAndMessages(null);
            }
            if (PodcastVastLoader.pendingTasks != null) {
                PodcastVastLoader.pendingTasks.clear();
            }
            loader.totalPlayedTime = 0L;
            loader.playStartTime = System.currentTimeMillis();
            // For a 30-second ad, the impression fires at 0 ms, the quartiles at 7500, 15000 and
            // 22500 ms, and complete at 29500 ms, half a second before the end.
            ScheduledTask startCue = new ScheduledTask(startAction, 0);
            ScheduledTask firstQuartileCue = new ScheduledTask(firstQuartileAction, durationMs / 4);
            ScheduledTask midpointCue = new ScheduledTask(midpointAction, durationMs / 2);
            ScheduledTask thirdQuartileCue = new ScheduledTask(thirdQuartileAction, durationMs * 3 / 4);
            ScheduledTask completeCue = new ScheduledTask(completeAction, durationMs - 500);
            PodcastVastLoader.pendingTasks.add(startCue);
            PodcastVastLoader.pendingTasks.add(firstQuartileCue);
            PodcastVastLoader.pendingTasks.add(midpointCue);
            PodcastVastLoader.pendingTasks.add(thirdQuartileCue);
            PodcastVastLoader.pendingTasks.add(completeCue);
            // Delays are divided by the playback rate, so at 1.5x the midpoint cue at 15000 ms is
            // posted after 10000 ms.
            loader.mainHandler.postDelayed(startCue.runnable, (long) (startCue.triggerTime / loader.playbackRate));
            loader.mainHandler.postDelayed(firstQuartileCue.runnable, (long) (firstQuartileCue.triggerTime / loader.playbackRate));
            loader.mainHandler.postDelayed(midpointCue.runnable, (long) (midpointCue.triggerTime / loader.playbackRate));
            loader.mainHandler.postDelayed(thirdQuartileCue.runnable, (long) (thirdQuartileCue.triggerTime / loader.playbackRate));
            loader.mainHandler.postDelayed(completeCue.runnable, (long) (completeCue.triggerTime / loader.playbackRate));
        }
        // Interactive ad handling is skipped when playback is not at normal speed.
        if (this.mSettings.interactiveAdsEnabled && this.playbackSpeed == 1.0f) {
            this.mInteractiveAdsManager.handleInteractiveAd(adPlaybackInfo);
        }
        SonarManager.getInstance().refresh();
        return adPlaybackInfo;
    }

    /**
     * Stops playback. Unless an extended interactive ad is running, it also hides companions,
     * finishes the ad break, stops detectors and drops the stream URL. Pinging and metadata
     * polling always stop.
     */
    public final void onStop_impl() {
        this.playing = false;
        if (!this.mAdBreakManager.extended) {
            CompanionAdManager companionAdManager = this.mCompanionAdManager;
            if (companionAdManager.isEnabled()) {
                companionAdManager.cancelCallbacks();
                companionAdManager.clear();
                companionAdManager.handler.removeCallbacks(companionAdManager.hideRunnable);
                // The companion is hidden after its extra exposure time plus 2 seconds.
                companionAdManager.schedule(companionAdManager.hideRunnable, companionAdManager.currentCompanion.extraExposureTime + 2000L);
            }
            AdBreakManager adBreakManager = this.mAdBreakManager;
            if (adBreakManager.active) {
                adBreakManager.handler.removeCallbacks(adBreakManager.endRunnable);
                adBreakManager.finish(true);
            }
            if (this.mSettings.interactiveAdsEnabled) {
                this.mInteractiveAdsManager.stopDetectors();
            }
            // After a skip, the stream URL is kept once for the reconnect, and the flag is cleared
            // so the next stop drops it.
            if (!this.adSkipped.get()) {
                this.streamUrl = null;
            } else {
                this.adSkipped.set(false);
            }
        }
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer = null;
        }
        if (this.metadataPoller != null) {
            this.metadataPoller.stop();
            this.metadataPoller = null;
        }
    }

    /**
     * Synchronized because fixes arrive from location callbacks and from decorateURL_impl or
     * startLocationManagerIfNeeded on other threads. A null fix is only logged, so coordinates
     * stored earlier stay.
     */
    public final synchronized void setLocationInternal(Location location) {
        if (location != null) {
            int decimals = this.mSettings.gpsDecimalNumbers;
            Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "got_location", Logger.Category.APP_LIFE_CYCLE, "PROVIDER = " + location.getProvider() + " LON = " + Utils.formatCoordinate(location.getLongitude(), decimals) + " LAT = " + Utils.formatCoordinate(location.getLatitude(), decimals) + " ALT = " + location.getAltitude() + " SPD = " + location.getSpeed() + " BRG = " + location.getBearing() + " ACC = " + location.getAccuracy(), null);
            this.mData.locationStatus = "LOC_OK";
            this.mData.longitude = location.getLongitude();
            this.mData.latitude = location.getLatitude();
            // The app's own location listener, if set, receives every fix the session accepts.
            if (this.mLocationListener != null) {
                this.mLocationListener.onLocationChanged(location);
            }
        } else {
            Logger.log(LoggingBehavior.ERRORS, "OblenoSDK", "location_error", Logger.Category.APP_LIFE_CYCLE, "error getting location");
        }
    }

    /**
     * Held weakly, so the session does not keep the player alive; getMediaPlayerImpl falls back
     * once it is collected.
     */
    public void setMediaPlayerImpl(OblenoSimpleMediaPlayer oblenoSimpleMediaPlayer) {
        this.mediaPlayerRef = new WeakReference<>(oblenoSimpleMediaPlayer);
    }

    /**
     * Applies a new rate to the tracking cues and the ad-break timer. A running component is
     * paused and resumed so its timings are recomputed.
     */
    public void setPlaybackSpeedImpl(float speed) {
        this.playbackSpeed = speed;
        PodcastVastLoader loader = (PodcastVastLoader) this.mAdsLoader;
        if (!loader.paused) {
            loader.pausePlayback();
            loader.playbackRate = speed;
            loader.resumePlayback();
        } else {
            loader.playbackRate = speed;
        }
        AdBreakManager adBreakManager = this.mAdBreakManager;
        if (!adBreakManager.paused) {
            adBreakManager.stopTimer();
            adBreakManager.playbackSpeed = speed;
            adBreakManager.startTimer();
        } else {
            adBreakManager.playbackSpeed = speed;
        }
        if (this.mSettings.interactiveAdsEnabled) {
            this.mInteractiveAdsManager.stopDetectors();
        }
    }

    /**
     * Does nothing but report when location is disabled. Otherwise it records a last known fix or
     * the missing permission, and creates the location helper once.
     */
    public final void startLocationManagerIfNeeded() {
        if (isLocationDisabled()) {
            this.mData.locationStatus = "LOC_NOI";
            Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "location_status", Logger.Category.APP_LIFE_CYCLE, "loc is disabled", new HashMap<String, Object>() {
                {
                    put("location_enabled", 0);
                }
            });
            return;
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoSDK", "location_status", Logger.Category.APP_LIFE_CYCLE, "loc is enabled", new HashMap<String, Object>() {
            {
                put("location_enabled", 1);
            }
        });
        if (LocationHelper.hasLocationPermission(this.context)) {
            Location location = LocationHelper.getLastLocation(this.context);
            if (location != null) {
                setLocationInternal(location);
            }
        } else {
            this.mData.locationStatus = "LOC_NOE";
        }
        if (this.locationManager == null) {
            // The faster of the app and settings intervals wins. A 600000 ms app interval against
            // the 86400000 ms default gives 600000.
            long min = Math.min(this.mLocationParameters.getUpdateInterval(), this.mSettings.gpsUpdateInterval);
            this.locationManager = new LocationHelper(this.context, this, min, this.mLocationParameters.getCriteria());
        }
    }

    /**
     * Cancels the helper's timer and location updates, with a SecurityException only logged. The
     * status returns to LOC_NOI even when no helper existed.
     */
    public final void stopLocationManager() {
        if (this.locationManager != null) {
            LocationHelper locationHelper = this.locationManager;
            if (locationHelper.timer != null) {
                locationHelper.timer.cancel();
                locationHelper.timer = null;
            }
            try {
                if (locationHelper.systemLocationManager != null) {
                    locationHelper.systemLocationManager.removeUpdates(locationHelper);
                }
                locationHelper.systemLocationManager = null;
                Logger.log(LoggingBehavior.INFORMATIONAL, LocationHelper.TAG, "stopGettingLocation", Logger.Category.APP_LIFE_CYCLE);
            } catch (SecurityException e) {
                Logger.log(LoggingBehavior.ERRORS, LocationHelper.TAG, "Exception stopping location updates: " + e.getMessage());
            }
            this.locationManager = null;
        }
        this.mData.locationStatus = "LOC_NOI";
    }

    /**
     * Mutable per-session data shared between URL decoration, location callbacks and the listener
     * id lookup.
     */
    public static final class SessionData {
        public String locationStatus;
        public boolean limitAdTracking;
        public String configName;
        public String playerId;
        /**
         * Double.MAX_VALUE means no fix yet; decorateURL_impl leaves out the coordinates while
         * either one still holds it.
         */
        public double latitude = Double.MAX_VALUE;
        public double longitude = Double.MAX_VALUE;
        /**
         * Starts empty and is written from the executor thread by obtainListenerId. The atomic
         * reference lets decorateURL_impl read the latest value from any thread.
         */
        public AtomicReference<String> listenerId = new AtomicReference<>("");

        protected SessionData() {
        }
    }
}
