/*
 * Holds one on-air song as Gson reads it from the API: title, artist, a creation time, and album
 * and artist image URLs at four sizes each. Two more fields hold the single URLs picked for
 * display. The event handler fills those two from one size per image and logs the object through
 * toString.
 */
package com.miretix.jacarandafm.songs.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CurrentPLayingSongInfo {

    /**
     * The constructor sets only the title, the artist and the two chosen URLs, so every
     * size-specific field and createdAt stay null.
     */
    public CurrentPLayingSongInfo(String title, String artist, String artistArtUrl, String albumArtUrl){
        this.title = title;
        this.artist = artist;
        this.artistArtUrl = artistArtUrl;
        this.albumArtUrl = albumArtUrl;
    }

    @SerializedName("title")
    public String title;

    @SerializedName("artist")
    public String artist;

    @SerializedName("created_at")
    public Date createdAt;

    /**
     * No density case in the event handler selects the x_small variants; they appear only in
     * toString.
     */
    @SerializedName("album_art_x_small")
    public String albumArtXSmall;

    @SerializedName("album_art_small")
    public String albumArtSmall;

    @SerializedName("album_art_medium")
    public String albumArtMedium;

    @SerializedName("album_art_large")
    public String albumArtLarge;

    @SerializedName("artist_art_x_small")
    public String artistArtXSmall;

    @SerializedName("artist_art_small")
    public String artistArtSmall;

    @SerializedName("artist_art_medium")
    public String artistArtMedium;

    @SerializedName("artist_art_large")
    public String artistArtLarge;


    // FIELDS THAT REPRESENT THE ACTUAL URL THAT WILL BE USED IN THE IMAGE RETRIEVAL FROM CACHE
    // AND/OR FROM THE STREAM OF IMAGES
    public String artistArtUrl;
    public String albumArtUrl;


    @Override
    public String toString() {
        // The two chosen URL fields are not part of this text, so logs show only the per-size
        // URLs.
        return "NowPlayingEvent { " +
                "title=[" + title + "] " +
                "artist=[" + artist + "] " +
                "createdAt=[" + createdAt + "] " +
                "albumArtExtraSmallUrl=[" + albumArtXSmall + "] " +
                "albumArtSmallUrl=[" + albumArtSmall + "] " +
                "albumArtMediumUrl=[" + albumArtMedium + "] " +
                "albumArtLargeUrl=[" + albumArtLarge + "] " +
                "artistArtExtraSmallUrl=[" + artistArtXSmall + "] " +
                "artistArtSmallUrl=[" + artistArtSmall + "] " +
                "artistArtMediumUrl=[" + artistArtMedium + "] " +
                "artistArtLargeUrl=[" + artistArtLarge + "] " +
                "}";
    }
}
