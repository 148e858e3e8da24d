/*
 * Collects the attributes of an ad from one attributes element into maps keyed by each attribute's
 * localized-label. The calling handler passes the opening attributes tag to startElement, which
 * creates fresh maps, and then points the reader at this handler. Each attribute element records
 * its type, sub-type and name, and each value element records a display value or, for RANGE
 * attributes, a start or end value. On the closing attributes tag control goes back to the content
 * handler given to the constructor, which then reads the getters.
 */
package com.ebay.app.util.handlers;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AdAttributesHandler extends DefaultHandler {

    private static final String ATTRIBUTES_TAG = "attributes";
    private static final String ATTRIBUTE_TAG = "attribute";
    private static final String VALUE_TAG = "value";

    private static final int ATTRIBUTE = 0;
    private static final int VALUE = 1;
    private static final int ATTRIBUTES = 2;

    /**
     * Maps local names to the switch constants, so the literals 0, 1 and 2 below must stay equal
     * to ATTRIBUTE, VALUE and ATTRIBUTES.
     */
    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(3);

    static {
        tagMap.put(ATTRIBUTE_TAG, 0);
        tagMap.put(VALUE_TAG, 1);
        tagMap.put(ATTRIBUTES_TAG, 2);
    }

    private static final String NAME = "name";
    private static final String TYPE_LABEL = "type";
    private static final String SUBTYPE_LABEL = "sub-type";
    private static final String LOCALIZED_LABEL = "localized-label";

    /**
     * Holds the raw text of the last value element of each attribute, even when a localized-label
     * was used as the display value.
     */
    private Hashtable<String, String> attributeContent;
    private Hashtable<String, String> attributeStartValueSet;
    private Hashtable<String, String> attributeEndValueSet;
    private Hashtable<String, String> attributeTypeSet;
    private Hashtable<String, String> attributeSubTypeSet;
    private Hashtable<String, String> attributeNames;
    /**
     * Linked so that getAttributes returns attributes in document order.
     */
    private LinkedHashMap<String, String> attributeSet;
    private StringBuilder charBuffer;
    private String key;
    private String name;
    private String value;
    private String content;
    private String subType = null;
    /**
     * Flips on every RANGE value and is never reset, so values pair up as start then end across
     * all attributes parsed by this instance.
     */
    private boolean haveStartRange = false;

    public static final String SEARCH_STYLE_IN = "in";
    public static final String SEARCH_STYLE_EQ = "eq";

    // The SAX framework handler for the document.
    private XMLReader reader;
    private ContentHandler contentHandler;

    /**
     * Constructs a attributes handler.
     *
     * @param r              the XML reader for the stream.
     * @param contentHandler the SAX content handler for the current branch of the document
     */

    public AdAttributesHandler(XMLReader r, ContentHandler contentHandler) {
        this.reader = r;
        this.contentHandler = contentHandler;
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Reset on every start tag, so the buffer only holds text read since the latest opening
        // tag, which is the text of a value element.
        charBuffer = new StringBuilder();

        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName).intValue()) {
                case ATTRIBUTES:
                    // New maps for each attributes element, so maps returned earlier by the
                    // getters are left as they were.
                    attributeSet = new LinkedHashMap<String, String>();
                    attributeContent = new Hashtable<String, String>();
                    attributeTypeSet = new Hashtable<String, String>();
                    attributeSubTypeSet = new Hashtable<String, String>();
                    attributeStartValueSet = new Hashtable<String, String>();
                    attributeEndValueSet = new Hashtable<String, String>();
                    attributeNames = new Hashtable<String, String>();
                    break;
                case ATTRIBUTE:
                    // Hashtable rejects null keys, so an attribute with a type, sub-type or name
                    // but no localized-label throws NullPointerException.
                    key = attributes.getValue(LOCALIZED_LABEL);
                    name = attributes.getValue(NAME);
                    // Cleared here so that a display value or sub-type from the previous attribute
                    // does not carry over.
                    value = null;
                    subType = null;
                    if (attributes.getValue(TYPE_LABEL) != null) {
                        attributeTypeSet.put(key, attributes.getValue(TYPE_LABEL));
                    }
                    if (attributes.getValue(SUBTYPE_LABEL) != null) {
                        subType = attributes.getValue(SUBTYPE_LABEL);
                        attributeSubTypeSet.put(key, subType);
                    }
                    break;
                case VALUE:
                    // A label on the value element takes priority over its text; for example
                    // <value localized-label="Yes">true</value> stores "Yes" as the value and
                    // "true" as the content.
                    if (attributes.getValue(LOCALIZED_LABEL) != null) {
                        value = attributes.getValue(LOCALIZED_LABEL);
                    }
                    break;
            }
        }
    }

    /**
     * Handles the closing of a XML element.
     *
     * @param uri       the namespace URI of the element.
     * @param localName the local name of the element within the namespace.
     * @param qName     the prefixed qualified name of the element.
     * @throws SAXException any SAX exceptions, possibly wrapping another exception.
     */

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName).intValue()) {
                case VALUE:
                    content = charBuffer.toString();
                    // RANGE values skip the display value, so such an attribute lands in
                    // attributeSet only when a value element carried a localized-label.
                    if (subType != null && subType.equals("RANGE")) {
                        if (!haveStartRange) {
                            // For example, values "1990" then "2005" give a start of 1990 and an
                            // end of 2005, and content ends up as "2005".
                            attributeStartValueSet.put(key, content);
                        } else {
                            attributeEndValueSet.put(key, content);
                        }
                        haveStartRange = !haveStartRange;
                    } else {
                        // Only the first value's text is kept when no label was given.
                        if (value == null) {
                            value = content;
                        }
                    }
                    break;
                case ATTRIBUTE:
                    if (value != null) {
                        attributeSet.put(key, value);
                        value = null;
                    }
                    if (name != null) {
                        attributeNames.put(key, name);
                        name = null;
                    }
                    // Content is not cleared when an attribute starts, so it is nulled here to
                    // keep one attribute's text from being stored under the next.
                    if (content != null) {
                        attributeContent.put(key, content);
                        content = null;
                    }
                    break;
                case ATTRIBUTES:
                    // The parent is given the closing tag first so it can copy these maps, then
                    // the reader is handed back so the events that follow go to it.
                    contentHandler.endElement(uri, localName, qName);
                    reader.setContentHandler(contentHandler);
                    break;
            }
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Null until the first start tag arrives, so text before it is dropped.
        if (charBuffer != null) {
            charBuffer.append(ch, start, length);
        }
    }

    /**
     * Returns null until an attributes start tag has been handled.
     */
    public LinkedHashMap<String, String> getAttributes() {
        return attributeSet;
    }

    /**
     * @return a hashtable containing the text content of the last value of each attribute,
     * keyed by the attribute's localized label
     */

    public Hashtable<String, String> getAttributesContent() {
        return attributeContent;
    }

    /**
     * returns a hashtable containing the attribute types
     */

    public Hashtable<String, String> getAttributesTypes() {
        return attributeTypeSet;
    }

    /**
     * returns a hashtable containing the attribute sub types,
     * e.g. RANGE for attributes with a start and an end value
     */
    public Hashtable<String, String> getAttributesSubTypes() {
        return attributeSubTypeSet;
    }

    public Hashtable<String, String> getAttributesStartValues() {
        return attributeStartValueSet;
    }

    public Hashtable<String, String> getAttributesEndValues() {
        return attributeEndValueSet;
    }

    public Hashtable<String, String> getAttributeNames() {
        return attributeNames;
    }
}
