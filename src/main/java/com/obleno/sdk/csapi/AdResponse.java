package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.adinfo.MediaFile;
import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * One ad the ad server selected: its media, length in seconds, click-through and companions.
 */
public abstract class AdResponse {
    public String adID;
    public String adSystem;
    public String adTitle;
    public ArrayList<MediaFile> mediaFiles;
    public MediaFile mediaFile;
    /**
     * In seconds.
     */
    public int duration;
    /**
     * Empty, not null, when there is no click-through.
     */
    public String clickThru = "";
    public String context;
    public int position;
    public Element extensions;
    /**
     * Starts empty, so a response without companions has an empty list.
     */
    public ArrayList<CompanionAd> companionAds = new ArrayList<>();
}
