/*
 * Drawer host whose root is a new RecentSearchFragment, built whenever the host needs a root.
 */
package com.ebay.app.fragments.hosts;

import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.RecentSearchFragment;

/**
 * Recent searches drawer entry.
 */
public class RecentSearchHostFragment extends HostFragment {

    @Override
    public BaseFragment getInitialFragment() {
        return new RecentSearchFragment();
    }
}
