package com.obleno.sdk.csapi.adinfo.vo.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A part of an interactive ad that is tracked: "tracking" is a list of maps from event name to
 * the URL requested when that event happens.
 */
public class TrackableItem {
    public ArrayList<Map<String, String>> trackingUrls = new ArrayList<>();

    protected TrackableItem(JSONObject json) throws JSONException {
        JSONArray tracking = json.optJSONArray("tracking");
        // A missing "tracking" array leaves trackingUrls empty, never null.
        for (int i = 0; tracking != null && i < tracking.length(); i++) {
            trackingUrls.add(toMap(tracking.getJSONObject(i)));
        }
    }

    /**
     * Copies every key with its value as a string. A value getString rejects throws JSONException,
     * and the caller's whole parse fails.
     */
    static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
