package com.obleno.sdk.csapi.adinfo.vo.interactive;

import com.obleno.sdk.csapi.adinfo.vo.interactive.types.ActionType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An action of an interactive ad: its type, its parameters, and the actions that follow its
 * events (for example "finished").
 */
public class AdInfoAction extends TrackableItem {
    public final ActionType type;
    public final Map<String, String> parameters;
    /**
     * Keyed by event name; each action holds its own follow-up map.
     */
    private final Map<String, AdInfoAction> actions = new HashMap<>();

    public AdInfoAction(JSONObject json) throws JSONException {
        super(json);
        // valueOf is case-sensitive. An unknown name throws IllegalArgumentException, which is not
        // a JSONException.
        type = ActionType.valueOf(json.getString("type"));
        JSONObject params = json.optJSONObject("parameters");
        // Never null: missing parameters give an empty map.
        parameters = params != null ? toMap(params) : new HashMap<String, String>();
        JSONObject next = json.optJSONObject("actions");
        // Builds follow-up actions recursively, as deep as the JSON nests. A missing "actions"
        // object gives none.
        for (Iterator<String> keys = next != null ? next.keys() : null; keys != null && keys.hasNext(); ) {
            String key = keys.next();
            actions.put(key, new AdInfoAction(next.getJSONObject(key)));
        }
    }

    /**
     * The action that follows the named event, or null.
     */
    public AdInfoAction getAction(String event) {
        return actions.get(event);
    }
}
