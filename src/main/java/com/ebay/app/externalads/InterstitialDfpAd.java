/*
 * Loads a full-screen ad for the Interstitial placement through the Google Mobile Ads publisher
 * API, using the shared DfpAd state for context, targeting data and callbacks. loadInterstitialAd
 * builds the request, takes the unit id and network extras from DfpConfig for the stored
 * DfpParamData, and starts the load. A listener then marks the ad as loaded and forwards load,
 * error, open and close events to the event callback.
 */
package com.ebay.app.externalads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ebay.app.config.DfpConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class InterstitialDfpAd extends DfpAd {

    private PublisherInterstitialAd interstitialAd;
    /**
     * Only stored and returned here; the load request in this class does not read it.
     */
    private Bundle args;

    public InterstitialDfpAd(Context context, DfpParamData dfpParamData) {
        super(context, SponsoredAd.PlacementType.Interstitial, dfpParamData);
    }

    public Bundle getArgs() {
        return args;
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }

    /**
     * Null until loadInterstitialAd has run. Each call to that method replaces it with a new
     * instance.
     */
    public PublisherInterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public void loadInterstitialAd() {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

        addTestDevices(builder);

        Log.i(this.getClass().getSimpleName(), "DFP INTERSTITIAL: loading ad...");

        // A new ad object is created on every load, so listeners and state from an earlier load
        // are not reused.
        interstitialAd = new PublisherInterstitialAd(context);
        interstitialAd.setAdUnitId(DfpConfig.getInstance().getInterstitialDfpUnitId(dfpData));
        interstitialAd.setAdListener(new AdListener() {
            public void onAdLoaded() {
                Log.d(DfpAd.class.getSimpleName(), "DFP INTERSTITIAL: onAdLoaded");

                // Marks the shared ad state as loaded before notifying, so a callback that checks
                // this flag sees the ad as ready.
                isLoaded = true;

                if (eventCallback != null)
                    eventCallback.onLoaded(InterstitialDfpAd.this);
            }
            public void onAdFailedToLoad(int errorCode) {
                Log.d(DfpAd.class.getSimpleName(), "DFP INTERSTITIAL: onAdFailedToLoad; errorCode " + getErrorString(errorCode));

                // A failed load only logs and notifies; isLoaded is left as it was.
                if (eventCallback != null)
                    eventCallback.onError(InterstitialDfpAd.this);
            }

            public void onAdOpened() {
                Log.d(DfpAd.class.getSimpleName(), "DFP INTERSTITIAL: onAdOpened");

                if (eventCallback != null)
                    eventCallback.onOpened(InterstitialDfpAd.this);
            }
            public void onAdClosed() {
                Log.d(DfpAd.class.getSimpleName(), "DFP INTERSTITIAL: onAdClosed");

                if (eventCallback != null)
                    eventCallback.onClosed(InterstitialDfpAd.this);
            }
            public void onAdLeftApplication() {
                Log.d(DfpAd.class.getSimpleName(), "DFP INTERSTITIAL: onAdLeftApplication");
            }
        });

        // Targeting from dfpData travels to the ad server as network extras built by DfpConfig.
        builder.addNetworkExtras(new AdMobExtras(DfpConfig.getInstance().getDfpExtras(dfpData, 0)));

        PublisherAdRequest adRequest = builder.build();
        // Unit id, listener and extras are all set before this call, because the load starts here
        // and its events go to the listener already attached.
        interstitialAd.loadAd(adRequest);
    }
}
