/*
 * Shows a watchlist ad through the shared ad details screen and reports itself to the base class
 * as a watchlist view. When reading the ad fails with HTTP 404 or a business error, it deletes
 * that ad from the watchlist.
 */
package com.ebay.app.fragments;

import android.util.Log;

import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ReadAdRequest;

import org.apache.http.HttpStatus;

public class WatchListDetailsFragment extends AdDetailsFragment {
    
    @Override
    public void onResume() {
        super.onResume();
        // Pops back to the watch list fragment only when the dirty flag is set and a loaded ad is
        // not in an error state.
        if (isWatchListDirty() && currentAd != null && !currentAd.getErrorState()) {
            clearStackToFragment(WatchAdListFragment.class.getName());
        }
    }

    @Override
    protected boolean isWatchlist() {
        return true;
    }
    
    // When the ad no longer exists, remove it from the watchlist
    @Override
    public void onError(ReadAdRequest api) {
        super.onError(api);
        if (api.httpStatus == HttpStatus.SC_NOT_FOUND || api.getErrorCode() == ApiErrorCode.BizError) {
            Log.e(getClass().getSimpleName(), "watchlist ad " + api.getAdId() + " no longer exists: deleting from watchlist");
            removeAdFromWatchlist(false);
        }
    }

}
