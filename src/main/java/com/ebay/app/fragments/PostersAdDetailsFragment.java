package com.ebay.app.fragments;

/**
 * We're re-using the same ad details fragment, but we don't use the poster's other ads list
 */
public class PostersAdDetailsFragment extends AdDetailsFragment {

    /**
     * This screen is opened from a poster's ads list, so it does not show that poster's other ads
     * again.
     */
    @Override
    protected boolean showPostersOtherAds() {
        return false;
    }
}
