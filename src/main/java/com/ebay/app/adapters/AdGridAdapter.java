/*
 * Adapts a paired ad list into two-column grid cells, with six view types chosen by
 * getItemViewType and built by getView. When AdMob ads are enabled and Google Play services are
 * available, the first two grid positions are taken by the AdSense view and an empty spacer, so
 * both methods first shift the position by two. The position after the last pair shows a loading
 * footer while setLoadingMore(true) is in effect, or a blank cell otherwise. Regular and top-ad
 * tiles cache their child views in an AdHolder tag and rebind title, price, feature decorations
 * and image on every call. When AdSense is supported, setAdSenseView must supply the view before
 * the grid asks for the first two positions.
 */
package com.ebay.app.adapters;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.Ad;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PairList;
import com.ebay.app.util.Utils;

import java.util.HashSet;

/**
 * Grid view's ad adapter
 */
public class AdGridAdapter extends BaseAdAdapter {

    public static final int REGULAR_AD = 0;
    public static final int LOAD_MORE = 1;
    public static final int STUB_AD = 2;
    public static final int TOP_AD = 3;
    public static final int AD_MOB_LEFT = 4;
    public static final int AD_MOB_RIGHT = 5;
    /**
     * Adds one trailing footer position to getCount while true, and is only changed through
     * setLoadingMore so the grid is refreshed.
     */
    private boolean isLoadingMore = false;
    /**
     * Fixed in the constructor, so the two-position offset stays the same for the adapter's whole
     * life.
     */
    private boolean supportsAdSense = false;
    private View adSenseAdView;

    protected boolean showFeatures = true;
    public AdGridAdapter(Activity context, PairList<Ad> adList, boolean dualpane) {
        super(context, adList);
        this.isDualPane = dualpane;
        if(AppConfig.getInstance().isSHOW_ADMOB_ADS() && AppHelper.isGooglePlayServicesOk())
        	supportsAdSense = true;
    }

    @Override
    public int getCount() {
        // Counts pairs, not raw ads. For example, 10 pairs with loading on and AdSense supported
        // give 10 + 1 + 2 = 13 positions.
        int size = 0;

        if (adList != null) {
            size = ((PairList<?>)adList).sizePair();
            if (isLoadingMore) {
                ++size;
            }

            if(supportsAdSense){
                size+=2;
            }
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        int rval = REGULAR_AD;

        if(supportsAdSense){
            // With the same 13 positions, positions 0 and 1 become -2 and -1, positions 2 to 11
            // map to pairs 0 to 9, and position 12 maps to 10, which is LOAD_MORE.
            position-=2;
        }

        // the AdSense ad occupies the two positions before the first ad
        if(position== -2){
            rval = AD_MOB_LEFT;
        }else if(position== -1){
            rval = AD_MOB_RIGHT;
        }else if (position >= ((PairList<?>)adList).sizePair()) {
            rval = LOAD_MORE;
        } else if (((Ad)((PairList<?>)adList).getPair(position)).isStub()){
        	rval = STUB_AD;
        } else if (((Ad)((PairList<?>)adList).getPair(position)).isTopAd()){
        	rval = TOP_AD;
        }
        
        return rval;
    }

    
    
    @Override
    public int getViewTypeCount() {
        // Must cover the six type constants 0 to 5 returned by getItemViewType. This keeps top-ad,
        // stub and regular tiles in separate recycle pools, so a reused view always has the
        // matching layout and holder.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        return adList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Half the parent width gives square cells in two columns. For example, a 720 px wide grid
        // gives 360 x 360 cells.
        int size = parent.getWidth()/2;
        AbsListView.LayoutParams gridParams = new AbsListView.LayoutParams(size, size);

        // Offset the position if needed.
        if(supportsAdSense){
            position-=2;
        }

        if(position==-2){
            // Returned as is, without the square layout params. The next position supplies the
            // matching spacer.
            return adSenseAdView;
        }else if(position==-1){
            int adHeight = context.getResources().getDimensionPixelSize(com.ebay.app.R.dimen.adsense_stub_height);

            // AdSense ad grabs two positions.
            if(adSenseAdView.getVisibility()!=View.VISIBLE){
                // A hidden AdSense ad collapses its spacer to zero height, so no empty gap is left
                // in the row.
                adHeight = 0;
            }
            convertView = getEmptyView(adHeight);
            return convertView;
        }

        if (position == ((PairList<?>)adList).sizePair()){
            if(isLoadingMore){

                if(convertView ==null) {
                    convertView = inflater.inflate(com.ebay.app.R.layout.loading_more_footer_grid, parent, false);
                }

                convertView.setLayoutParams(gridParams);
            }else{
                // When not loading, the trailing position is still counted only if AdSense is on,
                // and gets a plain blank square.
                convertView = new View(context);
                convertView.setLayoutParams(gridParams);

            }
        }else{

            // Requests the next page when the cell five from the end is bound. For example, with
            // 20 pairs this fires while binding index 15. It fires only on that exact index, and
            // again each time that cell is rebound.
            if(loadMoreListener!=null && position == ((PairList<?>) adList).sizePair()-5){
        		loadMoreListener.onLoadMore();
        	}

            Ad adDetail = ((Ad)((PairList<?>)adList).getPair(position));

            if(adDetail.isStub()){

                if(convertView==null){
                    convertView = inflater.inflate(com.ebay.app.R.layout.ad_grid_tile_top_stub, parent, false);
                }

                //scaling
                convertView.findViewById(com.ebay.app.R.id.grid_frame).setLayoutParams(new LinearLayout.LayoutParams(size, size));
                // The frame is square, while the cell's height wraps so the stub can grow below
                // the frame.
                convertView.setLayoutParams( new AbsListView.LayoutParams(size, AbsListView.LayoutParams.WRAP_CONTENT) );

            }else{
                AdHolder holder = null;
                if (convertView!=null && convertView.getTag()!=null) {
                    holder = (AdHolder)convertView.getTag();
                } else {
                    if (convertView!=null) {
                        // should never happen
                        Log.d(getClass().getSimpleName(), "convertView.getTag() was unexpectedly null.");
                    }
                    int resource;
                    if (adDetail.isTopAd()) {
                    	resource = R.layout.ad_grid_tile_top;
                    } else {
                    	resource = R.layout.ad_grid_tile;
                    }
                    convertView = inflater.inflate(resource, parent, false);
                    holder = new AdHolder();
                    holder.adId = adDetail.getId();

                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.diagonalBanner = (ImageView) convertView.findViewById(R.id.diagonal_banner);

                    holder.topad_big = (TextView) convertView.findViewById(R.id.topad_big);
                    // Only top-ad layouts carry topad_small. Because TOP_AD is its own view type,
                    // a recycled top-ad view always has this field set.
                    if (adDetail.isTopAd()) {
                    	holder.topad_small = convertView.findViewById(R.id.topad_small);
                    } 

                    if(!AppConfig.getInstance().SHOW_TITLES_IN_GRID){
                        holder.title.setVisibility(View.GONE);
                        // With titles hidden, the tag marker is pinned to the bottom of the tile
                        // instead of sitting next to the title.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)convertView.findViewById(com.ebay.app.R.id.tag_marker).getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }

                    convertView.setTag(holder);
                }
                if (adDetail.isTopAd()) {
                   	//scaling
                    convertView.findViewById(com.ebay.app.R.id.grid_frame).setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    convertView.setLayoutParams( new AbsListView.LayoutParams(size, AbsListView.LayoutParams.WRAP_CONTENT) );
                } else {
                	//scaling
                    convertView.setLayoutParams(gridParams);
                }

               
                // Rebound on each call, unlike adId, which is only set when the holder is first
                // created.
                holder.position = position;
                
                //title
                try {
                    // Turns HTML entities and tags in the title into plain text. If parsing
                    // throws, the raw title is shown instead.
                    holder.title.setText(Html.fromHtml(adDetail.getTitle()).toString(), TextView.BufferType.SPANNABLE);
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), "error rendering ad title in HTML (ad id " + adDetail.getId() + ")");
                    holder.title.setText(adDetail.getTitle());
                }
                StringBuilder priceSB = new StringBuilder();
                String positionPriceType = adDetail.getPriceType();
                String positionPriceValue = adDetail.getPriceValue();
                // Falls back to the default supported currency, so only an empty code can skip the
                // amount branch.
                String adCurrencyCode = adDetail.getCurrencyCode() != null ? adDetail.getCurrencyCode() : SupportedCurrency.getDefaultCurrencyCode();

                
                // Priority order: an empty SPECIFIED_AMOUNT price reads as ask-for-price. Then any
                // non-empty value is tried as an amount, then an empty value with type FREE, then
                // the type alone.
                if (positionPriceType != null && positionPriceValue != null
                        && positionPriceType.equalsIgnoreCase("SPECIFIED_AMOUNT") && positionPriceValue.equals("")) {
                    // if priceType is SPECIFIED_AMOUNT and priceValue is blank, this is a ask-for-price
                    priceSB.append(context.getString(R.string.PleaseContact));
                } else if (positionPriceValue != null && !positionPriceValue.equals("")) {
                    // If the currency code is empty, nothing is appended and price visibility is
                    // left as the recycled view had it.
                    if ((adCurrencyCode != null && !adCurrencyCode.equals(""))
                            && !positionPriceValue.equals("")) {
                        if (positionPriceValue.equals("0")) {
                            // a price of 0 is shown as free, or as please-contact for that price type
                            if (positionPriceType != null && positionPriceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                                priceSB.append(context.getString(com.ebay.app.R.string.PleaseContact));
                            } else {                                
                                priceSB.append(context.getString(com.ebay.app.R.string.Free));
                            }
                        } else {
                            // Builds the text from the currency symbol, the converted value and
                            // the code. A PLEASE_CONTACT type with a non-zero value gets the
                            // please-contact text appended after a space.
                            String format = context.getString(com.ebay.app.R.string.AdapterAmountFormat,
                                    SupportedCurrency.convertCurrencyCodeToSymbol(adCurrencyCode),
                                    Utils.getCurrencyConverted(positionPriceValue),
                                    adCurrencyCode);
                            priceSB.append(format);
                            if (positionPriceType != null && positionPriceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                                priceSB.append(" ").append(context.getString(com.ebay.app.R.string.PleaseContact));
                            }

                        }
                        holder.price.setVisibility(View.VISIBLE);
                    }
                } else if ((positionPriceValue == null || positionPriceValue.length() == 0)
                        && (positionPriceType != null && positionPriceType.equals("FREE"))) {
                    String format = context.getString(com.ebay.app.R.string.Free);
                    priceSB.append(format);
                    holder.price.setVisibility(View.VISIBLE);
                } else {
                    if (positionPriceType != null) {
                        // A type other than PLEASE_CONTACT or SWAP_TRADE is shown as its own
                        // lower-cased string.
                        String tmp = positionPriceType.toLowerCase();
                        if (tmp.equalsIgnoreCase("PLEASE_CONTACT")) {
                            tmp = context.getString(com.ebay.app.R.string.PleaseContact);
                        } else if (tmp.equalsIgnoreCase("SWAP_TRADE")) {
                            tmp = context.getString(com.ebay.app.R.string.SwapTrade);
                        }
                        priceSB.append(tmp);
                        holder.price.setVisibility(View.VISIBLE);
                    } else {
                        // With no value and no type, the price line is hidden and gets an empty
                        // string.
                        holder.price.setVisibility(View.GONE);

                    }
                }

                holder.price.setText(priceSB.toString());
                
                //features
                if (AppConfig.getInstance().SHOW_AD_FEATURES && showFeatures) {
	                HashSet<String> features = adDetail.getActiveFeatures();

	
	                // Top-ad tiles color only their inner frame. Other tiles color the whole cell.
	                View backgroundView;
	                if (adDetail.isTopAd()) {
	                    backgroundView = convertView.findViewById(R.id.grid_frame);
	                } else {
	                	backgroundView = convertView;
	                }
	
	                // Resets the banner, background and top-ad labels first, because a recycled
	                // view keeps the decorations of the ad it showed before.
	                holder.diagonalBanner.setVisibility(View.GONE);
	                backgroundView.setBackgroundResource(R.drawable.grid_tile); // default
	                if (adDetail.isTopAd()) {
	                	holder.topad_big.setVisibility(View.GONE);
	                	holder.topad_small.setVisibility(View.GONE);
	                }
	                
	                if (features != null && features.contains("AD_GP_TOP_AD") && showFeatures) {
	                	holder.topad_big.setVisibility(View.VISIBLE);
	                   	holder.topad_small.setVisibility(View.VISIBLE);
	                    backgroundView.setBackgroundResource(R.drawable.grid_tile_top);
	                    
					    Ad topCell = null;
					    // The promote label appears only on the first of a run of consecutive top
					    // ads. Index 0 has no previous cell, so it always shows the label.
					    if (position > 0) {
					    	topCell = (Ad)((PairList<?>)adList).getPair(position-1);
					    }
					    if (topCell!=null && topCell.isTopAd()) {
					    	holder.topad_big.setText("");
					    } else {
					    	holder.topad_big.setText(com.ebay.app.R.string.PromoteTopAds);
					    }
					    
					    if (AppConfig.getInstance().USE_DIAGONAL_BANNER_FOR_TOPAD) {
					    	holder.diagonalBanner.setVisibility(View.VISIBLE);
					    	holder.diagonalBanner.setImageDrawable(context.getResources().getDrawable(R.drawable.urgent_banner));
					    }              	
	                }
	                // Checked after the top-ad block, so highlight overrides the top-ad
	                // background.
	                if (features != null && features.contains("AD_HIGHLIGHT")) {
	                    backgroundView.setBackgroundResource(R.drawable.grid_tile_hilight);
	                }
	
	                if (features != null && features.contains("AD_URGENT")) {
	                	holder.diagonalBanner.setVisibility(View.VISIBLE);
	            		holder.diagonalBanner.setImageDrawable(context.getResources().getDrawable(R.drawable.urgent_banner));
	                }
	                // Checked after urgent, so a reduced ad shows the reduced banner even when it
	                // is also urgent.
	                if (features != null && features.contains("AD_REDUCED")) {
	                	holder.diagonalBanner.setVisibility(View.VISIBLE);
	            		holder.diagonalBanner.setImageDrawable(context.getResources().getDrawable(R.drawable.reduced_banner));
	                }
                } else {
                	holder.diagonalBanner.setVisibility(View.GONE);
                	
                    if (adDetail.isTopAd()) {
                    	holder.topad_big.setVisibility(View.GONE);
                    	holder.topad_small.setVisibility(View.GONE);
                    }                	
                }
              
                
                //image
                String url = adDetail.getAdDetailsPictureUrl();
                // The image tag holds the last requested URL.
                if(iCache!=null){
                    if(url!=null) {
                        //if no change in the url to load, don't update the visuals
                        Object tag = holder.image.getTag();
                        // Reloading only on a change keeps scrolling from restarting downloads for
                        // the same picture.
                        if((tag==null) || (!(tag instanceof String)) || (!tag.equals(url))){
                            holder.image.setTag(url);
                            iCache.setImage(holder.image, url);
                        }
                    }else{
                        // Clearing the tag makes the next ad with a URL reload into this recycled
                        // view.
                        holder.image.setTag(null);
                        holder.image.setImageResource(R.drawable.image_placeholder);
                    }
                }else{
                    Log.e(getClass().getSimpleName(), "no image cache for ad " + adDetail.getId());
                    holder.image.setImageResource(R.drawable.image_placeholder);
        		}
        	}
        }
       
        return convertView;
    }

    public void setLoadingMore(boolean loadingMore) {
        isLoadingMore = loadingMore;
        // Notifies the grid because getCount changes by one when loading toggles.
        notifyDataSetChanged();
    }
    public boolean isLoadingMore(){return isLoadingMore;}


    public void setAdSenseView(View v){
        adSenseAdView = v;
    }

    public boolean isShowingAdSenseAd(){
        // Returns true only when the two leading AdSense positions are present in the count.
        return supportsAdSense;
    }

    /**
     * Zero width with the given height makes an invisible spacer whose height sets the row's
     * height next to the AdSense view.
     */
    private View getEmptyView(int height){
        View v = new View(context);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(0, height);
        v.setLayoutParams(lp);

        return v;
    }

}
