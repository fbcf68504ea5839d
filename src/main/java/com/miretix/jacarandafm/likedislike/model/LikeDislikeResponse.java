/*
 * Holds the fields Gson reads from a like or dislike reply, with each JSON key mapped through
 * SerializedName; createdAt is parsed by the Date adapter that LikeDislikeRequest registers.
 */
package com.miretix.jacarandafm.likedislike.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LikeDislikeResponse {

    @SerializedName("artist")
    public String artist;

    @SerializedName("song")
    public String song;

    @SerializedName("source")
    public String source;

    @SerializedName("created_at")
    public Date createdAt;

    @Override
    public String toString() {
        return "LikeDislikeResponse {" + "artist=[" + artist + "] song=[" + song + "] createdAt=[" + createdAt + "] source=[" + source + "] }";
    }
}
