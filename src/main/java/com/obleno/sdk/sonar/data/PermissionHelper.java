package com.obleno.sdk.sonar.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Lists the permissions the host app holds.
 */
public final class PermissionHelper {
    private PermissionHelper() {
    }

    /**
     * The granted permissions the app requests, by short name (the part after the last dot),
     * joined by ','.
     */
    public static String getPermissionsString(Context context) {
        StringBuilder granted = new StringBuilder();
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest; it is null when the
            // manifest declares none.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // This checks the caller of an IPC in progress, otherwise this app itself.
                    if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        if (granted.length() > 0) {
                            granted.append(',');
                        }
                        // For example, android.permission.ACCESS_FINE_LOCATION becomes
                        // ACCESS_FINE_LOCATION. A name with no dot stays whole, as lastIndexOf
                        // gives -1.
                        granted.append(permission.substring(permission.lastIndexOf('.') + 1));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Missing package info gives the same empty result as no granted permissions.
            return "";
        }
        return granted.toString();
    }
}
