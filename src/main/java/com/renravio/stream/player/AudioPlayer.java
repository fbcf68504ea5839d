package com.renravio.stream.player;

/**
 * An audio player that reports its state and errors to a {@link Listener}.
 */
public interface AudioPlayer {

    /**
     * playbackState is a plain int, so nothing here holds it to the four values.
     */
    interface Listener {
        /**
         * @param playbackState one of ExoPlayer's STATE_IDLE, STATE_BUFFERING, STATE_READY and
         *                      STATE_ENDED
         */
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception error);
    }
}
