/*
 * Fetches the logged-in user's watchlist with a GET to users/<user>/watchlist, sends the user's
 * credentials and parses the XML reply into an AdList. One constructor builds a count request and
 * the other asks for a full page. A 401 becomes a session-timeout error, and a 404 is reported as
 * no error.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.AdList;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

public class GetUserWatchlistRequest extends ClassifiedsApi<AdList> {
	
	// Request the count
	public GetUserWatchlistRequest(boolean getCount) {
		
		init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		
		// Tack the userId onto the URL
		String user;
		// The path uses the user id when the user authentication API is supported, otherwise the
		// username.
		if (ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI) {
			user = UserManager.getInstance().getLoggedInUserId();
		}
		else {
			user = UserManager.getInstance().getLoggedInUsername();
		}
		url = url + "users/" + user + "/watchlist";
		
		// A count request asks for page 0 with up to 1000 entries and, when limiting is supported,
		// only the id field; with getCount false no paging parameters are set here.
		if (getCount) {
			httpURLParameters.put("page", "0");
			httpURLParameters.put("size", "1000");
			
			if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting) {
				addField("id");
			}
		}
	}

	public GetUserWatchlistRequest(String page) {
		
		// Calls this(false) so only the URL is built there; paging and fields are then set here.
		this(false);
		
		httpURLParameters.put("page", page);
		// The size is fixed at 1000 rather than taken from ADS_PER_PAGE.
		httpURLParameters.put("size", "1000");
		
		// Add fields for limiting the data returned
		if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting) {
			addField("title");
			addField("price");
			addField("ad-address.city");
			addField("ad-address.state");
			addField("pictures");
			addField("category");
			addField("locations");
			addField("start-date-time");
			addField("features-active");
		}
		else {
			httpURLParameters.put("_expanded", "true");
		}
	}
	
	@Override
	public void addHttpHeaders(HttpRequestBase request) throws Exception {
		super.addHttpHeaders(request);
		
		request.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
	}
	
	@Override
	public AdList processReply() throws ParserConfigurationException, SAXException, IOException {
		
		AdList ads = XMLParser.parseAdListResponse(getResultStream(), false);
		getResultStream().close();
		return ads;
	}
	
	@Override
	public boolean onHTTP401(AbstractHttpClient client, HttpResponse response, InputStream is) {
		// A 401 is marked as a session timeout, and the method returns false.
		setSessionTimeoutError();
		return false;
	}
	
	public boolean onHTTP404(AbstractHttpClient client, HttpResponse response, InputStream is) {
		// A 404 is not reported as an error; the method returns false.
		setErrorCode(ApiErrorCode.NoError);
		return false;
		}
}
