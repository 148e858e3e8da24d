/*
 * Grid adapter for a poster's ads that turns off the inherited showFeatures flag once the
 * superclass constructor has run.
 */
package com.ebay.app.adapters;

import android.app.Activity;

import com.ebay.app.model.Ad;
import com.ebay.app.util.PairList;

public class PostersAdGridAdapter extends AdGridAdapter {

    public PostersAdGridAdapter(Activity context, PairList<Ad> ads, boolean dualPane) {
        super(context, ads, dualPane);

        showFeatures = false;
    }
}
