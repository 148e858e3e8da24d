// Stand-in for Google Play Services ads PublisherAdView (ads not served): an empty view whose loads answer "no fill"
// and are kept in LOADS (for tests).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PublisherAdView extends FrameLayout {

    /** The ad unit of each load, oldest first. */
    public static final List<String> LOADS = Collections.synchronizedList(new ArrayList<String>());

    private AdListener adListener;
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    /**
     * The sizes are dropped, so the view stays empty.
     */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad is served: the load answers ERROR_CODE_NO_FILL on the main looper's next turn.
     */
    public void loadAd(PublisherAdRequest request) {
        // There is no check that the sizes and ad unit are set; the real view throws
        // IllegalStateException when they are missing.
        LOADS.add(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
