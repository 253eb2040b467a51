// Stand-in for Google Analytics' Tracker (see GoogleAnalytics): keeps its parameters and records
// every hit, merged with them, in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> parameters = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        parameters.put("&tid", trackingId);
    }

    /** Sets a parameter sent with every later hit; null removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(parameters);
        hit.putAll(params);
        sentHits.add(hit);
    }
}
