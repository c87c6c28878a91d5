/*
 * The real Tracker dispatches its hits to Google Analytics and has no getHits; here they only
 * gather in memory.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v2's Tracker: each hit is recorded, in order, as a map of its fields
 * ("type" = "appview", "event" or "exception", then the fields the sender gave); none is sent.
 */
public class Tracker {
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void sendEvent(String category, String action, String label, Long value) {
        send("event", "category", category, "action", action, "label", label,
                "value", value == null ? null : value.toString());
    }

    public void sendException(String description, Throwable exception, boolean fatal) {
        send("exception", "description", description, "exception", exception.getClass().getName(),
                "fatal", String.valueOf(fatal));
    }

    /** The hits sent so far, oldest first; the live list, so a test may clear it. */
    public List<Map<String, String>> getHits() {
        return hits;
    }

    void send(String type, String... fields) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            hit.put(fields[i], fields[i + 1]);
        }
        hits.add(hit);
    }
}
