package com.obleno.sdk.interactiveAds;

import android.os.Handler;

/**
 * The host's handler for notifications shown inside the app; null while the host gives none.
 */
public final class InAppNotifications {
    /**
     * Not final, so it can be replaced or set to null after setup; check it at each use.
     */
    public Handler handler;
}
