/*
 * Gson fills the three public fields from the same-named JSON keys, and any of them may be null;
 * toString formats them with the English locale for logging.
 */
package com.miretix.jacarandafm.competitions.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * One competition of the competitions list.
 */
public class CompetitionItem {
    @SerializedName("title")
    public String title;

    @SerializedName("url")
    public String url;

    @SerializedName("image")
    public String image;

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "competitionItem { title=[%s] url=[%s] image=[%s] }", title, url, image);
    }
}
