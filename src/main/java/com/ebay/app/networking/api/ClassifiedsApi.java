/*
 * Base class for classified-site API requests: it builds the endpoint URL from the
 * ClassifiedsApiConstants singleton, adds headers and credentials before each request, and maps
 * each HTTP status to an ApiErrorCode and error string. init, init with a protocol, or initSecure
 * must run first, because they set url and apiVersion, which getURLString, addHttpHeaders and
 * responseIntercepted read. The request engine in CommonApiBase calls back into addCredentials,
 * addHttpHeaders, responseIntercepted, onHTTP200 and handleHttpResult. After a 401,
 * getNewApiCredentials steps through numbered saved credential sets; after a 200,
 * saveUserCredentials stores the working index and the ETag. loginCounter, loginCounterReset,
 * cookieStore, authCache and deviceUDID are static, so every instance and subclass shares them.
 */
package com.ebay.app.networking.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkManager;
import com.ebay.app.networking.NetworkUtils;
import com.ebay.app.networking.api.ClassifiedsApiConstants.HttpAuthMethod;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.apache.commons.lang.StringEscapeUtils;
import org.ebay.apache.http.Header;
import org.ebay.apache.http.HeaderIterator;
import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpHost;
import org.ebay.apache.http.HttpRequest;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.auth.AuthScope;
import org.ebay.apache.http.auth.Credentials;
import org.ebay.apache.http.auth.UsernamePasswordCredentials;
import org.ebay.apache.http.client.AuthCache;
import org.ebay.apache.http.client.CookieStore;
import org.ebay.apache.http.client.CredentialsProvider;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.conn.routing.HttpRoute;
import org.ebay.apache.http.cookie.Cookie;
import org.ebay.apache.http.cookie.CookieOrigin;
import org.ebay.apache.http.cookie.CookieSpec;
import org.ebay.apache.http.impl.auth.BasicScheme;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.ebay.apache.http.impl.client.BasicAuthCache;
import org.ebay.apache.http.impl.client.BasicCookieStore;
import org.ebay.apache.http.impl.client.DefaultHttpClient;
import org.ebay.apache.http.impl.cookie.BrowserCompatSpec;
import org.ebay.apache.http.params.HttpParams;
import org.ebay.apache.http.protocol.HttpContext;
import org.xml.sax.SAXException;

public class ClassifiedsApi<T> extends CommonApiBase<T> {

    /**
     * Because loginCounterReset is static, constructing any instance with reuseApiCredentials set
     * clears the flag for all instances, which turns off the exhaustion check in
     * getNewApiCredentials until the next wrap sets it again.
     */
    protected ClassifiedsApi() {
        if (ClassifiedsApiConstants.getInstance().reuseApiCredentials) {
            loginCounterReset = false;
        }
    }
    
    /**
     * Passes the runtime subclass name and the category to the base init, then stores the
     * operation as apiVersion, which addHttpHeaders sends as the X-ECG-VER header. Every caller
     * assigns url only after this returns.
     */
    private void _init(String category, String operation) {
        super.init(getClass().getSimpleName(), category);
        apiVersion = operation;
    }
    
    @Override
    public void init(String category, String operation) {
        String uri;

        if (ClassifiedsApiConstants.getInstance().apiPort == HTTP_PORT) {
            uri = String.format("%s://%s/%s",
                                ClassifiedsApiConstants.getInstance().apiProtocol, ClassifiedsApiConstants.getInstance().apiHost, ClassifiedsApiConstants.getInstance().apiPath);
        } else {
            uri = String.format("%s://%s:%d/%s",
                                ClassifiedsApiConstants.getInstance().apiProtocol, ClassifiedsApiConstants.getInstance().apiHost, ClassifiedsApiConstants.getInstance().apiPort, ClassifiedsApiConstants.getInstance().apiPath);
        }

        _init(category, operation);
        url = uri;
    }

    /**
     * Same as init, but with a caller-chosen protocol; the port test is still apiPort against 80,
     * so "https" with apiPort 80 yields a URL with no port.
     */
    public void init(String protocol, String category, String operation) {
        String uri;

        if (ClassifiedsApiConstants.getInstance().apiPort == HTTP_PORT) {
            uri = String.format("%s://%s/%s",
                                protocol, ClassifiedsApiConstants.getInstance().apiHost, ClassifiedsApiConstants.getInstance().apiPath);
        } else {
            uri = String.format("%s://%s:%d/%s",
                                protocol, ClassifiedsApiConstants.getInstance().apiHost, ClassifiedsApiConstants.getInstance().apiPort, ClassifiedsApiConstants.getInstance().apiPath);
        }

        _init(category, operation);
        url = uri;
    }

    /**
     * Uses the secure protocol and port; the port is omitted only when apiSecurePort is 443.
     */
    public void initSecure(String category, String operation) {
        String uri;
        if (ClassifiedsApiConstants.getInstance().apiSecurePort == HTTPS_PORT) {
            uri = String.format("%s://%s/%s",
                                ClassifiedsApiConstants.getInstance().apiSecureProtocol, ClassifiedsApiConstants.getInstance().apiHost, ClassifiedsApiConstants.getInstance().apiPath);
        } else {
            uri = String.format("%s://%s:%d/%s",
                                ClassifiedsApiConstants.getInstance().apiSecureProtocol, ClassifiedsApiConstants.getInstance().apiHost, ClassifiedsApiConstants.getInstance().apiSecurePort, ClassifiedsApiConstants.getInstance().apiPath);
        }

        _init(category, operation);
        url = uri;
    }

    /**
     * The list is created on first use; duplicates are kept, and insertion order is the order of
     * names in the "_in" parameter.
     */
    protected void addField(String fieldName) {
        if (fieldList == null)
            fieldList = new Vector<String>();
        fieldList.add(fieldName);
    }

    /**
     * Does nothing before any field was added; Vector.remove removes only the first matching
     * entry.
     */
    protected void removeField(String fieldName) {
        if (fieldList != null)
            fieldList.remove(fieldName);
    }

    /**
     * Writes into the same httpURLParameters collection that getURLString fills with "_in".
     */
    protected void addQueryString(String name, String value) {
        this.httpURLParameters.put(name, value);
    }

    public void setErrorCode(ApiErrorCode code) {
        this.errorCode = code;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * A non-null eTag is sent as If-None-Match, and a 304 reply then becomes NoErrorCacheValid.
     */
    public void setEtag(String eTag) {
        this.eTag = eTag;
    }

    public String getEtag() {
        return eTag;
    }

    /**
     * progressTag is only stored and returned by this class.
     */
    public void setProgressTag(String progressTag) {
        this.progressTag = progressTag;
    }

    public String getProgressTag() {
        return progressTag;
    }

    /**
     * Fields are joined with commas, so "title" and "price" give _in=title,price.
     */
    @Override
    public String getURLString() {
        if (fieldList != null && fieldList.size() > 0) {
            httpURLParameters.put("_in", TextUtils.join(",", fieldList));
        }

        // if there are no stored credentials, try to get some
        UserManager userMgr = UserManager.getInstance();
        // Passing false loads the credential set at the current loginCounter without advancing it.
        if (userMgr.getApiUsername() == null || userMgr.getApiPassword() == null)
            getNewApiCredentials(false);

        return super.getURLString();
    }

    @Override
    public int getConnectionTimeout() {
        // Config values are seconds; 30 becomes 30000 milliseconds.
        return ClassifiedsApiConstants.getInstance().connectTimeout * 1000;
    }

    @Override
    public int getSocketTimeout() {
        return ClassifiedsApiConstants.getInstance().socketTimeout * 1000;
    }

    // called before each request to add in retry for 401 errors

    @Override
    public void addCredentials(DefaultHttpClient mHttpClient, HttpContext httpContext) {
        // Called before each request. With Digest, the current username and password are
        // registered for the API host and realm on any port, and only when the provider has none
        // for that scope yet, so an existing entry is kept. Every method then gets the shared
        // authCache and an explicit route to the API host on apiPort.
        CredentialsProvider credentialsProvider = mHttpClient.getCredentialsProvider();
        String username = UserManager.getInstance().getApiUsername();
        String password = UserManager.getInstance().getApiPassword();
        String host = ClassifiedsApiConstants.getInstance().apiHost;
        String realm = ClassifiedsApiConstants.getInstance().apiRealm;
        int port = ClassifiedsApiConstants.getInstance().apiPort;
        HttpAuthMethod authMethod = ClassifiedsApiConstants.getInstance().httpAuthMethod;

        if (authMethod == HttpAuthMethod.Digest) {
            log("digest credentials: username '" + username + "'");
            // ANY_PORT lets the same credentials answer a challenge on either the plain or the
            // secure port.
            AuthScope scope = new AuthScope(host, AuthScope.ANY_PORT, realm);
            Credentials credentials = credentialsProvider.getCredentials(scope);
            if (credentials == null)
                credentialsProvider.setCredentials(scope, new UsernamePasswordCredentials(username, password));
        }

        // Create AuthCache instance
        if (authCache == null)
            authCache = new BasicAuthCache();

        // Add AuthCache to the execution context
        httpContext.setAttribute("http.auth.auth-cache", authCache);
        // The route always uses apiPort, not apiSecurePort.
        httpContext.setAttribute("http.route", new HttpRoute(new HttpHost(host, port)));
    }

    @Override
    public void addHttpHeaders(HttpRequestBase method) throws Exception {
        // setHeader replaces any earlier value with the same name, so calling this twice on one
        // method leaves single copies of these headers.
        method.setHeader("User-Agent", AppHelper.getInstance().getUserAgentString());
        method.setHeader("Accept-Language", AppConfig.getInstance().getLocale());
        method.setHeader("Accept-Encoding", AcceptedEncoding);
        method.setHeader("Accept", "application/xml");

        // force low connection overhead
        method.setHeader("Connection", "keep-alive");
        method.setHeader("Proxy-Connection", "keep-alive");
        method.setHeader("Pragma", "no-cache");

        // add in Etag for caching support
        if (eTag != null)
            method.setHeader("If-None-Match", eTag);

        // add in the RESTful XML API version number
        if (apiVersion != null)
            method.setHeader(VER_HEADER, apiVersion);

        // add in device UDID
        if (deviceUDID == null)
            deviceUDID = NetworkUtils.getPhoneUDID(AppHelper.getInstance());
        // The machine id header is sent only when the app config enables rate-limit support;
        // setMachineId stores the value the server returns.
        if (AppConfig.getInstance().SUPPORTS_RATE_LIMIT_REQUEST) {
        method.setHeader(HEADER_ORG_MACHINE_ID, AppHelper.getInstance().getMachineId());
        }
        // deviceUDID is static, so the phone UDID is looked up once on the first request and
        // reused by all instances.
        method.setHeader(HEADER_UDID, deviceUDID);

        // add in Auth header when using the Basic auth method
        HttpAuthMethod authMethod = ClassifiedsApiConstants.getInstance().httpAuthMethod;
        // With Basic, an Authorization header is built from the current stored credentials and
        // sent on every request, without waiting for a 401 challenge as the Digest path does.
        if (authMethod == HttpAuthMethod.Basic) {
            String username = UserManager.getInstance().getApiUsername();
            String password = UserManager.getInstance().getApiPassword();
            log("basic credentials: username '" + username + "'");
            Credentials creds = new UsernamePasswordCredentials(username, password);
            BasicScheme auth = new BasicScheme();
            Header basicHeader = auth.authenticate(creds, method);
            method.addHeader(basicHeader);
        }

        // Site-specific headers are added last, after all the common ones.
        ClassifiedsApiConstants.getInstance().addSiteSpecficHTTPHeaders(method);
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // The base request carries no body.
        return null;
    }

    @Override
    public void addMessageContent(HttpRequestBase method) throws Exception {}

    /**
     * The order of checks matters: null clears the error, a parser setup failure is a
     * ProgrammingError, and IOException or SAXException counts as NetworkFailureError, so
     * malformed XML is reported as a network failure. Any other exception becomes a
     * ProgrammingError whose message includes its simple class name, for example
     * "NullPointerException".
     */
    @Override
    public final void setErrorStringFromException(Throwable ex) {
        Context context = AppHelper.getInstance();

        if (ex == null) {
            errorCode = ApiErrorCode.NoError;
            errorString = null;
        } else if (ex instanceof ParserConfigurationException) {
            errorCode = ApiErrorCode.ProgrammingError;
            errorString = context.getString(R.string.parser_error);
        } else if (ex instanceof IOException || ex instanceof SAXException) {
            errorCode = ApiErrorCode.NetworkFailureError;
            errorString = context.getString(R.string.io_error);
        } else {
            errorCode = ApiErrorCode.ProgrammingError;
            errorString = String.format(context.getString(R.string.unknown_exception_error), ex.getClass().getSimpleName());
        }
    }

    @Override
    public boolean hasError() {
        boolean hasError = false;

        // As a side effect, when retries are used up and no message is set yet, a generic
        // communication message naming the brand is filled in.
        if (areRetriesExceeded() && getErrorString() == null) {
            errorString = String.format(AppHelper.getInstance().getString(R.string.CommunicationErrorMessage), AppHelper.getInstance().getString(
                                                    R.string.brand_name));
        }

        // Any code other than NoError counts, so a 304 result (NoErrorCacheValid) also makes this
        // return true.
        if (errorCode != ApiErrorCode.NoError)
            hasError = true;

        if (super.hasError())
            hasError = true;

        return hasError;
    }

    @Override
    public HttpParams getHttpParameters() {
        // A proxy from the config, when useProxy is set, is added as the default-proxy route on
        // the base parameters.
        HttpParams params = super.getHttpParameters();

        // enable HTTP proxy if it is enabled in the config

        if (ClassifiedsApiConstants.getInstance().useProxy) {
            HttpHost proxy = new HttpHost(ClassifiedsApiConstants.getInstance().proxyHost, ClassifiedsApiConstants.getInstance().proxyPort);
            params.setParameter("http.route.default-proxy", proxy);
        }
        return params;
    }

    @Override
    public NetworkManager getNetworkManager() {
        // All requests share the application's general network manager.
        return AppHelper.getInstance().getGeneralNetworkManager();
    }

    @Override
    public final int getMaxRetries() {
        // A fixed limit of 5, which areRetriesExceeded in hasError depends on.
        return MaxRetries;
    }

    @Override
    public void networkUnavailable() {
        // Sets both code and message, so hasError reports true afterwards.
        errorCode = ApiErrorCode.NetworkFailureError;
        errorString = AppHelper.getInstance().getString(R.string.NoNetworkError);
    }

    @Override
    public final boolean handlesRedirects() {
        // Redirects are not followed; 3xx statuses reach handleHttpResult and map to
        // ServerSideError.
        return false;
    }

    @Override
    public final CookieStore getCookieStore() {
        // The store is static, so cookies are shared by every instance for the life of the
        // process.
        return cookieStore;
    }

    @Override
    public boolean logActivity() {
        // Controls both log helpers below and the direct debug log in responseIntercepted.
        return StateUtils.getLogApiFlag();
    }
    
    @Override
    public boolean trustsAllCerts() {
        // Certificates are always validated normally for this API.
        return false;
    }
    
    @Override
    public int securePort() {
        // define which port this site uses for HTTPS
        return ClassifiedsApiConstants.getInstance().apiSecurePort;
    }


    /**
     * Acts only on 401 replies. Each Set-Cookie header is parsed with browser-compatible rules
     * against an origin derived from url, and only the first cookie's name, value and expiry are
     * logged; nothing is put into cookieStore here. The body dump sits inside the loop, so it runs
     * once per Set-Cookie header and never when the reply has none.
     */
    @Override
    public void responseIntercepted(DefaultHttpClient mHttpClient, HttpRequest request, HttpResponse response, HttpContext context) {
        Header header;
        int status = response.getStatusLine().getStatusCode();

        if (status == 401) {
            if (logActivity()) Log.d(getClass().getSimpleName(), "responseIntercepted: status " + status);

            // extract any credential cookie from server reply, "Set-Cookie" headers
            Header[] headers = response.getAllHeaders();
            for (Header h : headers) {
                if (h.getName().equals(HEADER_SET_COOKIE)) {
                    try {
                        // A malformed url or cookie throws here and is only logged; the body dump
                        // below still runs.
                        URL ccURL = new URL(url);
                        CookieSpec cookieSpec = new BrowserCompatSpec();
                        boolean https = ccURL.getProtocol().equals("https");
                        int port = ccURL.getPort() == -1 ? (https ? HTTPS_PORT : HTTP_PORT) : ccURL.getPort();
                        CookieOrigin origin = new CookieOrigin(ccURL.getHost(), port, ccURL.getPath(), https);
                        List<Cookie> cookies = cookieSpec.parse(h, origin);
                        if (cookies.size() > 0) {
                            String name = cookies.get(0).getName();
                            String value = cookies.get(0).getValue();
                            Date expires = cookies.get(0).getExpiryDate();
                            log("received cookie '" + name + "' value '" + value + "' expiration '" + (expires == null ? "no expiry" : expires) + "'");
                        }
                    } catch (Exception ex) {
                        log("Unable to parse cookie header", ex);
                    }

                    // extract message if present from body
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        // check GZIP encoding
                        header = resEntity.getContentEncoding();
                        if (header != null) {
                            String gzipVal = header.getValue();
                            log("Content-Encoding: '" + ((gzipVal != null) ? gzipVal : "Unknown") + "'");
                            // The match is case-insensitive, so "GZIP" is treated as gzip and
                            // anything else is dumped as plain content.
                            if (gzipVal != null && gzipVal.compareToIgnoreCase("gzip") == 0) {
                                dumpGZIPContent(this, resEntity);
                            } else {
                                dumpReplyContent(this, resEntity);
                            }
                        } else {
                            dumpReplyContent(this, resEntity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached for statuses that were not handled elsewhere, which is why every call logs at error
     * level. The status is mapped to errorCode, and the method always returns false, so none of
     * these statuses are retried. Unlisted statuses fall to default and leave errorCode as it was.
     */
    @Override
    public final boolean handleHttpResult(HttpEntity entity, InputStream is) throws IllegalStateException, IOException {
        String contentType = null;

        Log.e(getClass().getSimpleName(), "Unhandled HTTP status " + httpStatus);

        /************************************************************************
         * Base and default processing for generic HTTP error handling
         ***********************************************************************/

        switch (httpStatus) {
        // informational
        case 100:

            // success codes
        case 200:
        case 201:
        case 202:
        case 203:
        case 204:
        case 205:
            // Status 100 falls through to this group along with 200 to 205.
            errorCode = ApiErrorCode.NoError;
            break;

            // not modified - caching
        case 304:
            // Pairs with the If-None-Match header from eTag: the cached copy is still valid.
            errorCode = ApiErrorCode.NoErrorCacheValid;
            break;

            // authentication failures
        case 401:
        case 407:
            errorCode = ApiErrorCode.SecurityError;
            break;

        // 206 and the 3xx statuses land here because redirects are not followed, along with 402,
        // 409, 500 and 501.
        case 206:
        case 300:
        case 301:
        case 302:
        case 303:
        case 305:
        case 307:
        case 402:
        case 409:
        case 500:
        case 501:
            errorCode = ApiErrorCode.ServerSideError;
            break;

            // client-side request errors
        case 405:
        case 406:
        case 411:
        case 414:
        case 416:
        case 417:
            errorCode = ApiErrorCode.ProgrammingError;
            break;

            // various transitory failures
        case 408:
        case 410:
        case 504:
            errorCode = ApiErrorCode.TransitoryError;
            break;

            // network failures
        case 502:
        case 503:
            errorCode = ApiErrorCode.NetworkFailureError;
            break;

        // These client errors carry a server message in the body, which is parsed below.
        case 400:
        case 403:
        case 404:
        case 412:
        case 415:

            if (entity != null && entity.getContentType() != null) {
                contentType = entity.getContentType().getValue();
            }

            // The match is exact apart from case: "application/xml; charset=UTF-8" with a space
            // gives ServerSideError, and a missing content type gives BizError.
            if (contentType == null || contentType.equalsIgnoreCase("application/xml;charset=UTF-8")) {
                errorCode = ApiErrorCode.BizError;
            } else {
                errorCode = ApiErrorCode.ServerSideError;
            }

            try {
                // When parsing fails, the exception's message becomes the error string, so
                // errorString is set whatever the body holds.
                errorString = XMLParser.parsePostAdErrorResponse(is);
            } catch (Exception ex) {
                errorString = ex.getLocalizedMessage();
            }
            break;

        case 505:
            errorCode = ApiErrorCode.ProgrammingError;
            break;

        // default errors that were not expected
        default:
            break;
        }

        // these errors lead to no retry
        return false;
    }

    @Override
    public boolean onHTTP200(AbstractHttpClient mHttpClient, HttpResponse response, InputStream is) {
        // default HTTP 200 always succeeds

        errorCode = ApiErrorCode.NoError;
        // errorCode is cleared before the base handling, so the base class sees NoError while it
        // processes the body.
        super.onHTTP200(mHttpClient, response, is);
        // saveUserCredentials always returns false.
        return saveUserCredentials(response);
    }

    /**
     * Returns true when another credential set was loaded, so the caller can retry, and false when
     * every set has been tried since the last wrap.
     */
    public boolean onHTTP401(AbstractHttpClient mHttpClient, HttpResponse response, InputStream is) {
        // the credentials supplied failed

        // set the status code and fetch new credentials, which we automatically
        // re-use so long as 401 does not come back

        errorCode = ApiErrorCode.SecurityError;
        return getNewApiCredentials(true);
    }

    protected void setSessionTimeoutError() {
        // Sets both code and message, so hasError reports true.
        errorCode = ApiErrorCode.SessionTimeoutError;
        errorString = AppHelper.getInstance().getString(R.string.SessionTimeout);
    }

    protected boolean saveUserCredentials(HttpResponse response) {
        // The index is written only when loginCounter differs from the stored last good index,
        // which avoids a save on every success.
        if (loginCounter != UserManager.getInstance().getApiCredentialIndex()) {
            log("saveUserCredentials: saving index " + loginCounter);
            UserManager.getInstance().saveApiCredentials(loginCounter);
        }

        // A null default means eTag becomes null when the reply has no ETag header.
        setEtagFromResponse(response, null);

        if (AppConfig.getInstance().SUPPORTS_RATE_LIMIT_REQUEST)
        {
            setMachineId();
        }

        // Always false; onHTTP200 returns this value.
        return false;
    }

    protected boolean readErrorString(InputStream is) {
        // The whole stream becomes the error string, and it is closed afterwards; a failure to
        // close is ignored.
        errorString = NetworkUtils.streamToString(is);

        try {
            is.close();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Clears only the code and message and returns this, so a call can be chained into a resend.
     */
    public ClassifiedsApi< ? > resetMessage() {
        // setup message to try again without any errors
        errorCode = ApiErrorCode.NoError;
        errorString = null;
        return this;
    }

    public static void clearApiCredentials(boolean reset) {
        // Static: the shared index and flag change for every instance. getNewApiCredentials calls
        // this with true to restart from set 0.
        loginCounterReset = reset;
        loginCounter = 0;
    }

    /**
     * Each pass either loads one credential set and returns true, or returns false. Example with
     * last good index 2, counter 2 and loading set 3 throwing: the first 401 raises the counter to
     * 3, the load fails, the counter wraps to 0 with the reset flag on, and set 0 loads. Later
     * 401s load sets 1 and 2. The next 401 finds counter equal to the last good index while the
     * flag is on, and returns false.
     */
    protected boolean getNewApiCredentials(boolean hasLoggedout) {
        // setup which saved set of login credentials to use

        int lastGoodIndex = UserManager.getInstance().getApiCredentialIndex();
        boolean wrappedList = false;
        boolean authenticationUpdated = true;

        log("getNewApiCredentials: lastGoodIndex " + lastGoodIndex + ", loginCounter " + loginCounter);
        while (true) {
            try {
                // exit out to indicate no authentication updated
                if (loginCounterReset && loginCounter == lastGoodIndex) {
                    // wrappedList makes the catch below return false instead of wrapping again, so
                    // the loop always ends.
                    wrappedList = true;
                    errorString = String.format(AppHelper.getInstance().getString(R.string.CommunicationErrorMessage),
                                                            AppHelper.getInstance().getString(R.string.brand_name));
                    log("getNewApiCredentials: ran out of credentials");
                    throw new IndexOutOfBoundsException("credential storage failure");
                }

                if (hasLoggedout) {
                    // Cleared at once, so after a wrap the counter is not advanced a second time
                    // and set 0 is tried.
                    hasLoggedout = false;
                    loginCounter++;
                }

                // An IndexOutOfBoundsException from this load is handled like running past the end
                // of the list.
                UserManager.getInstance().getNewApiCredentials(loginCounter);

                String username = UserManager.getInstance().getApiUsername();
                log("getNewApiCredentials: username '" + username + "'");

            } catch (IndexOutOfBoundsException ex) {
                //Check if we looped through the list and if so exit out
                if (!wrappedList) {
                    log("getNewApiCredentials: wrapping to start of list");
                    // Starts again from set 0 with the reset flag on, so coming back to the last
                    // good index marks the list as exhausted.
                    clearApiCredentials(true); // reinitialize API account counter
                    continue;
                }
                authenticationUpdated = false;
            }

            return authenticationUpdated;
        }
    }

    protected void setEtagFromResponse(HttpResponse response, String default_tag) {
        // When several ETag headers are present, the last one wins; the name match ignores case.
        eTag = default_tag;

        // get any Etag from header here in case we have a 304 response later

        HeaderIterator iter = response.headerIterator();
        while (iter.hasNext()) {
            Header h = iter.nextHeader();
            if (h.getName().equalsIgnoreCase("ETag")) {
                eTag = h.getValue();
            }
        }
    }

    protected void setMachineId() {
        // Reads resultHeaders from the base class; each matching header overwrites the stored id,
        // so the last one wins.
        for (Header h : resultHeaders) {
            if (h.getName().equalsIgnoreCase(HEADER_SET_MACHINE_ID)) {
                AppHelper.getInstance().setMachineId(h.getValue());
            }
        }
    }

    // builds the login credentials string for the logged in user
    protected String getUserLoginCredentials() {
        UserManager userMgr = UserManager.getInstance();
        String credentials;

        // With the user authentication API enabled, the result is for example id="42", token="t".
        // Otherwise the login email is sent with the password encoded by hashedAuthMethod, with
        // the AES method using the configured aesKey.
        if (ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI) {
            String format;
            switch (ClassifiedsApiConstants.getInstance().userAuthenticationMethod) {
            case UserId:
                format = "id=\"%s\", token=\"%s\"";
                break;
            case Email:
                format = "email=\"%s\", token=\"%s\"";
                break;
            default:
                // Assert.fail throws AssertionFailedError, so a missing method surfaces as an
                // error rather than as a null result.
                Assert.fail("supportsUserAuthenticationAPI enabled without userAuthenticationMethod");
                return null;
            }
            credentials = String.format(format, userMgr.getLoggedInUserId(), userMgr.getLoggedInUserToken());
        } else {
            String password = userMgr.getLoggedInPassword();
            String encryptStr = "";

            // encode the password as the site expects it
            switch (ClassifiedsApiConstants.getInstance().hashedAuthMethod) {
            case None:
                encryptStr = password;
                break;
            case SHA1Base64:
                encryptStr = NetworkUtils.hashSHA1Base64(password);
                break;
            case MD5Base64:
                encryptStr = NetworkUtils.hashMD5Base64(password);
                break;
            case MD5Hex:
                encryptStr = NetworkUtils.hashMD5Hex(password);
                break;
            case AES:
                encryptStr = NetworkUtils.hashAES(password, ClassifiedsApiConstants.getInstance().aesKey);
                break;
            default:
                break;
            }
            credentials = "email=\"" + userMgr.getLoggedInUsername() + "\", password=\"" + encryptStr + "\"";
        }

        return credentials;
    }

    protected void log(String message) {
        // Debug-level messages, written only when the log flag is on.
        if (logActivity())
            Log.d(getClass().getSimpleName(), message);
    }

    protected void log(String message, Throwable ex) {
        // Error-level messages with a stack trace, written only when the log flag is on.
        if (logActivity())
            Log.e(getClass().getSimpleName(), message, ex);
    }

    // opening XML element with all schema namespaces, the locale and an optional id
    protected static StringBuilder commonXMLAttributes(String tag, String adId) {
        // Returns the XML declaration and the opening root element with every namespace, the app
        // locale and, when adId is non-null, an id attribute, ending in ">" so callers can append
        // children and the closing tag. The locale and id are inserted without escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>").append("<").append(tag).append(" ")
                .append("xmlns:types=\"http://www.marketplace.example/schema/types/v1\" ")
                .append("xmlns:cat=\"http://www.marketplace.example/schema/category/v1\" ")
                .append("xmlns:loc=\"http://www.marketplace.example/schema/location/v1\" ")
                .append("xmlns:ad=\"http://www.marketplace.example/schema/ad/v1\" ")
                .append("xmlns:attr=\"http://www.marketplace.example/schema/attribute/v1\" ")
                .append("xmlns:pic=\"http://www.marketplace.example/schema/picture/v1\" ")
                .append("xmlns:user=\"http://www.marketplace.example/schema/user/v1\" ")
                .append("xmlns:rate=\"http://www.marketplace.example/schema/rate/v1\" ")
                .append("xmlns:reply=\"http://www.marketplace.example/schema/reply/v1\" ")
                .append("xmlns:feat=\"http://www.marketplace.example/schema/feature/v1\" ")
                .append("xmlns:order=\"http://www.marketplace.example/schema/order/v1\" ")
                .append("xmlns:payment=\"http://www.marketplace.example/schema/payment/v1\" ")
                .append("xmlns:echelon=\"http://www.marketplace.example/schema/echelon/v1\" ")
                .append("xmlns:sug=\"http://www.marketplace.example/schema/suggestion/v1\" ")
                .append("xmlns:feed=\"http://www.marketplace.example/schema/feed/v1\" ")
                .append("xmlns:alert=\"http://www.marketplace.example/schema/alerts/v1\" ").append("locale=\"")
                .append(AppConfig.getInstance().getLocale()).append("\"");

        if (adId != null)
            sb.append(" id=\"").append(adId).append("\"");

        sb.append(">");
        return sb;
    }

    // appends <tag>value</tag>, escaping the value when htmlFormat is set
    protected static void appendTag(StringBuilder sb, String tag, String value, boolean htmlFormat) {
        // Null or empty values add nothing, not even an empty element; with htmlFormat, "A&B" is
        // written as "A&amp;B".
        if (value != null && value.length() > 0) {
            if (htmlFormat) {
                sb.append("<").append(tag).append(">").append(StringEscapeUtils.escapeXml(value)).append("</")
                        .append(tag).append(">");
            } else {
                sb.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">");
            }
        }
    }

    // appends <tag attr="value"/>, escaping the value when htmlFormat is set
    protected void appendTagWithAttribute(StringBuilder sb, String tag, String attr, String value, boolean htmlFormat) {
        // Same rules as appendTag: empty values are skipped, and with htmlFormat a quote in the
        // value becomes &quot; inside the attribute.
        if (value != null && value.length() > 0) {
            if (htmlFormat) {
                sb.append("<").append(tag).append(" ").append(attr).append("=\"")
                        .append(StringEscapeUtils.escapeXml(value)).append("\"/>");
            } else {
                sb.append("<").append(tag).append(" ").append(attr).append("=\"").append(value).append("\"/>");
            }
        }
    }

    
    // returns an Etag from a HTTP response / reply for cache validation
    protected String eTag;

    /**
     * Set and read only through its accessors here.
     */
    protected String progressTag;

    // server-side API version
    protected String apiVersion;

    // list of fields sent as the _in query parameter
    protected Vector<String> fieldList;

    // value of the last requested error code for this API request
    protected ApiErrorCode errorCode = ApiErrorCode.NoError;

    // maximum HTTP retries
    private static final int MaxRetries = 5;

    // index into the list of saved authentication credentials
    private static int loginCounter = UserManager.getInstance().getApiCredentialIndex();

    // whether the list of saved authentication credentials is reset
    private static boolean loginCounterReset = false;

    // standard HTTP ports
    private static final int HTTP_PORT = 80;
    /**
     * addCredentials, initSecure and responseIntercepted compare against this; the URL is built
     * without a port when the secure port equals it.
     */
    private static final int HTTPS_PORT = 443;

    // device UDID sent with every request
    private static String deviceUDID = null;

    /**
     * Shared by every instance through getCookieStore.
     */
    private static BasicCookieStore cookieStore = new BasicCookieStore();

    // internal data used for preemptive HTTP authentication
    private static AuthCache authCache = null;

    /**
     * Only gzip is advertised, which matches the gzip check in responseIntercepted.
     */
    protected static final String AcceptedEncoding = "gzip";

    /**
     * Carries apiVersion, the operation passed to init.
     */
    protected static final String VER_HEADER = "X-ECG-VER";

    protected static final String HEADER_SET_COOKIE = "Set-Cookie";
    /**
     * The UDID and original machine id headers go out on requests, while Set-MachineId is read
     * from replies by setMachineId.
     */
    protected static final String HEADER_UDID = "X-ECG-UDID";
    protected static final String HEADER_ORG_MACHINE_ID = "X-ECG-Original-MachineId";
    protected static final String HEADER_SET_MACHINE_ID = "X-ECG-Set-MachineId";
}
