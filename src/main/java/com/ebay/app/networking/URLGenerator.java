/*
 * Builds a URL from a base URL, an optional action path segment and query parameters, all joined
 * in getURL. toString returns the same text. Only the constructor that takes a base URL creates
 * the parameter table up front; otherwise addQueryString creates it on first use.
 */
package com.ebay.app.networking;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The Class URLGenerator.  Builds a final url from the individual elements added.
 */
public class URLGenerator {
	
	/** The base url. */
	private String baseURL;
	
	/** The action. */
	private String action;
	
	/** The query dict. */
	private Hashtable<String, String> queryDict;
	
	/**
	 * Instantiates a new uRL generator.
	 */
	public URLGenerator() {
	}
	
	/**
	 * Instantiates a new uRL generator.
	 *
	 * @param baseURL the base url
	 */
	public URLGenerator(String baseURL) {
		this.baseURL = baseURL;
		this.queryDict = new Hashtable<String, String>();
	}
	
	/**
	 * Sets the base uRL.
	 *
	 * @param url the new base uRL
	 */
	public void setBaseURL(String url) {
		baseURL = url;
	}
	
	/**
	 * Sets the action.
	 *
	 * @param action the new action
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Adds the query string.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void addQueryString(String key, String value) {
		if (queryDict == null) 
			queryDict = new Hashtable<String, String>();
		
		// Hashtable throws NullPointerException for a null key or value. A repeated key replaces
		// the earlier value.
		queryDict.put(key, value);
	}
	
	/**
	 * Removes the query string.
	 *
	 * @param key the key
	 */
	public void removeQueryString(String key) {
		if (queryDict != null) {
			queryDict.remove(key);
		}
	}
	
	/**
	 * Gets the uRL.
	 *
	 * @return the uRL
	 */
	public String getURL() {
		StringBuilder url = new StringBuilder();

		url.append(baseURL);

		// For example, base "base" and action "items" give "base/items". A base that already ends
		// in "/" gets no extra slash.
		if (!baseURL.endsWith("/"))
			url.append("/");
		if (action != null)
			url.append(action);

		// A table that exists but is empty still adds "?", giving for example "base/items?".
		if (queryDict != null) {
			ArrayList<String> params = new ArrayList<String>();

			// Hashtable iteration order is unspecified, so parameter order can vary. Keys and
			// values are inserted as given, without escaping.
			for (Map.Entry<String, String> entry : queryDict.entrySet()) {
				params.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
			}
			
			url.append("?" + TextUtils.join("&", params));
		}
		
		return url.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getURL(); 
	}
}
