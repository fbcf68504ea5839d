package com.obleno.sdk.csapi.adinfo;

import com.obleno.sdk.csapi.adinfo.vast.inline.companion.CompanionAd;
import com.obleno.sdk.csapi.adinfo.vo.params.AdParameters;
import com.obleno.sdk.csapi.tracking.Beacon;

import org.w3c.dom.Element;

import java.util.ArrayList;

/**
 * One Ad element of a VAST or DAAST document and the creatives read from it. The getters read
 * the element lazily; subclasses say how for their kind of ad.
 */
public abstract class Ad {
    protected final Element adElement;
    /**
     * The document's kind, "VAST" or "DAAST".
     */
    protected final String sourceType;
    protected ArrayList<Creative> linearAds = new ArrayList<>();
    protected ArrayList<Creative> nonLinearAds = new ArrayList<>();
    protected ArrayList<CompanionAd> companionAds = new ArrayList<>();
    protected ArrayList<Beacon> impressions;
    protected ArrayList<Beacon> errors;
    protected AdParameters adParameters;
    protected String adContext;
    /**
     * -1 until a subclass reads a value.
     */
    protected int maxNonLinearDuration = -1;

    protected Ad(Element adElement) {
        this.adElement = adElement;
        // The root tag of the owning document, so every ad from a DAAST document gets "DAAST".
        this.sourceType = adElement.getOwnerDocument().getDocumentElement().getTagName();
    }

    public abstract ArrayList<Beacon> getImpressions();

    public abstract AdParameters getAdParameters();

    /**
     * The list is created on the first call; each later call returns that same list.
     */
    public ArrayList<Beacon> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public int getMaxNonLinearDuration() {
        return maxNonLinearDuration;
    }

    /**
     * The URI of the document a wrapper ad points to; null for an inline ad.
     */
    public String getVastAdTagUri() {
        return null;
    }

    public String getAdContext() {
        // Never null: an unset context reads as "".
        return adContext != null ? adContext : "";
    }

    public int getPosition() {
        // The base class has no position and gives -1.
        return -1;
    }
}
