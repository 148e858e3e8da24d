// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): no ad SDK server is reached; requests fail with an IOException.
package com.syrodex.network;

import android.content.Context;
import android.util.Pair;

import com.syrodex.util.RFMUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RFMUrlConnection {

	public RFMUrlConnection(String userAgent) {
	}

	public static String getUserAgent() {
		return System.getProperty("http.agent");
	}

	public static boolean isNetworkAvailable(Context context) {
		return RFMUtils.checkNetworkStatus(context);
	}

	public String postDataToServer(String url, JSONObject data) throws IOException {
		throw new IOException("the ad SDK server is not available: " + url);
	}

	public InputStream getResponseAsStream(String url, RFMNetworkConnector.HTTPMETHOD method, List<Pair> postParams,
			String body) throws IOException {
		throw new IOException("the ad SDK server is not available: " + url);
	}

	public void close() {
	}
}
