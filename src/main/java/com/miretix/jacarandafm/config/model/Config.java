/*
 * Only getters are exposed for the JSON values, so they stay as parsed. The two flags are
 * transient, which makes Gson skip them, and volatile, so a write from one thread is seen by
 * readers on others.
 */
package com.miretix.jacarandafm.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * The remote app config. Gson fills the values from the config JSON; the two flags are client-side
 * state and are not part of the JSON.
 */
public class Config {
    @SerializedName("streamUrlHigh")
    private String streamUrlHigh;

    @SerializedName("streamUrlLow")
    private String streamUrlLow;

    @SerializedName("adUnitId")
    private String adUnitId;

    @SerializedName("authToken")
    private String authToken;

    @SerializedName("casSourceId")
    private String casSourceId;

    @SerializedName("s3BucketName")
    private String s3BucketName;

    @SerializedName("s3Url")
    private String s3Url;

    /**
     * False in every new instance and set true by ConfigRetriever only after a successful parse;
     * CasManager sends no request until it is true.
     */
    private transient volatile boolean configRetrieved;

    /**
     * Only its getter and setter touch it here; it stays false unless a caller sets it.
     */
    private transient volatile boolean configIsBeingRetrieved;

    public String getStreamUrlHigh() {
        return streamUrlHigh;
    }

    public String getStreamUrlLow() {
        return streamUrlLow;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getCasSourceId() {
        return casSourceId;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public String getS3Url() {
        return s3Url;
    }

    public boolean isConfigRetrieved() {
        return configRetrieved;
    }

    public void setConfigRetrieved(boolean configRetrieved) {
        this.configRetrieved = configRetrieved;
    }

    public boolean isConfigIsBeingRetrieved() {
        return configIsBeingRetrieved;
    }

    public void setConfigIsBeingRetrieved(boolean configIsBeingRetrieved) {
        this.configIsBeingRetrieved = configIsBeingRetrieved;
    }
}
