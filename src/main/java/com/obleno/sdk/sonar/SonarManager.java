/*
 * Singleton that runs the sonar background work. start swaps in a new Profiler, replaces any
 * earlier timer, schedules the polling and tracking tasks, then fetches the profile once. refresh
 * posts Profiler.fetch to the sonar executor only after start has set initialized and only when
 * profiling is enabled, and it stamps lastPoll. The polling task wakes at the ad-break interval
 * and fetches only when the interval that fits the current state has passed since that stamp.
 */
package com.obleno.sdk.sonar;

import android.content.Context;

import com.obleno.sdk.OblenoSDK;
import com.obleno.sdk.SdkSettings;
import com.obleno.sdk.ads.managers.AdBreakManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The audience profile service: once started it keeps the listener's profile (refreshed on play
 * and ad events and, with polling, every polling interval, or the shorter ad-break interval while
 * a break plays) and, with tracking, reports the listener at the tracking interval.
 */
public final class SonarManager {
    static final String TAG = "Sonar";
    private static final SonarManager instance = new SonarManager();

    public volatile boolean initialized;
    public volatile boolean trainingStarted;
    public Profiler profiler;
    private Timer timer;
    private AdBreakManager adBreakManager;
    private long lastPoll;

    public class Config {
        public boolean profileEnabled;
        public boolean dynamicEnabled;
        public boolean pollingEnabled;
        public boolean trackingEnabled;
    }

    private SonarManager() {
    }

    public static SonarManager getInstance() {
        return instance;
    }

    public synchronized void start(Context context, AdBreakManager adBreakManager, Config config) {
        final SdkSettings settings = SdkSettings.getInstance();
        final String bundleId = context.getPackageName();
        this.adBreakManager = adBreakManager;
        profiler = new Profiler(config.profileEnabled, bundleId);
        if (timer != null) {
            timer.cancel();
        }
        // A daemon timer does not keep the process alive; cancelling the old timer first stops the
        // tasks of the previous start.
        timer = new Timer(TAG, true);
        if (config.pollingEnabled && config.profileEnabled) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Example: with an ad-break interval of 30000 and a normal interval of 300000,
                    // the task runs every 30 s but, outside a break, fetches only once 300 s have
                    // passed since lastPoll.
                    long interval = SonarManager.this.adBreakManager.active ? settings.sonarPollingAdBreakInterval : settings.sonarPollingInterval;
                    if (System.currentTimeMillis() - lastPoll >= interval) {
                        refresh();
                    }
                }
            }, Math.max(1000L, settings.sonarPollingAdBreakInterval), Math.max(1000L, settings.sonarPollingAdBreakInterval));
        }
        // A tracking interval of 0 or less turns tracking off; otherwise the first report goes out
        // at once.
        if (config.trackingEnabled && settings.sonarTrackingInterval > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SonarClient.get("/tracking?aw_0_req.bundleId=" + bundleId);
                }
            }, 0, settings.sonarTrackingInterval);
        }
        initialized = true;
        refresh();
    }

    public void refresh() {
        final Profiler current = profiler;
        if (initialized && current != null && current.enabled) {
            lastPoll = System.currentTimeMillis();
            OblenoSDK.OBLENO_SONAR_POOL_EXECUTOR.execute(current::fetch);
        }
    }
}
