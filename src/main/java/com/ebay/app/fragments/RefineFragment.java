/*
 * Search screen whose isRefine override always returns true.
 */
package com.ebay.app.fragments;

public class RefineFragment extends SearchFragment {
    
    @Override
    protected boolean isRefine() {
        return true;
    }
}
