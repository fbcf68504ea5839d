/*
 * Parses an ad's interaction JSON into events in the constructor, then walks them to list media
 * file URLs. For each action of each event's trigger, collect takes the "mediaFile" parameter and
 * follows the "finished" chain depth first.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What makes an ad interactive, read from its JSON: {"events": [{"trigger": ..., "notification":
 * ...}]}. Unreadable JSON gives no events.
 */
public class InteractiveInfo {
    public final List<InteractiveEvent> events = new ArrayList<>();

    public InteractiveInfo(String json) {
        try {
            JSONArray list = new JSONObject(json).getJSONArray("events");
            for (int i = 0; i < list.length(); i++) {
                events.add(new InteractiveEvent(list.getJSONObject(i)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Any failure, even in a later event, empties the list, so an answer with one bad
            // event out of three gives none.
            events.clear();
        }
    }

    /**
     * The media files the ad's actions can extend it with (their "mediaFile" parameter), in
     * order, each once.
     */
    public List<URL> getMediaFileUrls() {
        List<URL> urls = new ArrayList<>();
        for (InteractiveEvent event : events) {
            for (AdInfoAction action : event.trigger.actions()) {
                collect(action, urls);
            }
        }
        return urls;
    }

    private static void collect(AdInfoAction action, List<URL> urls) {
        String file = action.parameters.get("mediaFile");
        boolean known = false;
        // A linear scan by string, so a repeated URL is kept once, at its first position.
        for (URL url : urls) {
            known |= url.toString().equals(file);
        }
        // A missing parameter or a malformed URL adds nothing, but the "finished" chain below is
        // still followed.
        if (file != null && !known) {
            try {
                urls.add(new URL(file));
            } catch (MalformedURLException e) {
                Logger.log(LoggingBehavior.ERRORS, "InteractiveAds", "Invalid media file URL: " + file);
            }
        }
        // Only the "finished" follow-up is walked; actions under other event names are not
        // searched.
        AdInfoAction next = action.getAction("finished");
        if (next != null) {
            collect(next, urls);
        }
    }
}
