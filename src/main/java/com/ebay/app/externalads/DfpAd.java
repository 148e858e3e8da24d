/*
 * Builds one sponsored banner as a Google Mobile Ads PublisherAdView and ties its lifecycle to the
 * hosting screen. getView builds the view once, choosing a size and ad unit from DfpConfig by
 * placementType. It attaches a listener and posts the load request to the main looper. The
 * listener records isLoaded or errorCode, closes the loading timer, notifies eventCallback and,
 * for list and grid rows, the adapter. On failure without placeholders, a list or grid banner is
 * destroyed and displayView becomes a zero-height empty view. pause, resume and destroy forward to
 * the banner only while displayView still holds a PublisherAdView.
 */
package com.ebay.app.externalads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.ebay.app.R;
import com.ebay.app.config.DfpConfig;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;
import com.ebay.app.widgets.TextDrawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.Arrays;
import java.util.Set;

public class DfpAd extends SponsoredAd {
    private static final String TAG = DfpAd.class.getSimpleName();

    /**
     * This ad's own zero-height placeholder, created with its context when it fails. It is not a
     * PublisherAdView, so pause, resume and destroy must skip it before casting displayView.
     */
    private View emptyView = null;

    /**
     * errorCode starts at -1, which is none of the four codes getErrorString names, so it reads as
     * "Unknown error" until a failure overwrites it. The positional constructor below leaves
     * errorCode at Java's default instead.
     */
    public DfpAd(Context context, PlacementType placementType, DfpParamData dfpData) {
        super(context, placementType);
        this.dfpData = dfpData;
        this.errorCode = -1;
    }

    public DfpAd(Context context, PlacementType placementType, int listPosition, DfpParamData dfpData) {
        super(context, placementType, listPosition);
        this.dfpData = dfpData;
    }

    /**
     * Uses the same per-placement sizes from DfpConfig as the view builders. Any placement without
     * its own case gets a 0x0 size.
     */
    public static AdSize getAdSize(PlacementType placementType) {
        AdSize adSize;
        switch (placementType) {
            case ListSearchResult:
                adSize = DfpConfig.getInstance().DFP_AD_LIST_AD_SIZE;
                break;
            case GridSearchResult:
                adSize = DfpConfig.getInstance().DFP_AD_GRID_AD_SIZE;
                break;
            case ZeroSearchResult:
                adSize = DfpConfig.getInstance().DFP_ZSRP_AD_SIZE;
                break;
            case Watchlist:
                adSize = DfpConfig.getInstance().DFP_WATCHLIST_AD_SIZE;
                break;
            default:
                adSize = new AdSize(0, 0);
                break;
        }

        return adSize;
    }

    @Override
    public View getView() {
        // The view is built at most once per ad. After a list or grid failure, displayView holds
        // the empty view, so later calls return that instead of a new banner. An unknown placement
        // leaves displayView null, so every call goes through the switch again and returns null.
        if (displayView != null) {
            return displayView;
        }

        switch (placementType) {
            case ListSearchResult:
                displayView = getAdListSearchResultView();
                break;
            case GridSearchResult:
                displayView = getAdGridSearchResultView();
                break;
            case ZeroSearchResult:
                displayView = getZsrpResultView();
                break;
            case Watchlist:
                displayView = getWatchlistView();
                break;
            default:
                displayView = null;
                break;
        }

        return displayView;
    }

    @Override
    public void pause() {
        // The emptyView check must come before the cast, because the empty view is a plain View
        // and casting it would throw ClassCastException.
        if (displayView != null && displayView != emptyView) {
            Log.d(TAG, "pause: " + super.toString() + " adUnit: " + dfpData.toString());
            PublisherAdView dfpAdView = (PublisherAdView) displayView;
            dfpAdView.pause();
        }
        super.pause();
    }

    @Override
    public void resume() {
        if (displayView != null && displayView != emptyView) {
            Log.d(TAG, "resume: " + super.toString() + " adUnit: " + dfpData.toString());
            PublisherAdView dfpAdView = (PublisherAdView) displayView;
            dfpAdView.resume();
        }
        super.resume();
    }

    @Override
    public void destroy() {
        // destroy goes through the private overload, so the listener is detached before the banner
        // is torn down.
        if (displayView != null && displayView != emptyView) {
            PublisherAdView dfpAdView = (PublisherAdView) displayView;
            destroy(dfpAdView);
        }
        super.destroy();
    }

    private void destroy(PublisherAdView dfpAdView) {
        Log.d(TAG, "destroy: " + super.toString() + " adUnit: " + dfpData.toString());
        // The listener is cleared first so that no load or failure callback can reach this ad, its
        // eventCallback or its adapter after teardown.
        dfpAdView.setAdListener(null);
        dfpAdView.destroyDrawingCache();
        dfpAdView.pause();
        dfpAdView.destroy();
    }

    private PublisherAdView getDfpAdView(AdSize adSize, String adUnit) {
        Log.d(TAG, "sz:" + adSize);
        Log.d(TAG, "iu:" + adUnit);

        // Each call creates a fresh banner with exactly one allowed size. Nothing is loaded here;
        // callers attach a listener and post loadAd themselves.
        PublisherAdView dfpAdView = new PublisherAdView(context);
        dfpAdView.setAdSizes(adSize);
        dfpAdView.setAdUnitId(adUnit);
        return dfpAdView;
    }

    private View getAdListSearchResultView() {
        // tileNumber is computed once, at build time, from the adapter's current sponsored
        // positions. If the adapter is not yet set, it is 0.
        final int tileNumber = tileNumberFromListPosition(listPosition);
        AdSize adSize = DfpConfig.getInstance().DFP_AD_LIST_AD_SIZE;
        String adUnit = DfpConfig.getInstance().getAdListDfpUnitId(dfpData);
        // The placeholder setting is read once and captured, so the listener later uses the same
        // choice that sized and labeled the view.
        final boolean useDfpPlaceholders = StateUtils.getUseDfpPlaceholders();
        final PublisherAdView view = getDfpAdView(adSize, adUnit);
        // Explicit row layout params are set only in placeholder mode, so the grey label area has
        // the ad's height before anything loads.
        if (useDfpPlaceholders) {
            setListLayoutParams(context, view, adSize);
        }
        // Blocking descendant focus keeps the banner's inner views from taking focus inside the
        // list row.
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        final Bundle extras = DfpConfig.getInstance().getDfpExtras(dfpData, tileNumber);

        addTestDevices(builder);

        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "DFP: onAdLoaded");
                // isLoaded must be set before reportLoadTime, which picks its success or failure
                // message from that flag.
                isLoaded = true;
                endLoading();
                reportLoadTime();
                // Only the list variant forces the banner visible on load.
                view.setVisibility(View.VISIBLE);
                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(null);
                }
                if (eventCallback != null) {
                    eventCallback.onLoaded(DfpAd.this);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.d(TAG, "DFP: onAdFailedToLoad; errorCode " + getErrorString(error));
                // errorCode is stored before reportLoadTime, which prints it on the failure path.
                errorCode = error;
                endLoading();
                reportLoadTime();

                // With placeholders the failed banner stays in the row and only its label changes.
                // Without them, it is destroyed and swapped for the zero-height view.
                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAdFailed), Color.BLACK, 22, 5));
                } else {
                    destroy(view);
                    // Once displayView changes, getView returns the empty view, and pause, resume
                    // and destroy skip it. Calling notifyDataSetChanged below lets the list fetch
                    // the replacement.
                    displayView = getEmptyView();
                }

                if (eventCallback != null) {
                    eventCallback.onError(DfpAd.this);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "DFP: onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "DFP: onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "DFP: onAdLeftApplication");
            }

        });

        if (useDfpPlaceholders) {
            // This is the pre-load label. onAdLoaded clears it, and onAdFailedToLoad replaces it
            // with the failure text.
            view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAd), Color.BLACK, 22, 5));
        }

        // The request is posted to the main thread's queue rather than sent at once, and startLoading
        // runs just before loadAd so the measured time covers only the request. (Not to the view's
        // own queue: the view is shown only once loaded, and a detached view's queue waits.)
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startLoading();
                // The builder and extras were prepared on the building thread and are captured
                // here. The request is built only when the posted task runs.
                view.loadAd(builder.addNetworkExtras(new AdMobExtras(extras)).build());
            }
        });

        return view;
    }

    private View getAdGridSearchResultView() {
        // The grid variant mirrors the list one, except that its layout params are always set,
        // using gridWidth, and it does not force visibility on load.
        final int tileNumber = tileNumberFromListPosition(listPosition);
        AdSize adSize = DfpConfig.getInstance().DFP_AD_GRID_AD_SIZE;
        String adUnit = DfpConfig.getInstance().getAdGridDfpUnitId(dfpData);
        final boolean useDfpPlaceholders = StateUtils.getUseDfpPlaceholders();
        final PublisherAdView view = getDfpAdView(adSize, adUnit);
        // setGridLayoutParams also stores this width back through setGridWidth, so the field and
        // the view's params stay equal.
        setGridLayoutParams(context, view, adSize, gridWidth);
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        final Bundle extras = DfpConfig.getInstance().getDfpExtras(dfpData, tileNumber);

        addTestDevices(builder);

        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "DFP: onAdLoaded");
                isLoaded = true;
                endLoading();
                reportLoadTime();
                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(null);
                }
                if (eventCallback != null) {
                    eventCallback.onLoaded(DfpAd.this);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.d(TAG, "DFP: onAdFailedToLoad; errorCode " + getErrorString(error));
                errorCode = error;
                endLoading();
                reportLoadTime();

                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAdFailed), Color.BLACK, 22, 5));
                } else {
                    // Same swap as the list path: the grid cell's banner is destroyed, and getView
                    // returns the zero-height view afterward.
                    destroy(view);
                    displayView = getEmptyView();
                }

                if (eventCallback != null) {
                    eventCallback.onError(DfpAd.this);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "DFP: onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "DFP: onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "DFP: onAdLeftApplication");
            }
        });

        if (useDfpPlaceholders) {
            view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAd), Color.BLACK, 22, 5));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startLoading();
                view.loadAd(builder.addNetworkExtras(new AdMobExtras(extras)).build());
            }
        });

        return view;
    }

    private View getZsrpResultView() {
        // The zero-results placement does not look up the adapter. Its tile number is always 1.
        final int tileNumber = 1;
        AdSize adSize = DfpConfig.getInstance().DFP_ZSRP_AD_SIZE;
        String adUnit = DfpConfig.getInstance().getZsrpDfpUnitId(dfpData);
        final boolean useDfpPlaceholders = StateUtils.getUseDfpPlaceholders();
        final PublisherAdView view = getDfpAdView(adSize, adUnit);
        if (useDfpPlaceholders) {
            setListLayoutParams(context, view, adSize);
        }
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        final Bundle extras = DfpConfig.getInstance().getDfpExtras(dfpData, tileNumber);

        addTestDevices(builder);

        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "DFP: onAdLoaded");
                isLoaded = true;
                endLoading();
                reportLoadTime();
                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(null);
                }
                // This placement never notifies an adapter, and on failure it keeps the banner in
                // place rather than swapping in the empty view.
                if (eventCallback != null) {
                    eventCallback.onLoaded(DfpAd.this);
                }
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.d(TAG, "DFP: onAdFailedToLoad; errorCode " + getErrorString(error));
                errorCode = error;
                endLoading();
                reportLoadTime();

                // Without placeholders nothing changes visually on failure. Only errorCode, timing
                // and the onError callback record it.
                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAdFailed), Color.BLACK, 22, 5));
                }

                if (eventCallback != null) {
                    eventCallback.onError(DfpAd.this);
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "DFP: onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "DFP: onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "DFP: onAdLeftApplication");
            }

        });

        if (useDfpPlaceholders) {
            view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAd), Color.BLACK, 22, 5));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startLoading();
                view.loadAd(builder.addNetworkExtras(new AdMobExtras(extras)).build());
            }
        });

        return view;
    }

    private View getWatchlistView() {
        // Watchlist follows the zero-results flow: a fixed tile number of 1, no adapter
        // notification, and no empty-view swap on failure.
        final int tileNumber = 1;
        AdSize adSize = DfpConfig.getInstance().DFP_WATCHLIST_AD_SIZE;
        String adUnit = DfpConfig.getInstance().getWatchlistDfpUnitId(dfpData);
        final boolean useDfpPlaceholders = StateUtils.getUseDfpPlaceholders();
        final PublisherAdView view = getDfpAdView(adSize, adUnit);
        if (useDfpPlaceholders) {
            setListLayoutParams(context, view, adSize);
        }
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        final Bundle extras = DfpConfig.getInstance().getDfpExtras(dfpData, tileNumber);

        addTestDevices(builder);

        view.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "DFP: onAdLoaded");
                isLoaded = true;
                endLoading();
                reportLoadTime();
                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(null);
                }
                if (eventCallback != null) {
                    eventCallback.onLoaded(DfpAd.this);
                }
            }

            @Override
            public void onAdFailedToLoad(int error) {
                Log.d(TAG, "DFP: onAdFailedToLoad; errorCode " + getErrorString(error));
                errorCode = error;
                endLoading();
                reportLoadTime();

                if (useDfpPlaceholders) {
                    view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAdFailed), Color.BLACK, 22, 5));
                }

                if (eventCallback != null) {
                    eventCallback.onError(DfpAd.this);
                }
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "DFP: onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "DFP: onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "DFP: onAdLeftApplication");
            }

        });

        if (useDfpPlaceholders) {
            view.setBackgroundDrawable(new TextDrawable(context, context.getString(R.string.SponsoredAd), Color.BLACK, 22, 5));
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startLoading();
                view.loadAd(builder.addNetworkExtras(new AdMobExtras(extras)).build());
            }
        });

        return view;
    }

    /**
     * Returns the tileNumber corresponding to list position.
     * <p/>
     * tileNumber is the 1-based index of the list position among the adapter's
     * sponsored ad positions.
     *
     * @param listPosition position of the ad in the list
     * @return tileNumber (1, 2, 3...) or 0 in case of error
     */
    public int tileNumberFromListPosition(int listPosition) {

        // The result is the 1-based index in the iteration order of getSponsoredAdPositions. For
        // example, positions iterating as 3, 10, 17 give tile 2 for listPosition 10. A position
        // not in the set gives indexOf -1, so the result is 0, the same as a missing adapter.
        int tileNumber = 0;

        // return 0 in case adpater is not defined (error)
        if (adapter != null) {
            // listPosition is autoboxed to Integer, so indexOf matches by equals against the set's
            // elements.
            Object[] positions = adapter.getSponsoredAdPositions().toArray();
            tileNumber = Arrays.asList(positions).indexOf(listPosition) + 1;
        }

        return tileNumber;
    }

    private void setListLayoutParams(Context context, View view, AdSize adSize) {

        // Convert adSize height in DP (density independent pixels) to actual pixel
        // value.
        float density = context.getResources().getDisplayMetrics().density;
        // For a 50dp ad at density 2.0, the height is 100 px. At density 0.75 it is 37.5, which
        // Math.round makes 38.
        int height = Math.round(adSize.getHeight() * density);

        // This is a ListView, so create new layout params.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
    }


    /**
     * width is applied as given without density conversion, unlike the height, which is converted
     * from dp like in the list variant.
     */
    public void setGridLayoutParams(Context context, View view, AdSize adSize, int width) {

        // Convert adSize height in DP (density independent pixels) to actual pixel
        // value.
        float density = context.getResources().getDisplayMetrics().density;
        int height = Math.round(adSize.getHeight() * density);

        // This is a GridView, so create new layout params.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
        view.setLayoutParams(params);
        setGridWidth(width);
    }

    protected void addTestDevices(PublisherAdRequest.Builder builder) {
        // test ads when debugging
        if (StateUtils.getAdSenseDfpDebugFlag()) {
            String[] testDevices = {
                    PublisherAdRequest.DEVICE_ID_EMULATOR,
                    "D2EAA57F4984EAA669BE5DC0AD3C8DA9",
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
            };
            for (String id : testDevices) {
                Log.d(TAG, "adding test device '" + id + "'");
                builder.addTestDevice(id);
            }

        }
    }

    public static void logDfpExtras(Bundle e) {
        // For extras a=1 and b=2 in key order, this logs "cust_params:a=1&b=2". An empty bundle
        // logs just "cust_params:".
        StringBuilder sb = new StringBuilder("cust_params:");

        String cannedPrefix = "";
        Set<String> keys = e.keySet();
        for (String k : keys) {
            sb.append(cannedPrefix);
            // The separator is empty before the first pair and "&" before every later one, so
            // there is no leading or trailing "&".
            cannedPrefix = "&";
            sb.append(k + "=" + e.get(k));
        }

        Log.d(TAG, sb.toString());
    }

    /**
     * This only labels log output. Any code besides the four AdRequest constants, including the
     * initial -1, maps to "Unknown error".
     */
    public static String getErrorString (int error){
        String s;
        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                s = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                s = "ERROR_CODE_INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                s = "ERROR_CODE_NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                s = "ERROR_CODE_NO_FILL";
                break;
            default:
                s = "Unknown error";
                break;
        }
        return s;
    }

    /**
     * Created lazily, one per ad. Zero height with full width lets a failed ad take up
     * no space in its row.
     */
    private View getEmptyView() {
        // The same instance is kept and reused, because pause, resume and destroy recognize it by
        // identity, not by type.
        if (emptyView == null) {
            emptyView = new View(context);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, 0);
            emptyView.setLayoutParams(params);
        }
        return emptyView;
    }

    private void reportLoadTime() {
        // getLoadingTime is divided by 1000 and printed with three decimals, so 1234 becomes
        // "1.234". String.format uses the default locale, so the separator may be a comma.
        String elapsed = String.format("%.3f", (float)getLoadingTime()/1000f);
        String adUnitId = dfpData.toString();
        // Nothing is logged unless the app debug flag is set, but callers still invoke this after
        // endLoading so that the elapsed time is final.
        if (AppHelper.getInstance().getDebugFlag()) {
            if (isLoaded)
                Log.d(TAG, "success: '" + adUnitId + "', elapsed " + elapsed);
            else
                Log.d(TAG, "failure " + getErrorString(errorCode) + ": '" + adUnitId + "', elapsed " + elapsed);
        }
    }

    /**
     * dfpData supplies the ad unit id and the custom extras for each request and identifies the ad
     * in log lines. It must be non-null before the view is built or paused.
     */
    protected DfpParamData dfpData;
    /**
     * This holds the last failure code from onAdFailedToLoad. It is read only for logging, through
     * reportLoadTime.
     */
    private int errorCode;
}
