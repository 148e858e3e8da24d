package com.ebay.app.networking.api;

import java.io.InputStream;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;

/**
 * This class creates a request to the Classifieds APIs which confirms a user's
 * ad.
 * 
 */
public class ConfirmUserAdRequest extends ClassifiedsApi<Void>
{
	private String username;
	private String userId;
	private String password;

	/**
	 * Creates a request based on a user's credentials and Ad ID.
	 * 
	 * @param _username
	 *            The user's name (used for authentication)
	 * @param _password
	 *            The user's account password
	 * @param _userId
	 *            The user's id
	 * @param _adId
	 *            The user's ad id
	 */
	public ConfirmUserAdRequest(String _username, String _password, String _userId, String _adId)
	{
		// PUT to ads/confirmation/<adId>. The user is identified by the credentials passed in, not
		// by the logged-in user.
		init("PUT", ClassifiedsApiConstants.getInstance().apiVersion);
		url += "ads/confirmation/" + _adId;
		username = _username;
		password = _password;
		userId = _userId;
	}

	@Override
	public void addHttpHeaders(HttpRequestBase req) throws Exception
	{
		super.addHttpHeaders(req);
		// The header is built from the supplied username and password, so it does not depend on
		// stored login credentials. setHeader replaces any header of the same name set by super.
		req.setHeader("X-ECG-Authorization-User", UserManager.getDigestString(username, password));
	}

	@Override
	public HttpEntity getMessageContent() throws Exception
	{
		// The root element opened here is closed explicitly after the two tags.
		StringBuilder sb = commonXMLAttributes("ad:confirmation", "0");
		ClassifiedsApi.appendTag(sb, "ad:userId", userId, false);
		// The password is sent in the body as well as being used for the header.
		ClassifiedsApi.appendTag(sb, "ad:confirmation-password", password, false);
		sb.append("</ad:confirmation>");
		String ad = sb.toString();
		return new StringEntity(ad, "UTF-8");
	}

	/**
	 * Both 204 and 304 count as success and store the credentials from the response.
	 */
	public boolean onHTTP204(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		return saveUserCredentials(httpResponse);
	}

	public boolean onHTTP304(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		return saveUserCredentials(httpResponse);
	}
}
