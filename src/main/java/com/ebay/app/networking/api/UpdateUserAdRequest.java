package com.ebay.app.networking.api;

import com.ebay.app.model.PostAdData;

import java.io.InputStream;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;

/**
 * Sends a PUT to the user's ad path with the same body as PostAdRequest.
 */
public class UpdateUserAdRequest extends PostAdRequest {

    /**
     * This constructor is for updating the ad. Use this instead of super class constructor
     *
     * @param adData The ad data to send.
     * @param adId The ID of the ad being updated.
     */
    public UpdateUserAdRequest(PostAdData adData, String adId) {
        // Re-initialize the request as a PUT on the user's ad
        super(adData);
        // init runs again after super(adData) to make this a PUT. The URL below is appended only
        // after that.
        init("PUT", ClassifiedsApiConstants.getInstance().apiVersion);

        // The path always uses the username, even when the user authentication API is supported.
        this.url += "users/" + UserManager.getInstance().getLoggedInUsername() + "/ads/" + adId;
        // Stores the ID of the ad being updated.
        this.adId = adId;
    }

    @Override
    public void addHttpHeaders(HttpRequestBase currentHttpRequestBase) throws Exception {
        super.addHttpHeaders(currentHttpRequestBase);

        // Add credentials
        currentHttpRequestBase.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // Uses the same XML body builder as PostAdRequest, encoded as UTF-8.
        return new StringEntity(generateXMLContent(), "UTF-8");
    }

    /**
     * The user session is not authenticated. Trigger the session time out message.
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
        // A 401 is never retried. It is reported as a session timeout instead.
        setSessionTimeoutError();
        return false;
    }
}
