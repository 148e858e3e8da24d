/*
 * Drawer host whose root is a new WatchAdListFragment, built whenever the host needs one.
 */
package com.ebay.app.fragments.hosts;

import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.WatchAdListFragment;

/**
 * Watchlist drawer entry.
 */
public class WatchListHostFragment extends HostFragment {

    @Override
    public BaseFragment getInitialFragment() {
        return new WatchAdListFragment();
    }
}
