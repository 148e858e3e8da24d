package com.ebay.app.fragments;

import com.ebay.app.networking.api.UserManager;

/**
 * DetailsFragment for saved search listing service.
 */
public class SavedSearchDetailsFragment extends AdDetailsFragment {
    /**
     * Checked on every resume, so logging out elsewhere takes effect on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        // If the user has logged out, clear this fragment and all previous fragment and go back to root
        if(!UserManager.getInstance().isLoggedIn()) {
            clearStack();
        }
    }
}
