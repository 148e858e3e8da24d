package com.ebay.app.fragments.hosts;

import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.fragments.SavedSearchLoginFragment;
import com.ebay.app.networking.api.UserManager;

/**
 * Saved searches drawer entry; logged-out users start at the login screen.
 */
public class SavedSearchHostFragment extends HostFragment {

    @Override
    public BaseFragment getInitialFragment() {
        if (UserManager.getInstance().isLoggedIn()) {
            return new SavedSearchFragment();
        }
        return new SavedSearchLoginFragment();
    }
}
