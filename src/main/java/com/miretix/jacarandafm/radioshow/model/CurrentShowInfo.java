package com.miretix.jacarandafm.radioshow.model;

/**
 * The show on air, as the play screen, the service and the cast screen show it.
 */
public class CurrentShowInfo {
    private final String showName;
    private final String showImageUrl;
    private final String showSummary;

    public CurrentShowInfo(String showName, String showImageUrl, String showSummary) {
        this.showName = showName;
        this.showImageUrl = showImageUrl;
        this.showSummary = showSummary;
    }

    public String getShowName() {
        return showName;
    }

    public String getShowImageUrl() {
        return showImageUrl;
    }

    public String getShowSummary() {
        return showSummary;
    }

    @Override
    public String toString() {
        return "CurrentShowInfo { showName=[" + showName + "] showImageUrl=[" + showImageUrl + "] showSummary=[" + showSummary + "] }";
    }
}
