package com.miretix.jacarandafm.rewind.model;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * The audio file of a rewind item.
 */
public class RewindItemEnclosure {
    @SerializedName("url")
    public String url;

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "enclosure { url=[%s] }", url);
    }
}
