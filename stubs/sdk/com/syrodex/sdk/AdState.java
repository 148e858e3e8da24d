// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.sdk;

public class AdState {

	public enum AdViewState {
		INIT,
		BANNER_REQ,
		BANNER_DISP,
		INTERSTITIAL_REQ,
		INTERSTITIAL_DISP
	}

	AdViewState state = AdViewState.INIT;

	public boolean isAdInInit() {
		return state == AdViewState.INIT;
	}

	public boolean isAdInWaiting() {
		return state == AdViewState.BANNER_REQ || state == AdViewState.INTERSTITIAL_REQ;
	}

	public boolean isAdInLandingView() {
		return false;
	}

	public boolean isAdResized() {
		return false;
	}
}
