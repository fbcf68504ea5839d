package com.obleno.sdk.csapi.tracking;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every URL an ad is tracked by: impressions, errors, clicks and the progress events (keyed by
 * lower-case VAST event name, each a list of beacons).
 */
public class TrackingData {
    public String clickThrough;
    public String companionClickThrough;
    public ArrayList<Beacon> impressionUrls = new ArrayList<>();
    public ArrayList<Beacon> errorUrls = new ArrayList<>();
    public ArrayList<Beacon> clickTrackings = new ArrayList<>();
    public ArrayList<Beacon> customClicks = new ArrayList<>();
    public ArrayList<Beacon> extraUrls = new ArrayList<>();
    /**
     * AdTracker reads the values as lists of Beacon. Keys must be lower-case VAST event names such
     * as "start" or "midpoint".
     */
    public HashMap<String, Object> trackingEvents = new HashMap<>();
}
