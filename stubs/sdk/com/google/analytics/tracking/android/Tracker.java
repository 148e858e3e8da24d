// Stand-in for Google Analytics v2 Tracker: keeps every hit it is sent in HITS (for tests) and logs it.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";

    /**
     * Every hit sent by any tracker, oldest first. A hit's keys: "trackingId", "type" (appview,
     * event or social), the hit's own fields, and "cd<index>" for each custom dimension set
     * since the previous hit.
     */
    public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String trackingId;
    private final Map<String, String> customDimensions = new LinkedHashMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Ignored here; the real tracker marks hits to anonymize the sender's IP.
     */
    public void setAnonymizeIp(boolean anonymizeIp) {
    }

    /**
     * Ignored here; the real tracker starts a new session with the next hit.
     */
    public void setStartSession(boolean startSession) {
    }

    public void setCustomDimension(int index, String value) {
        customDimensions.put("cd" + index, value);
    }

    public void sendView(String appScreen) {
        Map<String, String> hit = newHit("appview");
        hit.put("page", appScreen);
        keep(hit);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = newHit("event");
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        hit.put("value", String.valueOf(value));
        keep(hit);
    }

    public void sendSocial(String network, String action, String target) {
        Map<String, String> hit = newHit("social");
        hit.put("network", network);
        hit.put("action", action);
        hit.put("target", target);
        keep(hit);
    }

    public void close() {
    }

    private Map<String, String> newHit(String type) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("trackingId", trackingId);
        hit.put("type", type);
        return hit;
    }

    private void keep(Map<String, String> hit) {
        hit.putAll(customDimensions);
        customDimensions.clear();
        HITS.add(hit);
        Log.d(TAG, "hit: " + hit);
    }
}
