package com.ebay.android.frlib.dcs.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.ebay.android.frlib.dcs.network.SoapRequest;
import com.ebay.android.frlib.dcs.network.XmlNode;

import java.util.HashMap;
import java.util.Map;

/**
 *  We break the request into the following sections:
 *  
 * <pre>
 * soapenv:Envelope
 *	soapenv:Header
 *		X-EBAY-SOA-xxx
 *	soapenv:Body
 * 			ser:getConfigurationRequest
 * 				ser:applicationName
 * 				ser:applicationVersion
 *				ser:currentConfigurationVersion
 * 				ser:siteId
 * 
 
   This request sends the field values from DCSManager:

    <SOAP-ENV:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:elib="com.ebay.text.el" xmlns:soapenc="http://schemas.xmlsoap.org/soap/encoding/" xmlns:app="com.ebay.kernel.calendar" xmlns:err="com.ebay.marketplace.mobile.services.error" xmlns:java="java:com.ebay.marketplace.mobile.services" xmlns:SOAP-ENV="http://www.w3.org/2003/05/soap-envelope">
    <SOAP-ENV:Header>
        <SOAP-ENV:Body>
            <ser:getConfigurationRequest xmlns:xsd="http://www.w3.org/2001/XMLSchema">
                <ser:applicationName>DCSQATesting</ser:applicationName>
                <ser:applicationVersion></ser:applicationVersion>
                <ser:currentConfigurationVersion></ser:currentConfigurationVersion>
                <ser:siteId>0</ser:siteId>
            </ser:getConfigurationRequest>
        </SOAP-ENV:Body>
    </SOAP-ENV:Header>
</SOAP-ENV:Envelope>       
</pre>
 * 
 * @see SoapRequest
 * @see DCSResponse
 *
 */
public class DCSRequest extends SoapRequest<DCSResponse>
{
	/**
	 * Device Configuration Service Request constructor 
	 * 
	 * @param endpoint
	 * @param applicationName
	 * @param applicationVersion
	 * @param currentConfigurationVersion
	 * @param siteId
	 * @param listener
	 * @param errorListener
	 */
	public DCSRequest(String endpoint, String applicationName, String applicationVersion, String currentConfigurationVersion, String siteId,
			Response.Listener<DCSResponse> listener, Response.ErrorListener errorListener)
	{
		// The parent builds the SOAP envelope. The root and body nodes used below come from it.
		super(endpoint, listener, errorListener);
		XmlNode root = getRootNode();
		// Declares the ser prefix on the root so every ser: element below resolves to this
		// namespace.
		root.addAttribute("xmlns:ser", "http://www.dcs.example/marketplace/mobile/v1/services");
		// Children are added in the same order as the sample envelope above. siteId is sent as
		// text, not a number.
		XmlNode bodyChild = getBodyNode().addChild("ser:getConfigurationRequest");
		bodyChild.addChild("ser:applicationName", applicationName);
		bodyChild.addChild("ser:applicationVersion", applicationVersion);
		bodyChild.addChild("ser:currentConfigurationVersion", currentConfigurationVersion);
		bodyChild.addChild("ser:siteId", siteId);
	}

	/**
	 * This request is queued at IMMEDIATE priority.
	 */
	@Override
	public Priority getPriority()
	{
		// IMMEDIATE is Volley's highest priority, so this request is dispatched ahead of
		// lower-priority queued requests.
		return Request.Priority.IMMEDIATE;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
		// A fresh map on each call. The operation name must correspond to the
		// getConfigurationRequest body element, and the protocol header matches the SOAP 1.2
		// envelope.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept-Encoding", "gzip,deflate");
		headers.put("X-EBAY-SOA-GLOBAL-ID", "EBAY-US");
		headers.put("X-EBAY-SOA-MESSAGE-PROTOCOL", "SOAP12");
		headers.put("X-EBAY-SOA-OPERATION-NAME", "getConfiguration");
		headers.put("X-EBAY-SOA-REQUEST-DATA-FORMAT", "XML");
		headers.put("X-EBAY-SOA-SERVICE-NAME", "DeviceConfigurationService");

		return headers;
	}

	@Override
	public DCSResponse getResponse(NetworkResponse response)
	{
		// All parsing happens in the DCSResponse constructor.
		return new DCSResponse(response);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

	@Override
	public void setLogging(boolean b)
	{
		// Stored on the SoapRequest field that DCSManager switches with its own logging setting.
		super.mLogging = b;
	}
}
