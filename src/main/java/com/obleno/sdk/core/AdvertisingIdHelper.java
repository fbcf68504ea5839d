package com.obleno.sdk.core;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the advertising id and the limit-ad-tracking choice that the device keeps in its secure
 * settings; the id is "" where the device keeps none.
 */
final class AdvertisingIdHelper {
    private AdvertisingIdHelper() {
    }

    static String getAdvertisingId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
        // Never null, so callers can send the id as it is.
        return id != null ? id : "";
    }

    static boolean isLimitAdTrackingEnabled(Context context) {
        // A missing setting reads as 0, meaning tracking is not limited.
        return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
    }
}
