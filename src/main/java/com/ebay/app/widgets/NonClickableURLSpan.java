package com.ebay.app.widgets;

import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A URLSpan that can replace the ones Android makes itself in TextViews
 * when you use autolinking. It overrides the onClick behavior to do nothing.
 */
public class NonClickableURLSpan extends URLSpan {
    @SuppressWarnings("unused")
    public NonClickableURLSpan(String url) {
        super(url);
    }

    @SuppressWarnings("unused")
    public NonClickableURLSpan(Parcel src) {
        super(src);
    }

    /**
     * Overriding this stops URLSpan from opening the URL, while the span still counts as clickable
     * and keeps its link styling.
     */
    @Override
    public void onClick(View widget) {
        // do nothing
    }
}
