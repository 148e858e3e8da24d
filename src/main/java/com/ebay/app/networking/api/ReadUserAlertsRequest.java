package com.ebay.app.networking.api;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.alerts.AlertList;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * The API call for retrieving a list of Ads that a user has received alerts for.
 */
public class ReadUserAlertsRequest extends ClassifiedsApi<AlertList> {

    /**
     * Initializes a request for the first page of alerts. The parser converts the results
     * into an Alert List.
     */
    public ReadUserAlertsRequest() {
        // Pages are numbered from 0, so this asks for the first page.
        this(0);
    }

    /**
     * Initializes a request for alerts using a specific page number. The size of the page is the app's
     * default set in configuration.
     *
     * @param page The page to return in the set of alerts. (Generally the same as ad list pages)
     */
    public ReadUserAlertsRequest(int page) {
        init("GET", ClassifiedsApiConstants.getInstance().apiVersion);

        // Format URL for user alerts
        String user;
        // The user segment of the path is the user ID when the API supports user authentication,
        // and the username otherwise.
        if (ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI)
        {
            user = UserManager.getInstance().getLoggedInUserId();
        } else {
            user = UserManager.getInstance().getLoggedInUsername();
        }
        this.url += "users/" + user + "/alerts";
        // Page and size are sent as query parameters. The size is always ADS_PER_PAGE, so a caller
        // can only choose which page to fetch.
        httpURLParameters.put("page", Integer.toString(page));
        httpURLParameters.put("size", Integer.toString(AppConfig.getInstance().ADS_PER_PAGE));
    }

    @Override
    public void addHttpHeaders(HttpRequestBase currentHttpRequestBase)
            throws Exception {
        super.addHttpHeaders(currentHttpRequestBase);

        // Add credentials
        currentHttpRequestBase.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
    }

    @Override
    public AlertList processReply() throws ParserConfigurationException, SAXException, IOException {

        // The result of this request is an AlertList
        AlertList alertList = XMLParser.parseAlertList(this.getResultStream());
        // This close is reached only when parseAlertList returns normally.
        this.getResultStream().close();

        return alertList;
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
