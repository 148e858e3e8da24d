package com.ebay.app.networking.api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * A simple request to ping the server to make sure we can establish a connection with it and get an HTTP response. This
 * uses only the Classifieds API.
 */
public class PingRequest extends ClassifiedsApi<Void> {

    public PingRequest() {
        init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
        // This is appended to the base url that init sets up.
        url += "ping";
    }

    @Override
    public Void processReply() throws ParserConfigurationException, SAXException, IOException {
        // The reply has no body worth reading, but the stream is still closed.
        InputStream is = getResultStream();
        // There is no data to parse, so all we need to do here is close the stream.
        is.close();
        return null;
    }

    public boolean onHTTP404(AbstractHttpClient httpClient, HttpResponse response, InputStream is) {
        // A 404 still proves the server answered, so the ping counts as a success and the error
        // state is cleared.
        errorCode = ApiErrorCode.NoError; // Not really an error
        errorString = null;
        return false;
    }
}
