package com.obleno.sdk;

/**
 * One key and value of stream metadata (an ICY or ID3 field, or an item from the metadata
 * server).
 */
public class MetadataItem {
    public String key;
    public String value;

    public MetadataItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints as "key=value"; a null key or value prints as "null".
        return key + "=" + value;
    }
}
