/*
 * Shared base for ad list adapters. It keeps the ad list reference, a layout inflater and an
 * ImageCache built from the Activity, plus the load-more listener and dual-pane flag that
 * subclasses read while binding rows. Its adapter methods return empty defaults, so a subclass
 * must override them to show anything. shutdown stops image fetching and drops the cache, after
 * which subclasses see a null iCache.
 */
package com.ebay.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ebay.app.model.Ad;
import com.ebay.app.util.ImageCache;
import com.ebay.app.util.PairList;

import java.util.List;

public class BaseAdAdapter extends BaseAdapter {
    
	protected List<Ad> adList;
	protected LayoutInflater inflater;
    protected LoadMoreListener loadMoreListener;
    protected boolean isDualPane = false;
	protected Context context;
	protected ImageCache iCache;
	
	protected BaseAdAdapter(Activity context, List<Ad> adList) {
		this.context = context;
		this.adList = adList;
		iCache = new ImageCache(context, false);
		inflater = (LayoutInflater)context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
    
    public void setLoadMoreListener(LoadMoreListener listener){
        this.loadMoreListener = listener;
    }

	@Override
	public void finalize() throws Throwable {
	    Log.d(this.getClass().getSimpleName(), "finalize: clearImageFetching " + this);
		if (iCache != null) {
			iCache.clearImageFetching();
			iCache = null;
		}
	    super.finalize();
	}
    
	/**
	 * Call to free image cache resources.
	 */
    public void shutdown() {
        Log.d(this.getClass().getSimpleName(), "shutdown: clearImageFetching " + this);
        // Nulling the field turns later calls, including the finalize path, into no-ops.
        if (iCache != null) {
            iCache.clearImageFetching();
            iCache = null;
        }
    }

    /**
     * Only a PairList whose noPairsIndex for the position is -1 counts as a top ad.
     */
    public boolean isTopAd(int position) {
        return this.adList instanceof PairList && ((PairList)this.adList).noPairsIndex(position) == -1;
    }
	
}
