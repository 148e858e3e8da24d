/*
 * Decides per link whether the WebView navigates itself: http and https URLs return false so the
 * WebView loads them, while every other scheme is handed to the system as a view intent and
 * returns true so the WebView does not try to load it.
 */
package com.ebay.app.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client of the app's web screens: web pages load in the WebView, any other link
 * (mailto:, tel:, market:...) goes to the app that handles it.
 */
public class SubClient extends WebViewClient {

    protected Context mContext;

    public SubClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            return false;
        }
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app handles the scheme the link is only logged; true is still returned, so
            // the page stays where it was.
            Log.w(getClass().getSimpleName(), "no activity for " + url);
        }
        return true;
    }
}
