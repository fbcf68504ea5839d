package com.obleno.sdk;

/**
 * The ad server host the SDK talks to, and the protocol it is reached by.
 */
public final class OblenoSDKServer {
    /**
     * Holds the host without a scheme, because getBaseUrl adds the scheme and "://" in front of
     * it.
     */
    public final String server;
    private final boolean secure;

    private OblenoSDKServer(String server, boolean secure) {
        this.server = server;
        this.secure = secure;
    }

    public static OblenoSDKServer createHTTPServer(String server) {
        return new OblenoSDKServer(server, false);
    }

    public String getProtocolString() {
        return secure ? "https" : "http";
    }

    public String getBaseUrl() {
        // The result has no trailing slash, so callers append paths that start with "/".
        return getProtocolString() + "://" + server;
    }
}
