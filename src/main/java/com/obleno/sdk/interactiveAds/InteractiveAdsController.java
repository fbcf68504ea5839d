/*
 * Runs the interactive part of an ad: it gets interactive info, starts a detector for each event
 * trigger, runs the actions tied to those triggers, fires tracking URLs, shows notifications and
 * passes events on to an InteractiveAdsListener. Control enters at handleInteractiveAd. A
 * client-side ad goes straight to handleAdResponse, and a server-side ad first goes through a
 * direct-selection request. Either path leads to startDetectors plus a timed stopDetectors.
 * Detectors and actions then call back into this controller through the DetectorListener and
 * ActionListener methods, which share activeDetectors, activeActions, detectorStartTime,
 * detectionDelay and the handler and runnable for the timed stop.
 */
package com.obleno.sdk.interactiveAds;

import android.app.NotificationChannel;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.AdData;
import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.OblenoPlaybackSessionConfiguration;
import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.InteractiveAdsConfig;
import com.obleno.sdk.MetadataConnectionListener;
import com.obleno.sdk.core.AdDataProvider;
import com.obleno.sdk.core.SdkCore;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdResponseImpl;
import com.obleno.sdk.csapi.DirectSelectionRequest;
import com.obleno.sdk.csapi.adinfo.vo.interactive.AdInfoAction;
import com.obleno.sdk.csapi.adinfo.vo.interactive.EventTrigger;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveEvent;
import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveInfo;
import com.obleno.sdk.csapi.adinfo.vo.interactive.TrackableItem;
import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionType;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.ads.AdPlaybackInfo;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;
import com.obleno.sdk.interactiveAds.action.base.ActionFactory;
import com.obleno.sdk.interactiveAds.action.base.ActionListener;
import com.obleno.sdk.interactiveAds.action.base.InteractiveAction;
import com.obleno.sdk.interactiveAds.detection.base.DetectorConfiguration;
import com.obleno.sdk.interactiveAds.detection.base.DetectorFactory;
import com.obleno.sdk.interactiveAds.detection.base.DetectorListener;
import com.obleno.sdk.interactiveAds.detection.base.InteractiveAdEvent;
import com.obleno.sdk.interactiveAds.detection.detectors.grservice.GrServiceDetector;
import com.obleno.sdk.interactiveAds.detection.detectors.grservice.GrServiceDetectorFactory;
import com.obleno.sdk.interactiveAds.detection.detectors.grservice.GrServicePairedDetector;
import com.obleno.sdk.interactiveAds.detection.detectors.internal.InternalDetector;
import com.obleno.sdk.interactiveAds.detection.model.DetectorImplementation;
import com.obleno.sdk.interactiveAds.detection.settings.grservice.GrServiceSettings;
import com.obleno.sdk.interactiveAds.geo.GeoActivationCallback;
import com.obleno.sdk.player.OblenoSimpleMediaPlayer;
import com.obleno.sdk.util.SdkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InteractiveAdsController implements InteractiveAdsManager,
        ActionListener,
        DetectorListener,
        GeoActivationCallback {
    /**
     * Public and written from outside; playbackConfiguration must be set before detectors start,
     * or the media time offset is taken as 0.
     */
    public SdkCore sdkCore;
    public Context context;
    private AdDataProvider adDataProvider;
    public InteractiveAdEvent detector;
    protected InteractiveAdsListener listener;
    private long detectorStartTime;
    /**
     * Milliseconds from the last detector start to a detection; it is set in onDetected and
     * appended to "detected" tracking URLs.
     */
    private long detectionDelay;
    /**
     * Query parameter name under which detectionDelay is sent, e.g. "shakeTimeOffset=1200".
     */
    private static String shakeTimeOffsetKey = "shakeTimeOffset";
    public OblenoPlaybackSessionConfiguration playbackConfiguration;
    /**
     * Player position minus the time already spent fetching the ad, worked out in startDetectors.
     */
    public long mediaTimeOffset;
    public String adIdentifier;
    public MetadataConnectionListener metadataListener;
    public InAppNotifications inAppNotifications = new InAppNotifications();

    /**
     * A copy-on-write list, so the loops in stopDetectors and stopSameTypeDetectors run over a
     * snapshot. A detector removed by onDetectorFinished during such a loop therefore does not
     * throw ConcurrentModificationException.
     */
    List<InteractiveAdEvent> activeDetectors = new CopyOnWriteArrayList<>();
    List<InteractiveAction> activeActions = new ArrayList<>();

    /**
     * Static, so the feedback type is shared by every controller instance and setNotificationType
     * changes it for all of them.
     */
    private static InteractiveAdsManager.NotificationType notificationType = InteractiveAdsManager.NotificationType.SOUND_AND_VIBRATE;
    /**
     * -1 means no icon was set; it is passed to SdkUtils.showNotification as it stands.
     */
    private int notificationSmallIcon = -1;
    private NotificationChannel notificationChannel;
    /**
     * Created lazily on the main looper by scheduleStopDetectors and cleared again by
     * stopDetectors.
     */
    private Handler handler;
    private Runnable stopRunnable;

    public InteractiveAdsController(Context context, AdDataProvider dataProvider, InteractiveAdsListener listener, SdkCore sdkCore) {
        this.context = context;
        this.adDataProvider = dataProvider;
        this.listener = listener;
        this.sdkCore = sdkCore;
    }

    /**
     * Cancels any pending timed stop before posting a new one, so only the most recent schedule
     * takes effect. Example: a 30000 ms ad whose info took 4000 ms to fetch stops its detectors
     * 26000 ms from now.
     */
    private void scheduleStopDetectors(long duration) {
        if (handler != null && stopRunnable != null) handler.removeCallbacks(stopRunnable);

        if (handler == null) handler = new Handler(Looper.getMainLooper());
        if (stopRunnable == null)
            stopRunnable = new Runnable() {
                @Override
                public void run() {
                    stopDetectors();
                }
            };

        handler.postDelayed(stopRunnable, duration);
    }

    /**
     * Forwards to the listener unchanged; payload and info are null for skip and detector events.
     */
    private void dispatchAdEvent(final OblenoAdEvent.AdEventType eventType, final Map customPayload,final InteractiveInfo adInfo){
        listener.onInteractiveAdEvent(eventType, customPayload, adInfo);
    }

    public final AdPlaybackInfo getAdData() {
        return adDataProvider.getOblenoAdData();
    }

    /**
     * The cast to AdResponseImpl and any other failure are caught and logged, so a bad response
     * starts nothing and does not throw. Detectors start only if the info has at least one event,
     * and the stop is scheduled for the time left in the ad after the time spent fetching.
     */
    private void handleAdResponse(AdResponse adResponse,  final long maxRuntimeMilliseconds,final long mediaFiledTimeSpentFromEvent) {
        try {
            AdResponseImpl response = (AdResponseImpl) adResponse;
            if (response.interactiveInfo != null && response.interactiveInfo.events.size() != 0) {
                startDetectors(response.interactiveInfo, mediaFiledTimeSpentFromEvent);
                scheduleStopDetectors(maxRuntimeMilliseconds - mediaFiledTimeSpentFromEvent);
            }
            else
                {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds" ,"No interactiveInfo object!");
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Client-side ads already carry their response, so no time has been spent and the elapsed
     * value is 0. Server-side ads need a separate direct-selection request. Any other ad type is
     * ignored without logging.
     */
    public final void handleInteractiveAd(AdPlaybackInfo adData) {
        if (adData != null && adData.isInteractiveAd()) {
            if (adData.getAdType() == AdData.AdType.CLIENT_SIDE) {
                handleAdResponse(adData.getAdResponse(), adData.getDurationMilliseconds(), 0);
            }
            else if (adData.getAdType() == AdData.AdType.SERVER_SIDE) {
                requestDirectSelectionAd(adData);
            }
        } else {
            Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds" ,"Not an interactive ad");
        }
    }

    /**
     * The player position is read on the main thread. When called from another thread,
     * mediaTimeOffset is set later through a post instead of before the loop. If a configuration
     * exists but has no player, the previous offset is kept.
     */
    private void startDetectors(InteractiveInfo interactiveInfo, final long mediaFiledTimeSpentFromEvent) {

        final OblenoSimpleMediaPlayer player = playbackConfiguration != null ? playbackConfiguration.player : null;

        if (playbackConfiguration != null) {
            if (player != null) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mediaTimeOffset = player.getCurrentPosition() - mediaFiledTimeSpentFromEvent;
                        }
                    });
                } else
                    mediaTimeOffset = player.getCurrentPosition() - mediaFiledTimeSpentFromEvent;
            }
        } else mediaTimeOffset = 0;

        // One detector per event; events whose trigger type has no available configuration are
        // logged and skipped.
        for (InteractiveEvent ev : interactiveInfo.events) {
            InteractiveAdEvent detectorToStart = null;
            // We test if we have a working source for this ev
            DetectorConfiguration configuration = InteractiveAdsConfig.getInstance().getDetectorConfiguration(ev.trigger.type);
            if (configuration != null && configuration.isAvailable()) {
                if (ev.trigger.type != null) {
                    // Only SHAKE, SPEECH and DIALOG create a detector; any other type leaves
                    // detectorToStart null, and that event is skipped without logging.
                    switch (ev.trigger.type) {
                        case SHAKE:
                            detectorToStart = DetectorFactory.create(InteractiveAdsConfig.getInstance().getDetectorConfiguration(InteractionType.SHAKE).implementation, context, ev);
                            break;
                        case SPEECH:
                            detectorToStart = DetectorFactory.create(InteractiveAdsConfig.getInstance().getDetectorConfiguration(InteractionType.SPEECH).implementation, context, ev);
                            break;
                        case DIALOG:
                            detectorToStart = DetectorFactory.create(InteractiveAdsConfig.getInstance().getDetectorConfiguration(InteractionType.DIALOG).implementation, context, ev);
                            break;
                    }
                }

                if (detectorToStart != null) {
                    // Older detectors of the same class are stopped before the new one is added,
                    // so the new one is not stopped by itself.
                    stopSameTypeDetectors(detectorToStart);

                    // Overwritten for each started detector, so detectionDelay is measured from
                    // the most recent start and not from the start of the detector that fired.
                    detectorStartTime = System.currentTimeMillis();
                    activeDetectors.add(detectorToStart);
                    // The listener is set before start so callbacks raised during start reach this
                    // controller.
                    detectorToStart.setListener(this);
                    // A negative offset equal to the fetch time, e.g. -2500 when direct selection
                    // took 2500 ms.
                    detectorToStart.setTimeOffset(-1 * mediaFiledTimeSpentFromEvent);
                    detectorToStart.start();

                    // trigger the "started" event
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds" ,"onDetectorStarted: " + detectorToStart.getClass().getSimpleName());
                    // Runs the trigger's "started" action, if any, as soon as the detector is
                    // running.
                    startAction(ev.trigger.getAction("started"));

                    if (InteractiveAdsConfig.getInstance().grServiceEnabled) {
                        startGrServiceDetector(detectorToStart, ev);
                    }
                }

            } else {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds" ,"Could not start detector for event with " + ev.trigger.type);
            }
        }
    }

    /**
     * Only paired detectors get a companion. The companion always uses the SHAKE configuration
     * with GR_SERVICE implementation, whatever the event's trigger type is, and nothing starts
     * when no such configuration is registered.
     */
    private void startGrServiceDetector(final InteractiveAdEvent detectorToStart, InteractiveEvent ev) {
        if (detectorToStart instanceof GrServicePairedDetector) {
            // start an additional GR service detector
            DetectorConfiguration configuration = null;
            InteractiveAdsConfig config = InteractiveAdsConfig.getInstance();
            InteractionType type = InteractionType.SHAKE;
            DetectorImplementation implementation = DetectorImplementation.GR_SERVICE;
            for (DetectorConfiguration candidate : config.getDetectorConfigurations()) {
                if (candidate.type == type && candidate.implementation == implementation) {
                    configuration = candidate;
                    break;
                }
            }

            if (configuration == null) return;

            // The cast assumes a GR_SERVICE configuration carries GrServiceSettings.
            GrServiceSettings grServicesSettings = (GrServiceSettings) configuration.settings;
            InteractiveAdEvent additionalDetector = GrServiceDetectorFactory.create(context, ev, grServicesSettings);
            stopSameTypeDetectors(additionalDetector);

            activeDetectors.add(additionalDetector);
            // This listener only logs, stops and removes the companion. Its detections never start
            // actions, fire tracking or reach the InteractiveAdsListener.
            additionalDetector.setListener(new DetectorListener() {
                @Override
                public void onAdEvent(final InteractiveAdEvent detector, OblenoAdEvent.AdEventType eventType) {
                }

                @Override
                public void onDetectorError(final InteractiveAdEvent detector, final Error error) {
                    detector.stop();
                    Logger.log(LoggingBehavior.ERRORS , "InteractiveAds" , "onDetectorError: " + error.getClass().getSimpleName() + " : " + error.getMessage());
                }

                @Override
                public void onDetected(InteractiveAdEvent detector, String eventName) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds" ,"Additional GRServiceDetector onDetected: " + detector.getClass().getSimpleName() + " Event: " + eventName);
                    detector.stop();
                }

                @Override
                public void onDetected(final InteractiveAdEvent detector, final String eventName, final Map<String, String> customVariables) {
                    onDetected(detector, eventName);
                }

                @Override
                public void onDetectorEvent(final InteractiveAdEvent detector, String eventName, EventTrigger trackingEvents) {
                }

                @Override
                public void onDetectorFinished(final InteractiveAdEvent detector) {
                    Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds" ,"onDetectorFinished: " + detector.getClass().getSimpleName());
                    activeDetectors.remove(detector);
                }
            });

            additionalDetector.start();

            Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds" ,"onDetectorStarted: " + additionalDetector.getClass().getSimpleName());
        }
    }


    /**
     * Returns early, with only a log entry, when there is nothing to send. Otherwise the HTTP
     * calls run on the SDK's max-priority executor so the caller is not blocked.
     */
    private void fireTrackingEvents(final String eventName, final TrackableItem trackingEvents, final Map<String, String> customVariables) {
        if (trackingEvents == null || trackingEvents.trackingUrls == null || trackingEvents.trackingUrls.size() == 0) {
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds" ,"Invalid trackingEvents!");
            return;
        }

        OblenoSDK.OBLENO_MAX_PRIORITY_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                ArrayList<Map<String, String>> eventsList = trackingEvents.trackingUrls;

                for (int i = 0; i < eventsList.size(); i++) {
                    // Every URL map in the list that holds eventName is sent, so one event can
                    // produce several requests.
                    if (eventsList.get(i).containsKey(eventName)) {
                        String url = eventsList.get(i).get(eventName);

                        if (eventName.equalsIgnoreCase("detected")) {
                            //add detection delay
                            url = SdkUtils.appendQueryParameter(url, shakeTimeOffsetKey + "=" + detectionDelay);
                        }

                        // add custom variables
                        if (customVariables != null && customVariables.size() > 0) {
                            for (Map.Entry<String, String> entry : customVariables.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                // Each custom variable is appended as key=value; keys and values
                                // are passed to appendQueryParameter as given.
                                url = SdkUtils.appendQueryParameter(url, key + "=" + value);
                            }
                        }

                        URL u = null;
                        try {

                            // A malformed URL is logged and leaves u null, so that entry is
                            // skipped while the loop carries on.
                            u = new URL(url);
                        } catch (Exception e) {
                            //ERROR

                            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds" , e.getClass().getSimpleName() + ": " + e.getMessage());
                        }

                        // declare on start and disconnect in finally to avoid multiple declaration
                        HttpURLConnection urlConnection = null;
                        if (u != null) {
                            try {
                                urlConnection = (HttpURLConnection) u.openConnection();
                                // 30-second read timeout; redirects are followed.
                                urlConnection.setReadTimeout(30000);
                                urlConnection.setInstanceFollowRedirects(true);

                            } catch (IOException e) {
                                Logger.log(LoggingBehavior.NETWORK_REQUESTS , "InteractiveAds", "HttpURLConnection IOException::"+e.getMessage());

                            } catch (Exception e1) {
                                Logger.log(LoggingBehavior.NETWORK_REQUESTS , "InteractiveAds", "HttpURLConnection Exception::"+e1.getMessage());
                            }
                        }

                        if (urlConnection != null) {

                            int responseCode = 0;

                            try {
                                // getResponseCode sends the request, which defaults to GET; the
                                // code is only logged, and failures are logged without retry.
                                responseCode = urlConnection.getResponseCode();
                                Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "Response:" + responseCode + " on:" + url);

                            } catch (IOException e) {
                                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "IOException::response code=" + responseCode + " url:" + url+ " error message:"+e.getMessage());
                            } catch (Exception e2) {
                                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds",  "Exception urlConnection.getResponseCode() ::response code="+responseCode+" error message:"+e2.getMessage());

                            } finally {
                                // Disconnect runs whether or not reading the response code
                                // succeeded.
                                urlConnection.disconnect();
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Shows a notification only while the app is in the background; null extras show nothing.
     * Text, title and big icon URL are read from the keys "text", "title" and "bigIconURL".
     */
    private void showNotification(final Map<String, String> extras) {
        if (extras != null){
            if (!OblenoSDK.isAppOnForeground()){
                Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "showingNotification: " +
                        extras.get("title"));
                SdkUtils.showNotification(context, extras.get("text"), extras.get("title"),
                        extras.get("bigIconURL"),notificationSmallIcon ,notificationChannel);
            }
        }
    }

    /**
     * startTime is captured before the request so the response handler can measure how much of the
     * ad has already played.
     */
    private void requestDirectSelectionAd(final AdPlaybackInfo mAdData) {
        final long startTime = System.currentTimeMillis();
        try {
            if (mAdData.getDirectSelection().url == null || mAdData.getDirectSelection().url.isEmpty()) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No DirectSelection url for an InteractiveAd !?!?!?!?");
                return;
            }

            DirectSelectionRequest request = new DirectSelectionRequest();
            request.url = mAdData.getDirectSelection().url;
            request.adType = mAdData.getAdType();

            OblenoSDK.getAdsLoader().requestAd(request, new AdMultiRequestHandlerInterface() {
                @Override
                public void onMultiResponseReady(ArrayList<AdResponse> adResponseArrayList) {
                    // Detectors still running from an earlier start are expired before the new
                    // info is handled.
                    stopDetectors();
                    // Example: a response after 2500 ms of a 30000 ms ad stops the new detectors
                    // after 27500 ms and gives them a -2500 offset.
                    final long mediaFiledTimeSpentFromEvent = System.currentTimeMillis() - startTime;
                    if (adResponseArrayList.size() > 0) {
                        // Only the first response is used; extra responses are just logged below.
                        AdResponse adResponse = adResponseArrayList.get(0);
                        AdResponseImpl adResponseObject = (AdResponseImpl) adResponse;
                        if (adResponseObject.interactiveInfo != null) {
                            handleAdResponse(adResponse, mAdData.getDurationMilliseconds(), mediaFiledTimeSpentFromEvent);
                            // The listener gets the info only after detectors have been started
                            // for it.
                            listener.onInteractiveInfo(adResponseObject.interactiveInfo);
                        }
                        else
                            {//ERROR
                            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "No interactiveInfo object!");
                        }
                    }
                    if (adResponseArrayList.size() > 1) {
                        Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "We should receive only one ad for Direct Selection");
                    }
                }

                @Override
                public void onResponseError(OblenoSDKError oblenoSDKError) {
                    // ERROR
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "ObleNoServer response error: " + oblenoSDKError.toString());
                }
            });

        } catch (Exception e) {
            // ERROR
            Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Compares exact runtime classes, so subclasses don't count as the same type. When the new
     * detector is an InternalDetector nothing is stopped, so several internal detectors of one
     * class can run together.
     */
    private void stopSameTypeDetectors(InteractiveAdEvent detectorToStart) {
        for (InteractiveAdEvent interactiveAdEvent : activeDetectors) {
            if (interactiveAdEvent.getClass() == detectorToStart.getClass()) {
                if (!(detectorToStart instanceof InternalDetector))
                    interactiveAdEvent.stop();
            }
        }
    }

    /**
     * Uses the static notificationType; any value outside these three cases gives no feedback.
     */
    private void playNotificationFeedback() {
        switch (notificationType) {
            case SOUND:
                SdkUtils.playSound(context);
                break;
            case VIBRATE:
                SdkUtils.vibrate(context);
                break;
            case SOUND_AND_VIBRATE:
                SdkUtils.playSound(context);
                SdkUtils.vibrate(context);
                break;
        }
    }

    /**
     * A null action info, or one ActionFactory cannot build, is ignored. The action is added to
     * activeActions before start, so it stays listed even if start throws.
     */
    final void startAction(AdInfoAction actionInfo) {
        if (actionInfo != null) {
            InteractiveAction action = ActionFactory.create(actionInfo);
            if (action != null) {
                action.setListener(this);

                try {
                    activeActions.add(action);
                    action.start(context);
                } catch (Exception e) {
                    Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Action " + action.getClass().getSimpleName() + " failed to start with reason: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public final void onAdInfoLoaded(InteractiveInfo interactiveInfo) {
        // Shows the notification of the first event only.
        showNotification(interactiveInfo.events.get(0).notification);
    }

    @Override
    public final void onActionFinished(InteractiveAction action) {
        // The "finished" action is chained before this action leaves activeActions.
        startAction(action.getActionInfo().getAction("finished"));
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "onActionFinished: " + action.getClass().getSimpleName());
        activeActions.remove(action);
    }

    @Override
    public final void onActionEvent(String actionName, AdInfoAction action){
        // Same as the three-argument form with no custom variables.
        onActionEvent(actionName, action, null);
    }

    @Override
    public final void onActionEvent(String actionName, AdInfoAction action, Map<String, String> customVariables) {
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "onActionEvent: with eventName: " + action.type.toString() + " action:" + actionName);
        // The action itself serves as the tracking item, so its tracking URLs for actionName are
        // fired before the switch.
        fireTrackingEvents(actionName, action, customVariables);
        switch (actionName) {
            case "extended":
                InteractiveInfo interactiveInfoFromExtended = null;
                if ((action.parameters).containsKey("interactiveInfo")) {
                    // The nested interactive info is built from the "interactiveInfo" parameter;
                    // without that parameter an "extended" event only fires tracking.
                    interactiveInfoFromExtended = new InteractiveInfo(action.parameters.get("interactiveInfo"));
                }
                if (interactiveInfoFromExtended != null) {
                    startDetectors(interactiveInfoFromExtended, 0);
                    // The stop delay comes from the "mediaFileDuration" parameter, parsed as
                    // milliseconds; Long.parseLong throws on a missing or non-numeric value.
                    scheduleStopDetectors(Long.parseLong(action.parameters.get("mediaFileDuration")));
                    dispatchAdEvent(OblenoAdEvent.AdEventType.INTERACTION_AD_EXTENDED, action.parameters,interactiveInfoFromExtended);
                }
                break;
            case "skip":
                // "skip" only notifies the listener; names other than "extended" and "skip" are
                // tracked and nothing else.
                dispatchAdEvent(OblenoAdEvent.AdEventType.AD_SKIPPED, null, null);
                break;
        }

    }

    /**
     * Also run by the timed stop and before direct-selection detectors start. The handler and
     * runnable are cleared only when both exist, so a later schedule builds fresh ones.
     */
    public final void stopDetectors() {
        if (handler != null && stopRunnable != null) {
            handler.removeCallbacks(stopRunnable);
            stopRunnable = null;
            handler = null;
        }
        for (InteractiveAdEvent i : activeDetectors) {
            // expire is used here, unlike the stop calls elsewhere; the detectors are left in the
            // list until they report finished.
            i.expire();
        }
    }

    @Override
    public final void onDetectorFinished(InteractiveAdEvent interactiveAdEvent) {
        // The only place this controller's own detectors leave activeDetectors.
        activeDetectors.remove(interactiveAdEvent);
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "onDetectorFinished: " + interactiveAdEvent.getClass().getSimpleName());
    }

    @Override
    public final void onAdEvent(InteractiveAdEvent interactiveAdEvent, OblenoAdEvent.AdEventType eventType) {
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "onAdEvent: " + interactiveAdEvent.getClass().getSimpleName() + " with AdEventType:"+eventType.name());
        // Detector events go to the listener with no payload or info.
        dispatchAdEvent(eventType, null, null);
    }

    @Override
    public final void onDetectorError(InteractiveAdEvent ev, final Error error) {
        Logger.log(LoggingBehavior.ERRORS , "InteractiveAds" , "onDetectorError: " + ev.getClass().getSimpleName() + " with Error: " + error.getMessage());
        // The failed detector is stopped before its "error" tracking URLs are fired.
        ev.stop();
        fireTrackingEvents("error", ev.getEvent().trigger, null);
        // if the shake detector is configured with GR service settings, fall back to the native implementation
        switch (ev.getEvent().trigger.type){
            case SHAKE:
                // If the shake configuration uses GR service settings, a native shake detector
                // replaces the failed GR service one for the same event. This replacement skips the
                // same-type check and the start time update.
                if (ev instanceof GrServiceDetector && InteractiveAdsConfig.getInstance().getDetectorConfiguration(InteractionType.SHAKE).settings instanceof GrServiceSettings) {
                    InteractiveAdEvent detector = DetectorFactory.create(DetectorImplementation.NATIVE, context, ev.getEvent());
                    if(detector!=null) {
                        activeDetectors.add(detector);
                        detector.setListener(this);
                        detector.start();
                    }
                }
                break;
        }
    }

    @Override
    public final void onDetected(final InteractiveAdEvent ev, final String eventString) {
        onDetected(ev, eventString, null);
    }

    @Override
    public final void onDetected(final InteractiveAdEvent ev, final String eventString, final Map<String, String> extras) {
        // play notification feedback except for internal detector
        if (!(ev instanceof InternalDetector))
            playNotificationFeedback();

        // May be null, in which case startAction does nothing.
        AdInfoAction actionForDetectedEv = ev.getEvent().trigger.getAction("detected");

        // trigger the "detected" event
        startAction(actionForDetectedEv);
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "onDetected: " + ev.getClass().getSimpleName() + " Event: " + eventString);
        ev.stop();
        final long now = System.currentTimeMillis();
        // Example: a detector started at 10000 ms and detected at 11200 ms gives 1200.
        detectionDelay = now - detectorStartTime;
        fireTrackingEvents(eventString, ev.getEvent().trigger, extras);
        // Uses the detector's own notification extras, which may differ from the event's
        // notification shown by onAdInfoLoaded.
        showNotification(ev.getNotificationExtras());

        onAdEvent(ev, OblenoAdEvent.AdEventType.INTERACTION_DETECTED);

    }

    @Override
    public final void onDetectorEvent(final InteractiveAdEvent ev, final String eventName, final EventTrigger trackingEvents) {
        // Tracking URLs come from the given trigger, not from the detector's event.
        fireTrackingEvents(eventName, trackingEvents, null);
        Logger.log(LoggingBehavior.INFORMATIONAL, "InteractiveAds", "onDetectorEvent: " + ev.getClass().getSimpleName() + " with Event : " + eventName);
    }

    // Notifications related methods
    @Override
    public final InteractiveAdsManager.NotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public final void setNotificationType(final NotificationType type) {
        // Changes the static field, so every controller instance picks it up.
        notificationType = type;
    }
    @Override
    public final void setNotificationChannel(NotificationChannel notificationChannel) {
        // Passed to SdkUtils.showNotification on each later notification; it may still be null if
        // never set.
        this.notificationChannel = notificationChannel;
    }

    @Override
    public final void setNotificationSmallIcon(int notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    /**
     * Delegates straight to the listener.
     */
    public final Boolean hasMoreMetadata(){
        return listener.hasMoreMetadata();
    }

    /**
     * Callbacks the owner of this controller gets: relayed ad events, interactive info from direct
     * selection, and the metadata query behind hasMoreMetadata.
     */
    public interface InteractiveAdsListener {
        Boolean hasMoreMetadata();

        void onInteractiveAdEvent(OblenoAdEvent.AdEventType eventType, Map customPayload, InteractiveInfo interactiveInfo);

        void onInteractiveInfo(InteractiveInfo interactiveInfo);
    }
}
