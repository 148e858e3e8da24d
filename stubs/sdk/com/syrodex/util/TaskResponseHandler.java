// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.util;

import java.io.InputStream;

public interface TaskResponseHandler {
	void onTaskCompleted(String url, InputStream response, String errorMessage);
}
