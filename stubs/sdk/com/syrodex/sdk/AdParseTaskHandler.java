// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.sdk;

import java.util.List;

public interface AdParseTaskHandler {
	void onParseComplete(long ids, String response, List<AdResponse> adResponseList, String error);
}
