/*
 * Receives true only when no edited step has reported itself invalid.
 */
package com.ebay.app.fragments.hosts;

/**
 * Told whether every step of the ad being edited is valid.
 */
public interface PostAdStateListener {
    void onPostAdStateChange(boolean isValid);
}
