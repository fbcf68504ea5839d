package com.renravio.stream;

/**
 * Events of the StreamPlayer, received by the StreamPlayerService.
 */
public interface StreamPlayerListener {
    void onStreamStarted();

    void onStreamStopped();

    void onBuffering();

    /**
     * The stream's failure arrives here; the start and stop events carry no cause.
     */
    void onPlayerException(Throwable ex);

    void onSongChanged(Song song);
}
