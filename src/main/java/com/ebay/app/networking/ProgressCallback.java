package com.ebay.app.networking;

/**
 * The Interface ProgressCallback.  Upload and download callback interface.
 */
public interface ProgressCallback {
	
	/**
	 * Transferred.
	 *
	 * @param api the api
	 * @param transferred the transferred
	 * @param totalExpected the total expected
	 */
	void transferred(CommonApiBase<?> api, long transferred, long totalExpected);
}
