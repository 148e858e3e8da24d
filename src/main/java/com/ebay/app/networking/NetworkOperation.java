/*
 * Runs one HTTP call described by a CommonApiBase object and reports its outcome. A queue runs it
 * as a Runnable on a worker thread through run, or a caller runs it inline through execute; both
 * go through processRequestAndResponse, which checks connectivity, sends the request with retries
 * in performHttpOperation, then parses the reply whole or in chunks. Status, headers, cookies,
 * result and errors are all written onto the shared api object, which interceptors and callbacks
 * read. After a queued run, completion is posted to the main thread, where operationCompleted
 * notifies either a receiver method found by name or a NetworkCallback, while holding the queue's
 * lock.
 */
package com.ebay.app.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.ebay.apache.http.Header;
import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpException;
import org.ebay.apache.http.HttpRequest;
import org.ebay.apache.http.HttpRequestInterceptor;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.HttpResponseInterceptor;
import org.ebay.apache.http.client.CookieStore;
import org.ebay.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.client.params.HttpClientParams;
import org.ebay.apache.http.conn.ConnectTimeoutException;
import org.ebay.apache.http.cookie.Cookie;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.ebay.apache.http.impl.client.DefaultHttpClient;
import org.ebay.apache.http.params.HttpConnectionParams;
import org.ebay.apache.http.params.HttpParams;
import org.ebay.apache.http.protocol.HttpContext;
import org.ebay.apache.http.util.EntityUtils;

class NetworkOperation implements Runnable {

    private static final String LOG_TAG = "NetworkOperation";


    CommonApiBase<?> api;
    /**
     * Must be set before run, because run and operationCompleted dereference it for the queue
     * name, context and completion bookkeeping.
     */
    ConnectionQueue queue;
    /**
     * Holds the request of the attempt in progress so interrupt can abort it; it is null outside
     * performHttpOperation.
     */
    HttpRequestBase request;
    NetworkCallback callback;
    /**
     * With methodName, names a method called by reflection on completion; both must be non-null
     * for this path to be used.
     */
    Object receiver;
    String methodName;
    /**
     * interrupt calls thread.interrupt on this field, so it must be assigned before interrupt is
     * called.
     */
    Thread thread;

    HttpContext httpContext;

    /**
     * Bound to the main looper; used to post completion and passed to the progress wrappers so
     * progress reports also reach the main thread.
     */
    private Handler handler;


    public NetworkOperation(CommonApiBase<?> apiObj, HttpContext httpContext) {
        super();

        this.api = apiObj;
        this.httpContext = httpContext;

        // The main looper is used whatever thread builds the operation, so completion callbacks
        // always run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * On completion the method named methodName is called on receiver with the api as its only
     * argument; on error or interrupt the receiver's onError is called instead.
     */
    public NetworkOperation(CommonApiBase<?> apiObj, Object receiver, String methodName, HttpContext httpContext) {
        this(apiObj, httpContext);

        this.receiver = receiver;
        this.methodName = methodName;
    }


    /**
     * On completion callback.onSuccess or callback.onError receives the api.
     */
    public NetworkOperation(CommonApiBase<?> apiObj, NetworkCallback callback, HttpContext httpContext) {
        this(apiObj, httpContext);

        this.callback = callback;
    }

    public String toString() {
        // The text is the URL alone; a null URL string is concatenated as the text "null".
        String result = "";

        result += api.getURLString();

        return result;
    }


    /**
     * Worker-thread entry: the HTTP work blocks this thread, and only the completion notice is
     * moved to the main thread.
     */
    public  void run() {

        log(api, queue.getQueueName() + " " + api.apiName + ": processing '" + api.getURLString() + "'");

        processRequestAndResponse(queue.getContext());

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    operationCompleted();
                }
            });
        }

        log(api, queue.getQueueName() + " " + api.apiName + ": done processing '" + api.getURLString() + "'");
    }


    /**
     * Setting api.interrupted stops further retries, makes a SocketException count as an attempt
     * instead of being rethrown, and makes completion report an error.
     */
    void interrupt() {
        log(api, "user interrupt received");

        thread.interrupt();

        // The abort runs on its own thread (abortRequest), so this method does not wait for the
        // connection to close.
        if (request != null)
            abortRequest();

        api.interrupted = true;
    }


    /**
     * Runs on the caller's thread with an explicit context instead of the queue's, posts no
     * completion notice, and returns true only when the api reports no error.
     */
    boolean execute(Context context) {
        log(api, "Synchronous: " + api.apiName + ": executing '" + api.getURLString() + "'");

        processRequestAndResponse(context);

        log(api, "Synchronous: " + api.apiName + ": done executing '" + api.getURLString() + "'");

        return api.hasError() == false;
    }


    /**
     * Timing is recorded whether or not the request is attempted, and any failure ends up stored
     * on the api rather than thrown to the caller.
     */
    private void processRequestAndResponse(Context context) {
        Object result = null;

        api.setStartTime();

        if (NetworkUtils.networkAvailable(context) == false) {
            api.networkUnavailable();
        }

        // The request is made only when no error string is present at this point.
        if (api.getErrorString() == null) {
            try {
                InputStream content = performHttpOperation();

                // A result stream already placed on the api is kept, and the stream from the HTTP
                // call is then not used.
                if (api.getResultStream() == null) {
                    api.resultStream = content;
                }

                // A null stream, for example after retries ran out, skips parsing and leaves the
                // result null.
                if (api.getResultStream() != null) {
                    // Chunks are delivered one by one inside processChunkedReply; result stays
                    // null on this branch, so api.result is null after the assignment below.
                    if (api.isChunked()) {
                        processChunkedReply();
                    }
                    else {
                        result = api.processReply();
                    }
                }
            }
            catch (Throwable th) {
                api.setException(th);
                Log.e(LOG_TAG, "processRequestAndResponse failure", th);
            }

            api.result = result;
        }

        api.setCompletionTime();
        api.reportTimings();
    }



    /**
     * Each attempt builds a fresh request and client from the api. The loop ends when a status
     * handler says not to retry, attempts reach getMaxRetries, the thread is interrupted or
     * api.interrupted is set. Example with max retries 3: two connect timeouts raise retryCount to
     * 1 and 2; the third attempt returns 200 and onHTTP200 returns false, so retryCount becomes 3,
     * the loop ends and the stream is returned because the earlier timeout was cleared at the
     * start of that attempt.
     */
    private InputStream performHttpOperation() throws Throwable {
        InputStream content = null;
        boolean retry = true;
        String urlString = api.getURLString();
        int retryCount = 0;

        if (urlString != null) {
            // Thread.interrupted clears the thread's interrupt status, which is why
            // api.interrupted is also checked here and after the loop.
            while (retry == true && retryCount < api.getMaxRetries() && !Thread.interrupted() && api.interrupted == false) {
                // Clearing at the start of each attempt leaves only the last attempt's exception
                // recorded.
                api.setException(null);

                try {
                    request = api.getHttpRequest();

                    HttpParams connectionParams = api.getHttpParameters();
                    // A new client per attempt means the interceptors below are attached exactly
                    // once to each client.
                    final DefaultHttpClient httpClient = NetworkClient.newInstance(connectionParams, api.trustsAllCerts(), api.insecurePort(), api.securePort());

                    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                        @Override
                        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                            api.requestIntercepted(httpClient, request, context);
                        }
                    });
                    httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
                        @Override
                        public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                            // Passes the request field, which refers to the current attempt's
                            // request.
                            api.responseIntercepted(httpClient, request, response, context);
                        }
                    });

                    HttpConnectionParams.setConnectionTimeout(connectionParams, api.getConnectionTimeout());
                    HttpConnectionParams.setSoTimeout(connectionParams, api.getSocketTimeout());
                    connectionParams.setLongParameter("http.conn-manager.timeout", api.getManagedConnectionTimeout());

                    api.addCredentials(httpClient, httpContext);

                    api.addHttpHeaders(request);
                    api.addMessageContent(request);

                    // Fall back to the API's message content when no entity has been set on the request
                    if (request instanceof HttpEntityEnclosingRequestBase) {
                        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
                        if (entityRequest.getEntity() == null) {
                            HttpEntity entity = api.getMessageContent();
                            if (entity != null) {
                                entityRequest.setEntity(entity);
                            }
                        }
                    }

                    // Redirect settings are touched only when the api handles redirects; circular
                    // redirects are then allowed as well.
                    if (api.handlesRedirects()) {
                        HttpClientParams.setRedirecting(connectionParams, api.handlesRedirects());
                        connectionParams.setParameter("http.protocol.allow-circular-redirects", api.handlesRedirects());
                    }

                    for (Header header : request.getAllHeaders()) {
                        log(api, "sending header " + api.apiName + ": '" + header.getName() + "' = '" + header.getValue() + "'");
                    }

                    CookieStore cookieStore = api.getCookieStore();
                    if (cookieStore != null) {
                        httpClient.setCookieStore(cookieStore);

                        List<Cookie> cookies = cookieStore.getCookies();
                        for(Cookie cookie : cookies) {
                            String name = cookie.getName();
                            String value = cookie.getValue();
                            Object expires = cookie.getExpiryDate();

                            log(api, "sending cookie " + api.apiName + ": '" + name + "' = '" + value + "' ' expiration '" + ((expires != null) ? expires : "no expiry") + "'");
                        }
                    }

                    if (request instanceof HttpEntityEnclosingRequestBase) {
                        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
                        if (entityRequest.getEntity() != null) {
                            if (api.canDumpBytes()) {
                                log(api, "content " + api.apiName + ": '" + EntityUtils.toString(entityRequest.getEntity() ) + "'");
                            }
                        }
                    }

                    if (request instanceof HttpEntityEnclosingRequestBase) {
                        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
                        if (entityRequest.getEntity() != null && api.uploadProgressCallback != null) {
                            log(api, api.apiName + ": adding upload progress handler " + api.uploadProgressCallback);
                            // Wrapping happens after the content dump above, so the dump reads the
                            // unwrapped entity; progress is reported through the main-thread
                            // handler.
                            entityRequest.setEntity(new ProgressEntityWrapper(entityRequest.getEntity(), api, handler));
                        }
                    }

                    log(api, "executing " + request.getMethod() + " " + api.apiName + ": '" + urlString + "'");
                    HttpResponse response = httpClient.execute(request, httpContext);

                    // A null response counts as an attempt and leaves retry unchanged, so the loop
                    // tries again while attempts remain.
                    if (response == null) {
                        log(api, api.apiName + ": no response");
                        retryCount++;

                        continue;
                    }

                    HttpEntity entity = response.getEntity();

                    int status = response.getStatusLine().getStatusCode();
                    // The injected status, if any, replaces the real one for everything that
                    // follows, including which onHTTP method is chosen.
                    status = api.setInjectionStatus(status);

                    api.httpStatus = status;

                    log(api, api.apiName + " status: " + status);

                    // Read from the client's store after the response, so it includes cookies the
                    // server set in this reply.
                    api.resultCookies = httpClient.getCookieStore().getCookies();
                    api.resultHeaders = response.getAllHeaders();

                    for (Header header : response.getAllHeaders()) {
                        log(api, "received header " + api.apiName + ": '" + header.getName() + "' = '" + header.getValue() + "'");
                    }

                    if (entity != null) {
                        Header contentType = entity.getContentType();

                        String type;
                        if (contentType != null)
                            type =  contentType.getValue();
                        else
                            type = "Unknown";

                        log(api, api.apiName + ": Content-Type: '" + type + "'");
                        log(api, api.apiName + ": Content-Length: " + entity.getContentLength());
                    }

                    if (entity != null) {
                        Header contentEncoding = entity.getContentEncoding();

                        if (contentEncoding != null) {
                            String encoding = contentEncoding.getValue();

                            log(api, api.apiName + ": Content-Encoding: '" +  ((encoding != null) ? encoding : "Unknown") + "'");

                            // The encoding is matched case-insensitively, so "GZIP" also takes the
                            // decompressing path; any other encoding is read as is.
                            if (encoding != null && encoding.compareToIgnoreCase("gzip") == 0)
                                content = CommonApiBase.dumpGZIPContent(api, entity);
                            else
                                content = CommonApiBase.dumpReplyContent(api, entity);
                        }
                        else {
                            content = CommonApiBase.dumpReplyContent(api, entity);
                        }

                    }

                    if (api.downloadProgressCallback != null && content != null && entity != null) {
                        log(api, api.apiName + ": adding download progress handler " + api.downloadProgressCallback);
                        // HttpEntity reports a negative length when it is unknown, and that value
                        // is passed on unchanged.
                        content = new CountingInputStream(content, api, handler, entity.getContentLength());
                    }


                    // Injection fields take precedence: an injected error string ends the loop
                    // with that error, and an injected exception is thrown, caught by the
                    // Throwable handler below and rethrown from this method.
                    if (api.injectionError == null && api.injectionException == null) {
                        try {
                            // Dispatches to the api method named after the status, e.g. 503
                            // becomes onHTTP503; its boolean decides whether another attempt is
                            // made.
                            retry = checkStatusForRetry(status, httpClient, response, content);
                        }
                        catch (Exception exc) {
                            log(api, api.apiName + ": does not handle status " + status);
                            retry = api.handleHttpResult(entity, content);
                            // The stream is dropped, so unless a later attempt produces one, null
                            // is returned.
                            content = null;
                        }

                        // Every attempt that got a response counts, whether or not another attempt
                        // follows.
                        retryCount++;
                    }
                    else {
                        if (api.injectionError != null) {
                            api.errorString = api.injectionError;
                            break;
                        }
                        else {
                            throw api.injectionException;
                        }
                    }
                }
                catch (ConnectTimeoutException exc) {
                    // A timeout counts as an attempt; its exception stays recorded unless a later
                    // attempt clears it.
                    log(api, "connection timed out (retryCount=" + retryCount + ") on request '" + urlString + "'");

                    api.setException(exc);
                    retryCount++;
                }
                catch (SocketTimeoutException exc) {
                    log(api, "socket timed out (retryCount=" + retryCount + ") on request '" + urlString + "'");
                    api.setException(exc);
                    retryCount++;
                }
                catch (SocketException exc) {
                    // Only after an interrupt is a SocketException counted as an attempt;
                    // otherwise it propagates to processRequestAndResponse.
                    if (api.interrupted == false) {
                        Log.e(LOG_TAG, "Exception", exc);
                        throw exc;
                    }

                    retryCount++;
                }
                catch (Throwable th) {
                    Log.e(LOG_TAG, "performHttpOperation failure", th);
                    throw th;
                }
            }

            // Cleared so an interrupt arriving after this point has no request to abort.
            request = null;

            if (api.hasError()) {
                content = null;

                // retriesExceeded is set only when the attempt limit was reached; an interrupt
                // before that is only logged.
                if (retryCount >= api.getMaxRetries()) {
                    // exceeded retries
                    log(api, "exceeeded maximum retries: '" + urlString + "'");
                    api.retriesExceeded = true;
                }
                else if (Thread.interrupted() || api.interrupted == true) {
                    // request was interrupted
                    log(api, "request interrupted: '" + urlString + "'");
                }
            }
        }

        return content;
    }


    private void log(CommonApiBase<?> api, String message) {
        if (api.logActivity()) {
            Log.d(LOG_TAG, message);
        }
    }


    /**
     * Calls a method named onHTTP plus the status on the api with the client, response and reply
     * stream; Boolean.FALSE is passed to executeCallback as the default value.
     */
    private boolean checkStatusForRetry(int status, AbstractHttpClient httpClient, HttpResponse result, InputStream resultString) throws Exception {
        String statusMethodName = "onHTTP" + status;
        Object[] arguments = new Object[] {httpClient, result, resultString};
        Class[] argClasses = new Class[] {AbstractHttpClient.class, HttpResponse.class, InputStream.class};

        return (Boolean)NetworkUtils.executeCallback(this, api, statusMethodName, arguments, argClasses, Boolean.FALSE);
    }


    /**
     * Runs on the main thread under the queue's lock. If the queue holds responses for this
     * operation, nothing is done here; otherwise the receiver method takes precedence over the
     * callback, and an interrupted operation is reported as an error.
     */
    private void operationCompleted() {
        synchronized (queue) {

            if (queue._shouldHoldResponses(this) == false) {
                queue._didComplete(this);

                if (receiver != null && methodName != null) {

                    try {
                        Object[] arguments;
                        arguments = new Object[] {api};

                        // The parameter type is the api's runtime class, so the receiver's onError
                        // must accept that class.
                        if (api.hasError() || api.interrupted)
                            NetworkUtils.executeCallback(this, receiver, "onError", arguments, new Class[] {api.getClass()}, null);
                        else
                            NetworkUtils.executeCallback(this, receiver, methodName, arguments, new Class[] {api.getClass()}, null);
                    }
                    catch (Exception exc) {
                    }
                }
                else if (callback != null) {
                    if (api.hasError() || api.interrupted) {
                        callback.onError(api);
                    }
                    else {
                        callback.onSuccess(api);
                    }
                }
                else {
                    log(api, api.apiName + ": no receiver or callback defined for completion notification");
                }

                // Called whether or not a receiver or callback was notified.
                queue._notify(api, receiver);
            }
        }
    }


    /**
     * Runs on the same thread as the request, not the main thread: each chunk is stored in
     * api.result and delivered as a success before the next is read, until api.processChunkedReply
     * returns null. With no receiver or callback it stops after the first chunk and leaves the
     * rest unread.
     */
    private void processChunkedReply() throws Exception {
        Object result;
        int replyCount = 0;

        while ((result = api.processChunkedReply()) != null) {

            api.result = result;

            if (receiver != null && methodName != null) {
                Object[] arguments = new Object[] {api};

                NetworkUtils.executeCallback(this, receiver, methodName, arguments, new Class[] {api.getClass()}, null);
            }
            else if (callback != null) {
                callback.onSuccess(api);
            }
            else {
                log(api, api.apiName + ": no receiver or callback defined for chunked result notification");
                return;
            }

            replyCount++;
        }

        log(api, api.apiName + ": processed " + replyCount + " chunked replies");
    }


    /**
     * The request field is read when the new thread runs, so it may already be null by then, which
     * is why it is checked again.
     */
    private void abortRequest() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (request != null)
                        request.abort();
                }
                catch (Exception exc) {
                    Log.e(LOG_TAG, api.apiName, exc);
                }
            }
        });

        thread.start();
    }

}
