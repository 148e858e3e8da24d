// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.sdk.adissue;

public interface RFMAdForensicsStatusListener {
	void rfmAdForensicsReportStarted();

	void rfmAdForensicsReportCompleted(boolean success, String message);
}
