package com.obleno.sdk.interactiveAds.detection.settings.grservice;

/**
 * How the external gesture recognition service is reached: the app that provides it, the action
 * that starts it, and the broadcast it sends when it recognised the gesture.
 */
public class GrServiceSettings {
    /**
     * All three are used as given. servicePackage confines the start intent to that one app.
     */
    public final String servicePackage;
    public final String startAction;
    public final String detectedAction;

    public GrServiceSettings(String servicePackage, String startAction, String detectedAction) {
        this.servicePackage = servicePackage;
        this.startAction = startAction;
        this.detectedAction = detectedAction;
    }
}
