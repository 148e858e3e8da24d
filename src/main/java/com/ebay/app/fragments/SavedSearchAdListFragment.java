package com.ebay.app.fragments;

import com.ebay.app.networking.api.UserManager;

/**
 * Ad list for saved searches that opens SavedSearchDetailsFragment for details.
 */
public class SavedSearchAdListFragment extends SearchAdListFragment {
    @Override
    public void onResume() {
        super.onResume();
        
        // If the user has logged out, clear all previous fragment and go back to root
        if(!UserManager.getInstance().isLoggedIn()) {
            clearStack();
        }
    }
    
    @Override
    protected Class<?> getDetailsClass() {
        return SavedSearchDetailsFragment.class;
    }
}
