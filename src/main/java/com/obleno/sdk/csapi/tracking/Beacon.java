package com.obleno.sdk.csapi.tracking;

/**
 * A URL that is requested (and nothing read back) to report that something happened.
 */
public class Beacon {
    public final String url;

    public Beacon(String url) {
        this.url = url;
    }

    /**
     * The URL as it is sent.
     */
    public String resolve() {
        return url;
    }

    /**
     * Gives the raw url, even where a subclass's resolve changes it.
     */
    @Override
    public String toString() {
        return url;
    }
}
