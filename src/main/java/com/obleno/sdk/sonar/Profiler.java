package com.obleno.sdk.sonar;

import com.obleno.sdk.util.UrlBuilder;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the listener's audience segments from the sonar profile endpoint and adds them to the
 * URLs the SDK decorates.
 */
public final class Profiler {
    public final boolean enabled;
    private final String bundleId;
    /**
     * fetch() runs on the sonar pool while getCachedData() reads from callers' threads. A whole
     * new map is swapped in, never changed in place.
     */
    private volatile Map<String, String> cached;

    Profiler(boolean enabled, String bundleId) {
        this.enabled = enabled;
        this.bundleId = bundleId;
    }

    void fetch() {
        // Android package names hold only letters, digits, '_' and '.', so the bundle id goes in
        // unencoded.
        String body = SonarClient.get("/profile?aw_0_req.bundleId=" + bundleId);
        // A failed request keeps the last segments.
        if (body == null) {
            return;
        }
        try {
            JSONObject profile = new JSONObject(body);
            Map<String, String> segments = new LinkedHashMap<>();
            for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                String key = keys.next();
                segments.put(key, profile.getString(key));
            }
            cached = segments;
        } catch (Exception e) {
            // A body that does not parse clears the cache, so old segments stop being sent.
            cached = null;
        }
    }

    /**
     * Adds the cached segments as aw_0_sonar.* parameters and returns them; null, adding nothing,
     * while none are cached.
     */
    public Map<String, String> getCachedData(UrlBuilder urlBuilder) throws Exception {
        // The map is read once into a local, so a concurrent fetch cannot swap it mid-loop.
        Map<String, String> segments = cached;
        if (segments == null || segments.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> segment : segments.entrySet()) {
            // Keys go in as they are; only values are encoded. For example, {"genre":"hip hop"}
            // adds aw_0_sonar.genre=hip+hop.
            urlBuilder.addParameter("aw_0_sonar." + segment.getKey(), URLEncoder.encode(segment.getValue(), "UTF-8"));
        }
        return segments;
    }
}
