package com.obleno.sdk.csapi.adinfo.vo.interactive;

/**
 * Where an interactive ad's target action leads.
 */
public class InteractiveAdTarget {
    public final String url;

    /**
     * The url is stored as given; it is not parsed or checked here.
     */
    public InteractiveAdTarget(String url) {
        this.url = url;
    }
}
