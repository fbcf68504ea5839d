/*
 * One scheduled show as parsed from the on-air JSON: start and end times, title, numeric id, art
 * URLs and two summary texts.
 */
package com.miretix.jacarandafm.radioshow.event;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ShowEvent {

    @SerializedName("start")
    public Date start;

    @SerializedName("end")
    public Date end;

    @SerializedName("title")
    public String title;

    @SerializedName("id")
    public int id;

    @SerializedName("images")
    public ShowEventImages images;

    @SerializedName("summary")
    public String summary;

    @SerializedName("mobile_summary")
    public String mobileSummary;

    @Override
    public String toString() {
        return String.format("{ start=[%s] end=[%s] title=[%s] id=[%s] summary=[%s] mobileSummary=[%s] %s }", start, end, title, id, summary, mobileSummary, images);
    }

    /**
     * Prefers the mobile summary and falls back to the full summary when the mobile one is null or
     * empty; the result is null when both are missing.
     */
    public String getSummary(){
        return TextUtils.isEmpty(mobileSummary) ? summary : mobileSummary;
    }
}
