// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): an empty view; called members only.
package com.syrodex.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import com.syrodex.sdk.adissue.AdIssueManager;

public class RFMAdView extends FrameLayout {
	private final AdState adState = new AdState();

	public RFMAdView(Context context) {
		super(context);
	}

	public RFMAdRequest getAdRequest() {
		return null;
	}

	public RFMAdViewListener getRFMAdViewListener() {
		return null;
	}

	public AdState getAdStateRO() {
		return adState;
	}

	public void resetAdStateToInit(String caller) {
		adState.state = AdState.AdViewState.INIT;
	}

	public void changeStateToNew(AdState.AdViewState newState, String caller) {
		adState.state = newState;
	}

	public Context getmContext() {
		return getContext();
	}

	public boolean isCacheableAd() {
		return false;
	}

	public String getUserAgent() {
		return null;
	}

	public boolean isAdAvailableToDisplay() {
		return false;
	}

	public boolean isAdIssueReportEnabled() {
		return false;
	}

	public boolean isAdIssueAutoRedirectReportEnabled() {
		return false;
	}

	public void collectAdIssueData(AdIssueManager.REPORT_TYPE type, String data) {
	}
}
