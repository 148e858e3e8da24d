/*
 * Saved-search refine screen: it reports itself as such and clears the stack on resume when logged
 * out.
 */
package com.ebay.app.fragments;

import com.ebay.app.networking.api.UserManager;

public class RefineSavedSearchFragment extends RefineFragment {
    @Override
    public void onResume() {
        super.onResume();
        if(!UserManager.getInstance().isLoggedIn()) {
            clearStack();
        }
    }
    
    @Override
    public boolean isRefineSavedSearch() {
        return true;
    }
}
