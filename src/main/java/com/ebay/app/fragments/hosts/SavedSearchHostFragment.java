/*
 * Drawer host whose root is always the saved search login screen, whatever the login state when
 * the root is built.
 */
package com.ebay.app.fragments.hosts;

import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.SavedSearchLoginFragment;

/**
 * Saved searches drawer entry. It starts at the login screen, which moves a logged-in user on to
 * the saved searches and marks them to be loaded.
 */
public class SavedSearchHostFragment extends HostFragment {

    @Override
    public BaseFragment getInitialFragment() {
        return new SavedSearchLoginFragment();
    }
}
