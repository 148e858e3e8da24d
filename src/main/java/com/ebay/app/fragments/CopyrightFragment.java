package com.ebay.app.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ebay.app.R;

/**
 * Shows the copyright notice, from the About screen.
 */
public class CopyrightFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.copyright_fragment, container, false);
        TextView text = (TextView) rootView.findViewById(R.id.copyrightText);
        text.setText(getString(R.string.CopyrightNotice, getString(R.string.brand_name)));
        return rootView;
    }

    @Override
    public void onResume() {
        // turnOffNavigation runs before super.onResume and the title is set after it, so the base
        // resume cannot override this title.
        turnOffNavigation();
        super.onResume();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.Copyright);
    }
}
