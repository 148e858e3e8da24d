/*
 * Drawer host with a single root, the initial terms screen, built anew whenever the host needs a
 * root.
 */
package com.ebay.app.fragments.hosts;

import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.InitialTermsAndConditionsFragment;

/**
 * Host of the terms screen shown until the EULA is agreed.
 */
public class InitialTermsAndConditionsHostFragment extends HostFragment {

    @Override
    public BaseFragment getInitialFragment() {
        return new InitialTermsAndConditionsFragment();
    }
}
