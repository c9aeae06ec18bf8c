package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics Tracker: keeps the current screen name and records each hit in the
 * log, tagged with that screen. Nothing leaves the device.
 */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs here; Google Analytics sends the hit over the network.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(hit);
        recorded.put("screenName", screenName);
        Log.d("Analytics", trackingId + " " + recorded);
    }
}
