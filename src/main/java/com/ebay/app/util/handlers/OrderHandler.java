/*
 * Reads an order response from a SAX stream and builds a single Order from it. Start tags take
 * ids, statuses and secure tokens from the attributes of the order, payment and invoice elements.
 * End tags take the text of provider, redirect-url and payment-transaction-code. Everything is
 * kept in fields until the order element closes, where the Order is built from whatever was
 * gathered, so getOrder returns null before that point.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.purchases.Order;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrderHandler extends DefaultHandler
{
    private static final String ORDER_TAG = "order";
    private static final String ID = "id";
    private static final String PAYMENT_TAG = "payment";
    private static final String STATUS = "status";
    private static final String PROVIDER_TAG = "provider";
    private static final String REDIRECT_URL_TAG = "redirect-url";
    private static final String PAYMENT_TRANSACTION_CODE_TAG = "payment-transaction-code";
    private static final String INVOICE_TAG = "invoice";

    private static final String SECURE_TOKEN = "secure-token";
    private static final String SECURE_TOKEN_ID = "secure-token-id";


    private static final int ORDER = 1;
    private static final int PAYMENT = 2;
    private static final int PROVIDER = 3;
    private static final int PAYMENT_TRANSACTION_CODE = 4;
    private static final int REDIRECT_URL = 5;
    private static final int INVOICE = 6;

    /**
     * Reset at every start tag, so at an end tag it holds only the text since the most recent
     * start tag.
     */
    private StringBuilder charBuffer;

    private static final HashMap<String, Integer> tagMap = new HashMap<>(6);

    static
    {
        tagMap.put(ORDER_TAG, ORDER);
        tagMap.put(PAYMENT_TAG, PAYMENT);
        tagMap.put(PROVIDER_TAG, PROVIDER);
        tagMap.put(PAYMENT_TRANSACTION_CODE_TAG, PAYMENT_TRANSACTION_CODE);
        tagMap.put(REDIRECT_URL_TAG, REDIRECT_URL);
        tagMap.put(INVOICE_TAG, INVOICE);
    }

    /**
     * Built when the order element closes; a second order element would replace it using the
     * fields left from the first.
     */
    private Order order;

    private String orderId;
    private String paymentId;
    private String paymentStatus;
    private String provider;

    private String invoiceId;
    private String invoiceStatus;

    private String invoiceSecureToken;
    private String invoiceSecureTokenId;


    private String redirectURL;
    private String transactionCode;

    public Order getOrder()
    {
        return order;
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // The reset happens for unmapped elements too, which keeps text from earlier siblings out
        // of the next value.
        charBuffer = new StringBuilder();
        if (tagMap.containsKey(localName))
        {
            switch (tagMap.get(localName).intValue())
            {
                case ORDER:
                    orderId = attributes.getValue(ID);
                    break;
                case PAYMENT:
                    paymentId = attributes.getValue(ID);
                    paymentStatus = attributes.getValue(STATUS);
                    break;
                case INVOICE:
                    // Invoice data is taken only from attributes; any text inside the invoice
                    // element is not read.
                    invoiceStatus = attributes.getValue(STATUS);
                    invoiceId = attributes.getValue(ID);
                    invoiceSecureToken = attributes.getValue(SECURE_TOKEN);
                    invoiceSecureTokenId = attributes.getValue(SECURE_TOKEN_ID);

                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (tagMap.containsKey(localName))
        {
            switch (tagMap.get(localName).intValue())
            {
                case ORDER:
                    // The payment status from the payment element is passed as the order's status,
                    // and any value not seen yet is passed as null.
                    order = new Order(orderId, paymentStatus, provider, transactionCode, redirectURL);
                    order.setPaymentId(paymentId);
                    order.setInvoiceId(invoiceId);
                    order.setInvoiceStatus(invoiceStatus);
                    order.setInvoiceSecureToken(invoiceSecureToken);
                    order.setInvoiceSecureTokenId(invoiceSecureTokenId);
                    break;
                case PROVIDER:
                    // Provider, redirect URL and transaction code are taken from element text, so
                    // these elements have to close before the order does to be included.
                    provider = charBuffer.toString();
                    break;
                case REDIRECT_URL:
                    redirectURL = charBuffer.toString();
                    break;
                case PAYMENT_TRANSACTION_CODE:
                    transactionCode = charBuffer.toString();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text may arrive in several chunks, and the buffer gathers them for the end tag.
        if (charBuffer != null)
        {
            charBuffer.append(ch, start, length);
        }
    }
}
