package com.obleno.sdk.sonar.data;

/**
 * How sonar data is encoded when it is sent.
 */
public enum DataFormat {
    JSON;

    /**
     * Null for null or an unknown name.
     */
    public static DataFormat fromString(String name) {
        // Matching ignores case: "json" and "Json" both give JSON. equalsIgnoreCase(null) is
        // false, so null falls through.
        for (DataFormat format : values()) {
            if (format.name().equalsIgnoreCase(name)) {
                return format;
            }
        }
        return null;
    }
}
