/*
 * Builds a GET whose path is users/registered/ followed by the given email.
 */
package com.ebay.app.networking.api;

public class CheckUserRegistrationRequest extends ClassifiedsApi<Void>
{
	public CheckUserRegistrationRequest(String email)
	{
		init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		url += "users/registered/" + email;
	}
}
