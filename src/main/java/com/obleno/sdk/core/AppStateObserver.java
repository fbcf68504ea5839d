/*
 * Registers itself when created and keeps a count that onActivityStarted raises and
 * onActivityStopped lowers; isAppOnForeground reads it. The methods are synchronized so the
 * main-thread callbacks and readers on other threads see the same count. Only activities started
 * after construction are counted.
 */
package com.obleno.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the host's started activities: the app is in the foreground while one is started.
 */
final class AppStateObserver implements SdkCore, Application.ActivityLifecycleCallbacks {
    private int startedActivities;

    AppStateObserver(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public synchronized boolean isAppOnForeground() {
        return startedActivities > 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // The floor of zero keeps a stop without a counted start, from an activity started before
        // registration, from driving the count negative. A stop at 0 leaves 0.
        startedActivities = Math.max(0, startedActivities - 1);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
