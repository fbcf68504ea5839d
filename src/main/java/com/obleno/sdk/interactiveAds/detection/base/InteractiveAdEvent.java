package com.obleno.sdk.interactiveAds.detection.base;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveEvent;
import com.obleno.sdk.interactiveAds.engine.ad.InteractiveAdListener;

import java.util.Map;

/**
 * A detector that waits for the gesture of one interactive event. stop ends it and reports it
 * finished once; expire does the same after reporting the event "expired".
 */
public abstract class InteractiveAdEvent {
    protected final Context context;
    protected final InteractiveEvent event;
    protected DetectorListener listener;
    protected InteractiveAdListener adListener;
    /**
     * Milliseconds of the event's window that had passed when detection began (negative).
     */
    protected long timeOffset;
    private boolean finished;

    protected InteractiveAdEvent(Context context, InteractiveEvent event) {
        this.context = context;
        this.event = event;
    }

    public void setListener(DetectorListener listener) {
        this.listener = listener;
    }

    /**
     * Overloaded by parameter type, so a null argument needs a cast to pick one.
     */
    public void setListener(InteractiveAdListener adListener) {
        this.adListener = adListener;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public InteractiveEvent getEvent() {
        return event;
    }

    public Map<String, String> getNotificationExtras() {
        // Null when the detector was built without an event, or when the event has no
        // notification.
        return event != null ? event.notification : null;
    }

    public abstract void start();

    /**
     * Releases what detection holds (sensors, receivers).
     */
    protected abstract void release();

    /**
     * The lock and flag make release and onDetectorFinished run at most once, even when stop is
     * called from several threads.
     */
    public synchronized void stop() {
        if (finished) {
            return;
        }
        finished = true;
        release();
        // A listener set after stop never hears of the finish.
        if (listener != null) {
            listener.onDetectorFinished(this);
        }
    }

    public void expire() {
        // No "expired" report once finished, or without a listener or event; stop runs in every
        // case.
        if (!finished && listener != null && event != null) {
            listener.onDetectorEvent(this, "expired", event.trigger);
        }
        stop();
    }
}
