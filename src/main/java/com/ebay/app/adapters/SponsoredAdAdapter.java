package com.ebay.app.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ebay.app.externalads.DfpParamData;
import com.ebay.app.externalads.SponsoredAd;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * SponsoredAdAdapter manages showing ad positions throughout a list.
 * 
 * Subclasses implement {@link #isSponsoredAd(int)}, which determines whether a position
 * holds a sponsored ad. Results from the delegate are assumed not to take the
 * sponsored ad positions into account.
 */
public abstract class SponsoredAdAdapter extends BaseAdapter {
	/**
	 * Holds the real results. This base class only passes every call through to it.
	 */
	protected BaseAdAdapter delegate;
	/**
	 * Sorted, so headSet gives the ads before any position.
	 */
	protected TreeSet<Integer> sponsoredAdPositions;
	protected TreeSet<Integer> topAdPositions;
	/**
	 * Keyed by list position.
	 */
	protected SparseArray<SponsoredAd> sponsoredAds;
	protected Context context;
	protected DfpParamData dfpData;
	protected boolean showSponsoredFooterAd = false;
	protected boolean injectedSponsoredAdFooter = false;

	protected SponsoredAdAdapter(Context context, BaseAdAdapter delegate){
		this.context = context;
		this.delegate = delegate;
	}
	
	public SponsoredAdAdapter(Context context, BaseAdAdapter delegate,
							  TreeSet<Integer> sponsoredAdPositions,
							  TreeSet<Integer> topAdPositions,
							  SparseArray<SponsoredAd> sponsoredAds){
		this(context, delegate);
		this.sponsoredAdPositions = sponsoredAdPositions;
		this.topAdPositions = topAdPositions;
		this.sponsoredAds = sponsoredAds;

		// After this constructor the map is never null. The protected constructor leaves all three
		// collections null.
		if( this.sponsoredAds == null ) {
			this.sponsoredAds = new SparseArray<SponsoredAd>();
		}
	}

	public abstract boolean isSponsoredAd(int position);
	
	public TreeSet<Integer> getSponsoredAdPositions() {
		return sponsoredAdPositions;
	}
	
	public TreeSet<Integer> getTopAdPositions() {
		return topAdPositions;
	}
	
	public void setDfpParamData(DfpParamData dfpData) {
		this.dfpData = dfpData;
	}
	
	/**
	 * Forwards pause to every created ad. resume and destroy do the same.
	 */
	public void pause(){
		if( ( sponsoredAds != null ) ) {
			int count = sponsoredAds.size();

			for (int i = 0; i < count; i++) {
				sponsoredAds.valueAt(i).pause();
			}
		}
	}
	
	public void resume(){
		if( ( sponsoredAds != null ) ) {
			int count = sponsoredAds.size();

			for (int i = 0; i < count; i++) {
				sponsoredAds.valueAt(i).resume();
			}
		}
	}

    public void destroy(){
        if( ( sponsoredAds != null ) ) {
            int count = sponsoredAds.size();

            for (int i = 0; i < count; i++) {
                sponsoredAds.valueAt(i).destroy();
            }
			// After destroy the delegate is null, so the adapter must not be used again.
			delegate = null;
        }
    }

	public void setShowFooterAd(boolean show){
		showSponsoredFooterAd = show;
		// Turning the footer off also clears the injected flag, so getCount stops subtracting it.
		if(!show){
			injectedSponsoredAdFooter = false;
		}
		notifyDataSetChanged();
	}
	
	public Context getContext(){
		return context;
	}
	
	@Override
	public int getCount() {
		return delegate.getCount();
	}

	@Override
	public Object getItem(int position) {
		return delegate.getItem(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		return delegate.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return delegate.getViewTypeCount();
	}

	@Override
	public long getItemId(int position) {
		return delegate.getItemId(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return delegate.getView(position, convertView, parent);
	}
	
	// Returns the number of ads from the start of the result set to (not including this position)
	public int sponsoredAdCountAt(int position){
		// headSet excludes position itself. With ads at {3, 10}, position 10 gives 1.
		SortedSet<Integer> tillSet = sponsoredAdPositions.headSet(position);
		return tillSet.size();
	}
	
	// Returns the number of top ads from the start of the result set to (not including this position)
	protected int topAdCountAt(int position){
		SortedSet<Integer> tillSet = topAdPositions.headSet(position);
		return tillSet.size();
	}
	
	// Returns the last sponsored ad position before the last item, or -1 if there is none
	public int lastSponsoredAdPosition() {
		// The last row is excluded. An empty head set makes last() throw, which leaves -1.
		SortedSet<Integer> tillSet = sponsoredAdPositions.headSet(getCount()-1);
		int position = -1;
		try {
			position = tillSet.last();
		} catch(Exception e) { }

		return position;
	}
	
	// Returns the last position and the distance from the current ad position to its sponsored ad
	protected int[] lastSponsoredAdInfo(int position){
		// With ads at {3, 15}, position 20 gives {15, 5}. With no earlier ad it gives {-1, 0}.
		try {
			int lastAdInfo[] = new int[2];
			SortedSet<Integer> tillSet = sponsoredAdPositions.headSet(position);

			int numFromLastAd = position - tillSet.last();
			
			lastAdInfo[0] = tillSet.last().intValue();
			lastAdInfo[1] = numFromLastAd;
			return lastAdInfo;
		}catch(Exception e) { }
		return new int[]{ -1, 0 };
	}

	// Returns the last top position and the distance from the current ad position to its top ad
	protected int[] lastTopAdInfo(int position){
		try{
			int lastAdInfo[] = new int[2];
			SortedSet<Integer> tillSet = topAdPositions.headSet(position);

			int numFromLastAd = position - tillSet.last();

			lastAdInfo[0] = tillSet.last().intValue();
			lastAdInfo[1] = numFromLastAd;
			return lastAdInfo;
		}catch(Exception e){
			// With no earlier top ad, the distance is measured as if a top ad sat at -1.
			return new int[]{-1, position+1};
		}
	}

	// Allow clicks to be performed on top level view
    public void performClick(int position) {
        // Only positions that are recorded and have a created ad with a view get clicked.
        if (sponsoredAdPositions.contains(position)) {
			SponsoredAd ad = sponsoredAds.get(position);
			if (ad != null) {
				Log.d(this.getClass().getSimpleName(), "performClick: position " + position);
				View clicked = ad.getView();
				if (clicked != null) {
					clicked.performClick();
				}
			}
		}
    }
}
