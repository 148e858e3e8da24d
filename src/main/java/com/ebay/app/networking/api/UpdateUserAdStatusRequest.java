/*
 * Builds a PUT request that switches one of the logged-in user's ads between active and paused,
 * with the target state carried in the URL path and no request body. The user part of the path
 * comes from UserManager: the stored user ID when the authentication API is supported, otherwise
 * the username. User credentials are sent in an extra header, and a 204 or 304 reply is passed to
 * saveUserCredentials.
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
 * API request to update the status of a user ad.
 */
public class UpdateUserAdStatusRequest extends ClassifiedsApi<Void> {

    private Ad ad;
    private boolean active;

    public UpdateUserAdStatusRequest (Ad ad, boolean active) {
        super();

        // init must run before the url append at the end of the constructor, because it sets the
        // method and the base url that the path is added to.
        this.init("PUT", ClassifiedsApiConstants.getInstance().apiVersion);
        this.ad = ad;
        this.active = active;

        String userId;
        if (ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI) {
            userId = UserManager.getInstance().getLoggedInUserId();
        } else {
            userId = UserManager.getInstance().getLoggedInUsername();
        }
        // Example: active true, user ID 7 and ad ID 42 append "users/7/ads/active/42". With active
        // false the path ends in "paused/42".
        String state = active ? "active" : "paused";
        url += "users/" + userId + "/ads/" + state + "/" + ad.getId();
    }

    public Ad getAd() {
        return ad;
    }

    public boolean isActive() {
        return active;
    }

    public void addHttpHeaders(HttpRequestBase request) throws Exception {
        super.addHttpHeaders(request);
        request.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
    }

    @Override
    public Void processReply()
            throws ParserConfigurationException, SAXException, IOException {

        // The reply body is never read. Closing the stream releases the connection, and the method
        // always returns null.
        getResultStream().close();
        return null;
    }

    public boolean onHTTP204(AbstractHttpClient httpClient, HttpResponse httpResponse, InputStream resultStream) {
        return saveUserCredentials(httpResponse);
    }

    public boolean onHTTP304(AbstractHttpClient httpClient, HttpResponse httpResponse, InputStream resultStream) {
        return saveUserCredentials(httpResponse);
    }

    @Override
    public boolean onHTTP401(AbstractHttpClient httpClient, HttpResponse httpResponse, InputStream resultStream) {
        // treat as a session timeout
        setSessionTimeoutError();
        return false;
    }
}
