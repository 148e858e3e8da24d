package com.ebay.app.networking.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * This class creates a request to add an ad to the user's watchlist.
 *
 */
public class AddUserWatchlistAdRequest extends ClassifiedsApi<Void>
{
	private String adId;
	private ArrayList<String> adIds;

	/**
	 * Creates a request to add a single ad (by ID) to the watchlist.
	 *
	 * @param _adId The ID of the ad to add to the watchlist
	 */
	public AddUserWatchlistAdRequest(String _adId)
	{
		adId = _adId;
		init("PUT", ClassifiedsApiConstants.getInstance().apiVersion);
		url += "users/" + UserManager.getInstance().getLoggedInUsername() + "/watchlist/" + _adId;
		if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting)
			addField("id");
	}

	/**
	 * Creates a request to add one or more ads (by ID) to the watchlist.
	 *
	 * @param _adIds An array of Ad IDs (strings) to add to the watchlist
	 */
	public AddUserWatchlistAdRequest(ArrayList<String> _adIds)
	{
		adIds = _adIds;
		// Joins the IDs with commas and no trailing comma, so ["12", "34", "56"] becomes
		// "12,34,56". An empty list sends an empty "ids" parameter.
		StringBuilder admentIds = new StringBuilder();
		for (int i = 0; i < _adIds.size(); i++)
		{
			admentIds.append(_adIds.get(i));
			if ((i + 1) != _adIds.size()) admentIds.append(",");
		}
		// Several ads go by POST to the watchlist collection with an "ids" parameter. A single ad
		// goes by PUT to its own path.
		init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
		url += "users/" + UserManager.getInstance().getLoggedInUsername() + "/watchlist";
		httpURLParameters.put("ids", admentIds.toString());
		// Without return-data limiting this sends "_expanded" instead. The single-ad constructor
		// sends neither in that case.
		if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting)
			addField("id");
		else
			httpURLParameters.put("_expanded", "true");
	}

	/**
	 * Creates a request to add a single ad (by ID) to the watchlist.
	 *
	 * @param _adId The ID of the ad to add to the watchlist
	 */
	public AddUserWatchlistAdRequest(int _adId)
	{
		// The int ID is sent as its decimal string, so 42 becomes "42".
		this(Integer.toString(_adId));
	}

	public String getAdId()
	{
		return adId;
	}

	public ArrayList<String> getAdIds()
	{
		return adIds;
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
