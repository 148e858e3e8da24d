// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.sdk.adissue;

public class AdIssueManager {

	public enum REPORT_TYPE {
		RFM_SDK_REQ,
		RFM_SERVER_LATENCY,
		REVV_RESP
	}
}
