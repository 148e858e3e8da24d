package com.ebay.app.networking.api;

import com.ebay.app.model.alerts.Alert;

import java.io.InputStream;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;

/**
 * This class creates a request to delete an alert from the API servers.
 * 
 */
public class DeleteUserAlertRequest extends ClassifiedsApi<Void>
{
	public String id;
	public Alert alert;

    /**
     * Creates a request to delete an alert using the {@link Alert}
     * object given. This will delete the alert with the given ID.
     * 
	 * @param alert
	 *            The {@link Alert} object which should be deleted from the API
	 *            servers
	 */
	public DeleteUserAlertRequest(Alert alert)
	{
        // alert must be non-null. Only its id goes into the URL, and the object is kept for
        // callers.
        this(alert.id);
        this.alert = alert;
	}

	/**
	 * Creates a request to delete an alert by the given {@link String} ID
	 * 
	 * @param id
	 *            The id of the alert to delete
	 */
	public DeleteUserAlertRequest(String id)
	{
		// Unlike the ad requests, the path has no username. The user is identified only by the
		// authorization header.
		init("DELETE", ClassifiedsApiConstants.getInstance().apiVersion);
		this.url += "alerts/" + id;
        this.id = id;
	}

	@Override
	public void addHttpHeaders(HttpRequestBase req) throws Exception
	{
		super.addHttpHeaders(req);
		req.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
	}

	/**
	 * Only 204 is handled as success here. No 304 handler is defined.
	 */
	public boolean onHTTP204(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		return saveUserCredentials(httpResponse);
	}

	@Override
	public boolean onHTTP401(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		setSessionTimeoutError();
		return false;
	}
}
