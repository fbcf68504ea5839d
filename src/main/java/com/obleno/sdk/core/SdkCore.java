package com.obleno.sdk.core;

/**
 * What the SDK knows of the host app's state.
 */
public interface SdkCore {
    /**
     * True while the host app is in the foreground.
     */
    boolean isAppOnForeground();
}
