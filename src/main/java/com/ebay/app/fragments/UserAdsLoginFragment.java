/*
 * Login screen whose post-login destination is a new MyAdListFragment.
 */
package com.ebay.app.fragments;

public class UserAdsLoginFragment extends LoginFragment
{

    @Override
    public BaseFragment getLoggedInFragment()
    {
        return new MyAdListFragment();
    }
    
}
