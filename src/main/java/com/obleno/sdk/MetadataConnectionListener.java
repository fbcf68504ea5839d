package com.obleno.sdk;

import java.util.List;
import java.util.Map;

/**
 * Receives what the metadata long-poll of a stream delivers.
 */
public interface MetadataConnectionListener {
    /**
     * Each call carries the items of one delivery as key and value pairs.
     */
    void onMetadata(List<MetadataItem> list);

    void onReceivedDetailsInfo(Map<String, String> map);
}
