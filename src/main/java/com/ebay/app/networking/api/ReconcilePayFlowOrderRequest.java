package com.ebay.app.networking.api;

import com.ebay.app.model.purchases.CreditCardPaymentMethod;
import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PayFlowOrder;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * This class is responsible for handling a request to Reconcile a PayFlow Credit Card Order.
 * The order should already exist and have a CAPI Order ID.
 *
 * The request body is only built when a PayFlow Order is given; the CVV is never sent.
 */
public class ReconcilePayFlowOrderRequest extends ClassifiedsApi<Order> {

    private PayFlowOrder	payFlowOrder;	// Response from PayFlow
    private CreditCardPaymentMethod cardMethod;
    private Order			capiOrder;
    /**
     * Written into the order-id attribute of the payment-request element.
     */
    private String			capiOrderId;	// CAPI OrderId = Payflow POID

    /**
     * Creates the URL for the CAPI Reconcile Payments request and assign it to this class.
     * Stores the PayFlowOrder, the payment method and the orderId.
     *
     */
    public ReconcilePayFlowOrderRequest(CreditCardPaymentMethod method, PayFlowOrder payFlowOrder, String capiOrderId) {
        this.payFlowOrder = payFlowOrder;
        this.cardMethod = method;
        this.capiOrderId = capiOrderId;
        // The fields are stored before initSecure runs, and the path is appended after it.
        initSecure("POST", ClassifiedsApiConstants.getInstance().apiVersion);

        this.url += "payments/reconcile";

    }

    public PayFlowOrder getPayFlowOrder() {
        return payFlowOrder;
    }

    /**
     * Returns null until processReply has run.
     */
    public Order getOrder() {
        return capiOrder;
    }

    @Override
    public void addHttpHeaders(HttpRequestBase currentHttpRequestBase)throws Exception {
        super.addHttpHeaders(currentHttpRequestBase);

        // Add credentials
        currentHttpRequestBase.setHeader("X-ECG-Authorization-User", getUserLoginCredentials());
        // Needed because the body is raw XML built by hand.
        currentHttpRequestBase.setHeader("Content-Type", "application/xml");
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // Encoded as UTF-8 to match the encoding named in the XML declaration.
        return new StringEntity(generateXMLContent(), "UTF-8");
    }

    @Override
    public Order processReply() throws ParserConfigurationException, SAXException, IOException {
        // The result of the request is a CAPI Order.
        // On HTTP 400 the reply is a payment error, which is parsed into the order instead.
        if(httpStatus == 400) {
            // A 400 reply carries a payment error. It is parsed with the error parser and still
            // returned as an Order.
            capiOrder = XMLParser.parsePayFlowErrorResponse(getResultStream());
        } else {
            capiOrder = XMLParser.parsePurchaseOrder(getResultStream());
        }

        getResultStream().close();

        return capiOrder;
    }


    /**
     * The user session is not authenticated. Trigger the session time out message.
     *
     * Overrides the base class method. Called from base class to allow derived classes to add additional processing.
     *
     * @param client The HTTP client object
     * @param response The HTTP response from the web server
     * @param stream The input stream from the server, if there was one
     * @return Return true if the method wants the request to be retried.
     */
    @Override
    public boolean onHTTP401(AbstractHttpClient client, HttpResponse response, InputStream stream) {
        setSessionTimeoutError();
        return false;
    }

    /**
     * Called on an HTTP 400 reply; the error body is parsed in processReply.
     *
     * @param client The HTTP client object
     * @param response The HTTP response from the web server
     * @param stream The input stream from the server, if there was one
     * @return Return true if the method wants the request to be retried.
     */
    public boolean onHTTP400(AbstractHttpClient client, HttpResponse response, InputStream stream) {
        // A 400 is never retried. Its body is handled by processReply.
        return false;
    }

    /**
     * Based on current payFlowOrder return the request body in XML form.
     */
    private String generateXMLContent() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // With a null payFlowOrder the body is only the XML declaration, with no root element.
        // When payFlowOrder is set, cardMethod must be non-null.
        if(payFlowOrder != null) {
            sb.append("<payment-request xmlns=\"http://www.ebayclassifiedsgroup.com/schema/payment/v1\" order-id=\"").append(capiOrderId).append("\">")
                    .append("<payment-method id=\"").append(cardMethod.getId()).append("\" type=\"").append(cardMethod.getType()).append("\" name=\"").append(cardMethod.getName()).append("\">")
                    .append("<payflow-response><result>").append(payFlowOrder.getResult()).append("</result>");
            // pnref, ppref and the last four card digits are optional and are left out when null.
            if(payFlowOrder.getPnRef() != null) {
                sb.append("<pnref>").append(payFlowOrder.getPnRef()).append("</pnref>");
            }
            if(payFlowOrder.getPpRef() != null) {
                sb.append("<ppref>").append(payFlowOrder.getPpRef()).append("</ppref>");
            }
            // ponum and redirect-url are always written. A null value is appended as the text
            // "null".
            sb.append("<ponum>").append(payFlowOrder.getPoNum()).append("</ponum>");
            if(payFlowOrder.getAcctNumber() != null) {
                sb.append("<last-four-card-digits>").append(payFlowOrder.getAcctNumber()).append("</last-four-card-digits>");
            }
            // This tag is written only when the card is saved, and it has no false form.
            if(payFlowOrder.isSavedCard()) {
                sb.append("<save-credit-card>true</save-credit-card>");
            }
            sb.append("<redirect-url>").append(payFlowOrder.getRedirectUrl()).append("</redirect-url>");
            sb.append("</payflow-response></payment-method></payment-request>");
        }
        return sb.toString();
    }
}
