package com.obleno.sdk.csapi;

/**
 * The HTTP proxy the host set for ad requests, if any.
 */
public final class ProxySettings {
    /**
     * Static, so one setting holds for every loader in the process. Null until set.
     */
    public static String host;
    public static int port;

    private ProxySettings() {
    }
}
