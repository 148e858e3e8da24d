/*
 * List adapter for a poster's ads that turns off the inherited showFeatures flag after the
 * superclass constructor.
 */
package com.ebay.app.adapters;

import android.app.Activity;

import com.ebay.app.model.Ad;

import java.util.List;

public class PostersAdListAdapter extends AdListAdapter {
    public PostersAdListAdapter(Activity context, List<Ad> ads, boolean dualPane) {
        super(context, ads, dualPane);

        showFeatures = false;
    }
}
