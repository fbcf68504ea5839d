package com.renravio.stream.callback;

import com.renravio.stream.model.NetworkChangedEvent;

/**
 * Called by the NetworkChangedEventQueue, on a thread of its own, when an event is next to be
 * handled. The receiver ends by calling the queue's handled().
 */
public interface NetworkChangedEventReadyCallback {
    /**
     * Runs on the queue's own thread, so screen work here has to be posted to the main thread.
     */
    void onNetworkChangedEventReady(NetworkChangedEvent event);
}
