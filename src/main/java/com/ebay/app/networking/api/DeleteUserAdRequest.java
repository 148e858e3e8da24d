/*
 * Builds a DELETE to users/{logged-in username}/ads/{id} that removes one of the user's ads,
 * sending user credentials and discarding any reply body. The Ad-taking constructor delegates to
 * the id constructor, then keeps the Ad so callers can get it back from getAd. Responses 204 and
 * 304 save credentials, and 401 marks a session timeout.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * This class creates a request which deletes a user's ad from the API servers.
 * 
 */
public class DeleteUserAdRequest extends ClassifiedsApi<Void>
{
	private String adId;
	/**
	 * This stays null when the request is built from a bare id string.
	 */
	private Ad ad;

	public DeleteUserAdRequest(String _adId)
	{
		adId = _adId;
		init("DELETE", ClassifiedsApiConstants.getInstance().apiVersion);
		url += "users/" + UserManager.getInstance().getLoggedInUsername() + "/ads/" + _adId;
	}

	public DeleteUserAdRequest(Ad ad)
	{
		// The Ad's id is read first, so a null ad throws before anything is stored.
		this(ad.getId());
		this.ad = ad;
	}

	public String getAdId()
	{
		return adId;
	}

	public Ad getAd()
	{
		return ad;
	}

	@Override
	public void addHttpHeaders(HttpRequestBase req) throws Exception
	{
		super.addHttpHeaders(req);
		req.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
	}

	@Override
	public Void processReply() throws ParserConfigurationException, SAXException, IOException
	{
		getResultStream().close();
		return null;
	}

	public boolean onHTTP204(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		return saveUserCredentials(httpResponse);
	}

	public boolean onHTTP304(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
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
