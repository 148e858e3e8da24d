// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only, all empty.
package com.syrodex.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RFMAdRequest {

	public String getRFMServerName() {
		return null;
	}

	public String getRFMPubId() {
		return null;
	}

	public String getRFMAppId() {
		return null;
	}

	public List createRFMRequestParamsList(Context context, boolean cacheable) {
		return new ArrayList();
	}

	public boolean isAdInterstitial() {
		return false;
	}

	public String getDebugUrl() {
		return null;
	}

	public void performRequest(AdResponseHandler handler, int ids) {
		handler.processAdResponse(null, ids, "ad requests are not served");
	}
}
