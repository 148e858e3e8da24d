/*
 * Binds a list of Ad objects to recycled ad_list_row views. getView reuses an AdHolder kept in
 * each row's tag, then fills in the title, a relative or formatted date, the location, and a price
 * string chosen from price type, value and currency. It also sets optional status and stats,
 * feature banners, and the thumbnail through the inherited image cache. The show* fields decide
 * which parts appear and are read on every bind, so a change takes effect when rows are next
 * bound. Taps on the arrow go to showPopupMenu, and taps on the promote button go through
 * promoteAd to the AdListPopupListener.
 */
package com.ebay.app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.Ad;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.util.PairList;
import com.ebay.app.util.Utils;

import java.util.HashSet;
import java.util.List;

/**
 * Adapter class for the ad list.
 */
@SuppressLint("NewApi")
public class AdListAdapter extends BaseAdAdapter{
	
	/**
	 * Index of the row that shows the arrow in dual-pane mode without the popup menu; -1 means no
	 * row is selected.
	 */
	private int selected = -1;
    /**
     * Ad whose popup was last requested; showPopupMenu sets it.
     */
    protected Ad popupAd;
    /**
     * Display switches read during each bind; changing one only affects rows bound afterwards.
     */
    protected boolean showRank = false;
    protected boolean showVisits = false;
    protected boolean showReplies = false;
    protected boolean showPageNumber = false;
    protected boolean showWatchlistCount = false;
    protected boolean showPrice = true;
    protected boolean showFeatures = true;
    protected boolean showPopupMenu = false;
    protected boolean showStatus = false;
    protected boolean showStats = false;
    /**
     * When true, the stats divider and arrow show even when no stat is enabled.
     */
    protected boolean explicitlyShowArrowIndicator = false;
    protected AdListPopupListener popupListener;
    /**
     * Localized labels for recent dates, loaded once; daysAgo is a format string that is filled
     * with the day count.
     */
    private String today, daysAgo, dayAgo;
    /**
     * Captured once at construction from Utils.millisInToday; every date threshold in getView is
     * an offset from this value, and it is not refreshed while the adapter lives.
     */
    private long todayInMillis;
	
	
	/**
	 * Keeps the list reference given, through the base class, and caches the date labels so
	 * getView does not look them up per row.
	 */
	public AdListAdapter(Activity context, List<Ad> adList, boolean dualpane) {		
		super(context, adList);
        isDualPane = dualpane;
        today = context.getString(R.string.today);
        daysAgo = context.getString(R.string.daysAgo);
        dayAgo = context.getString(R.string.dayAgo);
        todayInMillis = Utils.millisInToday();
	}

    /**
     * Variant for a PairList, which isTopAd depends on; it also sets whether the status label is
     * shown.
     */
    public AdListAdapter(Activity context, PairList<Ad> adList, boolean dualpane, boolean showStatus) {
        this(context, adList, dualpane);
        this.showStatus = showStatus;
    }

    @Override
    public boolean isTopAd(int position) {
        // True only when the list is a PairList whose noPairsIndex for this position is -1; any
        // other list type yields false.
        return this.adList instanceof PairList && ((PairList)this.adList).noPairsIndex(position) == -1;
    }

    public void setPopupListener(AdListPopupListener listener) {
        this.popupListener = listener;
    }
    
    public void setSelected(int i){
    	selected = i;
    }
    
    public int getSelected() {
    	return selected;
    }

    public void setExplicitlyShowArrowIndicator(boolean explicitlyShowArrowIndicator){
        this.explicitlyShowArrowIndicator = explicitlyShowArrowIndicator;
    }

	@Override
	public int getCount() {
		// A null list counts as empty.
		return adList != null?adList.size():0;
	}

    public void clearList(){
		// Empties the list object in place, so the list the caller passed in is cleared too, then
		// redraws.
		if(adList!=null){
			adList.clear();
			notifyDataSetChanged();
		}
	}


	@Override
	public Object getItem(int position) {
		return adList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when ads are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AdHolder holder;
        // Requests more data when the fifth row from the end is bound, e.g. with 20 ads this fires
        // at position 15. Only that exact position triggers it, so lists of fewer than five ads
        // never do, and rebinding that row fires it again.
        if(loadMoreListener != null && position == (adList.size() - 5)){
            loadMoreListener.onLoadMore();
        }

        // Inflate a fresh row when there is nothing to recycle or the recycled view carries no
        // AdHolder tag.
        if (convertView == null || convertView.getTag() == null) {
        	if(convertView != null) {
        		Log.d(getClass().getSimpleName(), "convertView.getgetClass().getSimpleName()() was unexpectedly null.");
        	}
        	convertView = inflater.inflate(R.layout.ad_list_row, parent, false);
            holder = new AdHolder();
            holder.title = (TextView) convertView.findViewById(R.id.ad_title);
            holder.image = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.city = (TextView) convertView.findViewById(R.id.ad_city);
            holder.adRank = (TextView) convertView.findViewById(R.id.rank_count);
            holder.rankLayout = (ViewGroup)convertView.findViewById(R.id.rankLayout);
            holder.pageNumber = (TextView) convertView.findViewById(R.id.page_number);
            holder.pageNumberLayout = (ViewGroup)convertView.findViewById(R.id.pageNumberLayout);
            holder.visitCount = (TextView) convertView.findViewById(R.id.visit_count);
            holder.viewsLayout = (ViewGroup)convertView.findViewById(R.id.viewCountLayout);
            holder.replyCount = (TextView) convertView.findViewById(R.id.reply_count);
            holder.repliesLayout = (ViewGroup)convertView.findViewById(R.id.replyCountLayout);
            holder.watchlistCount = (TextView) convertView.findViewById(R.id.watchlist_count);
            holder.watchlistLayout = (ViewGroup)convertView.findViewById(R.id.watchlistCountLayout);
            holder.price = (TextView) convertView.findViewById(R.id.ad_price);
            holder.date = (TextView) convertView.findViewById(R.id.postDate);
            holder.status = (TextView) convertView.findViewById(R.id.adStatus);
            holder.arrowPadding = (ViewGroup) convertView.findViewById(R.id.arrowPadding);
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            holder.diagonalBanner = (ImageView) convertView.findViewById(R.id.diagonal_banner);
            holder.topad_big = (TextView) convertView.findViewById(R.id.topad_big);
            holder.topad_small = convertView.findViewById(R.id.topad_small);
            holder.adStatsLayout = (ViewGroup) convertView.findViewById(R.id.adStatsLayout);
            holder.statsDivider = (ImageView) convertView.findViewById(R.id.stats_top_divider);
            holder.statsArrow = (ImageView) convertView.findViewById(R.id.stats_arrow);
            holder.promoteButton = (Button)convertView.findViewById(R.id.promote_ad_button);

            // Caching the holder in the tag avoids repeating these findViewById lookups when the
            // row is recycled.
            convertView.setTag(holder);
        } else {
        	holder = (AdHolder) convertView.getTag();
        }

        final Ad adDetail = adList.get(position);
        if (adDetail != null) {
            // In dual pane the arrow marks the selected row; INVISIBLE keeps its space on the
            // other rows.
            if (isDualPane && !showPopupMenu){
            	holder.arrow.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
            }
            // With the popup menu on, the arrow becomes an overflow icon, and a tap on either the
            // icon or its padding container opens the menu.
            if(showPopupMenu){
                holder.arrow.setImageResource(R.drawable.ic_action_overflow);
                holder.arrow.setVisibility(View.VISIBLE);
                // Final copy so the anonymous listeners can capture the holder.
                final AdHolder clickHolder = holder;
                holder.arrowPadding.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(adDetail, clickHolder);
                    }
                });
                holder.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupMenu(adDetail, clickHolder);
                    }
                });
            }
            else if (!isDualPane){
                holder.arrow.setVisibility(View.GONE);
            }

            holder.position = position;

            // Deal with any HTML in the title

            try {
                // Html.fromHtml decodes tags and entities, and toString drops the styling, leaving
                // plain text; if parsing throws, the raw title is shown instead.
                holder.title.setText(Html.fromHtml(adDetail.getTitle()).toString(), TextView.BufferType.SPANNABLE);
            }
            catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "error rendering ad title in HTML (ad id " + adDetail.getId() + ")");
                holder.title.setText(adDetail.getTitle());
            }

            // An empty start date hides the date entirely; otherwise the post age is sorted into
            // day buckets.
            if (!"".equals(adDetail.getStartDateTime())) {
                holder.date.setVisibility(View.VISIBLE);
                long timeDiff = adDetail.getPostAge();
                // An age below todayInMillis counts as today, and each further 86400000 ms adds
                // one day. Example: with todayInMillis 36000000 and an age of 100000000, the age
                // is not below 36000000 but is below 122400000, so dayAgo is shown. Beyond three
                // days the formatted post date is used when one is known; otherwise the date is
                // INVISIBLE, keeping its space.
                if(timeDiff < todayInMillis){	// today
                	holder.date.setText(today);
                }
                else if(timeDiff <todayInMillis+86400000l){ // 1 day ago
                	holder.date.setText(dayAgo);
                }
                else if(timeDiff <todayInMillis+(86400000l*2)){ // 2 days ago
                	holder.date.setText(String.format(daysAgo, "2"));
                }
                else if(timeDiff <todayInMillis+(86400000l*3)){ // 3 days ago
                	holder.date.setText(String.format(daysAgo, "3"));
                }
                else if (adDetail.getPostDateInMillis() > 0){
                	holder.date.setText(adDetail.getFormattedDateTime(AppConfig.getInstance().DATE_FORMAT));
                }
                else {
                    holder.date.setVisibility(View.INVISIBLE);
                }
            }
            else {
                holder.date.setVisibility(View.GONE);
            }
            String address = adDetail.getBestLocalizedLocation();
            holder.city.setText(address);

            // The price text comes from the first of these cases that matches: empty specified
            // amount, non-empty value, a type other than FREE, then FREE.
            if(showPrice){
                StringBuilder priceText = new StringBuilder();

                String priceType = adDetail.getPriceType();
                String price = adDetail.getPriceValue();
                String currencyCode;
                // A missing currency code falls back to the default supported currency.
                if(adDetail.getCurrencyCode() != null){
                    currencyCode = adDetail.getCurrencyCode();
                }
                else{
                    currencyCode = SupportedCurrency.getDefaultCurrencyCode();
                }

                // A specified amount with an empty value shows the please-contact text.
                if (priceType != null && price != null && priceType.equalsIgnoreCase("SPECIFIED_AMOUNT") && price.equals(""))
                {
                    priceText.append(context.getString(R.string.PleaseContact));
                    holder.price.setVisibility(View.VISIBLE);
                }
                else if(price != null && !price.equals("")){
                    if (currencyCode != null && !currencyCode.equals("") && !price.equals("")) {
                        if (price.equals("0")){
                            if (priceType != null && priceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                                priceText.append(context.getString(R.string.PleaseContact));
                            }
                            else {
                                priceText.append(context.getString(R.string.Free));
                            }
                        }
                        else {
                            // Fills AdapterAmountFormat with the currency symbol, the value from
                            // Utils.getCurrencyConverted and the code; a PLEASE_CONTACT type then
                            // appends the contact text after a space.
                            price = context.getString(R.string.AdapterAmountFormat, SupportedCurrency.convertCurrencyCodeToSymbol(currencyCode), Utils.getCurrencyConverted(price), currencyCode);
                            priceText.append(price);

                            if (priceType != null && priceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                                priceText.append(" ").append(context.getString(R.string.PleaseContact));
                            }
                        }

                        holder.price.setVisibility(View.VISIBLE);
                    }
                }
                else if(priceType == null || !priceType.equals("FREE")){
                    if(priceType != null){
                        price = priceType.toLowerCase();
                        if (price.equalsIgnoreCase("PLEASE_CONTACT")){
                            price = context.getString(R.string.PleaseContact);
                        }
                        else if (price.equalsIgnoreCase("SWAP_TRADE")){
                            price = context.getString(R.string.SwapTrade);
                        }
                        priceText.append(price);
                        holder.price.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.price.setVisibility(View.GONE);
                    }
                }
                else {
                    price = context.getString(R.string.Free);
                    priceText.append(price);
                    holder.price.setVisibility(View.VISIBLE);
                }
                holder.price.setText(priceText.toString());
            }
            else {
                holder.price.setVisibility(View.GONE);
            }

            if(showStatus){
                // The label is picked by the status enum's ordinal, so R.array.AdStatusNames must
                // list names in the same order as the enum constants.
                String statusText = context.getResources().getStringArray(R.array.AdStatusNames)[adDetail.getStatus().ordinal()];
                holder.status.setText(statusText);
                holder.status.setVisibility(View.VISIBLE);
            }
            else{
                holder.status.setVisibility(View.GONE);
            }

            // The stats area needs showStats plus at least one of rank, visits, page number or
            // watchlist; showReplies alone does not count.
            boolean hasStats = showRank||showVisits||showPageNumber||showWatchlistCount;
            if(hasStats && showStats){
                holder.adStatsLayout.setVisibility(View.VISIBLE);
                // The promote button appears only when the config both supports promotion and
                // shows promote buttons. It is enabled only for active ads, and a click goes
                // through promoteAd to the listener.
                boolean showPromoteButtons = AppConfig.getInstance().SUPPORTS_PROMOTE_AD && AppConfig.getInstance().SHOW_PROMOTE_BUTTONS;
                holder.promoteButton.setVisibility(showPromoteButtons?View.VISIBLE:View.GONE);
                holder.promoteButton.setEnabled(adDetail.isActive());
                holder.promoteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        promoteAd(adDetail);
                    }
                });

                // Each stat cell is filled when its flag is set and collapsed otherwise.
                if(showRank){
                    holder.adRank.setText(adDetail.getDisplayAdRank());
                }
                else{
                    holder.rankLayout.setVisibility(View.GONE);
                }

                if(showPageNumber){
                    holder.pageNumber.setText(adDetail.getDisplayAdPageNumber());
                }
                else{
                    holder.pageNumberLayout.setVisibility(View.GONE);
                }

                if(showVisits){
                    holder.visitCount.setText(adDetail.getDisplayAdViewCount());
                }
                else{
                    holder.viewsLayout.setVisibility(View.GONE);
                }

                if(showReplies){
                    holder.replyCount.setText(adDetail.getDisplayAdReplyCount());
                }
                else{
                    holder.repliesLayout.setVisibility(View.GONE);
                }

                if(showWatchlistCount){
                    holder.watchlistCount.setText(adDetail.getDisplayAdWatchlistCount());
                }
                else{
                    holder.watchlistLayout.setVisibility(View.GONE);
                }
            }
            else{
                holder.adStatsLayout.setVisibility(View.GONE);
            }

            // The divider and arrow follow hasStats or the explicit flag, not showStats.
            if(hasStats||explicitlyShowArrowIndicator){
                holder.statsDivider.setVisibility(View.VISIBLE);
                holder.statsArrow.setVisibility(View.VISIBLE);
            }
            else{
                holder.statsDivider.setVisibility(View.GONE);
                holder.statsArrow.setVisibility(View.GONE);
            }

            // Highlight ad features
            if(AppConfig.getInstance().SHOW_AD_FEATURES && showFeatures) { // Master switch for diagonal banners & ad highlighting.
                HashSet<String> activeFeatures = adDetail.getActiveFeatures();

                convertView.setBackgroundResource(R.drawable.ad_list_item);
                holder.diagonalBanner.setVisibility(View.GONE);
                holder.topad_big.setVisibility(View.GONE);
                holder.topad_small.setVisibility(View.GONE);
                List<Ad> adList_ = adList;

                if (activeFeatures != null && activeFeatures.contains("AD_GP_TOP_AD")) {

                    if (AppConfig.getInstance().USE_DIAGONAL_BANNER_FOR_TOPAD) {
                        holder.diagonalBanner.setVisibility(View.VISIBLE);
                        holder.diagonalBanner.setImageDrawable(context.getResources().getDrawable(R.drawable.urgent_banner) );
                    }

                    // Top-ad headers are skipped for MyAdListAdapter rows.
                    if (!( this instanceof MyAdListAdapter) ) {   // Explicitly avoid this logic if this is a MyAdListAdapter list

                        // A run of consecutive top ads gets the big header on its first row and
                        // the small marker on its last. Example: if positions 3, 4 and 5 are top
                        // ads, 3 shows topad_big, 5 shows topad_small and 4 shows neither; a lone
                        // top ad shows both.
                        if (position == 0) {
                            holder.topad_big.setVisibility(View.VISIBLE);
                        } else if (position > 0) {
                            if (adList_.get(position-1).getActiveFeatures() == null || !adList_.get(position-1).getActiveFeatures().contains("AD_GP_TOP_AD")) {
                                holder.topad_big.setVisibility(View.VISIBLE);
                            }
                        }

                        if (position == adList_.size()-1) {
                            holder.topad_small.setVisibility(View.VISIBLE);
                        } else if (position < (adList_.size()-1)) {
                            if (adList_.get(position+1).getActiveFeatures() == null || !adList_.get(position+1).getActiveFeatures().contains("AD_GP_TOP_AD")) {
                                holder.topad_small.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // Highlight replaces the background that was set above.
                if (activeFeatures != null && activeFeatures.contains("AD_HIGHLIGHT")) {
                    Log.d(getClass().getSimpleName(), "AD_HIGHLIGHT: '" + adDetail.getTitle() + "'");
                    convertView.setBackgroundResource(R.drawable.ad_list_item_highlight);
                }

                // Banner checks run in order, so when an ad is both urgent and reduced, the
                // reduced banner is what remains.
                if (activeFeatures != null && activeFeatures.contains("AD_URGENT")) {
                    Log.d(getClass().getSimpleName(), "AD_URGENT: '" + adDetail.getTitle() + "'");
                    holder.diagonalBanner.setVisibility(View.VISIBLE);
                    holder.diagonalBanner.setImageDrawable(context.getResources().getDrawable(R.drawable.urgent_banner) );
                }

                if (activeFeatures != null && activeFeatures.contains("AD_REDUCED")) {
                    Log.d(getClass().getSimpleName(), "AD_REDUCED: '" + adDetail.getTitle() + "'");
                    holder.diagonalBanner.setVisibility(View.VISIBLE);
                    holder.diagonalBanner.setImageDrawable(context.getResources().getDrawable(R.drawable.reduced_banner) );
                }

            } else {
                holder.diagonalBanner.setVisibility(View.GONE);
                holder.topad_big.setVisibility(View.GONE);
                holder.topad_small.setVisibility(View.GONE);
            }

            // Do the image last
            
            String imageUrl = adDetail.getAdListPictureUrl();
            // The image tag holds the URL last requested for this view; the load is skipped when
            // the tag already matches, so rebinding the same ad does not fetch again.
            if (iCache != null) {
            	if (imageUrl != null) {
            		// load the image only if the tag is missing or differs from this URL
            		Object imageTag = holder.image.getTag();
            		if (imageTag == null || (!(imageTag instanceof String)) || !imageUrl.equals(imageTag)) {
            			holder.image.setTag(imageUrl);
            			iCache.setImage(holder.image, imageUrl);  
            		}
            	}
            	else {
            		// Clearing the tag makes sure the next real URL bound to this recycled view
            		// triggers a load.
            		holder.image.setTag(null);
                	holder.image.setImageResource(R.drawable.image_placeholder);
            	}
            }
            else {
            	// With no cache, for example after shutdown, only the placeholder is shown.
            	Log.e(this.getClass().getSimpleName(), "no image cache for ad " + adDetail.getId());
            	holder.image.setImageResource(R.drawable.image_placeholder);
            }
            
        }
        else {
        	convertView = null;
        }
        
        return convertView;
	}


    /**
     * Reports a promote request to the listener, using R.string.Promote as the menu item id;
     * without a listener it does nothing.
     */
    protected void promoteAd(Ad adDetail){
        if(this.popupListener != null){
            this.popupListener.onPopupItemSelected(adDetail, R.string.Promote);
        }
    }

    /**
     * Only remembers the ad in popupAd; no menu is shown here.
     */
    public void showPopupMenu(Ad ad, AdHolder holder){
        this.popupAd = ad;
    }

}
