/*
 * Holds Android show-art URLs, one per screen density, filled by Gson from JSON keys of the same
 * names; toString lists all five for logging.
 */
package com.miretix.jacarandafm.radioshow.event;

import com.google.gson.annotations.SerializedName;

public class AndroidImages {

    @SerializedName("ldpi")
    public String ldpi;

    @SerializedName("mdpi")
    public String mdpi;

    @SerializedName("hdpi")
    public String hdpi;

    @SerializedName("xhdpi")
    public String xhdpi;

    @SerializedName("xxhdpi")
    public String xxhdpi;

    @Override
    public String toString() {
        return String.format("android { ldpi=[%s] mdpi=[%s] hdpi=[%s] xhdpi=[%s] xxhdpi=[%s] }", ldpi, mdpi, hdpi, xhdpi, xxhdpi);
    }
}
