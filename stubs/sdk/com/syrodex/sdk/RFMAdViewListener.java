// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.sdk;

public interface RFMAdViewListener {
	void onAdRequested(RFMAdView adView, String requestUrl, boolean success);

	void onAdFailed(RFMAdView adView);

	void didDisplayAd(RFMAdView adView);
}
