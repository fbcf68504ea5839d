package com.obleno.sdk.csapi.adinfo.vo.params;

/**
 * The decoded text of an ad's AdParameters element.
 */
public class AdParameters {
    public final String value;

    /**
     * Holds the text as passed in; nothing is decoded or checked here.
     */
    public AdParameters(String value) {
        this.value = value;
    }
}
