/*
 * Collects field metadata from a reply-template XML response into a table keyed by tag name. At
 * the start of each of five known elements (ad-id, username, reply-from-email, reply-message and
 * phone), it builds a ReplyMetadata from the element's localized-label, type and write attributes.
 * Each entry is stored under its tag name, and getTemplates returns the table after parsing.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.ReplyMetadata;

import java.util.HashMap;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReplyMetadataHandler extends DefaultHandler
{

    // Tags in ad replytemplate api
    private static String LOCALIZED_LABEL = "localized-label";
    private static String TYPE = "type";
    private static String WRITE = "write";

    /**
     * Public so callers can look up entries in the getTemplates table by the same keys used to
     * store them.
     */
    public static final String AD_ID_TAG = "ad-id";
    public static final String USERNAME_TAG = "username";
    public static final String REPLY_FROM_EMAIL_TAG = "reply-from-email";
    public static final String REPLY_MESSAGE_TAG = "reply-message";
    public static final String PHONE_TAG = "phone";


    // Define the indices of tags in the tagMap
    private static final int AD_ID = 0;
    private static final int USERNAME = 1;
    private static final int REPLY_FROM_EMAIL = 2;
    private static final int REPLY_MESSAGE = 3;
    private static final int PHONE = 4;

    // Map of tag names for quick retrieval
    private static final HashMap<String,Integer> tagMap = new HashMap<String, Integer>();

    static {
        tagMap.put(AD_ID_TAG, AD_ID);
        tagMap.put(USERNAME_TAG, USERNAME);
        tagMap.put(REPLY_FROM_EMAIL_TAG, REPLY_FROM_EMAIL);
        tagMap.put(REPLY_MESSAGE_TAG, REPLY_MESSAGE);
        tagMap.put(PHONE_TAG, PHONE);
    }

    private StringBuilder charBuffer;

    /**
     * Holds at most one entry per known tag; a repeated element replaces the earlier entry under
     * the same key.
     */
    private Hashtable<String, ReplyMetadata> templates;

    public Hashtable<String, ReplyMetadata> getTemplates() {
        return templates;
    }

    /**
     * The table starts empty, so a response with none of the five tags yields an empty table
     * rather than null.
     */
    public ReplyMetadataHandler() {
        templates = new Hashtable<String, ReplyMetadata>();
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        charBuffer = new StringBuilder();

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            // Elements not in tagMap add nothing to the table.
            return;
        }

        ReplyMetadata tmp;

        // Extract the reply metadata field and save
        switch (tagMap.get(localName)) {
            // Each case passes the attribute values as found, so a missing attribute reaches
            // ReplyMetadata as null; only the key differs between cases.
            case AD_ID:
                tmp = new ReplyMetadata(attributes.getValue(LOCALIZED_LABEL), attributes.getValue(TYPE), attributes.getValue(WRITE));
                templates.put(AD_ID_TAG, tmp);
                break;

            case USERNAME:
                tmp = new ReplyMetadata(attributes.getValue(LOCALIZED_LABEL), attributes.getValue(TYPE), attributes.getValue(WRITE));
                templates.put(USERNAME_TAG, tmp);
                break;

            case REPLY_FROM_EMAIL:
                tmp = new ReplyMetadata(attributes.getValue(LOCALIZED_LABEL), attributes.getValue(TYPE), attributes.getValue(WRITE));
                templates.put(REPLY_FROM_EMAIL_TAG, tmp);
                break;

            case REPLY_MESSAGE:
                tmp = new ReplyMetadata(attributes.getValue(LOCALIZED_LABEL), attributes.getValue(TYPE), attributes.getValue(WRITE));
                templates.put(REPLY_MESSAGE_TAG, tmp);
                break;

            case PHONE:
                tmp = new ReplyMetadata(attributes.getValue(LOCALIZED_LABEL), attributes.getValue(TYPE), attributes.getValue(WRITE));
                templates.put(PHONE_TAG, tmp);
                break;
        }
    }

    /**
     * No end-tag work is needed, since every stored value comes from start-tag attributes.
     */
    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {
        // All data captured in "start" tags currently, nothing to do here.
    }

    @Override
    public final void characters(char ch[], int start, int length) throws SAXException {
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }
}
