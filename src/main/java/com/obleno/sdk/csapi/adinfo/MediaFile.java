package com.obleno.sdk.csapi.adinfo;

/**
 * One rendition of an ad's media: its URL, MIME type and bitrate.
 */
public class MediaFile {
    public final String source;
    public final String type;
    /**
     * 0 when the bitrate attribute is missing or unreadable.
     */
    public final int bitrate;

    public MediaFile(String source, String type, int bitrate) {
        this.source = source;
        this.type = type;
        this.bitrate = bitrate;
    }
}
