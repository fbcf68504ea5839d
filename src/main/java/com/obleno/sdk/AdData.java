package com.obleno.sdk;

/**
 * The ad an event is about, as the host sees it.
 */
public interface AdData {
    enum AdType {
        CLIENT_SIDE, SERVER_SIDE
    }

    /**
     * How an ad was asked for: by the app itself, or inserted by the server in the stream.
     */
    enum RequestType {
        CLIENT_SIDE, SERVER_SIDE
    }

    /**
     * Whether the app asked for this ad or the stream's server inserted it.
     */
    AdType getAdType();

    String getAdID();

    /**
     * Milliseconds, so a 30-second spot is 30000.
     */
    long getDurationMilliseconds();

    /**
     * Null until the ad turns out to be interactive or a reconnect URL is known.
     */
    InteractiveAdData getInteractiveAdData();
}
