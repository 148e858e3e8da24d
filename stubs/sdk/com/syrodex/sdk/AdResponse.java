// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only, all empty.
package com.syrodex.sdk;

public class AdResponse {

	public String getStatus() {
		return null;
	}

	public String getCreativeApi() {
		return null;
	}

	public String getFastLaneKey() {
		return null;
	}

	public String getFastLaneValue() {
		return null;
	}
}
