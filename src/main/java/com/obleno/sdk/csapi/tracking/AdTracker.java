/*
 * Looks up the beacon list that matches each tracking call in the ad's TrackingData and hands
 * every resolved URL to TrackingSender, which delivers it asynchronously. Progress events are read
 * from the trackingEvents map under fixed lower-case keys; the other calls use their own lists.
 */
package com.obleno.sdk.csapi.tracking;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.util.List;

/**
 * Sends the URLs of one ad for each event reported to it.
 */
public class AdTracker {
    private final TrackingData data;

    public AdTracker(TrackingData data) {
        this.data = data;
    }

    /**
     * Returns how many URLs were queued, not how many reached a server. A null list sends nothing,
     * returns 0 and still logs the event with a count of 0.
     */
    private int send(List<? extends Beacon> beacons, TrackingEvent event) {
        int sent = 0;
        if (beacons != null) {
            for (Beacon beacon : beacons) {
                TrackingSender.send(beacon.resolve());
                sent++;
            }
        }
        Logger.log(LoggingBehavior.INFORMATIONAL, "AdTracker", event.name + ": " + sent + " URLs");
        return sent;
    }

    /**
     * The map holds plain Objects, so the list is cast unchecked. A key with no entry yields null,
     * which send treats as zero URLs.
     */
    @SuppressWarnings("unchecked")
    private void sendEvent(String vastEvent, TrackingEvent event) {
        send((List<Beacon>) data.trackingEvents.get(vastEvent), event);
    }

    public void trackImpression(TrackingEvent event) {
        // Impression and extra URLs are sent in turn, and the event is logged once for each list.
        send(data.impressionUrls, event);
        send(data.extraUrls, event);
    }

    public void trackCreativeView(TrackingEvent event) {
        sendEvent("creativeview", event);
    }

    public void trackClick(TrackingEvent event) {
        // The callback hears the number of click-tracking URLs queued, which is 0 when the ad has
        // none.
        int sent = send(data.clickTrackings, event);
        if (event.callback != null) {
            event.callback.onClickTracked(sent);
        }
    }

    public void trackStart(TrackingEvent event) {
        sendEvent("start", event);
    }

    public void trackFirstQuartile(TrackingEvent event) {
        sendEvent("firstquartile", event);
    }

    public void trackMidpoint(TrackingEvent event) {
        sendEvent("midpoint", event);
    }

    public void trackThirdQuartile(TrackingEvent event) {
        sendEvent("thirdquartile", event);
    }

    public void trackComplete(TrackingEvent event) {
        sendEvent("complete", event);
    }

    /**
     * Reports that the ad could not be played, through its error URLs.
     */
    public void trackReport(TrackingEvent event) {
        send(data.errorUrls, event);
    }

    public void trackCustomClick(TrackingEvent event) {
        send(data.customClicks, event);
    }
}
