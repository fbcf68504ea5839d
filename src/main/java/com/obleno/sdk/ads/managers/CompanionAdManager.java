/*
 * Companion views add themselves to a static list when attached, and the newest one is the
 * container that requests use. When an ad break starts, pending hide and refresh calls are
 * cancelled, then the given banners or the break's own are shown, or banners are requested by ad
 * id. When a break ends, hideRunnable is scheduled, and a break that ran out also schedules
 * refreshRunnable, which requests the zone's banners and reposts itself. Ad-server answers and
 * errors come back through AdMultiRequestHandlerInterface; show and fail post to the main thread
 * before touching views or currentCompanions.
 */
package com.obleno.sdk.ads.managers;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.OblenoSDKError;
import com.obleno.sdk.ads.AdPlaybackInfo;
import com.obleno.sdk.companionView.CompanionViewRequestParameters;
import com.obleno.sdk.companionView.OblenoCompanionView;
import com.obleno.sdk.csapi.AdRequestParameters;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.csapi.AdsLoader;
import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;
import com.obleno.sdk.csapi.handlers.AdMultiRequestHandlerInterface;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows companion banners in the host's companion views: those of an ad break while it plays,
 * else ones requested from the companion zone (then the fallback zone) at every refresh interval
 * while the stream plays. After a break its banner stays for its extra exposure time plus two
 * seconds unless the host wants ads always displayed.
 */
public class CompanionAdManager {
    private static final String TAG = "CompanionAdManager";
    /**
     * A weak reference, so a view that was dropped is not kept alive. It points at the view
     * registered last.
     */
    private static WeakReference<OblenoCompanionView> container;
    /**
     * Copy-on-write, so unregister can remove entries while it iterates and views() can be built
     * from any thread.
     */
    public static final List<WeakReference<OblenoCompanionView>> slots = new CopyOnWriteArrayList<>();
    /**
     * Static, so it applies to every request of every instance.
     */
    private static int requestTimeout = 5000;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The banner shown last; an empty one until then.
     */
    public CompanionAd currentCompanion = new CompanionAd();
    public int refreshInterval;
    private final List<CompanionAd> currentCompanions = new CopyOnWriteArrayList<>();
    private CompanionViewRequestParameters parameters;

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so getCurrentCompanions is empty once the banners are down.
            currentCompanions.clear();
            for (OblenoCompanionView view : views()) {
                view.hide();
            }
        }
    };

    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Refresh requests always allow the fallback zone and pass no ad id.
            request(parameters.zoneId, true);
            // Reposts only while shouldRefresh holds. With refreshInterval 30000 a request goes
            // out every 30 s; setting it to 0 or clearing the zone ends the cycle after this
            // request.
            if (shouldRefresh()) {
                handler.postDelayed(this, refreshInterval);
            }
        }
    };

    public static void setRequestTimeout(int timeout) {
        requestTimeout = timeout;
    }

    public static OblenoCompanionView getContainer() {
        return container != null ? container.get() : null;
    }

    public static void register(OblenoCompanionView view) {
        container = new WeakReference<>(view);
        slots.add(new WeakReference<>(view));
    }

    public static void unregister(OblenoCompanionView view) {
        for (WeakReference<OblenoCompanionView> slot : slots) {
            // Also drops slots whose view was already collected.
            if (slot.get() == null || slot.get() == view) {
                slots.remove(slot);
            }
        }
        if (getContainer() == view) {
            // Falls back to the latest remaining slot. Its view may have been collected, in which
            // case getContainer returns null.
            container = slots.isEmpty() ? null : slots.get(slots.size() - 1);
        }
    }

    private static List<OblenoCompanionView> views() {
        List<OblenoCompanionView> views = new ArrayList<>();
        for (WeakReference<OblenoCompanionView> slot : slots) {
            // Collected views are skipped.
            if (slot.get() != null) {
                views.add(slot.get());
            }
        }
        return views;
    }

    public void setRequestParameters(CompanionViewRequestParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * The host asked for companions and a companion view is on screen.
     */
    public boolean isEnabled() {
        return parameters != null && getContainer() != null;
    }

    public boolean shouldRefresh() {
        return refreshInterval > 0 && parameters != null && parameters.zoneId != null && !parameters.zoneId.isEmpty();
    }

    public void cancelCallbacks() {
        handler.removeCallbacks(refreshRunnable);
    }

    public void clear() {
        currentCompanions.clear();
    }

    public void schedule(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public List<CompanionAd> getCurrentCompanions() {
        // A copy, so callers cannot change the manager's list.
        return new ArrayList<>(currentCompanions);
    }

    /**
     * Shows the given banners, else the break's own; a break without any has them requested for
     * its ad from the companion zone.
     */
    public void onAdBreakStarted(AdPlaybackInfo adPlaybackInfo, List<CompanionAd> companions) {
        if (!isEnabled()) {
            return;
        }
        // Cancels the previous break's pending hide so the new banner is not taken down, and stops
        // the refresh cycle while the break plays.
        handler.removeCallbacks(hideRunnable);
        cancelCallbacks();
        // Only null falls back to the break's banners. An empty given list leads to a request by
        // ad id.
        List<CompanionAd> list = companions != null ? companions : adPlaybackInfo.companions;
        if (!list.isEmpty()) {
            show(list);
        } else if (adPlaybackInfo.getAdID() != null) {
            // The ad id goes in as an extra custom parameter so the server answers with that ad's
            // companions. The fallback zone is not tried here.
            request(parameters.zoneId, false, "aw_0_1st.adid=" + adPlaybackInfo.getAdID());
        }
    }

    public void onAdBreakEnded(boolean stopped) {
        if (!isEnabled()) {
            return;
        }
        if (!parameters.alwaysDisplayAds) {
            // With extraExposureTime 3000, the banner is hidden 5000 ms after the break.
            schedule(hideRunnable, currentCompanion.extraExposureTime + 2000L);
        }
        // A stopped break has been replaced by a new one, which manages companions itself, so no
        // refresh starts.
        if (!stopped && shouldRefresh()) {
            handler.postDelayed(refreshRunnable, refreshInterval);
        }
    }

    private void show(final List<CompanionAd> companions) {
        // Posted because responses may arrive off the main thread, and views must be touched on
        // it.
        handler.post(() -> {
            currentCompanions.clear();
            for (CompanionAd companion : companions) {
                // Banners without a resource are dropped. The first one kept is shown in every
                // view.
                if (companion.hasResource()) {
                    currentCompanions.add(companion);
                }
            }
            if (currentCompanions.isEmpty()) {
                fail("No companion to display", "the ads carry no companion resource");
                return;
            }
            // onAdBreakEnded reads this banner's extra exposure time.
            currentCompanion = currentCompanions.get(0);
            for (OblenoCompanionView view : views()) {
                view.display(currentCompanion);
            }
        });
    }

    private void fail(final String description, final String detail) {
        handler.post(() -> {
            for (OblenoCompanionView view : views()) {
                view.fail(description, detail);
            }
        });
    }

    private void request(String zoneId, boolean fallback) {
        request(zoneId, fallback, "");
    }

    /**
     * Asks the ad server for companions of the zone; with no answer, once more from the fallback
     * zone when allowed.
     */
    private void request(final String zoneId, final boolean fallback, final String extraParameters) {
        OblenoCompanionView view = getContainer();
        AdsLoader loader = OblenoSDK.getAdsLoader();
        if (view == null || loader == null || zoneId == null || zoneId.isEmpty()) {
            return;
        }
        AdRequestParameters request = new AdRequestParameters();
        // The referrer is built from the app's package name.
        request.referrer = "https://" + view.getContext().getPackageName();
        request.zoneId = zoneId;
        request.companionZones = zoneId;
        request.additionalCustomParameters = extraParameters;
        request.timeout = requestTimeout;
        try {
            loader.requestAd(request, new AdMultiRequestHandlerInterface() {
                @Override
                public void onMultiResponseReady(ArrayList<AdResponse> adResponses) {
                    List<CompanionAd> companions = new ArrayList<>();
                    for (AdResponse response : adResponses) {
                        companions.addAll(response.companionAds);
                    }
                    show(companions);
                }

                @Override
                public void onResponseError(OblenoSDKError error) {
                    // The fallback is tried once: its own request passes fallback false, and it is
                    // skipped when it equals the zone. A success with no banners does not try it;
                    // show reports the failure instead.
                    if (fallback && parameters.fallbackZoneId != null && !parameters.fallbackZoneId.equals(zoneId)) {
                        request(parameters.fallbackZoneId, false, extraParameters);
                    } else {
                        fail("No companion ad", error.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown by requestAd is only logged, and the views are not told.
            Logger.log(LoggingBehavior.ERRORS, TAG, "Companion request failed: " + e.getMessage());
        }
    }
}
