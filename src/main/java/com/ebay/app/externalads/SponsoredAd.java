/*
 * Holds what every sponsored ad shares, while a subclass builds the view and brackets its load
 * with startLoading and endLoading. isLoaded is only read here and only a subclass can change it.
 * eventCallback and adapter are the ad's listeners until destroy drops both, so any later event
 * must find them null. Placement and list position are fixed at construction; grid width can be
 * set later.
 */
package com.ebay.app.externalads;

import android.content.Context;
import android.view.View;

import com.ebay.app.adapters.SponsoredAdAdapter;

/**
 * Base of the sponsored (third party) ads shown among the results: where the ad is placed,
 * its view, whether it has loaded, how long loading took, and who hears about its events.
 */
public abstract class SponsoredAd {

    public enum PlacementType {
        ListSearchResult,
        GridSearchResult,
        ZeroSearchResult,
        Watchlist,
        Interstitial
    }

    /**
     * Told when the ad has loaded, failed to load, opened or closed.
     */
    public interface EventCallback {
        public void onLoaded(SponsoredAd sponsoredAd);

        public void onError(SponsoredAd sponsoredAd);

        public void onOpened(SponsoredAd sponsoredAd);

        public void onClosed(SponsoredAd sponsoredAd);
    }

    protected Context context;
    protected PlacementType placementType;
    /**
     * Position of the ad in its list; only list and grid ads have one.
     */
    protected int listPosition;
    protected int gridWidth;
    protected View displayView;
    protected boolean isLoaded = false;
    protected EventCallback eventCallback;
    protected SponsoredAdAdapter adapter;

    /**
     * Both start at 0, so getLoadingTime only means something once startLoading and then
     * endLoading have run.
     */
    private long loadStartTime;
    private long loadEndTime;

    public SponsoredAd(Context context, PlacementType placementType) {
        this.context = context;
        this.placementType = placementType;
    }

    /**
     * The two-argument constructor leaves listPosition at 0, so a 0 from a non-list ad does not
     * mean the first row.
     */
    public SponsoredAd(Context context, PlacementType placementType, int listPosition) {
        this(context, placementType);
        this.listPosition = listPosition;
    }

    /**
     * The view showing the ad; built on first call.
     */
    public abstract View getView();

    public void pause() {
    }

    public void resume() {
    }

    /**
     * After destroy the ad reports to nobody.
     */
    public void destroy() {
        // Subclasses must check both for null before use, since they are null before being set as
        // well as after destroy.
        eventCallback = null;
        adapter = null;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public void setSponsoredAdAdapter(SponsoredAdAdapter adapter) {
        this.adapter = adapter;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
    }

    protected void startLoading() {
        loadStartTime = System.currentTimeMillis();
    }

    protected void endLoading() {
        loadEndTime = System.currentTimeMillis();
    }

    /**
     * Milliseconds from startLoading to endLoading.
     */
    protected long getLoadingTime() {
        // For example, a start at 1000 ms and an end at 1250 ms give 250. If endLoading has not
        // run since the last start, the result is negative.
        return loadEndTime - loadStartTime;
    }
}
