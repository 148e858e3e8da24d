/*
 * Exposes post-ad data, a preferences prefix and a clear action.
 */
package com.ebay.app.activity;

import com.ebay.app.model.PostAdData;

public interface PostAdHost {

	// Getter methods
	public PostAdData getPostData();
	public String getPrefsPrefix();

	// Action methods
	public void clearPostData();
}
