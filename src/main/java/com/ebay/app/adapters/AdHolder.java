/*
 * Holds the child views of one grid or list tile so getView can rebind them without looking them
 * up again; the holder is kept in the tile's tag.
 */
package com.ebay.app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AdHolder {

    /**
     * The adapter position last bound to this tile, updated on every bind.
     */
    public int position;
    public String adId;
    public TextView title;
    public ImageView image;
    public TextView price;
    public TextView city;
    public TextView status;
    public TextView date;
    public ImageView diagonalBanner;
    public ImageView arrow;
    public ViewGroup arrowPadding;
    public Button promoteButton;
    public ViewGroup viewsLayout;
    public TextView visitCount;
    public TextView watchlistCount;
    public ViewGroup watchlistLayout;
    public ViewGroup repliesLayout;
    public TextView replyCount;
    public ViewGroup rankLayout;
    public TextView adRank;
    public ViewGroup pageNumberLayout;
    public TextView pageNumber;
    public ViewGroup adStatsLayout;
    public ImageView statsArrow;
    public ImageView statsDivider;
    public TextView topad_big;
    /**
     * A plain View, and filled only for top-ad tiles, so other tiles leave it null.
     */
    public View topad_small;
}
