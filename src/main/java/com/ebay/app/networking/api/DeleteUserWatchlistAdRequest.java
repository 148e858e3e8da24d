package com.ebay.app.networking.api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * This class creates a request to delete an ad from the user's watchlist.
 * 
 */
public class DeleteUserWatchlistAdRequest extends ClassifiedsApi<Void>
{
	private String adId;

	/**
	 * Creates a request to remove a single ad (by ID) from the watchlist.
	 * 
	 * @param _adId
	 *            The ID of the ad to remove from the watchlist
	 */
	public DeleteUserWatchlistAdRequest(String _adId)
	{
		adId = _adId;
		init("DELETE", ClassifiedsApiConstants.getInstance().apiVersion);
		// Same path as adding a single ad to the watchlist. Only the DELETE method differs.
		url += "users/" + UserManager.getInstance().getLoggedInUsername() + "/watchlist/" + _adId;
		// Field limiting is requested only when supported. There is no "_expanded" fallback here.
		if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting)
			addField("id");
	}

	/**
	 * Creates a request to remove a single ad (by ID) from the watchlist.
	 * 
	 * @param _adId
	 *            The ID of the ad to remove from the watchlist
	 */
	public DeleteUserWatchlistAdRequest(int _adId)
	{
		// The int ID is sent as its decimal string, so 42 becomes "42".
		this(Integer.toString(_adId));
	}

	public String getAdId()
	{
		return adId;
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
		// No body is parsed. The stream is only closed.
		getResultStream().close();
		return null;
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

	@Override
	public boolean onHTTP401(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		// A 401 is reported as a session timeout, and false is returned.
		setSessionTimeoutError();
		return false;
	}

}
