// Stand-in for Google Analytics v2 GAServiceManager: nothing is sent out; hits stay in Tracker.HITS.
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static final GAServiceManager instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    /**
     * Empty here; the real one sends queued hits at once.
     */
    public void dispatch() {
    }
}
