/*
 * Holds the settings, hooks and outcome of one HTTP request that a network manager runs. Callers
 * set the URL, method, headers, query parameters and callbacks, then submit through execute or a
 * sendMessage overload. Each of these stamps the submit time and hands this object to the manager
 * from getNetworkManager. Subclasses supply the abstract hooks for credentials, headers, body,
 * cookies and reply handling, and may override the default timeouts, ports and logging predicates.
 * The outcome fields are public and have no setters here, so they are read and written directly.
 * The static dump helpers turn a reply entity into a readable stream and log the body when logging
 * is on.
 */
package com.ebay.app.networking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import junit.framework.Assert;

import org.ebay.apache.http.Header;
import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpRequest;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.CookieStore;
import org.ebay.apache.http.client.methods.HttpDelete;
import org.ebay.apache.http.client.methods.HttpGet;
import org.ebay.apache.http.client.methods.HttpHead;
import org.ebay.apache.http.client.methods.HttpPost;
import org.ebay.apache.http.client.methods.HttpPut;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.client.methods.HttpTrace;
import org.ebay.apache.http.cookie.Cookie;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.ebay.apache.http.impl.client.DefaultHttpClient;
import org.ebay.apache.http.params.BasicHttpParams;
import org.ebay.apache.http.params.HttpParams;
import org.ebay.apache.http.protocol.HttpContext;
import org.ebay.apache.http.util.EntityUtils;

public abstract class CommonApiBase<ReturnType> {
    /**
     * getConnectionTimeout, getSocketTimeout and getManagedConnectionTimeout return their own
     * literals rather than these constants, so changing a constant alone does not change what
     * those methods return.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    public static final int DEFAULT_MANAGED_CLIENT_CONNECTION_TIMEOUT = 5000;
    public static final int DEFAULT_REQUEST_RETRY_COUNT = 3;
    public static final int DEFAULT_SOCKET_TIMEOUT = 30000;
    private static final String LOG_TAG = "CommonApiBase";
    public int httpStatus;
    public String errorString;
    public InputStream resultStream;
    /**
     * Holds the reply object untyped; getResult casts it to ReturnType on read.
     */
    public Object result;
    /**
     * Set by the milestone setters below; reportTimings subtracts these three, so each must be set
     * before it runs or it throws NullPointerException.
     */
    Date submitTime;
    Date startTime;
    Date completionTime;
    public List<Cookie> resultCookies;
    public Header[] resultHeaders;
    /**
     * Package-private, so they can only be set from this package; outside code reads them through
     * isInterrupted and areRetriesExceeded.
     */
    boolean interrupted;
    boolean retriesExceeded;
    /**
     * Written only through setException, which also derives errorString; a non-null value alone
     * makes hasError true.
     */
    private Throwable exception;

    public String tag;   // user-supplied tag
    public Object callbackObject;
    public ProgressCallback downloadProgressCallback;
    public ProgressCallback uploadProgressCallback;

    // for injecting errors for testing
    public String injectionError = null;
    public Exception injectionException = null;

    protected static final boolean DumpReplyBytes = true;
    /**
     * Cut-off of 262144 bytes for buffering and logging a reply. An entity of unknown length
     * reports -1, which is below it, so such replies are buffered too.
     */
    protected static final int MaxBytesToDump = 1024 * 256;

    /**
     * The constructor replaces this with the subclass's simple name, and init can override it
     * again; it prefixes every log line.
     */
    String apiName = "UnknownRequest";

    public String url;
    public String httpMethod;
    public Map<String, String> httpHeaders;
    public Map<String, String> httpURLParameters;

    /**
     * Starting with empty maps lets getURLString and getHttpParameters iterate without null
     * checks.
     */
    public CommonApiBase() {
        apiName = this.getClass().getSimpleName();
        httpMethod = "GET";
        httpHeaders = new HashMap<String, String>();
        httpURLParameters = new HashMap<String, String>();
    }

    /**
     * The method must be one of the six names getHttpRequest accepts, in any letter case, or
     * building the request fails.
     */
    public void init(String name, String method) {
        apiName = name;
        httpMethod = method;
    }

    public InputStream getResultStream() {
        return resultStream;
    }

    /**
     * The cast is unchecked, so a result of the wrong type fails only where the caller assigns or
     * uses it.
     */
    @SuppressWarnings("unchecked")
    public ReturnType getResult() {
        return (ReturnType)result;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * The error text is left to the subclass's setErrorStringFromException, so the message format
     * depends on the subclass.
     */
    protected void setException(Throwable e) {
        exception = e;
        setErrorStringFromException(e);
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public boolean areRetriesExceeded() {
        return retriesExceeded;
    }

    /**
     * Setters return this so calls can be chained, though the static type is CommonApiBase<?>
     * rather than the subclass.
     */
    public CommonApiBase<?> setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public CommonApiBase<?> setCallbackObject(Object object) {
        this.callbackObject = object;
        return this;
    }

    public CommonApiBase<?> setDownloadProgressCallback(ProgressCallback cb) {
        downloadProgressCallback = cb;
        return this;
    }

    public CommonApiBase<?> setUploadProgressCallback(ProgressCallback cb) {
        uploadProgressCallback = cb;
        return this;
    }

    public CommonApiBase<?> setInjectionError(String error) {
        injectionError = error;
        return this;
    }

    public CommonApiBase<?> setInjectionException(Exception exception) {
        injectionException = exception;
        return this;
    }

    public int setInjectionStatus(int status) {
        return status;
    }

    // milestone timers

    void setSubmitTime() {
        submitTime = new Date();
    }

    void setStartTime() {
        startTime = new Date();
    }

    void setCompletionTime() {
        completionTime = new Date();
    }

    /**
     * The method name is matched case-insensitively, so "post" yields an HttpPost. A null method
     * fails the assertion before equalsIgnoreCase is reached, and any other name fails through
     * Assert.fail, so null is never returned.
     */
    HttpRequestBase getHttpRequest() {
        HttpRequestBase e = null;
        if(httpMethod == null) {
            Assert.assertTrue("No HTTP method for request", false);
        }

        if(httpMethod.equalsIgnoreCase("GET")) {
            e = new HttpGet(getURLString());
        } else if(httpMethod.equalsIgnoreCase("PUT")) {
            e = new HttpPut(getURLString());
        } else if(httpMethod.equalsIgnoreCase("POST")) {
            e = new HttpPost(getURLString());
        } else if(httpMethod.equalsIgnoreCase("DELETE")) {
            e = new HttpDelete(getURLString());
        } else if(httpMethod.equalsIgnoreCase("HEAD")) {
            e = new HttpHead(getURLString());
        } else if(httpMethod.equalsIgnoreCase("TRACE")) {
            e = new HttpTrace(getURLString());
        } else {
            Assert.fail("The HTTP method " + httpMethod + " is not supported");
        }

        return e;
    }

    /**
     * Joins parameters as key=value pairs separated by "&" with no URL encoding, in HashMap
     * iteration order rather than insertion order. For example, url "base" with q=a gives
     * "base?q=a"; an empty map returns url unchanged.
     */
    protected String getURLString() {
        String httpURL = url;
        if(httpURLParameters.size() > 0) {
            ArrayList<String> list = new ArrayList<String>();

            for(Map.Entry<String, String> entry : httpURLParameters.entrySet()) {
                list.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
            }

            httpURL = url + "?" + TextUtils.join("&", list);
        }

        return httpURL;
    }

    // Default behavior of getHttpParameters() will add all of the headers present in httpHeaders
    protected HttpParams getHttpParameters() {
        // A fresh object on every call, so changes to the returned params do not touch
        // httpHeaders.
        BasicHttpParams params = new BasicHttpParams();

        for(Map.Entry<String, String> pairs : this.httpHeaders.entrySet()) {
            params.setParameter(pairs.getKey(), pairs.getValue());
        }

        return params;
    }

    public boolean canDumpBytes() {
        return true;
    }

    public boolean logActivity() {
        return true;
    }

    public boolean trustsAllCerts() {
        return false;
    }

    public boolean isChunked() {
        return false;
    }

    public int insecurePort() {
        return 80;
    }

    public int securePort() {
        return 443;
    }

    /**
     * Values are milliseconds: 30000 is 30 seconds here and 5000 below is 5 seconds.
     */
    public int getConnectionTimeout() {
        return 30000;
    }

    public int getSocketTimeout() {
        return 30000;
    }

    public int getManagedConnectionTimeout() {
        return 5000;
    }

    /**
     * Both interceptor hooks do nothing by default; subclasses override them to inspect traffic.
     */
    public void responseIntercepted(DefaultHttpClient httpClient, HttpRequest httpRequest, HttpResponse httpResponse, HttpContext context) {
    }

    public void requestIntercepted(DefaultHttpClient httpClient, HttpRequest httpRequest, HttpContext context) {
    }

    /**
     * isSuccess and success give the same answer; both are the negation of hasError.
     */
    public boolean isSuccess() {
        return !hasError();
    }

    public boolean success() {
        return !hasError();
    }
    
    public boolean hasError() {
        // An empty error string does not count as an error: errorString "" with no exception gives
        // false.
        return (errorString != null && errorString.length() > 0) || exception != null;
    }

    // These methods are implemented by subclasses to provide their specific behavior
    public abstract NetworkManager getNetworkManager();

    public abstract int getMaxRetries();

    public abstract boolean handlesRedirects();

    /**
     * Default reports the 200 reply as not handled here.
     */
    public boolean onHTTP200(AbstractHttpClient httpClient, HttpResponse httpResponse, InputStream inputStream) {
        return false;
    }

    public abstract void networkUnavailable();

    public abstract void setErrorStringFromException(Throwable throwable);

    public abstract void addCredentials(DefaultHttpClient httpClient, HttpContext httpContext);

    public abstract void addHttpHeaders(HttpRequestBase httpRequestBase) throws Exception;

    public abstract HttpEntity getMessageContent() throws Exception;

    public abstract void addMessageContent(HttpRequestBase httpRequestBase) throws Exception;

    public abstract CookieStore getCookieStore();

    public abstract boolean handleHttpResult(HttpEntity entity, InputStream inputStream) throws IllegalStateException, IOException;

    /**
     * Both reply processors return null unless a subclass overrides them.
     */
    public ReturnType processReply() throws Exception {
        return null;
    }

    public ReturnType processChunkedReply() throws Exception {
        return null;
    }

    // these methods are what the client calls to send the request
    public boolean execute(Context context) {
        // Submit and start are stamped together, so reportTimings would show a submit time of 0 ms
        // for this path. The result is whatever the manager's execute returns.
        setSubmitTime();
        setStartTime();
        return getNetworkManager().execute(this, context);
    }

    public void sendMessage() {
        // Only the submit time is stamped here; startTime and completionTime must be set by other
        // code before reportTimings is called.
        setSubmitTime();
        getNetworkManager().addRequest(this, null);
    }

    public void sendMessage(Object receiver, String completion) {
        setSubmitTime();
        getNetworkManager().addRequest(this, receiver, completion);
    }

    public void sendMessage(NetworkCallback callback) {
        setSubmitTime();
        getNetworkManager().addRequest(this, callback);
    }

    public void cancelMessage() {
        getNetworkManager().cancelRequest(this);
    }

    // This method will consume the HttpEntity's input stream if logActivity() is true.
    // This will result in the content available only through the returned input stream.
    // This method also uses the canDumpBytes() predicate to decide whether to try reading
    // the bytes and returning them in the input stream.
    protected static InputStream dumpReplyContent(CommonApiBase<?> apiCall, HttpEntity entity) {
        InputStream is = null;
        // A null entity yields a null stream without recording any error.
        if(entity == null) {
            is = null;
        } else if(!apiCall.logActivity() || apiCall.isChunked()) {
            try {
                is = entity.getContent();
            } catch (Exception e) {
                apiCall.setException(e);
                is = null;
            }
        } else {
            try {
                // getContentLength may be -1 when the length is unknown, and is logged as such.
                Log.d(apiCall.getClass().getSimpleName(), apiCall.apiName + " reply: read " + entity.getContentLength() + " bytes");
                // A declared length of 300000 bytes exceeds the cut-off, so its stream is returned
                // unread; one of 1000 bytes is buffered and logged.
                if(apiCall.canDumpBytes()
                && entity.getContentLength() < (long)MaxBytesToDump) {
                    // Reading the bytes consumes the entity, which is why a ByteArrayInputStream
                    // over the same bytes is returned in its place.
                    byte[] bytes = EntityUtils.toByteArray(entity);
                    String e = new String(bytes, "UTF-8");
                    Log.d(apiCall.getClass().getSimpleName(), apiCall.apiName + " reply: \'" + e + "\'");
                    is = new ByteArrayInputStream(bytes);
                } else {
                    is = entity.getContent();
                }
            } catch (Throwable t) {
                Log.e(apiCall.getClass().getSimpleName(), apiCall.apiName + ": unable to dump reply body", t);
                // Recording the failure makes hasError true, and the caller receives null.
                apiCall.setException(t);
                is = null;
            }
        }

        return is;
    }

    // Wraps the entity's content in a GZIP stream; when logging, the uncompressed
    // reply is read fully, logged and returned as a new input stream.
    protected static InputStream dumpGZIPContent(CommonApiBase<?> apiCall, HttpEntity entity) {
        InputStream is = null;
        if(entity == null) {
            is = null;
        } else {
            // The GZIP stream reads its header on construction, so a failure here returns null
            // without calling setException.
            try {
                is = new GZIPInputStream(entity.getContent());
            } catch(Exception e) {
                return is;
            }

            // As in dumpReplyContent, without logging or when chunked the decompressing stream is
            // returned unread.
            if(!apiCall.logActivity() || apiCall.isChunked()) {
                return is;
            } else {
                if(apiCall.canDumpBytes()) {
                    int totalBytes = 0;
                    StringWriter writer = new StringWriter();

                    try {
                        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                        // totalBytes counts decoded characters from the reader, and the loop stops
                        // when read returns -1.
                        char[] buf = new char[8096];

                        int cnt;
                        while((cnt = reader.read(buf)) > 0) {
                            writer.write(buf, 0, cnt);
                            totalBytes += cnt;
                        }

                        writer.close();
                        reader.close();
                        Log.d(apiCall.getClass().getSimpleName(), apiCall.apiName + " reply: read " + totalBytes + " GZIP bytes");
                        // The whole reply is already buffered whatever its size; the cut-off only
                        // decides whether its text is logged.
                        if(totalBytes < MaxBytesToDump) {
                            Log.d(apiCall.getClass().getSimpleName(), apiCall.apiName + " GZIP reply (" + writer.toString().length() + "): \'" + writer.toString() + "\'");
                        }

                        // The text is re-encoded with getBytes(), which uses the platform default
                        // charset, not the UTF-8 used to decode it.
                        return new ByteArrayInputStream(writer.toString().getBytes());
                    } catch (Throwable t) {
                        Log.e(apiCall.getClass().getSimpleName(), "unable to uncompress GZIP reply", t);
                        // After the exception is recorded, control falls through to return the
                        // null stream.
                        apiCall.setException(t);
                        is = null;
                    }
                } else {
                    return is;
                }
            }
        }

        return is;
    }

    /**
     * With submit at 1000, start at 1200 and completion at 1700 ms, this logs 200 ms submit, 500
     * ms transmission and 700 ms total.
     */
    void reportTimings() {
        if(logActivity()) {
            long submitToStart = startTime.getTime() - submitTime.getTime();
            Log.d(getClass().getSimpleName(), apiName + ": submit time = " + submitToStart + "ms");
            long startToFinish = completionTime.getTime() - startTime.getTime();
            Log.d(getClass().getSimpleName(), apiName + ": transmission time = " + startToFinish + "ms");
            long total = completionTime.getTime() - submitTime.getTime();
            Log.d(getClass().getSimpleName(), apiName + ": total time = " + total + "ms");
        }
    }

    public void dumpCookies() {
        // getCookieStore is called twice, once for the null check and once for the list; a null
        // store logs nothing.
        if(getCookieStore() != null) {
            List<Cookie> cookies = getCookieStore().getCookies();

            for(Cookie cookie : cookies) {
                // cookie values may hold session credentials, so only names are logged
                Log.d(getClass().getSimpleName(), apiName + ": cookie \'" + cookie.getName() + "\'");
            }
        }

    }
}
