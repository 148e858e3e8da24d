package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * The API call for fetching details for a specific ad of the logged-in user.
 * The response is parsed into the Ad object given to the constructor.
 */
public class ReadUserAdRequest extends ClassifiedsApi<Ad> {

    /**
     * The ad given to the constructor is filled in place by processReply and returned, so the
     * caller's object and the result are the same instance.
     */
    private Ad ad;

    /**
     * Initializes a requuest for a given ad.
     * @param ad Ad object containing the ID field. Will be returned on processReply.
     */
    public ReadUserAdRequest(Ad ad) {
        init("GET", ClassifiedsApiConstants.getInstance().apiVersion);

        // Format URL for ad details
        String user;
        // The user segment of the path is the user ID when the API supports user authentication,
        // and the username otherwise.
        if (ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI)
        {
            user = UserManager.getInstance().getLoggedInUserId();
        } else {
            user = UserManager.getInstance().getLoggedInUsername();
        }

        // The ad must be non-null with its ID set. The path is appended to url after init has run,
        // so init must come first.
        this.url += "users/" + user + "/ads/" + ad.getId();

        // Ask for the expanded form of the response
        httpURLParameters.put("_expanded", "true");

        // Define fields we want in the output
        if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting) {
            // A field list is sent only when return data limiting is supported. Otherwise only
            // _expanded is set and the server chooses the fields.
            addField("title");
            addField("price");
            addField("description");
            addField("category");
            addField("locations");
            addField("ad-address");
            addField("attributes");
            addField("creation-date-time");
            addField("start-date-time");
            addField("pictures");
            addField("ad-status");
            addField("ad-type");
            addField("phone");
            addField("link");
            addField("rank");
            addField("view-ad-count");
            addField("features-active");
        }

        // Keep ad object for reference
        this.ad = ad;
    }

    @Override
    public void addHttpHeaders(HttpRequestBase currentHttpRequestBase)
            throws Exception {
        super.addHttpHeaders(currentHttpRequestBase);

        // Add credentials
        currentHttpRequestBase.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());

        // Ask for the description without formatting.
        currentHttpRequestBase.setHeader("descr_no_format", "true");
    }

    @Override
    public Ad processReply() throws ParserConfigurationException, SAXException, IOException {
        // The ad object passed from the constructor will be updated
        XMLParser.parseAdDetailResponse(this.getResultStream(), this.ad);

        // This close is reached only when parsing returns normally.
        getResultStream().close();

        return ad;
    }

    /**
     * This class assumes this is an existing user's request. Trigger the session time out message.
     *
     * Overrides the base class method. Called from base class to allow derived classes to add additional processing.
     *
     * @param client The HTTP client object
     * @param response The HTTP response from the web server
     * @param stream The input stream from the server, if there was one
     * @return Return true if the method wants the request to be retried.
     */
    @Override
    public boolean onHTTP401(AbstractHttpClient client, HttpResponse response, InputStream stream) {
        // Returning false means a 401 is never retried. It is reported as a session timeout
        // instead.
        setSessionTimeoutError();
        return false;
    }
}
