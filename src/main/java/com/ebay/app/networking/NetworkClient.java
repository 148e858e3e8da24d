package com.ebay.app.networking;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.ebay.apache.http.HttpVersion;
import org.ebay.apache.http.conn.ClientConnectionManager;
import org.ebay.apache.http.conn.scheme.PlainSocketFactory;
import org.ebay.apache.http.conn.scheme.Scheme;
import org.ebay.apache.http.conn.scheme.SchemeRegistry;
import org.ebay.apache.http.conn.ssl.SSLSocketFactory;
import org.ebay.apache.http.impl.client.DefaultHttpClient;
import org.ebay.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.ebay.apache.http.params.HttpParams;
import org.ebay.apache.http.params.HttpProtocolParams;

/**
 * HTTP client built only through newInstance; the private constructors keep callers from skipping
 * the protocol settings applied there.
 */
class NetworkClient extends DefaultHttpClient {

    private NetworkClient() {

    }

    private NetworkClient(HttpParams params) {
        super(params);
    }

    private NetworkClient(ClientConnectionManager connectionManager, HttpParams params) {
        super(connectionManager, params);
    }

    // creates a new instance of the network client
    public static NetworkClient newInstance(HttpParams params, boolean trustAllCertificates, int httpPort, int httpsPort)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {

        // enable support for HTTP 1.1
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // These settings are written into the caller's params object, which both client variants
        // then use, so they apply whichever branch is taken.
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // if the flag is set then we will use a client with its own scheme registry
        return trustAllCertificates ? getInsecureClient(params, httpPort, httpsPort)
                : getSecureClient(params, httpPort, httpsPort);
    }

    // creates an instance of NetworkClient that is configured with the given ports
    private static NetworkClient getInsecureClient(HttpParams params, int httpPort, int httpsPort) {
        // setup the schemes on the given ports with the default SSL certificate checks
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), httpsPort));

        // create the client using the thread safe connection manager
        return new NetworkClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    // creates an instance of NetworkClient that uses the default certificate checks
    private static NetworkClient getSecureClient(HttpParams params, int httpPort, int httpsPort) {
        // Connection management and scheme ports come from DefaultHttpClient's own defaults.
        return new NetworkClient(params);
    }
}
