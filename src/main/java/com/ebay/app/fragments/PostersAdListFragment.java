/*
 * Sets up the search results list to show one poster's ads. It hides the top button, turns off
 * saved search and uses poster-specific title strings. Its list and grid adapters are
 * poster-specific, and details open in PostersAdDetailsFragment.
 */
package com.ebay.app.fragments;

import com.ebay.app.R;
import com.ebay.app.adapters.AdGridAdapter;
import com.ebay.app.adapters.AdListAdapter;
import com.ebay.app.adapters.PostersAdGridAdapter;
import com.ebay.app.adapters.PostersAdListAdapter;
import com.ebay.app.adapters.SponsoredAdGridAdapter;
import com.ebay.app.adapters.SponsoredAdListAdapter;

/**
 * SRP for ads that a poster has posted, the concept of "posters ads"
 */
public class PostersAdListFragment extends SearchAdListFragment {

    @Override
    protected boolean shouldShowTopButton() {
        return false;
    }

    @Override
    protected Class<?> getDetailsClass() {
        return PostersAdDetailsFragment.class;
    }

    @Override
    protected int getSingularFormat() {
        return R.string.PostersAdIn;
    }

    @Override
    protected int getPluralFormat() {
        return R.string.PostersAdsIn;
    }

    @Override
    protected int getSimplePluralFormat() {
        return R.string.PostersAdsInSimple;
    }

    @Override
    protected boolean isPostersAds() {
        return true;
    }

    @Override
    protected boolean supportsSavedSearch() {
        return false;
    }

    @Override
    protected AdListAdapter getAdListAdapter() {
        // The flag passed in tells the adapter whether a details fragment is present.
        return new PostersAdListAdapter(getActivity(), adList, detailsFragment != null);
    }

    @Override
    protected AdGridAdapter getAdGridAdapter() {
        return new PostersAdGridAdapter(getActivity(), adList, detailsFragment != null);
    }

    /**
     * No sponsored adapter is supplied for poster listings, so both sponsored getters return null.
     */
    @Override
    protected SponsoredAdListAdapter getSponsoredAdListAdapter() {
        return null;
    }

    @Override
    protected SponsoredAdGridAdapter getSponsoredAdGridAdapter() {
        return null;
    }
}
