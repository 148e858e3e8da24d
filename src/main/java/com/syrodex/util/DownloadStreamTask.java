/*
 * Runnable that sends a GET request for a URL with optional parameters through RFMUrlConnection.
 * It reports either the response stream or the error message of a failure to a
 * TaskResponseHandler, on the same thread that runs it.
 */
package com.syrodex.util;

import android.util.Pair;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;

import java.io.InputStream;
import java.util.List;

public class DownloadStreamTask implements Runnable{
	String url;
	List<Pair> postParams;
	
	RFMUrlConnection connection = null;
	InputStream responseStream;
	String errorMessage;
	
	TaskResponseHandler responseHandler;
	public DownloadStreamTask(String url,List<Pair> postParams,TaskResponseHandler responseHandler) {
		this.url = url;
		this.postParams = postParams;
		this.responseHandler = responseHandler;
	}

	@Override
	public void run() {
		fetch();
	}

	protected void fetch(){
		if ((url == null || url.length() == 0)) {
			if (RFMLog.canLogInfo()) {
				RFMLog.i("FetchURLTask","adRequestStatus", "Failed to fire URL, missing URL " + url);
			}

		}
		connection = null;
		try {
			connection = new RFMUrlConnection(null);
			// The URL is percent-decoded up to five times before the request, so it is passed to
			// the connection in decoded form.
			url = RFMUtils.decodeUrl(url);
			responseStream = connection.getResponseAsStream(url,RFMNetworkConnector.HTTPMETHOD.GET,postParams,null);
		} catch (Exception e) {
			e.printStackTrace();
			responseStream = null;
			errorMessage = e.getMessage();
		} finally {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
		// The handler is called on success and on failure; after an exception, responseStream is
		// null and errorMessage holds the exception message.
		if(responseHandler != null)
			responseHandler.onTaskCompleted(url,responseStream,errorMessage);
	}

}
