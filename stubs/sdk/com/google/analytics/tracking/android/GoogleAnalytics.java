// Stand-in for Google Analytics v2 GoogleAnalytics: hands out trackers that keep their hits in memory.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance = null;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDebug(boolean debug) {
    }

    public Tracker getTracker(String trackingId) {
        // A new tracker on each call, unlike the real one, which reuses one tracker per tracking
        // id.
        return new Tracker(trackingId);
    }
}
