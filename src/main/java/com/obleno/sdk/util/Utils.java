/*
 * Small helpers for building requests: timestamps, locale-stable number formatting, the app
 * version, random cache busters, the UI mode, and host BuildConfig flags.
 */
package com.obleno.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.util.Locale;
import java.util.Random;

public final class Utils {
    private static final Random random = new Random();

    private Utils() {
    }

    /**
     * Seconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    public static String formatCoordinate(double coordinate, int decimals) {
        // Locale.US keeps '.' as the decimal separator, and negative decimals count as 0, so
        // 48.8566 with 2 gives 48.86 and with -1 gives 49.
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", coordinate);
    }

    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName and a missing package both give an empty string.
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getCacheBuster() {
        // Non-negative, from 0 up to Integer.MAX_VALUE - 1.
        return String.valueOf(random.nextInt(Integer.MAX_VALUE));
    }

    /**
     * The device's UI mode type (normal, car, television, watch ...), Configuration.UI_MODE_TYPE_*.
     */
    public static int getUiMode(Context context) {
        return context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
    }

    /**
     * Reads a boolean constant of the host app's BuildConfig; false when there is none.
     */
    public static boolean isBuildConfigFlagSet(Context context, String flag) {
        try {
            // The field is static, so getBoolean takes null as its instance; a missing class, a
            // missing field or a non-boolean field all end in false.
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(flag).getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }
}
