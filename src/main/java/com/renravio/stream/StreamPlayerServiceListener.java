package com.renravio.stream;

/**
 * Events of the StreamPlayerService, received by the screens bound to it through
 * {@link StreamPlayerServiceMonitor#registerListener}.
 */
public interface StreamPlayerServiceListener {
    void onStreamPlayerStateChanged(StreamState newState);

    /**
     * The service is closing; the stream can no longer be played.
     */
    void onServiceTermination();

    void onMute();

    void onUnMute();

    void onVolumeChanged(int newVolume);

    /**
     * Kept apart from onPlayerException, which has the same name and argument as
     * StreamPlayerListener's player event.
     */
    void onStreamPlayerServiceAnomaly(Throwable error);

    void onPlayerException(Throwable error);

    /**
     * @param song                   the new song, or null
     * @param successForegroundStart true when the service went to the foreground with the song's
     *                               notification
     */
    void onSongChanged(Song song, boolean successForegroundStart);
}
