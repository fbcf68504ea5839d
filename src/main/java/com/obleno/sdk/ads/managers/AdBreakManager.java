package com.obleno.sdk.ads.managers;

import android.os.Handler;
import android.os.Looper;

import com.obleno.sdk.ads.AdPlaybackInfo;

/**
 * Times an ad break against playback: the break ends when the played position (scaled by the
 * playback speed) reaches its end. While the timer runs, position is (now - startTime) * speed;
 * while paused, position is where it stopped.
 */
public class AdBreakManager {
    public interface Listener {
        void onAdBreakStarted(AdPlaybackInfo adPlaybackInfo);

        void onAdBreakEnded(boolean stopped);
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            finish(false);
        }
    };
    public volatile boolean active;
    /**
     * Starts paused, so stopTimer before any break does nothing.
     */
    public volatile boolean paused = true;
    /**
     * Set while an interactive ad plays its extension; cleared when the break ends.
     */
    public volatile boolean extended;
    public long position;
    public long startTime;
    public long endPosition;
    public float playbackSpeed = 1.0f;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A break that is still running ends, as stopped, before the new one starts.
     */
    public synchronized void start(AdPlaybackInfo adPlaybackInfo) {
        if (active) {
            // The listener hears onAdBreakEnded(true) for the old break before onAdBreakStarted
            // for the new one.
            finish(true);
        }
        active = true;
        extended = false;
        paused = true;
        position = 0;
        endPosition = adPlaybackInfo.getDurationMilliseconds();
        listener.onAdBreakStarted(adPlaybackInfo);
        startTimer();
    }

    public synchronized void stopTimer() {
        if (paused) {
            return;
        }
        handler.removeCallbacks(endRunnable);
        // Wall time is scaled by speed: 10 s at 1.5x gives 15000 ms.
        position = (long) ((System.currentTimeMillis() - startTime) * playbackSpeed);
        paused = true;
    }

    public synchronized void startTimer() {
        if (!active) {
            return;
        }
        paused = false;
        // startTime is back-dated so that (now - startTime) * speed equals position. For 15000 ms
        // at 1.5x, that is now - 10000.
        startTime = System.currentTimeMillis() - (long) (position / playbackSpeed);
        handler.removeCallbacks(endRunnable);
        // The wall time left is (end - position) / speed. For an end of 30000, a position of 15000
        // and speed 1.5, that is 10000 ms. A position past the end fires at once.
        handler.postDelayed(endRunnable, Math.max(0L, (long) ((endPosition - position) / playbackSpeed)));
    }

    public synchronized void finish(boolean stopped) {
        // Removed before the active check, so a pending end post is dropped even when no break
        // runs.
        handler.removeCallbacks(endRunnable);
        if (!active) {
            return;
        }
        active = false;
        paused = true;
        listener.onAdBreakEnded(stopped);
        // Cleared after the listener call, so the listener still sees the extension flag.
        extended = false;
    }
}
