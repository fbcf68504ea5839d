/*
 * Carries one network state, fixed at construction, plus two flags, processing and handled, that
 * its users set and read. Both flags are volatile, so a write on one thread is seen by reads on
 * another without locking; each flag is read and written on its own.
 */
package com.renravio.stream.model;

import android.net.NetworkInfo;

/**
 * A change of the network state, waiting in the NetworkChangedEventQueue until it is handled.
 */
public class NetworkChangedEvent {
    private final NetworkInfo.State networkState;
    private volatile boolean isProcessing;
    private volatile boolean isHandled;

    public NetworkChangedEvent(NetworkInfo.State networkState) {
        this.networkState = networkState;
    }

    public NetworkInfo.State getNetworkState() {
        return networkState;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setIsProcessing(boolean isProcessing) {
        this.isProcessing = isProcessing;
    }

    public boolean isHandled() {
        return isHandled;
    }

    public void setIsHandled(boolean isHandled) {
        this.isHandled = isHandled;
    }
}
