package com.renravio.stream;

/**
 * The song on air, as shown in the notification and on the lock screen.
 */
public class Song {
    /**
     * Set once by the constructor; nothing here rejects a null track or artist.
     */
    public final String track;
    public final String artist;

    public Song(String track, String artist) {
        this.track = track;
        this.artist = artist;
    }
}
