package com.ebay.app.networking.api;

import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.util.handlers.XMLParser;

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

/**
 * Takes an array of purchasable features and returns a CAPI response containing an order.
 * This method is an HTTPS request. If it is successful the response will be a single order and
 * status.
 */
public class SubmitFeatureOrderRequest<T extends PaymentMethodBase> extends ClassifiedsApi<Order> {

    /**
     * Each feature writes its own XML inside order-items.
     */
    private ArrayList<PurchasableFeature>	features;
    /**
     * Must be non-null, since generateXMLContent always calls method.getXML.
     */
    private T						method;					//  PaymentMethod used in checkout
    /**
     * Null until processReply has run.
     */
    private Order					order;			// this is the CAPI order object, created by the parser.
    private String                  redirectURL;

    /**
     * Creates a new request with the given features and the associated payment method.
     *
     * @param features Features to include in the order.
     * @param method A payment method for this order.
     */
    public SubmitFeatureOrderRequest(ArrayList<PurchasableFeature> features, T method) {
        // A null redirect URL is passed on to method.getXML as is.
        this(features, method, null);
    }

    public SubmitFeatureOrderRequest(ArrayList<PurchasableFeature> features, T method, String redirectURL) {
        initSecure("POST", ClassifiedsApiConstants.getInstance().apiVersion);

        // Use the orders endpoint
        this.url += "orders";

        this.features = features;
        this.method = method;

        // When no URL is given, the field stays null.
        if (redirectURL != null) {
            this.redirectURL = redirectURL;
        }
    }

    /**
     * Fetches the features included in this request. This can be used to match up requests and responses.
     *
     * @return Features included in the order.
     */
    public ArrayList<PurchasableFeature> getFeatures() {
        return features;
    }

    /**
     * Fetches the payment method included in this request. This can be used to match up requests and responses.
     *
     * @return The payment method for this order.
     */
    public T getMethod() {
        return method;
    }

    /**
     * Retrieves the completed order including the ID.
     *
     * @return The order parsed from the response.
     */
    public Order getOrder() {
        return order;
    }

    @Override
    public void addHttpHeaders(HttpRequestBase currentHttpRequestBase) throws Exception {
        super.addHttpHeaders(currentHttpRequestBase);

        // Add credentials
        currentHttpRequestBase.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
        // Needed because the body is raw XML built by hand.
        currentHttpRequestBase.setHeader("Content-Type", "application/xml");
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        return new StringEntity(generateXMLContent(), "UTF-8");
    }

    // Once we get the response, we have to parse the results.
    @Override
    public Order processReply() throws ParserConfigurationException, SAXException, IOException {
        // The result of the request is a CAPI Order.
        order = XMLParser.parsePurchaseOrder(this.getResultStream());
        // This close is reached only when parsePurchaseOrder returns normally.
        this.getResultStream().close();
        return order;
    }

    @Override
    public boolean onHTTP401(AbstractHttpClient client, HttpResponse response, InputStream stream) {
        // For when the session has expired.
        setSessionTimeoutError();
        // A 401 is never retried. It is reported as a session timeout instead.
        return false;
    }

    /**
     * Builds the order request body from the features and the payment method.
     */
    private String generateXMLContent() {
        // Get common attributes and tags at top level
        StringBuilder sb = commonXMLAttributes("order:order-request", null);

        // Order items
        if(features != null && features.size() > 0) {
            // The order-items element is left out entirely when features is null or empty.
            sb.append("<order:order-items>");
            for(PurchasableFeature nextFeature : features) {
                sb.append(nextFeature.getXML());
            }
            sb.append("</order:order-items>");

        }

        // The payment method XML always follows the items and receives the redirect URL, which may
        // be null.
        sb.append(method.getXML(this.redirectURL));


        // Close main tag
        sb.append("</order:order-request>");

        // The root element name passed to commonXMLAttributes must match the closing tag appended
        // above.
        return sb.toString();
    }
}
