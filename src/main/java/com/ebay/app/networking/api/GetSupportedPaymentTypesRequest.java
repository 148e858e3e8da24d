/*
 * Queries payments/supports through initSecure for the allowed payment methods and parses the XML
 * reply into PaymentMethodBase objects. Every request carries the user's login credentials in the
 * X-ECG-Authorization-User header.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.xml.sax.SAXException;

public class GetSupportedPaymentTypesRequest extends ClassifiedsApi<ArrayList<PaymentMethodBase>> {
	
	private String locationId;
	private String categoryId;
	
	public GetSupportedPaymentTypesRequest(String locationId, String categoryId) {
		
		initSecure("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		
		this.locationId = locationId;
		this.categoryId = categoryId;
		
		url = url + "payments/supports";
		
		// Both ids must be non-null for either to be sent, e.g. location "5" with a null category
		// sends neither parameter.
		if (locationId != null && categoryId != null) {
			httpURLParameters.put("locationId", locationId);
			httpURLParameters.put("categoryId", categoryId);
		}
	}
	
	/**
	 * Sends no location or category filter.
	 */
	public GetSupportedPaymentTypesRequest() {
		this(null, null);
	}
	
	public String getLocationId() {
		return locationId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	@Override
	public void addHttpHeaders(HttpRequestBase request) throws Exception {
		super.addHttpHeaders(request);
		
		// Added after the base headers, so it is set on every request this class sends.
		request.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
	}
	
	@Override
	public ArrayList<PaymentMethodBase> processReply() throws ParserConfigurationException, SAXException, IOException {
		
		ArrayList<PaymentMethodBase> paymentTypes = XMLParser.parsePaymentMethods(getResultStream());
		getResultStream().close();
		
		return paymentTypes;
	}
}
