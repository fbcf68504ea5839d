package com.obleno.sdk.player;

/**
 * The least the SDK needs of a player: where playback is, in milliseconds.
 */
public interface OblenoSimpleMediaPlayer {
    /**
     * The SDK only reads the position through this interface and never controls playback.
     */
    long getCurrentPosition();
}
