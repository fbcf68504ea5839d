package com.obleno.sdk.csapi;

import java.util.List;

/**
 * One zone of a multi-zone ad request and how many ads to take from it.
 */
public class AdQueryComponent {
    public String zoneId;
    public int count;

    /**
     * "zone:count" pairs joined by ';', or null for no components.
     */
    public static String toString(List<AdQueryComponent> components) {
        // Both null and an empty list give null, not an empty string.
        if (components == null || components.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (AdQueryComponent component : components) {
            // A separator goes only between pairs, never first or last.
            if (builder.length() > 0) {
                builder.append(';');
            }
            // Example: zone "a" with count 2 and zone "b" with count 1 give "a:2;b:1".
            builder.append(component.zoneId).append(':').append(component.count);
        }
        return builder.toString();
    }
}
