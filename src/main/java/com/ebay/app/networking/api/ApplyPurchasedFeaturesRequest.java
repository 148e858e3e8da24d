/*
 * Builds a POST to the features/ad/{id} path that confirms features bought for an ad, sending an
 * XML body and discarding the reply. The constructor stores the ad, order, payment method and
 * feature list before calling init, and init reads the ad's id, so those fields must be set first.
 * When the request is sent, getMessageContent turns the stored fields into a
 * feat:feature-confirmation document. addHttpHeaders adds the user credentials and an XML content
 * type, and a 401 marks the request as a session timeout.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;
import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.PurchasableFeature;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

public class ApplyPurchasedFeaturesRequest extends ClassifiedsApi<Void>
{
	private Ad ad;
	private Order order;
	private PaymentMethodBase paymentMethod;
	private ArrayList<PurchasableFeature> purchasableFeatures;

	public ApplyPurchasedFeaturesRequest(Ad ad, Order order, PaymentMethodBase paymentMethod, ArrayList<PurchasableFeature> purchasableFeatures)
	{
		super();
		this.ad = ad;
		this.order = order;
		this.purchasableFeatures = purchasableFeatures;
		this.paymentMethod = paymentMethod;
		// This runs after the fields are assigned because init dereferences ad to build the path.
		init(order);
	}

	private void init(Order order)
	{
		init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
		url += "features/ad/" + ad.getId();
	}

	@Override
	public void addHttpHeaders(HttpRequestBase req) throws Exception
	{
		super.addHttpHeaders(req);
		req.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
		req.setHeader("Content-Type", "application/xml");
	}

	@Override
	public Void processReply() throws ParserConfigurationException, SAXException, IOException
	{
		// The reply body is not parsed. The stream is only closed and null returned, matching the
		// Void result type.
		getResultStream().close();
		return null;
	}

	@Override
	public HttpEntity getMessageContent() throws Exception
	{
		String contentStr = generateXMLContent();
		return new StringEntity(contentStr, "UTF-8");
	}

	@Override
	public boolean onHTTP401(AbstractHttpClient httpclient, HttpResponse httpResponse, InputStream istream)
	{
		setSessionTimeoutError();
		return false;
	}

	private String generateXMLContent()
	{
		StringBuilder sb = commonXMLAttributes("feat:feature-confirmation", null);
		// The features-booked block is written only when the list has at least one entry. A null
		// or empty list leaves just the payment authorization inside the root element.
		if (purchasableFeatures != null && purchasableFeatures.size() > 0)
		{
			sb.append("<feat:features-booked>");

			for (PurchasableFeature f: purchasableFeatures)
			{
				sb.append("<feat:feature-booked group=\"").append(f.getFeatureGroup()).append("\" name=\"").append(f.getName()).append("\">");
				sb.append("<feat:option>");
				// The duration and price sub-elements each appear only when both of their values
				// are non-null. A feature with neither gets an empty feat:option element.
				if (f.getDuration() != null && f.getDurationUnit() != null)
				{
					sb.append("<feat:feature-duration>");
					sb.append("<types:value>").append(f.getDuration()).append("</types:value>");
					sb.append("<types:period><types:value>").append(f.getDurationUnit()).append("</types:value></types:period>");
					sb.append("</feat:feature-duration>");
				}

				if (f.getCurrencyCode() != null && f.getAmount() != null)
				{
					sb.append("<feat:feature-price>");
					sb.append("<currency-iso-code><types:value>").append(f.getCurrencyCode()).append("</types:value></currency-iso-code>");
					sb.append("<amount>").append(f.getAmount()).append("</amount>");
					sb.append("</feat:feature-price>");
				}

				sb.append("</feat:option>");
				sb.append("</feat:feature-booked>");
			}
			sb.append("</feat:features-booked>");
		}

		// The payment authorization is always written and dereferences order and paymentMethod, so
		// both must be non-null when the body is built. For example, order id 42 with type CARD
		// gives payment-id="42" payment-provider="CARD".
		sb.append("<feat:payment-authorization payment-id=\"").append(order.getId()).append("\" payment-provider=\"").append(paymentMethod.getType()).append("\"/>");
		sb.append("</feat:feature-confirmation>");

		return sb.toString();
	}
}
