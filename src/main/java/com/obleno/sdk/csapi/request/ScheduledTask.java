package com.obleno.sdk.csapi.request;

/**
 * A tracking step of an ad and the played time, in milliseconds from the ad's start, at which it
 * runs.
 */
public final class ScheduledTask {
    public final Runnable runnable;
    /**
     * An int of milliseconds, so the largest value is 2147483647, about 24.8 days of play.
     */
    public final int triggerTime;

    public ScheduledTask(Runnable runnable, int triggerTime) {
        this.runnable = runnable;
        this.triggerTime = triggerTime;
    }
}
