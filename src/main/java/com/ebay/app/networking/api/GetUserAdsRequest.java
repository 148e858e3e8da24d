/*
 * Fetches one page of the logged-in user's ads with a GET to users/<user>/ads, sends the user's
 * credentials and parses the XML reply into an AdList. Flags in ClassifiedsApiConstants decide
 * whether the path uses the user id or username and whether the reply is trimmed to chosen fields.
 * A 401 reply becomes a session-timeout error.
 */
package com.ebay.app.networking.api;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.AdList;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

public class GetUserAdsRequest extends ClassifiedsApi<AdList> {
	
	/**
	 * Defaults to page "0" with ids only.
	 */
	public GetUserAdsRequest() {
		this("0",true);
	}

	public GetUserAdsRequest(String page, boolean adIdsOnly) {
		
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
		url = url + "users/" + user + "/ads";
		
		// Add any url params
		httpURLParameters.put("page", page);
		// The page size comes from ADS_PER_PAGE.
		httpURLParameters.put("size", Integer.toString(AppConfig.getInstance().ADS_PER_PAGE));
		
		// Add fields for limiting the data returned
		if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting) {
			// With limiting supported, adIdsOnly asks only for id, otherwise for the listed
			// fields; without it, _expanded is sent and adIdsOnly has no effect.
			if(adIdsOnly){
				addField("id");
			}else{
				addField("title");
				addField("price");
				addField("pictures");
				addField("category");
				addField("locations");
				addField("creation-date-time");
				addField("start-date-time");
				addField("ad-status");
				addField("rank");
				addField("view-ad-count");
				addField("features-active");
			}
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
}
