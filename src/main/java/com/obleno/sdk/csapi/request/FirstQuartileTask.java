/*
 * When run, reports that the ad reached its first quartile: it fires AdVideoFirstQuartile tracking
 * through PodcastVastLoader.trackEvent, removes its own entry from the shared pendingTasks list,
 * and dispatches FIRST_QUARTILE to the loader's listener.
 */
package com.obleno.sdk.csapi.request;

import com.obleno.sdk.OblenoAdEvent;
import com.obleno.sdk.csapi.AdResponse;
import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

public final class FirstQuartileTask implements Runnable {

    final PodcastVastLoader loader;
    final PodcastVastLoader loaderRef;
    final AdResponse response;

    public FirstQuartileTask(PodcastVastLoader loader, PodcastVastLoader loaderRef, AdResponse response){
        this.loader = loader;
        this.loaderRef = loaderRef;
        this.response = response;
    }

    @Override
    public void run() {
        Logger.log(LoggingBehavior.INFORMATIONAL, "OblenoCSAPI", "Track Event! eventName = AdVideoFirstQuartile");
        PodcastVastLoader.trackEvent(response, "AdVideoFirstQuartile");

        ScheduledTask selectedTask = null;
        // The entry is found by identity of its runnable; removing it keeps a later resumePlayback
        // from posting this event again.
        for(ScheduledTask task : PodcastVastLoader.pendingTasks) {
            if (task.runnable == this) {
                selectedTask = task;
                break;
            }
        }
        PodcastVastLoader.pendingTasks.remove(selectedTask);
        loader.dispatchAdEvent(OblenoAdEvent.AdEventType.FIRST_QUARTILE);
    }
}
