/*
 * Builds a user-agent string from the caller's name and version, a fixed SDK version, the Android
 * release, and the host app's package name and version name.
 */
package com.obleno.sdk.player.playback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class UserAgentBuilder {

    public static String buildUserAgent(Context context, String name, String version) {

        String sdkUserAgent = name + "/" + "6.11.7" + "/" + version;
        String linuxUserAgent = "(Linux;Android " + Build.VERSION.RELEASE + ")";
        // Stays "?" when the package lookup fails, so the result always has three space-separated
        // parts.
        String pkgUserAgent = "?";
        try {
            final String pkgName = context.getPackageName();
            final PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            pkgUserAgent = info.packageName + "/" + info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return sdkUserAgent + " " + linuxUserAgent + " " + pkgUserAgent;
    }
}
