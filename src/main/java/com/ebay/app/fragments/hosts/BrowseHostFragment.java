/*
 * Drawer host whose root is a new BrowseFragment, built whenever the host needs a root.
 */
package com.ebay.app.fragments.hosts;

import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.BrowseFragment;

/**
 * Browse categories drawer entry.
 */
public class BrowseHostFragment extends HostFragment {

    @Override
    public BaseFragment getInitialFragment() {
        return new BrowseFragment();
    }
}
