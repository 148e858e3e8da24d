/*
 * Subtype of ApiProgressRequest that passes total, completed, failed and progress through
 * unchanged.
 */
package com.ebay.app.networking.api.progress;

public class GetCategoriesProgressRequest extends ApiProgressRequest {

	public GetCategoriesProgressRequest(int total, int completed, int failed,
			int intProgress) {
		super(total, completed, failed, intProgress);
	}



}
