package com.miretix.jacarandafm.likedislike.model;

/**
 * The last song the user liked or disliked, as kept in the preferences.
 */
public class LastLikedDislikedSong {
    private final String artist;
    private final String title;
    /**
     * True for a like, false for a dislike.
     */
    private final boolean liked;

    /**
     * All fields are final and are set only here.
     */
    public LastLikedDislikedSong(String artist, String title, boolean liked) {
        this.artist = artist;
        this.title = title;
        this.liked = liked;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLiked() {
        return liked;
    }
}
