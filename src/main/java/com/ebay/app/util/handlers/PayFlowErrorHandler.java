/*
 * Parses a payment error XML response through SAX callbacks into one Order, which getOrder
 * returns. Text is buffered per element. At each end tag, debug-message text of the form
 * name:value sets the order id or a secure-token field, and the first message inside an api-error
 * element becomes the order message.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.purchases.Order;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Description : This class is used to parse and extract error information from PayFlow error xml
 */

public class PayFlowErrorHandler extends DefaultHandler
{
    private static final String MESSAGE = "message";
    private static final String DEBUG_MESSAGE = "debug-message";
    private static final String ORDER_ID = "order-id";
    private static final String SECURE_TOKEN = "secure-token";
    private static final String SECURE_TOKEN_ID = "secure-token-id";
    private static final String API_ERROR_TAG = "api-error";

    // Define the indices of tags in the tagMap
    private static final int API_ERROR = 1;

    // Map of tag names for quick retrieval
    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(1);

    static {
        tagMap.put(API_ERROR_TAG, API_ERROR);
    }

    /**
     * True from an api-error start until its first message is stored; message elements seen while
     * it is false are ignored.
     */
    private boolean processingPayflowErrorMsg = false;
    private Order order = new Order();
    private String payflowResultMessage = "";
    private StringBuilder buffer;

    /**
     * get the created Order object
     * @return Order
     */
    public Order getOrder() { return order; }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        // Replaced at every start tag, so at an end tag it holds only the text received since the
        // latest start tag.
        buffer = new StringBuilder();
        if (tagMap.containsKey(localName) && (tagMap.get(localName) == API_ERROR)) {
            processingPayflowErrorMsg = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // The value is the text after the first colon, e.g. "order-id:42" gives "42"; with no
        // colon, indexOf returns -1 and the whole text is kept.
        if (localName.equals(DEBUG_MESSAGE)) {
            String msg = buffer.toString();
            if (msg.contains(SECURE_TOKEN)) {
                // Checked inside the secure-token branch because text starting with
                // secure-token-id also contains secure-token.
                if (msg.startsWith(SECURE_TOKEN_ID)) {
                    order.setInvoiceSecureTokenId(msg.substring(msg.indexOf(":") + 1));
                }else {
                    order.setInvoiceSecureToken(msg.substring(msg.indexOf(":") + 1));
                }
            } else if (msg.startsWith(ORDER_ID)) {
                order.setId(msg.substring(msg.indexOf(":") + 1));
            }
        }

        if (localName.equals(MESSAGE) && processingPayflowErrorMsg) {
            payflowResultMessage = buffer.toString();
            order.setMessage(payflowResultMessage);
            processingPayflowErrorMsg = false;
        }
    }

    @Override
    public void characters (char ch[], int start, int length) {
        if (buffer != null) {
            buffer.append(ch, start, length);
        }
    }
}
