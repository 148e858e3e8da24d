// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.sdk;

import java.util.Map;

public class RFMFastLane {

	public interface RFMFastLaneAdListener {
		void onAdReceived(Map<String, String> values);

		void onAdFailed(String reason);
	}
}
