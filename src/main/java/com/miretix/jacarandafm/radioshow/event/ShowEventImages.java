/*
 * Groups a show's art: one web URL plus per-platform sets, from which ShowEventHandler picks the
 * Android URL matching the screen density.
 */
package com.miretix.jacarandafm.radioshow.event;

import com.google.gson.annotations.SerializedName;

public class ShowEventImages {

    @SerializedName("web")
    public String web;

    @SerializedName("ios")
    public IOsImages ios;

    @SerializedName("android")
    public AndroidImages android;

    @Override
    public String toString() {
        return String.format("%s web=[%s] %s", ios, web, android);
    }
}
