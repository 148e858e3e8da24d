/*
 * Drawer host whose root is a new SearchFragment, built whenever the host needs one.
 */
package com.ebay.app.fragments.hosts;

import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.SearchFragment;

/**
 * Search drawer entry.
 */
public class SearchHostFragment extends HostFragment {

    @Override
    public BaseFragment getInitialFragment() {
        return new SearchFragment();
    }
}
