// Stand-in for Google Play Services LocationRequest: the settings LocationClient hands to LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Starts at 0 here; a new library request defaults to PRIORITY_BALANCED_POWER_ACCURACY.
     */
    private int priority;
    private int numUpdates = Integer.MAX_VALUE;
    /** Long.MAX_VALUE: the request does not expire. */
    private long expirationDuration = Long.MAX_VALUE;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
    }

    public void setExpirationDuration(long millis) {
        this.expirationDuration = millis;
    }

    int getPriority() {
        return priority;
    }

    int getNumUpdates() {
        return numUpdates;
    }

    long getExpirationDuration() {
        return expirationDuration;
    }
}
