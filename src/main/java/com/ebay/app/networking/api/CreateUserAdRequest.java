package com.ebay.app.networking.api;

import com.ebay.app.model.PostAdData;

import java.io.InputStream;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;

/**
 * This class creates a request to store a new ad on the API servers.
 * 
 */
public class CreateUserAdRequest extends PostAdRequest
{
	/**
	 * Creates a new request with all the ad data provided in the
	 * {@link PostAdData} parameter.
	 * 
	 * @param _adData
	 *            The ad data to store on the API servers
	 */
	public CreateUserAdRequest(PostAdData _adData)
	{
		// Java requires the ad data to reach PostAdRequest first. init then sets POST and the
		// logged-in user's ads path.
		super(_adData);
		init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
		url += "users/" + UserManager.getInstance().getLoggedInUsername() + "/ads";
	}

	@Override
	public void addHttpHeaders(HttpRequestBase req) throws Exception
	{
		super.addHttpHeaders(req);
		// setHeader replaces any user-authorization header that the superclass may have set.
		req.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
	}

	/**
	 * 201 Created is the success code for a new ad.
	 */
	@Override
	public boolean onHTTP201(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		return saveUserCredentials(httpResponse);
	}

	@Override
	public boolean onHTTP401(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		setSessionTimeoutError();
		return false;
	}
}
