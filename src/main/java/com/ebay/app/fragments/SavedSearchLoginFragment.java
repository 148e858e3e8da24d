package com.ebay.app.fragments;

/**
 * A subclass implementation of LoginFragment for saved search flow.
 */
public class SavedSearchLoginFragment extends LoginFragment {

    /**
     * A successful login in this flow goes on to a new SavedSearchFragment.
     */
    @Override
    public BaseFragment getLoggedInFragment() {
        return new SavedSearchFragment();
    }
}
