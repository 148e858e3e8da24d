package com.ebay.app.util.handlers;

import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML handler for processing XML into a list of Ad objects.
 */
public class AdListHandler extends DefaultHandler {
    /**
     * A collection of raw data called from the API and then after processing the list is put in this
     * AdList object the result can then be called by other classes.
     */
    private AdList ret;

    private static final String AD_TAG = "ad";
    private static final String ADS_TAG = "ads";
    private static final String NUM_FOUND_TAG = "numFound";
    private static final String ADS_CATEGORY_TAG = "ads-category";

    private static final int AD = 0;
    private static final int ADS = 1;
    private static final int NUM_FOUND = 2;
    private static final int ADS_CATEGORY = 3;

    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(4);

    static {
        tagMap.put(AD_TAG, AD);
        tagMap.put(ADS_TAG, ADS);
        tagMap.put(NUM_FOUND_TAG, NUM_FOUND);
        tagMap.put(ADS_CATEGORY_TAG, ADS_CATEGORY);
    }

    private static final String ID = "id";

    private Hashtable<String, String> histogram;
    private ArrayList<Ad> adList;
    private StringBuilder charBuffer;
    private String lastHistogramId;

    // The SAX framework handler for the document.
    private AdHandler adHandler;
    private XMLReader reader;

    /**
     * Returns the parsed ad list.
     *
     * @return the parsed ad list
     */

    public AdList getAdList() {
        return ret;
    }

    /**
     * Constructs a handler capable of processing XML data into an pre defined object.
     *
     * @param r the XML reader to which this handler will attach itself to for parsing the ad objects.
     */
    public AdListHandler(XMLReader r) {
        super();
        // One AdHandler, keeping minimum pictures, is reused for every ad in the list.
        adHandler = new AdHandler(r, this, true);
        this.reader = r;
    }

    /**
     * Handles the end of the document.
     *
     * @throws SAXException any SAX exceptions, possibly wrapping another exception.
     */
    public void endDocument() throws SAXException {
        super.endDocument();

        // Dropping the ad handler makes this handler single-use; a later ad element would find no
        // handler.
        adHandler = null;
    }

    /**
     * Handles the opening of a XML element.
     *
     * @param uri       the namespace URI of the element.
     * @param localName the local name of the element within the namespace.
     * @param qName     the prefixed qualified name of the element.
     * @param attrs     the attributes of the element.
     * @throws SAXException any SAX exceptions, possibly wrapping another exception.
     */
    public void startElement(String uri, String localName, String qName, Attributes attrs)
            throws SAXException {
        // Reset per element so numFound and ads-category text hold only their own characters.
        charBuffer = new StringBuilder();

        if (tagMap.containsKey(localName)) {

            switch (tagMap.get(localName).intValue()) {
                case ADS:
                    // ads must open before the other tracked elements, since they write into these
                    // objects.
                    ret = new AdList();
                    adList = new ArrayList<Ad>();
                    histogram = new Hashtable<String, String>();

                    ret.setAdList(adList);
                    ret.setHistogram(histogram);
                    break;
                case AD:
                    // Clearing the ad makes the shared AdHandler build a new Ad, so earlier list
                    // entries are not overwritten.
                    adHandler.setAd(null);
                    // The reader already dispatched this start tag here, so it is forwarded before
                    // AdHandler takes over until the ad closes.
                    adHandler.startElement(uri, localName, qName, attrs);
                    reader.setContentHandler(adHandler);
                    break;
                case ADS_CATEGORY:
                    // Held until the element closes. Hashtable rejects a null key, so each
                    // ads-category needs an id.
                    lastHistogramId = attrs.getValue(ID);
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
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName).intValue()) {
                case NUM_FOUND:
                    // parseInt does not trim, so empty, padded or non-numeric text throws
                    // NumberFormatException.
                    ret.setTotalAds(Integer.parseInt(charBuffer.toString()));
                    break;
                case AD:
                    // Runs when AdHandler forwards the ad's closing tag, so getAd returns the ad
                    // just parsed.
                    adList.add(this.adHandler.getAd());
                    break;
                case ADS_CATEGORY:
                    histogram.put(lastHistogramId, charBuffer.toString());
                    break;
            }
        }
    }

    /**
     * Handles the character data of a XML element.
     *
     * @param ch     a character array of the characters read.
     * @param start  the start position in the array.
     * @param length the number of characters to read from the array.
     * @throws SAXException any SAX exceptions, possibly wrapping another exception.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        if (charBuffer != null) {

            charBuffer.append(ch, start, length);
        }
    }
}
