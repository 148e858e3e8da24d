// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only, all empty.
package com.syrodex.sdk.adissue;

import org.json.JSONObject;

public class AdIssueData {
	private final JSONObject adIssue = new JSONObject();
	private final JSONObject event = new JSONObject();

	public JSONObject getAdIssue() {
		return adIssue;
	}

	public JSONObject getEvent() {
		return event;
	}

	public String getTrackerId() {
		return null;
	}
}
