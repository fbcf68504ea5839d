/*
 * Reads an interactive trigger from JSON: its InteractionType, plus a map from each detector event
 * name to the AdInfoAction it starts. Each action is parsed together with its own follow-up
 * actions.
 */
package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.InteractionType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The gesture an interactive event waits for and the actions its detector's events start
 * ("started", "detected").
 */
public class EventTrigger extends TrackableItem {
    public final InteractionType type;
    private final Map<String, AdInfoAction> actions = new HashMap<>();

    public EventTrigger(JSONObject json) throws JSONException {
        super(json);
        // An unknown type name throws IllegalArgumentException, which InteractiveInfo catches,
        // dropping every event.
        type = InteractionType.valueOf(json.getString("type"));
        JSONObject next = json.optJSONObject("actions");
        for (Iterator<String> keys = next != null ? next.keys() : null; keys != null && keys.hasNext(); ) {
            String key = keys.next();
            actions.put(key, new AdInfoAction(next.getJSONObject(key)));
        }
    }

    public AdInfoAction getAction(String event) {
        return actions.get(event);
    }

    /**
     * Package-private view that InteractiveInfo walks to collect media file URLs.
     */
    Iterable<AdInfoAction> actions() {
        return actions.values();
    }
}
