/*
 * Checks each line against a shared set of enabled behaviors, then writes errors at error level
 * and everything else at info level. The overloads that take a category each build one line and
 * pass it to the basic log method.
 */
package com.obleno.sdk.debug;

import android.util.Log;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * SDK logging: a line is written to logcat only when its behavior was enabled with
 * addLoggingBehavior; developer errors are always written.
 */
public final class Logger {
    /**
     * Starts with only developer errors enabled. EnumSet is not thread-safe, so all access goes
     * through the synchronized methods.
     */
    private static final Set<LoggingBehavior> enabled = EnumSet.of(LoggingBehavior.DEVELOPER_ERRORS);

    /**
     * Used only as a bracketed label at the start of a structured line.
     */
    public enum Category {
        APP_LIFE_CYCLE, AUDIO_STREAM_ACCESS, FETCHING_ADS
    }

    private Logger() {
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        enabled.add(behavior);
    }

    public static synchronized boolean isEnabled(LoggingBehavior behavior) {
        return enabled.contains(behavior);
    }

    public static void log(LoggingBehavior behavior, String tag, String message) {
        if (!isEnabled(behavior)) {
            return;
        }
        if (behavior == LoggingBehavior.ERRORS || behavior == LoggingBehavior.DEVELOPER_ERRORS) {
            Log.e(tag, message);
        } else {
            Log.i(tag, message);
        }
    }

    public static void log(LoggingBehavior behavior, String tag, String event, Category category) {
        log(behavior, tag, event, category, null, null);
    }

    public static void log(LoggingBehavior behavior, String tag, String event, Category category, String message) {
        log(behavior, tag, event, category, message, null);
    }

    public static void log(LoggingBehavior behavior, String tag, String event, Category category, Map<String, Object> params) {
        log(behavior, tag, event, category, null, params);
    }

    public static void log(LoggingBehavior behavior, String tag, String event, Category category, String message, Map<String, Object> params) {
        // This check runs before any string is built, so a disabled line costs little.
        if (!isEnabled(behavior)) {
            return;
        }
        // Event "fetch" with category FETCHING_ADS, message "ok" and params {count=2} gives
        // "[FETCHING_ADS] fetch: ok {count=2}". A null message or an empty map is left out.
        StringBuilder line = new StringBuilder("[").append(category).append("] ").append(event);
        if (message != null) {
            line.append(": ").append(message);
        }
        if (params != null && !params.isEmpty()) {
            line.append(' ').append(params);
        }
        log(behavior, tag, line.toString());
    }
}
