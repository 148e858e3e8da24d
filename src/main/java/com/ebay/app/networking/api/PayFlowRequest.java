/*
 * Posts a credit-card payment as a form-encoded body to the configured PAYFLOW_URL, joining the
 * order's invoice secure token and token id with the card details. The constructor sets the
 * method, headers and parameter maps directly instead of calling init. addHttpHeaders does not
 * call the base method, so only Content-Type is set. The reply is read from response headers:
 * processReply builds a PayFlowOrder from the first Location header, or returns null when there is
 * none.
 */
package com.ebay.app.networking.api;

import android.text.TextUtils;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.purchases.CreditCardPaymentMethod;
import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PayFlowOrder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.ebay.apache.http.Header;
import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;

public class PayFlowRequest extends ClassifiedsApi<PayFlowOrder> {

	private static final String LOCATION_HEADER = "Location";
	private static final String SAVEDCC = "USER2=savecc";
	private static final String SECURE_TOKEN = "SECURETOKEN";
	private static final String SECURE_TOKEN_ID = "SECURETOKENID";
	private static final String CARDNUM = "CARDNUM";
	private static final String EXPMONTH = "EXPMONTH";
	private static final String EXPYEAR = "EXPYEAR";
	private static final String CVV2 = "CVV2";

	private CreditCardPaymentMethod creditCard;
	private Order order;

	public PayFlowRequest(CreditCardPaymentMethod creditCard, Order order) {
		super();
		this.order = order;
		this.creditCard = creditCard;
		// Created here because init is not called, so the base class has not set them up.
		httpHeaders = new HashMap<String, String> ();
		httpURLParameters = new HashMap<String, String>();
		httpMethod = "POST";

		this.url = AppConfig.getInstance().PAYFLOW_URL;
	}
	
	public CreditCardPaymentMethod getCreditCard() {
		return creditCard;
	}
	
	public Order getOrder() {
		return order;
	}
	
	@Override
	public void addHttpHeaders(HttpRequestBase request) throws Exception {
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	}
	
	@Override
	public HttpEntity getMessageContent() throws Exception {
		return new StringEntity(generateContent(), "UTF-8");
	}
	
	@Override
	public PayFlowOrder processReply() throws IOException {
		PayFlowOrder order = null;
		// With no headers there is nothing to build an order from, so null is returned.
		if (resultHeaders == null || resultHeaders.length == 0) {
			return order;
		}
		
		for (Header h : resultHeaders) {
			// The match is exact and case-sensitive, and the first "Location" header found wins.
			if (h.getName().equals(LOCATION_HEADER)) {
				String resultHeader = h.getValue();
				return new PayFlowOrder(resultHeader);
			}
		}
		
		return order;
	}
	
	@Override
	public boolean onHTTP401(AbstractHttpClient client, HttpResponse response, InputStream is) {
		setSessionTimeoutError();
		return false;
	}
	
	/**
	 * A 302 reply returns whatever saveUserCredentials returns for the response.
	 */
	public boolean onHTTP302(AbstractHttpClient client, HttpResponse response, InputStream is) {
		return this.saveUserCredentials(response);
	}
	
	private String generateContent() {

		
		ArrayList<String> postData = new ArrayList<String>();

		// The save-card flag adds "USER2=savecc" as the first field.
		if (creditCard.getSaveCard())
			postData.add(SAVEDCC);

		postData.add(SECURE_TOKEN + "=" + order.getInvoiceSecureToken());
		postData.add(SECURE_TOKEN_ID + "=" + order.getInvoiceSecureTokenId());
		// Whitespace is removed from the card number, e.g. "1234 5678" becomes "12345678".
		postData.add(CARDNUM + "=" + creditCard.getCardNumber().replaceAll("\\s+",""));
		postData.add(EXPMONTH + "=" + creditCard.getExpirationMonth());
		
		String year = creditCard.getExpirationYear();
		// Keeps the year's last two characters, so a four-digit year gives its final two digits
		// and a two-digit year stays as is; a year shorter than two characters makes substring
		// throw.
		String twoDigitYear = creditCard.getExpirationYear().substring(year.length() - 2, year.length());
		
		postData.add(EXPYEAR + "=" + twoDigitYear);
		postData.add(CVV2 + "=" + creditCard.getVerificationCode());

		// Fields are joined with "&" and the values are added as they are, without URL encoding.
		return TextUtils.join("&", postData);
	}
}
