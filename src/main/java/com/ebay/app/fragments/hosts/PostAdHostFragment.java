/*
 * Keeps the draft of a new ad for the post steps, saves it in the host state and restores it
 * before the restored steps are created. The root is made by reflection from the configured first
 * step. clearPostData starts a fresh draft without flagging it as an edit.
 */
package com.ebay.app.fragments.hosts;

import android.os.Bundle;
import android.util.Log;

import com.ebay.app.activity.PostAdHost;
import com.ebay.app.activity.ValidationListener;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.model.PostAdData;

/**
 * Post drawer entry. It holds the draft shared by the post steps; the steps push each other,
 * starting from the first of AppConfig.postAdSeries.
 */
public class PostAdHostFragment extends HostFragment implements PostAdHost, ValidationListener {

    private PostAdData postData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which creates restored steps that read the draft.
        if (savedInstanceState != null) {
            postData = savedInstanceState.getParcelable("postData");
        }
        // A fresh start, or a saved state without a draft, gets an empty draft.
        if (postData == null) {
            postData = new PostAdData();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("postData", postData);
    }

    @Override
    public BaseFragment getInitialFragment() {
        try {
            // Any failure becomes an IllegalStateException that keeps the cause: an empty series,
            // a class without a public no-argument constructor, or a class that is not a
            // BaseFragment.
            return (BaseFragment) AppConfig.getInstance().postAdSeries[0].newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create the first post step", e);
        }
    }

    @Override
    public PostAdData getPostData() {
        return postData;
    }

    @Override
    public String getPrefsPrefix() {
        return Constants.POST_PREFIX;
    }

    @Override
    public void clearPostData() {
        postData = new PostAdData();
    }

    /**
     * Each step enables its own Next button; a new post needs nothing more from its host.
     */
    @Override
    public void onValidationChanged(String fieldIdentifier, boolean stillFocused) {
        Log.d(getClass().getSimpleName(), "onValidationChanged: " + fieldIdentifier + " " + stillFocused);
    }
}
