/*
 * Holds the intent extra keys and action strings carried between the broadcast receiver and the
 * player service. It also has helpers for connectivity checks, bundle dumps and mapping the two
 * stream names to their URLs. The connectivity helpers read the active network from
 * ConnectivityManager and count a network that is still connecting as connected.
 */
package com.renravio.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Utils {

    public static final String EXTRA_INFORMATION = "EXTRA_INFORMATION";
    public static final String EXTRA_WIFI_STREAM_HIGH = "EXTRA_STREAM_URL_HIGH";
    public static final String EXTRA_WIFI_STREAM_LOW = "EXTRA_STREAM_URL_LOW";
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_WIFI_ONLY = "EXTRA_WIFI_ONLY_MODE";
    public static final String EXTRA_SET_LOCK_SCREEN = "EXTRA_SET_LOCK_SCREEN";
    public static final String EXTRA_CUSTOM_STREAMPLAYER_SERVICE = "CUSTOM_STREAMPLAYER_SERVICE";

    public static final String ACTION_PLAY = "com.renravio.action.PLAY";
    public static final String ACTION_PAUSE = "com.renravio.action.PAUSE";
    public static final String ACTION_CLOSE = "com.renravio.action.CLOSE";
    public static final String ACTION_ANOMOLY = "com.renravio.action.ACTION_ANOMOLY";
    public static final String ACTION_PLAYPAUSE = "com.renravio.action.PLAYPAUSE";
    public static final String ACTION_ATTENUATE = "com.renravio.action.ATTENUATE";
    public static final String ACTION_MUTE = "com.renravio.action.MUTE";
    public static final String ACTION_WIFI_ONLY = "com.renravio.action.WIFI_ONLY";
    public static final String ACTION_VOLUME_HARDWARE = "com.renravio.action.HARDWARE_VOLUME_CHANGED";
    public static final String ACTION_CONFIGURE = "com.renravio.action.CONFIGURE";
    public static final String ACTION_CHANGE_VOLUME = "com.renravio.action.CHANGE_VOLUME";
    public static final String ACTION_CHANGE_STREAM = "com.renravio.action.ACTION_CHANGE_STREAM";
    public static final String ACTION_CHANGE_STREAM_SOURCE_AND_PLAY = "com.renravio.action.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY";



    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service is unavailable or when there is no active
        // network.
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return isConnectedToNetwork(activeNetwork);
        }
        return false;
    }

    private static boolean isConnectedToNetwork(NetworkInfo activeNetwork) {
        // isConnectedOrConnecting is true while a link is still being set up, so a network that
        // has not finished connecting already counts.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    public static boolean isConnectedToWifi(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Mobile, Ethernet or any other network type returns false even when connected; only
            // the active network is checked.
            if (isConnectedToNetwork(activeNetwork) && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI))
                result = true;
        }

        return result;
    }

    /**
     * Produces one "Key: [k] Value: [v]" line per entry, in the bundle's iteration order; a null
     * bundle gives a fixed message instead of an empty string.
     */
    public static String bundleInfoToString(Bundle bundle) {
        StringBuffer sb = new StringBuffer();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sb.append("Key: [").append(key).append("] Value: [").append(bundle.get(key)).append("] \n");
            }
        } else {
            sb.append("Bundle is null!");
        }

        return sb.toString();
    }

    public static String getLastPlayed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "LocalStore", Context.MODE_PRIVATE);
        // Maps the stored URL back to a stream name by substring: a URL containing ecrlow gives
        // ECR, one containing gold gives GOLD, and a missing preference or any other URL gives
        // null.
        String url = prefs.getString("last_played_stream", null);
            // The ecrlow test runs first; the GOLD URL from getUri contains gold but not ecrlow,
            // so each of the two URLs maps back to its own name.
            if (url != null && url.contains("ecrlow")) {
                return "ECR";
            } else if (url != null && url.contains("gold")) {
                return "GOLD";
            } else {
                return null;
            }


    }

    public static String getUri(String name, Context context) {
        // The map is rebuilt on every call and context is not used; an unknown or null name
        // returns null.
        Map<String, String> streams = new HashMap<>();
        streams.put("ECR", "https://live.radio.example/ecrlow.aac");
        streams.put("GOLD", "https://live.radio.example/ecrgoldlow.aac");

        return streams.get(name);
    }
}
