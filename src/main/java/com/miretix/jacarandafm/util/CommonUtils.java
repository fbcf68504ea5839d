/*
 * Static helpers for the stream configuration, a small key-value store, service availability
 * checks and app exit. analyseConfig reads the last played stream from the store and rewrites both
 * stream URLs in the configuration JSON to match it. It then stores the resulting high URL, so the
 * next call starts from it. The store is the private "LocalStore" SharedPreferences, reached
 * through the Facebook SDK's application context.
 */
package com.miretix.jacarandafm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.miretix.jacarandafm.CustomStreamPlayerService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {
    /**
     * The rewrite runs only when the text contains "streamUrlHigh" and a recognised name is
     * stored. For example, a stored URL containing "ecrgold" gives "GOLD", and both URLs become
     * the GOLD entry from getUri. If "streamUrlHigh" is absent, the final getString throws
     * JSONException after logging and before anything is stored.
     */
    public static String analyseConfig(String configuration, Context context) throws JSONException {
        String last_played = getLastPlayed();
        LogUtil.d(":::::STATS:::: ", "%s", configuration);

        if(configuration.contains("streamUrlHigh") && last_played != null){
            LogUtil.d("Sorting Config", "%s", configuration);
            JSONObject obj = new JSONObject(configuration);
            obj.put("streamUrlHigh", getUri(last_played));
            obj.put("streamUrlLow", getUri(last_played));
            configuration = obj.toString();
        }
        LogUtil.d("Config Sorted", "%s", configuration);

        JSONObject obj = new JSONObject(configuration);
        String lastest = obj.getString("streamUrlHigh");
        logLastPlayed(lastest, context);
        return configuration;
    }

    /**
     * Maps the names returned by getLastPlayed to a stream URL; any other name yields null.
     */
    private static String getUri(String last_played) {
        Map<String, String> map = new HashMap<>();
        map.put("ECR","https://live.stream-host.example/ecrlow.aac");
        map.put("GOLD", "https://live.stream-host.example/ecrgoldlow.aac");

        return map.get(last_played);
    }
    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so an
     * immediate localStorageGet already sees the value.
     */
    public static void localStorageAdd(String key, String value){
        SharedPreferences preferences = FacebookSdk.getApplicationContext().getSharedPreferences("LocalStore", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,value);
        editor.apply();
    }
    /**
     * Returns null when the key was never stored.
     */
    public static String localStorageGet(String key){
        SharedPreferences preferences = FacebookSdk.getApplicationContext().getSharedPreferences("LocalStore", Context.MODE_PRIVATE);
        return preferences.getString(key,null);
    }
    /**
     * Stores the value under the key that getLastPlayed reads.
     */
    public static void logLastPlayed(String last_played, Context context){
        localStorageAdd("last_played_stream", last_played);
        LogUtil.d("Logging last played...", String.valueOf(last_played));
    }
    /**
     * Turns the stored URL back into a name by substring. "ecrlow" is tested before "ecrgold", so
     * a URL containing both gives "ECR". A missing value or any other URL gives null.
     */
    public static String getLastPlayed(){
        String last_played = localStorageGet("last_played_stream");
        if(last_played==null){
            return last_played;
        }else{
            if(last_played.contains("ecrlow")){
                return "ECR";
            }else if(last_played.contains("ecrgold")){
                return "GOLD";
            }else{
                return null;
            }
        }

    }
    /**
     * Asks CustomStreamPlayerService to close through an intent action. An IllegalStateException
     * from startService, which Android raises when the app may not start a service from the
     * background, is ignored.
     */
    public static void onExitApp(Context context){
        LogUtil.e("ExitService", "... Killing Application");
        Intent serviceIntent = new Intent(context, CustomStreamPlayerService.class);
        serviceIntent.setAction("com.renravio.action.CLOSE");
        try
        {
            context.startService(serviceIntent);
        }
        catch (IllegalStateException e) {}
    }
    /**
     * This is an instance method, unlike the rest of the class, so a caller needs a CommonUtils
     * object.
     */
    public boolean isInternetAvailable() throws InterruptedException, IOException {
        String[] command = {"ping", "-i", "6", "-c", "1", "www.radio-station.example"};
        // True only when the ping process exits with code 0; waitFor blocks the calling thread
        // until then. The process and its streams are released afterwards.
        Process process = Runtime.getRuntime().exec(command);
        try {
            return process.waitFor() == 0;
        } finally {
            process.destroy();
        }
    }

    /**
     * Returns false for a null activity without querying the services; the result is logged at
     * info level.
     */
    public static boolean isHmsAvailable(Activity instance) {
        boolean isAvailable = false;
        if (null != instance && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(instance) == ConnectionResult.SUCCESS) {
            isAvailable = true;
        }
        LogUtil.i("ServiceAvailability", "isHmsAvailable: " + isAvailable);
        return isAvailable;
    }

    /**
     * Same pattern as isHmsAvailable, but for Google Play services, and the result is logged at
     * debug level.
     */
    public static boolean isGmsAvailable(Activity instance) {
        boolean isAvailable = false;
        if (null != instance && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(instance) == ConnectionResult.SUCCESS) {
            isAvailable = true;
        }
        LogUtil.d("ServiceAvailability", "isGmsAvailable: " + isAvailable);
        return isAvailable;
    }
}
