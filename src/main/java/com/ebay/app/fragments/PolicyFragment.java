/*
 * Sets up the inherited web view screen from its arguments: the page address goes into
 * WebViewFragment's url and the title into the action bar.
 */
package com.ebay.app.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows a policy page: its "URL" and "title" come from the arguments.
 */
public class PolicyFragment extends WebViewFragment {

    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here, since getArguments() is read without a null check.
        url = getArguments().getString("URL");
        title = getArguments().getString("title");
    }

    @Override
    public void onResume() {
        turnOffNavigation();
        super.onResume();
        googleAnalyticsPageView("LegalInfo");
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
    }
}
