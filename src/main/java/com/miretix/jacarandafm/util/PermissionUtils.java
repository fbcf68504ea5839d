/*
 * Holds permission groups and checks them through ActivityCompat, both for granted status and for
 * whether a rationale should be shown.
 */
package com.miretix.jacarandafm.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    public static final String PERMISSION_READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    public static final String PERMISSION_WRITE_CONTACTS = Manifest.permission.WRITE_CONTACTS;

    /**
     * This array is empty, so hasPermissions called with it returns true.
     */
    public static final String[] PERMISSIONS_ALL_REQUIRED = new String[] {};

    public static final String[] PERMISSION_RECORD_AUDIO = new String[] {
            Manifest.permission.RECORD_AUDIO
    };

    public static final String[] PERMISSIONS_REQUIRED_CONTACTS = new String[] {
            PERMISSION_READ_CONTACTS,
            PERMISSION_WRITE_CONTACTS
    };

    public static final String[] PERMISSION_ACCESS_FINE_LOCATION = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Returns true without checking below API 23, where permissions are granted at install, and
     * also for a null context or a null array. Otherwise it returns false at the first permission
     * that is not granted; for example, contacts with only read granted gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true as soon as any permission needs a rationale, and false for an empty list.
     * Unlike hasPermissions, it does not check permissions or the API level for null or version
     * before looping.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for(String permission : permissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }
}
