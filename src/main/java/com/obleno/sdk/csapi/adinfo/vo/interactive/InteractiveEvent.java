package com.obleno.sdk.csapi.adinfo.vo.interactive;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One interaction an ad offers: its trigger, and the notification shown for it while the app is
 * in the background (title, text, bigIconURL).
 */
public class InteractiveEvent {
    public final EventTrigger trigger;
    public final Map<String, String> notification;

    public InteractiveEvent(JSONObject json) throws JSONException {
        // The trigger is required: a missing or non-object "trigger" throws JSONException.
        trigger = new EventTrigger(json.getJSONObject("trigger"));
        JSONObject extras = json.optJSONObject("notification");
        // An absent or non-object notification gives null, not an empty map.
        notification = extras != null ? TrackableItem.toMap(extras) : null;
    }
}
