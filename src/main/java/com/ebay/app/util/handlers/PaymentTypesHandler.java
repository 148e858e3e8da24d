package com.ebay.app.util.handlers;

import com.ebay.app.model.purchases.PaymentMethod;
import com.ebay.app.model.purchases.PaymentMethodBase;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one PaymentMethod per payment-method element from its attributes alone. Element text is
 * never read.
 */
public class PaymentTypesHandler extends DefaultHandler
{
    // Payloads from Payment Type API
    private ArrayList<PaymentMethodBase> methods;

    // Tags in Payment Type api
    private static final String PAYMENT_METHOD_TAG = "payment-method";

    private static final String ID_ATTRIBUTE = "id";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String NAME_ATTRIBUTE = "name";

    // Define the indices of tags in the tagMap
    private static final int PAYMENT_METHOD = 0;

    // Map of tag names for quick retrieval
    private static final HashMap<String,Integer> tagMap = new HashMap<String, Integer>(4);

    static {
        tagMap.put(PAYMENT_METHOD_TAG, Integer.valueOf(PAYMENT_METHOD));
    }

    /**
     * Returns the handler's own list, which grows as parsing proceeds.
     */
    public ArrayList<PaymentMethodBase> getMethods() {
        return methods;
    }

    public PaymentTypesHandler() {
        methods = new ArrayList<PaymentMethodBase>();
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        // Extract the payment type fields and add to list
        switch (tagMap.get(localName)) {
            case PAYMENT_METHOD:
            {
                // A missing or non-numeric id attribute makes parseInt throw
                // NumberFormatException, which ends the parse.
                int id = Integer.parseInt(attributes.getValue(ID_ATTRIBUTE));
                // Absent type or name attributes reach the PaymentMethod as null.
                String type  = attributes.getValue(TYPE_ATTRIBUTE);
                String name = attributes.getValue(NAME_ATTRIBUTE);

                PaymentMethod method = new PaymentMethod(id, type, name);

                methods.add(method);
            }
            break;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // All data captured in "start" tags currently, nothing to do here.
    }

    @Override
    public final void characters(char ch[], int start, int length) throws SAXException {
        // None of the tags of interest has a value content
    }
}
