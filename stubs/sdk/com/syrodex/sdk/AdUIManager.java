// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): shows nothing; called members only.
package com.syrodex.sdk;

import android.content.Context;
import android.graphics.Rect;

import java.util.List;

public class AdUIManager {
	private final RFMAdView adView;

	public AdUIManager(RFMAdView adView) {
		this.adView = adView;
	}

	public RFMAdView getAdView() {
		return adView;
	}

	public boolean displayAd() {
		return false;
	}

	public void processResponse(String response, List<AdResponse> adResponseList) {
	}

	public void resetAdViews() {
	}

	public void setContext(Context context) {
	}

	public void activityAdPositionChanged(Rect newPosition) {
	}
}
