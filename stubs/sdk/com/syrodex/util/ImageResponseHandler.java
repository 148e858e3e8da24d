// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.util;

import android.graphics.Bitmap;

public interface ImageResponseHandler {
	void sendResponse(String url, Bitmap bitmap, String errorMessage);
}
