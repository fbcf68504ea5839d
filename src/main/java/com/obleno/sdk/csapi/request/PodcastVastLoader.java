/*
 * Fetches client-side ads and paces their playback events. A request flows from requestAd through
 * startRequest into an AdRequestTask, or through a DfpRequestTask, run on a daemon thread. The
 * task calls buildRequestUrlAndFetch to assemble the query URL and requestAdFromUrl to load it,
 * and initAdState installs a callback that turns each parsed ad into a VastAdResponse with its own
 * tracker. For playback, resumePlayback posts every entry of the static pendingTasks list on the
 * main looper, delayed by the remaining ad time. pausePlayback cancels those posts and adds the
 * elapsed time, and each task removes itself when it fires and reports through dispatchAdEvent.
 */
package com.obleno.sdk.csapi.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.OblenoSDKServer;
import com.obleno.sdk.core.AdEventTypeListener;
import com.obleno.sdk.csapi.AdQueryComponent;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.DFPAdRequestParameters;
import com.obleno.sdk.csapi.ProxySettings;
import com.obleno.sdk.csapi.UrlAdRequestParameters;
import com.obleno.sdk.csapi.VastAdResponse;
import com.obleno.sdk.csapi.adinfo.AdInfoListener;
import com.obleno.sdk.csapi.adinfo.manager.AdInfoManager;
import com.obleno.sdk.csapi.adinfo.wrapper.source.AdSource;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.csapi.handlers.AdRequestHandlerInterface;
import com.obleno.sdk.csapi.tracking.AdTracker;
import com.obleno.sdk.csapi.tracking.ClickTrackingCallback;
import com.obleno.sdk.csapi.tracking.TrackingData;
import com.obleno.sdk.csapi.tracking.TrackingEvent;
import com.obleno.sdk.csapi.worker.TaskRunnable;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import static com.obleno.sdk.debug.Logger.Category.FETCHING_ADS;
import static com.obleno.sdk.debug.LoggingBehavior.ERRORS;
import static com.obleno.sdk.debug.LoggingBehavior.INFORMATIONAL;
import static com.obleno.sdk.debug.LoggingBehavior.NETWORK_REQUESTS;

/**
 * Loads a vast ads from a remote server.
 */
public class PodcastVastLoader implements AdsLoader {
    /**
     * Besides tagging log lines, this static constant is the lock for requestAdFromUrl and
     * fetchAdsFromStream, so loads from every loader instance in the process run one at a time.
     */
    static final String LOG_TAG = "b";

    /**
     * Path of the folder the constructor creates under the app's files directory.
     */
    public String podcastVastPath;


    Context context;

    /**
     * Copied from the ad manager after each URL load; DfpSuccessParams and DfpErrorParams read
     * these together with requestUrl.
     */
    long duration;
    int dataLength;
    /**
     * Last URL given to requestAdFromUrl; the DFP requestAd also sets it before its task starts,
     * because DfpRequestTask fetches from this field.
     */
    String requestUrl;



    /**
     * Result slot that the AdInfoListener callback from initAdState writes and that
     * requestAdFromUrl and fetchAdsFromStream return. Both methods reset it to null first, so a
     * load that parses nothing returns null rather than an earlier list.
     */
    private ArrayList<AdResponse> responses;

    /**
     * Map keys shared by the log parameter maps built here and in DfpErrorParams and
     * DfpSuccessParams.
     */
    String durationKey = "duration";
    String adsReceivedKey = "adsReceived";
    String dataLengthKey = "dataLength";
    String requestUrlKey = "requestURL";
    String errorKey = "error";

    /**
     * Replaced by a new manager on every initAdState, so each load parses into fresh state.
     */
    private AdInfoManager adManager;

    /**
     * Also recreated for each load, and passed to every getAds call in the parse callback.
     */
    private AdSource adInfoStore;
    private Thread loaderThread;


    private AdEventTypeListener eventListener;

    /**
     * Speed factor applied to played time: at 2, one wall-clock second counts as two seconds of
     * ad, and task delays are halved.
     */
    public float playbackRate = 1;

    /**
     * Both are rebuilt on each generated URL; sessionId ends up as either a fresh id or the one
     * stored in shared preferences.
     */
    private String lastValue = "";
    private String sessionId = "";
    /**
     * Static, so all loaders share it, yet every constructor resets it; the next URL build after
     * any loader is created therefore stores a brand-new session id.
     */
    private static boolean sessionInitialized = false;


    /**
     * Milliseconds of ad played so far, scaled by playbackRate and added at each pause;
     * playStartTime is the wall-clock moment of the last resume.
     */
    public long totalPlayedTime;
    public long playStartTime;


    /**
     * Shared by all loaders. Each task runnable removes its own entry when it fires, so the list
     * holds only events not yet reached, which resumePlayback reposts.
     */
    public static ArrayList<ScheduledTask> pendingTasks;
    public final Handler mainHandler;
    /**
     * Starts true so that the first resumePlayback is not skipped; volatile makes a write on one
     * thread visible to the others.
     */
    public volatile boolean paused;

    static {
        pendingTasks = new ArrayList<>();
    }

    /**
     * Creates the loader and its podcast VAST folder
     * @param context {@link Context}
     */
    public PodcastVastLoader(Context context, AdEventTypeListener eventListener) {
        this.paused = true;
        // Bound to the main looper, so every task posted by resumePlayback runs on the main thread
        // and pausePlayback can cancel all of them at once.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Resetting the shared flag makes the next built URL start a new session.
        sessionInitialized = false;
        this.context = context;
        this.eventListener = eventListener;
        File podcastVast = new File(context.getFilesDir(), "obleno/podcastVast");
        // mkdirs also creates missing parent folders and leaves an existing folder as it is.
        podcastVast.mkdirs();
        podcastVastPath = podcastVast.getPath();
    }

    /**
     * The VAST 4.0 path has no trailing "?" because the caller appends either "/zone?" or
     * "?adEvents=...". The other paths end in "?" so parameters can follow directly. Any other
     * combination gives null.
     */
    private static String getProtocolPath(AdRequestParameters.OblenoProtocolType protocolType, AdRequestParameters.ProtocolVersion protocolVersion){

        switch (protocolType) {
            case VAST:
                switch(protocolVersion) {
                    case V40:
                        return "/vast/4.0/request";
                    case V20:
                    case V20_COMPLIANT:
                        return "/www/delivery/swfIndex.php?";
                    default:
                        return null;
                }
            case DAAST:
                return "/daastIndex?";
            default:
                return null;
        }
    }

    /**
     * Returns null without a request when the referrer has no http(s) scheme, when no zone id,
     * zone alias or query component is given, or when the server is empty or has no ".obleno.com"
     * in it.
     */
    @SuppressWarnings({ "unused", "deprecation" })
    ArrayList<AdResponse> buildRequestUrlAndFetch(AdRequestParameters arp) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException, UnsupportedEncodingException {

        Logger.log(INFORMATIONAL, LOG_TAG, "requestAd"); //$NON-NLS-1$

        String requestUrl = null;
        AdData.RequestType adRequestType = AdData.RequestType.CLIENT_SIDE;

        // A UrlAdRequestParameters with a non-empty url skips all URL building and keeps its own
        // request type.
        if (arp instanceof UrlAdRequestParameters && ((UrlAdRequestParameters) arp).url != null
                && !((UrlAdRequestParameters) arp).url.isEmpty()) {
            UrlAdRequestParameters cparams = (UrlAdRequestParameters) arp;
            requestUrl = cparams.url;
            adRequestType = cparams.requestType;
        } else {
            // do not generate programatically the url in case the referrer or the zoneId are not set
            if (arp.referrer == null || arp.referrer.indexOf("http://") == -1 && arp.referrer.indexOf("https://") == -1
                    || (arp.adQueryComponent == null || arp.adQueryComponent.size() <= 0) && (arp.zoneId == null || arp.zoneId.isEmpty()) && (arp.zone_alias == null || arp.zone_alias.isEmpty())) {
                return null;
            }

            OblenoSDKServer oblenoServer = OblenoSDK.getOblenoServer();
            if (oblenoServer.server != null && !oblenoServer.server.isEmpty() && oblenoServer.server.indexOf(".obleno.com") != -1) {

                // build url
                String url = oblenoServer.getProtocolString() + "://";

                AdRequestParameters.OblenoProtocolType protocolType = arp.oblenoProtocolType;

                String server = oblenoServer.server;

                // protocolVersion is a string here and is compared with the enum's text; vast40
                // chooses the path layout and the maxduration and companionzones key names below.
                boolean vast40 = (arp.oblenoProtocolType == AdRequestParameters.OblenoProtocolType.VAST) && (arp.protocolVersion.equals(AdRequestParameters.ProtocolVersion.V40.toString()));

                // building the new query component
                String newQueryComponent = AdQueryComponent.toString(arp.adQueryComponent);
                // A built query component overwrites arp.zoneId on the caller's object, so it is
                // sent as the zone below and stays in the parameters afterwards.
                if (newQueryComponent != null) {
                    arp.zoneId = newQueryComponent;
                }

                // VAST 4.0 puts a numeric zone id into the path and any other zone text into an
                // adEvents query value; for example, "12" gives "/vast/4.0/request/12?".
                if(vast40){
                    url += URLEncoder.encode(server, "UTF-8");
                    url += getProtocolPath(protocolType, AdRequestParameters.ProtocolVersion.fromString(arp.protocolVersion));

                    // Now, attach the zone info
                    if (arp.zoneId != null && !arp.zoneId.isEmpty()) {
                        // if zone id or the query component number is set
                        boolean isNumeric = false;
                        // parseInt accepts only values in int range, so a zone id like
                        // "9999999999" is treated as non-numeric and sent as adEvents.
                        try {
                            Integer.parseInt(arp.zoneId);
                            isNumeric = true;
                        } catch (Throwable e) {
                            isNumeric = false;
                        }
                        if (!isNumeric) {
                            // build with the adEvents
                            url += "?aw_0_1st.adEvents=" + URLEncoder.encode(arp.zoneId, "UTF-8") + "&";
                        } else {

                            //build with and adString
                            url += "/" + URLEncoder.encode(arp.zoneId, "UTF-8") + "?";
                        }

                    }

                }else{
                    // Older VAST and DAAST requests carry the request type, protocol version and
                    // SDK version as query parameters. They then add the zone id or, only when
                    // that is empty, the zone alias.
                    url += URLEncoder.encode(server, "UTF-8");
                    url += getProtocolPath(protocolType, AdRequestParameters.ProtocolVersion.fromString(arp.protocolVersion));

                    // paramters
                    url += "aw_0_1st.reqtype=";
                    String reqType = null;
                    if(protocolType == AdRequestParameters.OblenoProtocolType.VAST) {
                        reqType = "AdsSetup";
                    }else if(protocolType == AdRequestParameters.OblenoProtocolType.DAAST){
                        reqType = "AdRequest";
                    }
                    url += reqType;
                    url += "&aw_0_1st.protocolversion=" + arp.protocolVersion.toString();
                    url += "&componentVersion=SDK_" + URLEncoder.encode(OblenoSDK.getInternalVersion(),"UTF-8");

                    if (arp.zoneId != null && !arp.zoneId.isEmpty()) {
                        url += "&aw_0_1st.zoneid=" + URLEncoder.encode(arp.zoneId,"UTF-8")+ "&";
                    } else if (arp.zone_alias != null && !arp.zone_alias.isEmpty()) {
                        url += "&aw_0_1st.zonealias=" + URLEncoder.encode(arp.zone_alias,"UTF-8") + "&";
                    }
                }


                // From here on, string fields are checked with isEmpty and no null check, so these
                // fields must be non-null in the parameters.
                if (arp.tagsArray.isEmpty() == false) {
                    url += "tagsArray=" + URLEncoder.encode(arp.tagsArray,"UTF-8") + "&";
                }

                // Zero means no duration is sent; VAST 4.0 names the value maxduration and the
                // older protocols name it duration.
                if (arp.durationInMilliseconds != 0) {

                    if(vast40){
                        url += "aw_0_1st.maxduration=" + URLEncoder.encode(String.valueOf(arp.durationInMilliseconds),"UTF-8") + "&";
                    }else{
                        url += "aw_0_1st.duration=" + URLEncoder.encode(String.valueOf(arp.durationInMilliseconds),"UTF-8") + "&";
                    }

                }

                if(protocolType == AdRequestParameters.OblenoProtocolType.DAAST && arp.protocolAnswer != null){
                    url += "&aw_0_1st.protocolanswer=" + URLEncoder.encode(arp.protocolAnswer.toString(),"UTF-8") + "&";
                }

                // session
                url += "aw_0_1st.sessionid=";

                lastValue = "";
                sessionId = "" + System.currentTimeMillis() + new Random().nextInt(1000);

                // Two preference files hold the last session id and the time it was written; diff
                // is only logged and does not change which id is used.
                SharedPreferences shared = context.getSharedPreferences("OblenoSessionId", context.MODE_PRIVATE);
                SharedPreferences sharedTimeId = context.getSharedPreferences("OblenoTimeId", context.MODE_PRIVATE);
                long currentTimeMillis1 = System.currentTimeMillis();
                long _sessionTime = sharedTimeId.getLong("OblenoTimeId",currentTimeMillis1);

                long currentTimeMillis2 = System.currentTimeMillis();

                long diff = currentTimeMillis2 - _sessionTime;

                Logger.log(INFORMATIONAL, LOG_TAG, "_sessionTime=" + String.valueOf(_sessionTime));
                Logger.log(INFORMATIONAL, LOG_TAG, "diff=" + String.valueOf(diff));

                // First build since a loader was constructed: store the fresh id and the current
                // time.
                if(sessionInitialized == false) {
                    Logger.log(INFORMATIONAL, LOG_TAG, "_sessionId generate new value");
                    SharedPreferences.Editor editor = shared.edit();
                    editor.remove("OblenoSessionId");
                    editor.putString("OblenoSessionId", sessionId);
                    editor.apply();
                    editor = sharedTimeId.edit();
                    editor.remove("OblenoTimeId");
                    currentTimeMillis2 = System.currentTimeMillis();
                    editor.putLong("OblenoTimeId", currentTimeMillis2);
                    editor.apply();

                    sessionInitialized = true;
                } else {

                    // With no stored id, getString returns the fresh id, so the write-new branch
                    // runs. A stored id that differs from the fresh one is reused, and only its
                    // timestamp is refreshed.
                    lastValue = shared.getString("OblenoSessionId",sessionId);
                    SharedPreferences.Editor editor = null;
                    Logger.log(INFORMATIONAL, LOG_TAG, "_sessionId read last value");

                    if (lastValue.equals(sessionId) == false) {
                        sessionId = lastValue;
                        Logger.log(INFORMATIONAL, LOG_TAG, "we use the last sessionId:" + sessionId);

                        currentTimeMillis2 = System.currentTimeMillis();
                        Logger.log(INFORMATIONAL, LOG_TAG, "we update the currentTimeMillis:" + String.valueOf(currentTimeMillis2));
                        editor = sharedTimeId.edit();
                        editor.remove("OblenoTimeId");
                    } else {
                        Logger.log(INFORMATIONAL, LOG_TAG, "_sessionId write new value");
                        editor = shared.edit();
                        editor.remove("OblenoSessionId");
                        editor.putString("OblenoSessionId", sessionId);
                        editor.apply();
                        editor = sharedTimeId.edit();
                        editor.remove("OblenoTimeId");
                        currentTimeMillis2 = System.currentTimeMillis();
                    }
                    // Both branches leave an editor on the time file with the old value removed,
                    // so they share this timestamp write.
                    editor.putLong("OblenoTimeId", currentTimeMillis2);
                    editor.apply();
                }

                url += sessionId + "&";

                // Companion zones take precedence over the alias; the key is plural for VAST 4.0
                // and singular otherwise.
                if (arp.companionZones.isEmpty() == false) {
                    url += vast40 ? "aw_0_1st.companionzones" : "aw_0_1st.companionzone";
                    url += "=" + URLEncoder.encode(arp.companionZones, "UTF-8") + "&";
                } else if (arp.companionZonesAlias.isEmpty() == false) {
                    url += "aw_0_1st.companionzonesalias=" + URLEncoder.encode(arp.companionZonesAlias, "UTF-8") + "&";
                }

                // We always send the referrer
                url += "aw_0_1st.referrer=" + URLEncoder.encode(arp.referrer, "UTF-8") + "&";

                // additional custom parameters
                if (arp.additionalCustomParameters != null && !arp.additionalCustomParameters.isEmpty()) {
                    // Appended as given, without encoding, so the caller must pass an already
                    // encoded fragment such as "a=1&b=2".
                    url += arp.additionalCustomParameters + "&";
                }

                // Only positive counts and volumes are sent; zero or a negative value leaves the
                // parameter out.
                if (arp.maxAds > 0) {
                    url += "aw_0_1st.maxads=" + arp.maxAds + "&";
                }

                if(arp.profileId.isEmpty() == false) {
                    url += "aw_0_enc.profileId=" + URLEncoder.encode(arp.profileId, "UTF-8") + "&";
                }
                if(arp.volume > 0) {
                    url += "aw_0_enc.volume=" + arp.volume + "&";
                }

                if (arp.companionType.isEmpty() == false) {
                    url += "aw_0_1st.companionType=" + URLEncoder.encode(arp.companionType, "UTF-8") + "&";
                }

                if (arp.cat_exclude.isEmpty() == false) {
                    url += "aw_0_1st.bcat=" + URLEncoder.encode(arp.cat_exclude, "UTF-8") + "&";
                }
                if (arp.cat_include.isEmpty() == false) {
                    url += "aw_0_1st.icat=" + URLEncoder.encode(arp.cat_include, "UTF-8") + "&";
                }
                if (arp.userAgent.isEmpty() == false) {
                    url += "aw_0_1st.useragent=" + URLEncoder.encode(arp.userAgent, "UTF-8")+ "&";
                }
                if (arp.pageurl.isEmpty() == false) {
                    url += "aw_0_1st.pageurl=" + URLEncoder.encode(arp.pageurl, "UTF-8")+ "&";
                }
                if (arp.ip.isEmpty() == false) {
                    url += "aw_0_1st.ip=" + URLEncoder.encode(arp.ip, "UTF-8")+ "&";
                }
                if (arp.region.isEmpty() == false) {
                    url += "aw_0_1st.region=" + URLEncoder.encode(arp.region, "UTF-8")+ "&";
                }
                if (arp.city.isEmpty() == false) {
                    url += "aw_0_1st.city=" + URLEncoder.encode(arp.city, "UTF-8")+ "&";
                }
                if (arp.postalCode.isEmpty() == false) {
                    url += "aw_0_1st.postalcode=" + URLEncoder.encode(arp.postalCode, "UTF-8")+ "&";
                }
                if (arp.dma.isEmpty() == false) {
                    url += "aw_0_1st.dma=" + URLEncoder.encode(arp.dma, "UTF-8")+ "&";
                }
                if (arp.areaCode.isEmpty() == false) {
                    url += "aw_0_1st.areaCode=" + URLEncoder.encode(arp.areaCode, "UTF-8")+ "&";
                }
                if (arp.continent.isEmpty() == false) {
                    url += "aw_0_1st.continent=" + URLEncoder.encode(arp.continent, "UTF-8")+ "&";
                }
                if (arp.subRegion.isEmpty() == false) {
                    url += "aw_0_1st.subregion=" + URLEncoder.encode(arp.subRegion, "UTF-8")+ "&";
                }
                if (arp.country.isEmpty() == false) {
                    url += "aw_0_1st.country=" + URLEncoder.encode(arp.country, "UTF-8")+ "&";
                }
                if (arp.age.isEmpty() == false) {
                    url += "aw_0_1st.age=" + URLEncoder.encode(arp.age, "UTF-8")+ "&";
                }
                if (arp.gender.isEmpty() == false) {
                    url += "aw_0_1st.gender=" + URLEncoder.encode(arp.gender, "UTF-8")+ "&";
                }

                // The cache buster is the last parameter, so it carries no trailing "&".
                url += "aw_0_1st.cb=" + XmlUtils.cacheBuster();

                url = OblenoSDK.decorateURL(url);

                requestUrl = url;
                Logger.log(INFORMATIONAL, LOG_TAG, OblenoSDK.getInternalVersion() + " ad Request requestUrl=" + requestUrl); //$NON-NLS-1$
            } else {
                return null;
            }
        }

        // Both the prebuilt URL and the generated URL are loaded here, on the calling thread.
        return requestAdFromUrl(requestUrl,adRequestType,arp.timeout);
    }



    /**
     * Loads one URL and returns the parsed ads or null. The lock matters because initAdState sets
     * static AdInfoManager fields as well as instance fields that the callback writes, and two
     * loads at once would overwrite each other's settings.
     */
    ArrayList<AdResponse> requestAdFromUrl(String requestUrlVar, final AdData.RequestType type, int timeout){
        synchronized (LOG_TAG) {
            Logger.log(INFORMATIONAL, LOG_TAG, "request ad url=" + String.valueOf(requestUrlVar));

            responses = null;
            // initAdState must come before load, since it creates the manager and installs the
            // callback that fills responses.
            initAdState(timeout);

            requestUrl = requestUrlVar;

            Logger.log(NETWORK_REQUESTS, LOG_TAG, "start-ad-req",FETCHING_ADS, "Started ad request", new HashMap<String,Object>() {
                {
                    put(requestUrlKey, requestUrl);
                    put("type", type.toString());
                }
            });


            adManager.load(requestUrlVar, type);
            // Copied after the load so that the log parameter maps report this request's size and
            // time.
            dataLength = adManager.dataLength;
            duration = adManager.duration;
            return responses;
        }
    }

    /**
     * Prepares one load: a fresh AdSource, a new AdInfoManager with the redirect count reset and
     * the timeout set, and a listener that converts parsed ads into responses.
     */
    private void initAdState(int timeout) {

        AdInfoListener callback = new AdInfoListener() {

            @Override
            public void onAdsParsed() {
                responses = null;
                // One VastAdResponse is built for each parsed ad, in list order; with no ads the
                // list stays null, so callers see the same result as for a failed load.
                if(adManager.vastDocument != null && adManager.vastDocument.getAds(adInfoStore)!= null) {
                    int length = adManager.vastDocument.getAds(adInfoStore).size();
                    if(length <=0) {
                        return;
                    } else {
                        responses = new ArrayList<AdResponse>();
                        for (int i = 0; i < length; i++) {

                            VastAdResponse adResponse = new VastAdResponse();


                            Logger.log(ERRORS, LOG_TAG, "adResponseCompleted() length: " + String.valueOf(length));
                            adResponse.mediaFiles = adManager.vastDocument.getAds(adInfoStore).get(i).creative.mediaFiles;

                            // The first media file, if there is one, becomes the default; the full
                            // list is kept as well.
                            if(adResponse.mediaFiles != null && adResponse.mediaFiles.size() > 0) {
                                adResponse.mediaFile = adResponse.mediaFiles.get(0);
                            }

                            adResponse.duration = adManager.vastDocument.getAds(adInfoStore).get(i).creative.duration;

                            // Defaults to an empty string, so the tracking data always gets a
                            // non-null click-through; only the first click-through is used,
                            // cleaned by XmlUtils.cleanText.
                            adResponse.clickThru = "";
                            if(adManager.vastDocument.getAds(adInfoStore).get(i).creative.clickThroughs.size() > 0) {
                                adResponse.clickThru = XmlUtils.cleanText(adManager.vastDocument.getAds(adInfoStore).get(i).creative.clickThroughs.get(0));
                            }

                            adResponse.context  = adManager.vastDocument.getAds(adInfoStore).get(i).context;
                            adResponse.position = adManager.vastDocument.getAds(adInfoStore).get(i).position;
                            adResponse.extensions = adManager.vastDocument.getAds(adInfoStore).get(i).extensions;

                            final TrackingData trackingData = new TrackingData();
                            trackingData.clickThrough = adResponse.clickThru;
                            trackingData.clickTrackings = adManager.vastDocument.getAds(adInfoStore).get(i).creative.clickTrackings;
                            trackingData.customClicks = adManager.vastDocument.getAds(adInfoStore).get(i).creative.customClicks;
                            trackingData.extraUrls =  new ArrayList<>();
                            trackingData.errorUrls = adManager.vastDocument.getAds(adInfoStore).get(i).errorUrls;
                            trackingData.impressionUrls = adManager.vastDocument.getAds(adInfoStore).get(i).impressionUrls;
                            trackingData.trackingEvents = adManager.vastDocument.getAds(adInfoStore).get(i).creative.trackingEvents;
                            // Companion ads are attached only when present, and only the first
                            // one's click-through goes into the tracking data.
                            if (adManager.vastDocument.getAds(adInfoStore).get(i).companionAds.size()>0){
                                adResponse.companionAds = adManager.vastDocument.getAds(adInfoStore).get(i).companionAds;
                                trackingData.companionClickThrough = adManager.vastDocument.getAds(adInfoStore).get(i).companionAds.get(0).getClickThrough();
                            }

                            adResponse.adID = adManager.vastDocument.getAds(adInfoStore).get(i).adId;
                            adResponse.adSystem = adManager.vastDocument.getAds(adInfoStore).get(i).adSystem;
                            adResponse.adTitle = adManager.vastDocument.getAds(adInfoStore).get(i).adTitle;


                            Logger.log(INFORMATIONAL, LOG_TAG, "The impression tracking url =" + trackingData.impressionUrls);


                            // Each ad gets its own tracker; trackEvent later reaches it by casting
                            // the response to VastAdResponse.
                            adResponse.tracker = new AdTracker(trackingData);

                            responses.add(adResponse);
                        }
                    }

                }
            }

            @Override
            public void onError(String errorMessage) {
                // A parse error leaves responses null, which the request tasks report as an error.
                responses = null;
            }
        };

        adInfoStore = new AdSource();
        // redirectCount and timeout are static on AdInfoManager, so they apply to whichever
        // manager loads next; this is why the callers hold a lock.
        AdInfoManager.redirectCount = 0;
        adManager = new AdInfoManager();
        AdInfoManager.timeout = timeout;
        adManager.listener = callback;
    }

    /**
     * Nothing is fetched on the caller's thread; results come back only through the given handler,
     * and the other handler is null.
     */
    private void startRequest(final AdRequestParameters arp, final AdMultiRequestHandlerInterface amrhi, final AdRequestHandlerInterface arhi) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {

        // starts the download thread running AdRequestTask.doInBackground, which sets the results of buildRequestUrlAndFetch()
        final RequestTask task = new AdRequestTask(this, arp, arhi, amrhi);
        // Check we're running on an UI Thread to start our thread, otherwise jump on one
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startLoaderThread(task, "RequestWizz");
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    startLoaderThread(task, "RequestWizz");
                }
            });
        }
    }

    // Parses the ads of the given stream on the calling thread
    public final ArrayList<AdResponse> fetchAdsFromStream(InputStream stream, AdData.RequestType type) {
        // Follows the same flow as requestAdFromUrl with a timeout of 0, but leaves duration,
        // dataLength and requestUrl unchanged.
        synchronized (LOG_TAG) {
            responses = null;
            initAdState(0);


            adManager.load(stream, type);

            return responses;
        }
    }

    public final void pausePlayback() {
        // Already paused: no time has played since the last pause
        if (paused) {
            return;
        }
        paused = true;
        // Cancels every callback posted on mainHandler; the tasks stay in pendingTasks, so the
        // next resume reposts those that have not fired.
        synchronized (mainHandler) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        // Update how much of the ad is played through
        long time = System.currentTimeMillis();
        // Wall time since the last resume is scaled to ad time: 4000 ms at rate 1.5 adds 6000 ms.
        totalPlayedTime += (time - playStartTime) * playbackRate;

        Logger.log(INFORMATIONAL, "OblenoCSAPI", "xxxxxxxxxxxxxxxx <<<<<>>>>> AdTotalPlayedTime=" + totalPlayedTime);
    }

    private void startLoaderThread(RequestTask task, String threadName) {
        // Each request gets a new thread and the field keeps only the latest one; a daemon thread
        // does not keep the JVM from exiting.
        loaderThread = new Thread(new TaskRunnable(task));
        loaderThread.setDaemon(true);
        loaderThread.setName(threadName);
        loaderThread.start();
    }

    public final void dispatchAdEvent(OblenoAdEvent.AdEventType eventType) {
        eventListener.onAdEventType(eventType);
    }


    public final void resumePlayback() {
        // Already playing
        if(paused == false) {
            return;
        }

        paused = false;

        // Don't reset totalPlayedTime here, so if there are multiple trackerSteps we can play through them rather than restart
        playStartTime = System.currentTimeMillis();
        synchronized (mainHandler) {
            for(com.obleno.sdk.csapi.request.ScheduledTask task : pendingTasks) {
                // delay is the remaining ad time, and dividing by playbackRate turns it into wall
                // time: a trigger of 15000 with 6000 played at rate 1.5 posts after 6000 ms.
                long delay = ((long)task.triggerTime) - totalPlayedTime;
                if (delay >= 0) {
                    mainHandler.postDelayed(task.runnable, (long) (delay / playbackRate));
                } else {
                    // An event whose time has already passed is not posted and stays in
                    // pendingTasks.
                    Logger.log(INFORMATIONAL, "OblenoCSAPI", "Delay cannot be negative!");
                }
            }
        }
    }

    /**
     * Loads a vast ads using multi ad interface
     * @param arp {@link AdRequestParameters}
     * @param amrhi {@link AdMultiRequestHandlerInterface}
     */
    @Override
    public synchronized void requestAd(AdRequestParameters arp, AdMultiRequestHandlerInterface amrhi) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {
        // The synchronized requestAd methods only serialize starting the task; the fetch itself
        // runs later on the new thread.
        startRequest(arp, amrhi, null);
    }

    /**
     * Loads a vast ads using single ad interface
     * @param arp {@link AdRequestParameters}
     * @param arhi {@link AdRequestHandlerInterface}
     */
    @Override
    public synchronized void requestAd(AdRequestParameters arp, AdRequestHandlerInterface arhi) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {
        startRequest(arp, null, arhi);
    }

    /**
     * Loads the ad in parameter using a google request (DFP/AdExchange...)
     * @param darp {@link DFPAdRequestParameters}
     * @param amrhi {@link AdMultiRequestHandlerInterface}
     */
    @Override
    @SuppressWarnings({ "unused", "deprecation" })
    public synchronized void requestAd(DFPAdRequestParameters darp, AdMultiRequestHandlerInterface amrhi) throws IllegalArgumentException, SecurityException, IllegalAccessException, NoSuchFieldException {

        // With DFP support off, the handler gets an error at once on the calling thread, and no
        // thread is started.
        if (!com.obleno.sdk.SdkSettings.getInstance().dfpSupportEnabled) {
            Logger.log(ERRORS, LOG_TAG, "dfp-csi-didFailWithError", FETCHING_ADS, "DFP not enabled");
            amrhi.onResponseError(new OblenoSDKError("Could not execute ad request because DFP support is not enabled"));
            return;
        }

        // Set before the task is created because DfpRequestTask fetches from this field rather
        // than from darp.
        requestUrl = darp.getDecoratedURL();

        final RequestTask task = new DfpRequestTask(this, darp, amrhi);


        // Check we're running on an UI Thread to start our thread, otherwise jump on one
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startLoaderThread(task, "RequestWizz");
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    startLoaderThread(task, "RequestWizz");
                }
            });
        }
    }

    @Override
    public void setProxy(String host, int port) {
        // The host and port go both to ProxySettings and to the http.proxyHost and http.proxyPort
        // system properties, which apply to the whole process.
        ProxySettings.host = host;
        ProxySettings.port = port;
        String portStr = Integer.toString(port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", portStr);
    }

    public static void trackEvent(final AdResponse response, String eventName) {
        Logger.log(LoggingBehavior.INFORMATIONAL, LOG_TAG, "TRACK EVENT eventName=" + String.valueOf(eventName));

        // The response must be a VastAdResponse; any other type throws ClassCastException here.
        final AdTracker tracker = ((VastAdResponse)response).tracker;

        // Names must match exactly, and an unknown name does nothing; AdImpression also records a
        // creative view.
        if (eventName.equals("AdImpression")) {
            tracker.trackImpression(new TrackingEvent("AdImpression"));
            tracker.trackCreativeView(new TrackingEvent("AdImpression"));
        }

        if (eventName.equals("AdClickTracking")) {
            tracker.trackClick(new TrackingEvent("AdClickTracking", new ClickTrackingCallback()));
        }

        if (eventName.equals("AdVideoStart")) {
            tracker.trackStart(new TrackingEvent("AdVideoStart"));
        }

        if (eventName.equals("AdVideoFirstQuartile")) {
            tracker.trackFirstQuartile(new TrackingEvent("AdVideoFirstQuartile"));
        }
        if (eventName.equals("AdVideoMidpoint")) {
            tracker.trackMidpoint(new TrackingEvent("AdVideoMidpoint"));
        }

        if (eventName.equals("AdVideoThirdQuartile")) {
            tracker.trackThirdQuartile(new TrackingEvent("AdVideoThirdQuartile"));
        }
        if (eventName.equals("AdVideoComplete")) {
            tracker.trackComplete(new TrackingEvent("AdVideoComplete"));
        }
        if (eventName.equals("AdReport")) {
            tracker.trackReport(new TrackingEvent("AdReport"));
        }
        if (eventName.equals("AdCustomClick")) {
            tracker.trackCustomClick(new TrackingEvent("AdCustomClick"));
        }

    }
}
