/*
 * Holds iOS show-art URLs per scale; the JSON keys start with digits, so SerializedName maps them
 * to fields.
 */
package com.miretix.jacarandafm.radioshow.event;

import com.google.gson.annotations.SerializedName;

public class IOsImages {

    @SerializedName("1x")
    public String oneX;

    @SerializedName("2x")
    public String twoX;

    @SerializedName("3x")
    public String threeX;

    @Override
    public String toString() {
        return String.format("ios { 1x=[%s] 2x=[%s] 3x=[%s] }", oneX, twoX, threeX);
    }
}
