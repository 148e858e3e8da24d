/*
 * Builds a RateLimitInfo from a rate-limit evaluation XML response. An evaluation-response start
 * creates the object. After that, the buffered text of each action, message or value element is
 * copied into the matching field at its end tag, and getRateLimitInfo returns the result after
 * parsing.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.RateLimitInfo;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RateLimitHandler extends DefaultHandler
{
    // Rate Limit Payload
    private RateLimitInfo rateLimitInfo;

    // Tags in rate limit api
    private static final String EVALUATION_RESPONSE_TAG = "evaluation-response";
    private static final String ACTION_TAG = "action";
    private static final String MESSAGE_TAG = "message";
    private static final String VALUE_TAG = "value";

    // Define the indices of tags in the tagMap
    private static final int EVALUATION_RESPONSE = 0;
    private static final int ACTION = 1;
    private static final int MESSAGE = 2;
    private static final int VALUE = 3;

    // Map of tag names for quick retrieval
    private static final HashMap<String,Integer> tagMap = new HashMap<String, Integer>(4);

    static {
        tagMap.put(EVALUATION_RESPONSE_TAG, Integer.valueOf(EVALUATION_RESPONSE));
        tagMap.put(ACTION_TAG, Integer.valueOf(ACTION));
        tagMap.put(MESSAGE_TAG, Integer.valueOf(MESSAGE));
        tagMap.put(VALUE_TAG, Integer.valueOf(VALUE));
    }

    /**
     * Reset at every start tag, so an end tag sees only the text received since the latest start
     * tag.
     */
    private StringBuilder charBuffer;

    public RateLimitInfo getRateLimitInfo() {
        return rateLimitInfo;
    }

    public RateLimitHandler() {
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        charBuffer = new StringBuilder();

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        switch (tagMap.get(localName)) {
            case EVALUATION_RESPONSE:
                // A second evaluation-response replaces the object and drops fields already
                // stored; before the first one, getRateLimitInfo returns null.
                rateLimitInfo = new RateLimitInfo();
                break;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        // Save tag value in the rate limit
        switch (tagMap.get(localName)) {
            case ACTION:
                // Elements that end before any evaluation-response has started are skipped. If a
                // tag repeats, the last one wins, and a field whose element never appears is not
                // set here.
                if (rateLimitInfo != null)
                    rateLimitInfo.action = charBuffer.toString();
                break;

            case MESSAGE:
                if (rateLimitInfo != null)
                    rateLimitInfo.message = charBuffer.toString();
                break;

            // Any element named value is taken, whatever its parent.
            case VALUE:
                if (rateLimitInfo != null) {
                    rateLimitInfo.value = charBuffer.toString();
                }
                break;
        }
    }

    @Override
    public final void characters(char ch[], int start, int length) throws SAXException {
        // Appends each text chunk; the null check covers text arriving before the first start tag.
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }
}
