/*
 * Builds a POST to the alerts path that creates a saved-search alert from an Alert object and
 * parses the alert the server returns. The constructor stores the alert, and getMessageContent
 * later turns it into an ad:alert XML body. addHttpHeaders attaches user credentials, a 201 saves
 * credentials from the response, and a 401 marks a session timeout. processReply reads the
 * response stream into an Alert and then closes it.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.alerts.Alert;
import com.ebay.app.model.alerts.AlertDestination;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * This class is responsible for creating an alert on APIs.
 * 
 */
public class CreateUserAlertRequest extends ClassifiedsApi<Alert>
{
	/**
	 * This is read only when the body is generated, so changes made to it before sending are
	 * included in the request.
	 */
	public Alert alert;

	public CreateUserAlertRequest(Alert alert)
	{
		init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
		this.alert = alert;
		// The alerts segment is appended after init, so it follows whatever base address init
		// prepares.
		this.url += "alerts";
	}

	@Override
	public void addHttpHeaders(HttpRequestBase req) throws Exception
	{
		super.addHttpHeaders(req);
		req.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
	}

	@Override
	public HttpEntity getMessageContent() throws Exception
	{
		String xml = generateXMLContent();
		return new StringEntity(xml, "UTF-8");
	}

	public boolean onHTTP201(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		return saveUserCredentials(httpResponse);
	}

	@Override
	public boolean onHTTP401(AbstractHttpClient client, HttpResponse httpResponse, InputStream istream)
	{
		setSessionTimeoutError();
		return false;
	}

	@Override
	public Alert processReply() throws ParserConfigurationException, SAXException, IOException
	{
		// Parsing finishes before the stream is closed, and the same result stream is fetched
		// again to close it.
		Alert ret = XMLParser.parseAlert(getResultStream());
		getResultStream().close();
		return ret;
	}

    private String generateXMLContent()
    {
    	StringBuilder sb = commonXMLAttributes("ad:alert", null);
        sb.append("<ad:alert-type><ad:value>").append(this.alert.alertType.toString()).append("</ad:value></ad:alert-type>");
        ClassifiedsApi.appendTag(sb, "ad:search-description", this.alert.description, true);
        // Only the URL is HTML-escaped because it goes inside an attribute. For example, "a=1&b=2"
        // becomes "a=1&amp;b=2".
        sb.append("<ad:search-link rel=\"saved-search\" href=\"").append(StringEscapeUtils.escapeHtml(this.alert.url)).append("\"/>");
        sb.append("<ad:alert-destinations>");

        // Each destination becomes one ad:alert-destination element. A null destinations list
        // throws here, while an empty list yields an empty ad:alert-destinations wrapper.
        for (AlertDestination dest : this.alert.destinations)
        {
            sb.append("<ad:alert-destination>");
            sb.append("<ad:destination-type>")
                    .append("<ad:value>").append(dest.destinationType.toString()).append("</ad:value>")
                    .append("</ad:destination-type>");
            sb.append("<ad:status>")
                    .append("<ad:value>").append(dest.statusType.toString()).append("</ad:value>")
                    .append("</ad:status>");
            ClassifiedsApi.appendTag(sb, "ad:alert-frequency", dest.frequency, false);
            sb.append("<ad:destination>").append(dest.destination).append("</ad:destination>");
            sb.append("</ad:alert-destination>");
        }
        // Closes both the destinations wrapper and the root ad:alert element opened by
        // commonXMLAttributes.
        sb.append("</ad:alert-destinations></ad:alert>");

        return sb.toString();
    }
}
