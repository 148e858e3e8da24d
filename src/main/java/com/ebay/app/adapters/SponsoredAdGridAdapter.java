package com.ebay.app.adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.DfpConfig;
import com.ebay.app.externalads.DfpAd;
import com.ebay.app.externalads.SponsoredAd;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;

import java.util.HashMap;
import java.util.TreeSet;

/**
 * SponsoredAdGridAdapter manages showing sponsored ads and blank padding views throughout a grid.
 * Each sponsored ad takes a full row: the ad itself followed by a padding view.
 *
 * Keeps track of top ads from the delegate so that sponsored ads are placed relative to them.
 */
public class SponsoredAdGridAdapter extends SponsoredAdAdapter {
	// Views
	private static int SPONSORED_AD = 0;
	/**
	 * Offsets added to the delegate's view type count, so these types never clash with it.
	 */
	private static int SPONSORED_AD_ZERO_PAD = 1;
	private static int SPONSORED_AD_IS_LOADING = 2;
	private static int SPONSORED_AD_ZERO_PAD_IS_LOADING = 3;
	// Helper pointer/variables to cache how many single top rows we currently have seen so far
	private HashMap<Integer, Integer> numberOfSingleTopRows = new HashMap<Integer, Integer>();

	public SponsoredAdGridAdapter(Context context, AdGridAdapter adapter,
		TreeSet<Integer> sponsoredAdPositions,
		TreeSet<Integer> topAdPositions,
		SparseArray<SponsoredAd> sponsoredAds){
		super(context, adapter, sponsoredAdPositions, topAdPositions, sponsoredAds);
	}

	@Override
	public int getCount() {
		int delegateCount = delegate.getCount();
		// An even result count needs 2 footer positions, the ad and its padding. An odd one needs
		// 3, a filler tile to finish the last row first. For example, 7 results give 3.
		int numBlanksAtEnd = showSponsoredFooterAd? ( (delegateCount % 2 == 0) ? 2 : 3) : 0;

		// The footer ad, once injected, is already in sponsoredAdPositions and is counted
		// by numBlanksAtEnd, so leave it out here
		int footerBlankAd = injectedSponsoredAdFooter? 1 : 0;
		// Each sponsored ad adds two grid positions, itself and its padding. For example, 9
		// results with 3 ads and no footer give 15.
		int numBlanks = (sponsoredAdPositions.size() - footerBlankAd) * 2;

		return delegateCount + numBlanks + numBlanksAtEnd;
	}

	@Override
	public Object getItem(int position) {
		// Check if it is a blank view
		if(isSponsoredAd(position)) return null;
		// The position right after a sponsored ad is its padding view and has no item.
		if( (position > 0) && isSponsoredAd(position - 1) )  return null;
		// Return true item
		else return delegate.getItem(getRealPosition(position));
	}

	@Override
	public long getItemId(int position) {
		// Blank positions have no delegate id, so the grid position is used for all.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Extra view types for sponsored ads, their padding views and their loading states
		return delegate.getViewTypeCount() + 5;
	}

	@Override
	public int getItemViewType(int position) {
		// Sponsored Ad
		if(isSponsoredAd(position)){
			SponsoredAd ad =  sponsoredAds.get(position);
			// In placeholder mode an unloaded ad counts as loaded, so the view type changes when
			// the ad finishes loading.
			if( ( ( ad != null ) && ad.isLoaded() ) || StateUtils.getUseDfpPlaceholders() ) {
				return delegate.getViewTypeCount() + SPONSORED_AD;
			} else {
				return delegate.getViewTypeCount() + SPONSORED_AD_IS_LOADING;
			}
		}else if(position > 0 && isSponsoredAd(position-1)){
			// Padding after sponsored ad
			SponsoredAd ad =  sponsoredAds.get(position-1);
			if( ( ( ad != null ) && ad.isLoaded() ) || StateUtils.getUseDfpPlaceholders() ) {
				return delegate.getViewTypeCount() + SPONSORED_AD_ZERO_PAD;
			} else {
				return delegate.getViewTypeCount() + SPONSORED_AD_ZERO_PAD_IS_LOADING;
			}
		} else {
			// Normal Results
			return delegate.getItemViewType(getRealPosition(position));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView;
		if( isSponsoredAd(position)) {

			// The footer ad sits at count-2, followed by its padding. Marking it injected stops
			// getCount from counting it twice.
			if(showSponsoredFooterAd && (position == getCount() - 2)){
				injectedSponsoredAdFooter = true;
			}
			// Once recorded, the position stays sponsored and shifts all later real positions by
			// two.
			sponsoredAdPositions.add(position);
			SponsoredAd ad = sponsoredAds.get(position);

			if( (ad != null) && (ad.getView() != null) ) {
				if( !ad.isLoaded() && !StateUtils.getUseDfpPlaceholders() ) {
					// Hide the ad until it has loaded
					retView = new View( context );
					retView.setLayoutParams( new AbsListView.LayoutParams( 0, 0 ) );
				} else {
					// Re-lays out the ad when the grid width has changed, for example after
					// rotation.
					if(ad.getGridWidth() != parent.getWidth()){
						((DfpAd)ad).setGridLayoutParams(context, ad.getView(), DfpConfig.getInstance().DFP_AD_GRID_AD_SIZE, parent.getWidth());
					}
					retView =  ad.getView();
				}
			} else {
                // First time at this position: create the ad and register this adapter with it.
                ad = new DfpAd( context, SponsoredAd.PlacementType.GridSearchResult,
                        position, dfpData );

                ((DfpAd) ad).setSponsoredAdAdapter(this);
				((DfpAd) ad).setGridWidth(parent.getWidth());

				Log.d(this.getClass().getSimpleName(), "isSponsoredAd: " + ad.toString());
                sponsoredAds.put(position, ad);

				// Asks the list to re-query view types and counts, since the map now holds this
				// ad.
				notifyDataSetChanged();
				retView = ad.getView();
				if( !StateUtils.getUseDfpPlaceholders() ) {
					retView = new View( context );
					retView.setLayoutParams( new AbsListView.LayoutParams( 0, 0 ) );
				}
			}
		}else if(showSponsoredFooterAd && ((delegate.getCount() % 2) != 0) && (position == getCount() - 3)){
			// Filler tile completing the last row of results
			retView = new View(context);
			// A square tile half the grid width fills the empty second column of the last row.
			int side = (parent.getWidth()/2);
			retView.setLayoutParams(new AbsListView.LayoutParams(side, side));
			retView.setBackgroundResource(R.drawable.grid_tile);
		}else if( (position > 0 ) && (isSponsoredAd(position-1)) ){
			// Padding view next to a sponsored ad
			SponsoredAd ad = sponsoredAds.get(position-1);

			retView = new View(context );
			int height = 0;
			//sets height to zero, if dfp is not loaded
			if(ad.isLoaded() || StateUtils.getUseDfpPlaceholders()) {
				// The ad size height is scaled by display density. For example, 250 at density 2.0
				// gives 500 px.
				float dpi = context.getResources().getDisplayMetrics().density;
				int heightInPx = DfpAd.getAdSize( SponsoredAd.PlacementType.GridSearchResult ).getHeight();
				height = Math.round(heightInPx * dpi);
			}
			retView.setLayoutParams(new AbsListView.LayoutParams( 0, height ));
		}else{
			// Real positions exclude the two blank positions of every earlier sponsored ad.
			retView = delegate.getView(getRealPosition(position), convertView, parent);
		}
		return retView;
	}

	@Override
	public boolean isSponsoredAd(int position){
		boolean isPosition = true;

		// When gallery ads are off or Play services are unavailable, no position is sponsored.
		if( AppConfig.getInstance().isSHOW_DFP_GALLERY_ADS() &&
			AppHelper.isGooglePlayServicesOk() ) {

			// Positions already holding a sponsored ad, and the footer ad position, stay sponsored
			if( !sponsoredAdPositions.contains(position) && !( showSponsoredFooterAd && (position == getCount() - 2) ) ) {
				int adCount = sponsoredAdCountAt(position);

			    int[] lastTopAdInfo = lastTopAdInfo(position);
				int lastTopAdPosition = lastTopAdInfo[0];
			    int numberFromLastTopAd = lastTopAdInfo[1];

			    // numberFromLastAd - 1 because left and right side count as one tile.
			    // If on right hand side, left side will be even. If on left side, neighbor will be odd
			    if(lastTopAdPosition % 2 == 0){
				    numberFromLastTopAd--;
			    }

				int[] lastSponsoredAdInfo = lastSponsoredAdInfo( position );
				int lastSponsoredAdPosition = lastSponsoredAdInfo[0];
				int numberFromLastSponsoredAd = lastSponsoredAdInfo[1];

				// A sponsored ad placed in front of a top ad keeps this position sponsored
				if( ((numberFromLastSponsoredAd - 2) != 10) ||
					(numberFromLastTopAd < 10) ||
					( lastSponsoredAdPosition <= lastTopAdPosition ) ){
					// An AdSense ad in the delegate takes two positions. The cast relies on the
					// constructor taking an AdGridAdapter.
					int adSenseOffset = ((AdGridAdapter) delegate).isShowingAdSenseAd() ? 2 : 0;

					// Check for top ad with adCount fix of offset
					int sponsoredAdsVisualOffset = adCount * 2;
					int topAdVisualOffsetAssistant = numberPrecedingOfRowsWithOnlyOneTopAd(position, adCount);
					// Maps the grid position to a delegate index by removing sponsored tiles,
					// single-top-ad rows and the AdSense offset. Matches are added to
					// topAdPositions, a set, so repeated calls add nothing new.
					int topAdsWithoutTopTile = position - sponsoredAdsVisualOffset - topAdVisualOffsetAssistant - adSenseOffset;
					if(delegate.isTopAd(topAdsWithoutTopTile)) {
						topAdPositions.add(position);
					}

					// With a top ad at odd position 5, position 16 has distance 11, minus 1 is 10,
					// so it is sponsored. With a top ad at even position 4, distance 12 is first
					// reduced to 11.
					isPosition = (numberFromLastTopAd - 1) == 10;
				}
			}
		} else {
			isPosition = false;
		}

		return isPosition;
	}

	/**
	 * Counts the rows in the delegate before the given position that hold exactly one top ad.
	 * Results are cached per position.
	 *
	 * @param position the current position in the list that is being checked for Top Ad/Sponsored Ad
	 * @param sponsoredAdsSeen the number of sponsored ads before this position
	 * @return the number of preceding rows with only one top ad
	 */
	private int numberPrecedingOfRowsWithOnlyOneTopAd(int position, int sponsoredAdsSeen){
		int cnt = 0;
		// The cache is keyed by grid position only and is never cleared in this class.
		if(numberOfSingleTopRows.get(position) != null){
			cnt = numberOfSingleTopRows.get(position);
		} else {
			// Walks delegate pairs (i, i+1) up to the position minus sponsored tiles. Position 10
			// with 1 ad seen checks pairs up to (6, 7).
			for( int i = 0; i < ( position - sponsoredAdsSeen * 2 ); i += 2 ) {
				// Note: This is not a view position count. This is in the delegate list count.
				boolean leftADInDelegate = delegate.isTopAd( i );
				boolean rightADInDelegate = delegate.isTopAd( i + 1 );

				// A row counts when exactly one of its two tiles is a top ad.
				if( ( ( leftADInDelegate && !rightADInDelegate ) || ( rightADInDelegate && !leftADInDelegate ) ) ) {
					cnt++;
				}
			}

			numberOfSingleTopRows.put(position, cnt);
		}

		return cnt;
	}

	/**
	 * @return the position in the delegate's result set
	 */
	private int getRealPosition(int position) {
		// offset by numBlanks to account for blank views representing ads
		int numBlanks = sponsoredAdCountAt(position) * 2;
		// With one sponsored ad at 3, grid position 6 maps to delegate position 4.
		return position - numBlanks;
	}
}
