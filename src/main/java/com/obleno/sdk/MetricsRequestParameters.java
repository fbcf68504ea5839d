/*
 * Holds the content kind and delivery kind that the metrics pings report; each is an enum whose
 * getValue gives the lowercase word that is sent.
 */
package com.obleno.sdk;

/**
 * What the metrics pings say about the content being listened to.
 */
public class MetricsRequestParameters {
    /**
     * A new instance describes a live stream that is streamed rather than downloaded, until the
     * host changes either field.
     */
    public ContentType contentType = ContentType.LIVE;
    public DownloadType downloadType = DownloadType.STREAMING;

    public enum ContentType {
        LIVE("live"), PODCAST("podcast");

        private final String value;

        ContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum DownloadType {
        STREAMING("streaming"), DOWNLOAD("download");

        private final String value;

        DownloadType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
