package com.ebay.app.networking.utils;

import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkManager;

import java.io.IOException;
import java.io.InputStream;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.client.CookieStore;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.DefaultHttpClient;
import org.ebay.apache.http.protocol.HttpContext;

/**
 * Base for plain requests: no network manager, credentials, cookies, headers or body.
 * responseClass must be set before processReply or processChunkedReply, and it needs a no-argument
 * constructor that Class.newInstance can reach.
 */
public class NetRequest extends CommonApiBase<NetResponse> {
    // the class instantiated to process the reply
    public Class<? extends NetResponse> responseClass;

    protected NetRequest() {
        super();
    }

    @Override
    public NetworkManager getNetworkManager() {
        // by default, we do no network management.
        return null;
    }

    /**
     * NETWORK MANAGEMENT PARAMETERS
     * <br/>
     * Retry count and timeouts used by the lower level network handling of the requests.
     */
    @Override
    public int getMaxRetries() {
        return 3;
    }

    @Override
    public int getConnectionTimeout() {
        return 30000;
    }

    @Override
    public int getSocketTimeout() {
        return 30000;
    }

    @Override
    public int getManagedConnectionTimeout() {
        return 5000;
    }

    @Override
    public void networkUnavailable() {
    }

    /**
     * COOKIES AND CREDENTIALS
     */
    @Override
    public boolean handlesRedirects() {
        return false;
    }

    @Override
    public void addCredentials(DefaultHttpClient httpClient, HttpContext httpContext) {
        // not adding any credentials
    }

    @Override
    public CookieStore getCookieStore() {
        return null;
    }

    /**
     * HTTP HEADERS AND REQUEST
     */
    // Subclasses add their http headers by overriding this method and setting them on the httpRequest object.
    @Override
    public void addHttpHeaders(HttpRequestBase httpRequest) throws Exception {
        // not adding any headers
    }

    // the message content adds the actual message content.  It may be better to do this by overriding only the getMessageContent
    // method so that only the content is handled
    @Override
    public void addMessageContent(HttpRequestBase httpRequest) throws Exception {
        // not adding any content
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // the default message has no content
        return null;
    }

    /**
     * REPLY HANDLING
     */
    @Override
    public boolean handleHttpResult(HttpEntity entity, InputStream rawContent) throws IllegalStateException, IOException {
        // default behavior is to handle reply as usual
        return false;
    }

    @Override
    public NetResponse processReply() throws Exception {
        // create a response object and let it process the reply
        NetResponse r = null;

        try {
            // A new response object for each reply, so none carries state over from an earlier
            // call.
            r = responseClass.newInstance();
            r.processReply(this);
        } catch (Exception e) {
            throw e;
        }

        return r;
    }

    @Override
    public void setErrorStringFromException(Throwable e) {
    }

    @Override
    public NetResponse processChunkedReply() throws Exception {
        // create a response object and return what it makes of the chunked reply
        NetResponse r = null;

        try {
            r = responseClass.newInstance();
            // The result is whatever the response returns, not the response itself; a plain
            // NetResponse returns null.
            r = r.processChunkedReply(this);
        } catch (Exception e) {
            throw e;
        }

        return r;
    }


}
