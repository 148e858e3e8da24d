package com.ebay.app.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;

import java.io.UnsupportedEncodingException;

/*
    ImageWebViewFragment loads the specified image
    into a webview. Handles pinch zoom.
 */
public class ImageWebViewFragment extends WebViewFragment {
    private static final String TAG = ImageWebViewFragment.class.getSimpleName();

    /**
     * The key is prefixed with the class name to avoid clashes with other argument keys.
     */
    private static final String IMAGE_URL = "ImageWebViewFragment.IMAGE_URL";

    private String imageUrl;

    /**
     * A null imageUrl is allowed and loads a page without an image.
     */
    public static ImageWebViewFragment newInstance(String imageUrl) {
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, imageUrl);

        ImageWebViewFragment frag = new ImageWebViewFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            imageUrl = args.getString(IMAGE_URL);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // the url is quoted and escaped so it cannot break out of the src attribute
        String imgTag = (imageUrl != null)
                ? "<img src=\"" + TextUtils.htmlEncode(imageUrl) + "\" style=\"border: none; width: 100%; \" />"
                : "";

        String webViewData = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><head><body>" +
                    imgTag +
                    "</body></head>";
        try {
            // Base64 keeps characters such as '#' and '%' in the HTML from being read as URL
            // syntax by loadData.
            String image64 = Base64.encodeToString(webViewData.getBytes("UTF-8"), Base64.DEFAULT);
            webView.loadData(image64, "text/html; charset=utf-8", "base64");
        } catch (UnsupportedEncodingException e) {
            // hmm. this should never happen. attempt to recover by trying to load it directly
            webView.loadUrl(imageUrl);
            Log.e(TAG, "Unsupported encoding.", e);
        }
    }

    @Override
    protected void initWebView() {
        super.initWebView();

        WebSettings ws = webView.getSettings();
        // Lays the page out at full width and starts zoomed out, so the 100%-width image fits the
        // screen.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);

        // enable zooming (this is what gives us pinch zoom)
        ws.setBuiltInZoomControls(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Loading stops only when the fragment is being removed, not when it is merely paused in
        // the background.
        conditionallyStopWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Fragment is being destroyed. Image url: " + imageUrl);
        conditionallyStopWebView();
    }

    private void conditionallyStopWebView() {
        // stop any ongoing progress for webView if the fragment is going away
        if (isRemoving()) {
            webView.stopLoading();
        }
    }

}
