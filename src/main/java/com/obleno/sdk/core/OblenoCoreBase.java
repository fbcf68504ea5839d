package com.obleno.sdk.core;

import com.obleno.sdk.util.UrlBuilder;

/**
 * What the SDK session shares with its static facade: the GDPR consent the host gave and the
 * user agent the SDK's own requests carry.
 */
public abstract class OblenoCoreBase {
    /**
     * Null while the host did not ask the user; then no consent parameter is sent.
     */
    protected static Boolean gdprConsentValue;
    /**
     * Null until something assigns it.
     */
    protected String userAgent;

    public static boolean isGDPRConsentAsked() {
        return gdprConsentValue != null;
    }

    /**
     * Call only when isGDPRConsentAsked() is true: unboxing a null consent throws
     * NullPointerException. Sends "1" for consent and "0" for refusal.
     */
    public static UrlBuilder setGDPRQueryItem(UrlBuilder urlBuilder) {
        urlBuilder.addParameter("aw_0_req.gdprConsent", gdprConsentValue ? "1" : "0");
        return urlBuilder;
    }
}
