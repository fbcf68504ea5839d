/*
 * When run, marks the ad as shown and started. It fires AdImpression and then AdVideoStart
 * tracking, removes its own entry from the shared pendingTasks list, and dispatches IMPRESSION
 * followed by STARTED to the loader's listener, in the same order as the tracking calls.
 */
package com.obleno.sdk.csapi.request;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public final class ImpressionTask implements Runnable {

    final PodcastVastLoader loader;
    final PodcastVastLoader loaderRef;
    final AdResponse response;

    public ImpressionTask(PodcastVastLoader loader, PodcastVastLoader loaderRef, AdResponse response){
        this.loader = loader;
        this.loaderRef = loaderRef;
        this.response = response;
    }

    @Override
    public void run() {
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdImpression");
        PodcastVastLoader.trackEvent(response, "AdImpression");
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdVideoStart");
        PodcastVastLoader.trackEvent(response, "AdVideoStart");

        ScheduledTask selectedTask = null;
        // The entry is found by identity of its runnable; without the removal, a later
        // resumePlayback would post it again and track the impression a second time.
        for(ScheduledTask task : PodcastVastLoader.pendingTasks) {
            if (task.runnable == this) {
                selectedTask = task;
                break;
            }
        }
        PodcastVastLoader.pendingTasks.remove(selectedTask);
        loader.dispatchAdEvent(OblenoAdEvent.AdEventType.IMPRESSION);
        loader.dispatchAdEvent(OblenoAdEvent.AdEventType.STARTED);
    }
}
