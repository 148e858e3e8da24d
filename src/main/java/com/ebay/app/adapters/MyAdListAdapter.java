package com.ebay.app.adapters;

import android.app.Activity;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.Ad;

import java.util.List;

/**
 * ListAdapter for the current user's ads
 */
public class MyAdListAdapter extends AdListAdapter {

    /**
     * constructor
     *
     * @param context  Context for view
     * @param ads      List of ads to display
     * @param dualPane whether or not the app is in dualPane mode.
     */
    public MyAdListAdapter(Activity context, List<Ad> ads, boolean dualPane, boolean showPrice, boolean showPopupMenu, boolean showStats) {
        // The flags are set after super, so they override whatever the base constructor assigns.
        super(context, ads, dualPane);

        showRank = AppConfig.getInstance().SHOW_AD_RANK_IN_MYADS;
        showVisits = AppConfig.getInstance().SHOW_AD_VISITS_IN_MYADS;
        showReplies = AppConfig.getInstance().SHOW_AD_REPLIES_IN_MYADS;
        showPageNumber = AppConfig.getInstance().SHOW_AD_PAGE_NUMBER_IN_MYADS;
        showWatchlistCount = AppConfig.getInstance().SHOW_AD_WATCHLIST_COUNT_IN_MYADS;
        // Status is always shown for the user's own ads. The other flags come from AppConfig or
        // the caller.
        showStatus = true;
        showFeatures = AppConfig.getInstance().SHOW_AD_FEATURES_IN_MYADS;

        this.showPrice = showPrice;
        this.showPopupMenu = showPopupMenu;
        this.showStats = showStats;
    }
}
