/*
 * Wraps an ad list adapter and interleaves sponsored-ad rows into it. isSponsoredAd decides
 * whether a list position is an ad row, getRealPosition maps other rows back to the wrapped
 * adapter, and getView builds and caches a DfpAd per ad position. Ad positions, top-ad positions
 * and the ad cache are shared with the superclass and grow as rows are queried. As a result,
 * getCount and later isSponsoredAd answers depend on which rows have already been shown.
 */
package com.ebay.app.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ebay.app.config.AppConfig;
import com.ebay.app.externalads.DfpAd;
import com.ebay.app.externalads.SponsoredAd;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;

import java.util.TreeSet;

/**
 * The ListAdapter for a list of Ads which potentially have Sponsored Ads. Use
 * isSponsoredAd() on it to determine if the ad is a Sponsored ad or not.
 *
 */
public class SponsoredAdListAdapter extends SponsoredAdAdapter {

    public SponsoredAdListAdapter(Context context, AdListAdapter realAdapter,
                                     TreeSet<Integer> sponsoredAdPositions, TreeSet<Integer> topAdPositions,
                                     SparseArray<SponsoredAd> sponsoredAds) {
        super(context,realAdapter, sponsoredAdPositions, topAdPositions, sponsoredAds);
    }

    public int getCount() {
        int sponsoredAdsSize = 0;
        int trueCount = delegate.getCount();

        int offset = 0;
        if (showSponsoredFooterAd) {
            offset = 1;
        }
        // The footer row is counted once whether or not it has been recorded. Before injection, 2
        // recorded positions give 2 - 0 + 1 = 3. After getView records the footer, there are 3
        // positions and 3 - 1 + 1 = 3.
        sponsoredAdsSize = sponsoredAdPositions.size() - ((injectedSponsoredAdFooter) ? 1 : 0) + offset;

        return trueCount + sponsoredAdsSize;
    }

    public Object getItem(int position) {
        // Ad rows have no backing item, so they return null.
        return isSponsoredAd(position) ? null : delegate.getItem(getRealPosition(position));
    }

    public long getItemId(int position) {
        // The id is the list position itself, not an id from the wrapped adapter.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One extra view type is reserved for ad rows.
        return delegate.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Ad rows use the index just past the wrapped adapter's own view types.
        return isSponsoredAd(position) ? delegate.getViewTypeCount() : delegate.getItemViewType(getRealPosition(position));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // For an ad row, the ad's view is shown once it is loaded or when placeholders are in use;
        // otherwise an empty row is returned.
        boolean usePlaceholders = StateUtils.getUseDfpPlaceholders();
        if(isSponsoredAd(position)) {
            if (showSponsoredFooterAd && (position == getCount() - 1)) {
                // Marking the footer as injected stops getCount from counting it twice once its
                // position is recorded below.
                injectedSponsoredAdFooter = true;
            }
            // Recording the position lets later isSponsoredAd calls return true at once and adds
            // the row to getCount.
            sponsoredAdPositions.add(position);

            SponsoredAd sponsoredAd = sponsoredAds.get(position);
            if(sponsoredAd != null && sponsoredAd.getView() != null) {
                if(sponsoredAd.isLoaded()||usePlaceholders) {
                    return sponsoredAd.getView();
                } else {
                    return getEmptyView();
                }
            } else {
                DfpAd ad = new DfpAd(context, SponsoredAd.PlacementType.ListSearchResult, position, dfpData);
                ad.setSponsoredAdAdapter(this);
                final View view = ad.getView();

                // The new ad is cached by list position, so later calls reuse its view instead of
                // creating another one.
                sponsoredAds.put(position, ad);
                notifyDataSetChanged();

                if(usePlaceholders) {
                    return view;
                } else {
                    return getEmptyView();
                }
            }
        }

        return delegate.getView(getRealPosition(position), convertView, parent);
    }

    private View getEmptyView() {
        View view = new View(context);
        // A zero-height row keeps the ad's slot in the list without showing anything.
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return view;
    }

    public boolean isSponsoredAd(int position) {
        boolean sponsoredAd = false;

        // When DFP search ads are off or Play Services are unavailable, every row is treated as a
        // normal ad.
        if(AppConfig.getInstance().isSHOW_DFP_SRP_ADS() && AppHelper.isGooglePlayServicesOk()) {
            if(sponsoredAdPositions.contains(position) || (showSponsoredFooterAd && (position == getCount() - 1))) {
                return true;
            }
            int sponsoredAdCount = sponsoredAdCountAt(position);
            int lastTopAd[] = lastTopAdInfo(position);
            int distToLastTopAd = lastTopAd[1];

            int lastSponsoredAd[] = lastSponsoredAdInfo(position);
            int distToLastSponsoredAd = lastSponsoredAd[1];

            // An ad goes here when the last Sponsored Ad is 10 ads back and came after the last Top Ad.
            if(distToLastSponsoredAd - 1 == 10 && distToLastTopAd >=10&&lastSponsoredAd[0]>lastTopAd[0]) {
                // The ad is placed when the second element from lastSponsoredAdInfo is 11, the
                // top-ad distance is at least 10, and the sponsored entry's first element is
                // larger than the top-ad entry's first element.
                sponsoredAd = true;
            } else if(delegate.isTopAd(position - sponsoredAdCount)) {
                // This query also records top-ad positions, so calling isSponsoredAd changes
                // shared state.
                topAdPositions.add(position);
                sponsoredAd = (distToLastTopAd - 1 == 10);
            } else {
                // And then the traditional every 10 ads
                sponsoredAd = (distToLastTopAd - 1 == 10);
            }

        }
        return sponsoredAd;
    }

    /**
     * The position in the wrapped adapter
     */
    private int getRealPosition(int position) {
        int sponsoredAdCount = sponsoredAdCountAt(position);
        // For example, position 12 with a count of 1 maps to row 11 of the wrapped adapter.
        int realPosition =  position - sponsoredAdCount ;
        return realPosition;
    }
}
