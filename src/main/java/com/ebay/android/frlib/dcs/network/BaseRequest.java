package com.ebay.android.frlib.dcs.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * abstract BaseRequest base class
 * @param <T>
 */
public abstract class BaseRequest<T> extends Request<T> {
	private final static String LOG_TAG = BaseRequest.class.getName();
	private final static int TIMEOUT_CONNECTION_MS = 15000; // default timemout
	private final static int MAX_RETRY_COUNT = 2;
	private final Response.Listener<T> mListener;
	protected boolean mLogging = false;
	
	/** 
	 * free-form tag set by the caller
	 */
	public Object mTag = null;

	/**
	 * The retry policy is built here from overridable getters, so a subclass override runs before
	 * that subclass's own fields are set. Overrides should return constants or depend only on
	 * getMethod().
	 */
	protected BaseRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener ) {
		super(method, url, errorListener);
		mListener = listener;
		
		// Responses never go into Volley's cache, so every request reaches the network.
		setShouldCache(false);

        // retry settings come from getters that subclasses can override
		setRetryPolicy(new DefaultRetryPolicy(getConnectionTimeout(), getMaxRetries(), getBackoffMultiplier()));
	}
	
	public void setLogging(boolean verbose) {
		mLogging = verbose;
	}
	
	/**
	 * Returns the maximum number of retries to make if the request fails.
	 * the default is 2 retries for GET requests and none otherwise
     */
	protected int getMaxRetries() {
		// Only GET is retried. Other methods, including the POST used by SoapRequest, are sent
		// once.
		return Request.Method.GET == getMethod() ? MAX_RETRY_COUNT : 0;
	}

    /**
     * Returns the timeout in milleseconds.
     */
    protected int getConnectionTimeout() {
        return TIMEOUT_CONNECTION_MS;
    }

    /**
     * Returns the factor to multiplier the timeout by for each retry attempt.
     * Defaults to 1F if not overriden.
     */
    protected float getBackoffMultiplier() {
        // DefaultRetryPolicy adds timeout × multiplier after each retry. With 1F a GET waits 15 s,
        // then 30 s, then 60 s.
        return 1F;
    }

	/**
	 * All requests must implement this method to return a parsed T object
	 * @param response
	 * @return
	 */
	abstract protected T getResponse(NetworkResponse response);
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		logRequest();
		logResponse(response);
		// When logging is on, logResponse has already called getResponse, so getResponse runs
		// twice on the same data and must not depend on being called once.
		return Response.success(getResponse(response), HttpHeaderParser.parseCacheHeaders(response));
	}

	public void logRequest() {
		if (mLogging) {
			Log.d(LOG_TAG, "Request url: " + getUrl());
			try {
				Map<String, String> headers = getHeaders();
				if (!headers.isEmpty()) {
					for (String key: headers.keySet()) {
						Log.d(LOG_TAG, "Header " + key + ": " + headers.get(key));
					}
				}
				getBody();
			} catch (AuthFailureError e) {
				Log.e(LOG_TAG, "logRequest", e);
			}
		}
	}

	protected void logResponse(NetworkResponse response) {
		if (mLogging) {
			Log.d(LOG_TAG, "Response status: " + response.statusCode);
			Map<String, String> headers = response.headers;
			if (!headers.isEmpty()) {
				Log.d(LOG_TAG, "Response headers: ");
				for (String key: headers.keySet()) {
					Log.d(LOG_TAG, key + ": " + headers.get(key));
				}
			}
			if (response.data != null) {
				Log.d(LOG_TAG, "Response body: " + getResponse(response));
			}

		}
	}

	@Override
	protected void deliverResponse(T response) {
		// With a null listener the parsed result is dropped and no callback is made.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
