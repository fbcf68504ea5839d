/*
 * Holds analytics events in a queue until setInitialized is called, then sends them to Localytics
 * on a background thread. After that, each event is sent at once on the caller's thread. The queue
 * is concurrent and the flag is volatile, so callers on any thread can add events while the drain
 * runs. gaScreenEvent is separate: it reports a screen view to Google's tracker when Play services
 * are available, and otherwise to Huawei's analytics instance.
 */
package com.miretix.jacarandafm.util;

import android.app.Activity;

import com.huawei.hms.analytics.HiAnalyticsTools;
import com.miretix.jacarandafm.StreamApplication;
import com.localytics.android.Localytics;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AnalyticsUtil {

    private static final String TAG = "AnalyticsUtil";

    private static volatile boolean initialized;
    private static Queue<AnalyticsEvent> analyticsEventQueue = new ConcurrentLinkedQueue<>();

    /**
     * The flag is set before the drain thread starts, so later calls skip the queue. Events
     * already queued are sent from a new thread, so this method returns without waiting for their
     * uploads.
     */
    public static void setInitialized() {
        initialized = true;
        new Thread(new Runnable(){
            @Override
            public void run() {
                processQueue();
            }}, "AnalyticsUtilProcessQueueThread").start();
    }

    public static void localyticsEvent(String event) {
        localyticsEvent(event, null);
    }

    public static void localyticsEvent(String event, Map<String, String> attributes) {
        AnalyticsEvent analyticsEvent = new AnalyticsEvent(event, attributes);

        // An event queued while the drain ends is drained here, once the flag is seen set.
        if(!initialized) {
            LogUtil.d(TAG, "Analytics have not yet been initialized. Queueing %s", analyticsEvent);
            analyticsEventQueue.add(analyticsEvent);
            if(initialized) {
                processQueue();
            }
            return;
        }
        processAnalyticsEvent(analyticsEvent);
    }

    /**
     * A null attributes map selects the one-argument tagEvent. Every event is followed by an
     * upload. Any exception is logged rather than thrown, so one failing event does not stop a
     * queue drain.
     */
    private static void processAnalyticsEvent(AnalyticsEvent event) {
        LogUtil.v(TAG, String.format("tracking %s", event));

        try {
            if(event.attributes != null) {
                Localytics.tagEvent(event.event, event.attributes);
            } else {
                Localytics.tagEvent(event.event);
            }
            Localytics.upload();
        } catch(Exception ex) {
            LogUtil.e(TAG, "Failed to upload analytics event: %s", event, ex);
        }
    }

    /**
     * The loop runs until poll returns null, so events added while it runs are also sent by this
     * drain.
     */
    private static void processQueue() {
        LogUtil.d(TAG, "Processing the analytics event queue." );
        // poll hands each event to one drain only, when two drain at once.
        AnalyticsEvent event;
        while((event = analyticsEventQueue.poll()) != null) {
            processAnalyticsEvent(event);
        }
        LogUtil.d(TAG, "Finished processing the analytics event queue." );
    }

    private static class AnalyticsEvent {

        public String event;
        public Map<String, String> attributes;

        public AnalyticsEvent(String event, Map<String, String> attributes) {
            this.event = event;
            this.attributes = attributes;
        }

        @Override
        public String toString() {
            return String.format("AnalyticsEvent: event=[%s] attributes=[%s]", this.event, this.attributes);
        }
    }
    /**
     * When isGmsAvailable is false, Huawei analytics logging is turned on. The screen is then set
     * with the activity's local class name as the screen class. A null activity also takes this
     * branch, because isGmsAvailable returns false for null.
     */
    public static void gaScreenEvent(StreamApplication application, Activity activity, String mLabel){
        // if you want to send screen view event for an activity
        // use below method and pass your activity instance and screen label.
        if (CommonUtils.isGmsAvailable(activity)) {
            application.getDefaultTracker().setCurrentScreen(activity, mLabel, null);
        } else {
            HiAnalyticsTools.enableLog();
            com.huawei.hms.analytics.HiAnalyticsInstance instance = application.getHuaweiDefaultTracker();
            instance.setCurrentActivity(activity, mLabel, activity.getLocalClassName());
        }
    }
}
