/*
 * A single daemon scheduler thread runs every request and retry, so attempts never overlap and
 * never keep the process alive. A failed attempt reschedules itself, carrying its first-try time
 * and its last delay. The shared queuedBytes counter holds the total length of the URLs that are
 * waiting for a retry.
 */
package com.obleno.sdk.csapi.tracking;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Sends tracking URLs off the caller's thread. A URL that fails is tried again after the retry
 * interval, twice as long each time up to the longest interval, while it is younger than the
 * maximum age; failed URLs waiting together take at most the queue's byte size.
 */
public final class TrackingSender {
    private static final String TAG = "TrackingSender";
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "com.obleno.Tracking");
        thread.setDaemon(true);
        return thread;
    });
    private static int timeoutMs = 5000;
    private static long retryIntervalMs = 30000;
    private static long maxIntervalMs = 100000;
    private static long queueByteSize = 5000000;
    /**
     * This is 720 hours, or 30 days, until configure changes it.
     */
    private static long maxAgeMs = 720 * 3600000L;
    private static long queuedBytes;

    private TrackingSender() {
    }

    /**
     * The limits are given in milliseconds and bytes, but the maximum age in hours. Each attempt
     * reads the current values, so retries that are already scheduled pick up the new ones.
     */
    public static synchronized void configure(int timeout, long retryInterval, long maxInterval, long queueBytes, long maxAgeHours) {
        timeoutMs = timeout;
        retryIntervalMs = retryInterval;
        maxIntervalMs = maxInterval;
        queueByteSize = queueBytes;
        maxAgeMs = maxAgeHours * 3600000L;
    }

    public static void send(String url) {
        executor.execute(() -> attempt(url, System.currentTimeMillis(), 0, false));
    }

    private static void attempt(String url, long firstTry, long lastDelay, boolean queued) {
        if (queued) {
            // A retry gives back its URL's share of the queue before it tries again, so a second
            // failure counts that share afresh.
            release(url);
        }
        if (request(url)) {
            return;
        }
        long delay;
        synchronized (TrackingSender.class) {
            // With the defaults the delays are 30 s, then 60 s, then 100 s for every later retry:
            // each one doubles the last and is capped at maxIntervalMs.
            delay = lastDelay == 0 ? retryIntervalMs : Math.min(lastDelay * 2, maxIntervalMs);
            // The URL is dropped when its next try would land past the maximum age since its first
            // try, or when its length in characters would push the queued total over the limit.
            if (System.currentTimeMillis() + delay - firstTry > maxAgeMs || queuedBytes + url.length() > queueByteSize) {
                Logger.log(LoggingBehavior.ERRORS, TAG, "Dropped tracking URL " + url);
                return;
            }
            queuedBytes += url.length();
        }
        final long nextDelay = delay;
        executor.schedule(() -> attempt(url, firstTry, nextDelay, true), delay, TimeUnit.MILLISECONDS);
    }

    private static synchronized void release(String url) {
        queuedBytes -= url.length();
    }

    private static boolean request(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            Logger.log(LoggingBehavior.NETWORK_REQUESTS, TAG, "Tracking " + url + " answered " + code);
            // Any answer below 500 counts as delivered, client errors included. Only server errors
            // and exceptions lead to a retry.
            return code < 500;
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, TAG, "Tracking " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
