package com.obleno.sdk.csapi.tracking;

/**
 * The event a tracker is asked to report, and who hears when its click URLs were sent.
 */
public class TrackingEvent {
    /**
     * The name only labels log lines; it does not choose which URLs are sent.
     */
    public final String name;
    public final ClickTrackingCallback callback;

    public TrackingEvent(String name) {
        this(name, null);
    }

    public TrackingEvent(String name, ClickTrackingCallback callback) {
        this.name = name;
        this.callback = callback;
    }
}
