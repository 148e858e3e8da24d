/*
 * Applies per-ad statistics from a SAX stream to ads already held in an AdList, which must be
 * supplied through setAdList before parsing starts. Each stat element is handled as one record:
 * the closing adId, type and value tags store their collected text, and the closing stat tag then
 * dispatches on the stored type to one update helper. The helpers find the ad by a linear id
 * search and pass the raw string value to the matching Ad setter without parsing it. The record's
 * fields persist between callbacks, so the child tags of a stat must close before the stat itself
 * closes.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * AdStatsHandler is a SAX-based XML parser that applies the values of an
 * Ad Statistics Data XML Document to the ads of an AdList.
 */

public class AdStatsHandler extends DefaultHandler {

    /**
     * AdList object
     */
    private AdList adList;

    public AdList getAdList() {
        return adList;
    }

    /**
     * The list is used by reference, and the update helpers change the Ad objects inside it, so
     * callers see the results through this same list after parsing.
     */
    public void setAdList(AdList adList) {
        this.adList = adList;
    }

    /**
     * Various XML Tag Names for parsing
     */
    private static final String STAT_TAG = "stat";
    /**
     * Child element names of a stat record; the text of each is read when it closes.
     */
    private static final String ADID_TAG = "adId";
    private static final String TYPE_TAG = "type";
    private static final String VALUE_TAG = "value";

    /**
     * Gives constants to tags for switch statements
     */
    private static final int STAT = 0;
    /**
     * Switch keys for tagMap lookups; the numbers only need to be distinct.
     */
    private static final int ADID = 1;
    private static final int TYPE = 2;
    private static final int VALUE = 3;

    /**
     * Custom Values in XML Data
     */
    private static final String VIEW_TYPE = "VIEW";
    /**
     * Text a type element may hold; FAVORITES is routed to the watchlist count.
     */
    private static final String VISITS_TYPE = "VISITS";
    private static final String PAGE_TYPE = "PAGE";
    private static final String REPLIES_TYPE = "REPLIES";
    private static final String PAGE_NUMBER_TYPE = "PAGE_NUMBER";
    private static final String WATCHLIST_TYPE = "FAVORITES";
    private static final String SCORE_TYPE = "SCORE";
    private static final String RANK_TYPE = "RANK";

    /**
     * Numerical Values for items in XML Data
     */

    private static final int VIEW = 2;
    /**
     * Switch keys for typeMap; several type strings share one helper, so VIEW and VISITS both
     * update the view count, and PAGE and PAGE_NUMBER both update the page number.
     */
    private static final int REPLIES = 1;
    private static final int VISITS = 4;
    private static final int PAGE = 0;
    private static final int PAGE_NUMBER = 5;
    private static final int WATCHLIST = 6;
    private static final int SCORE = 7;
    private static final int RANK = 8;

    /**
     * HashMap to associate Strings to ints
     */
    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(4);
    static {
        tagMap.put(STAT_TAG, STAT);
        tagMap.put(ADID_TAG, ADID);
        tagMap.put(TYPE_TAG, TYPE);
        tagMap.put(VALUE_TAG, VALUE);
    }

    /**
     * HashMap to associate the values of TYPE_TAG to ints
     */
    private static final HashMap<String, Integer> typeMap = new HashMap<String, Integer>(4);
    static {
        typeMap.put(PAGE_TYPE, PAGE);
        typeMap.put(REPLIES_TYPE, REPLIES);
        typeMap.put(VIEW_TYPE, VIEW);
        typeMap.put(VISITS_TYPE, VISITS);
        typeMap.put(PAGE_NUMBER_TYPE, PAGE_NUMBER);
        typeMap.put(WATCHLIST_TYPE, WATCHLIST);
        typeMap.put(SCORE_TYPE, SCORE);
        typeMap.put(RANK_TYPE, RANK);
    }

    /**
     * Constants for XML Data
     */

    private static final String ID = "id";

    /**
    * StringBuilder for startElement, endElement, and characters methods
    */
    private StringBuilder charBuffer;

    /**
     * String variables to be used in startElement and endElement methods
     */
    private String currentAdId;
    /**
     * Set by the closing tags of the child elements and read when the stat closes; only
     * currentAdId is cleared at each new stat, so a stat with no type or value element keeps the
     * previous stat's one.
     */
    private String currentType;
    private String currentValue;

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // A fresh buffer for each opening tag means each closing tag sees only the text after the
        // last opening tag, which for leaf elements like adId is exactly their own text.
        charBuffer = new StringBuilder();
        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName)) {
                case STAT: {
                    // Clearing the id makes a stat without an adId element search for null, which
                    // equals no ad id.
                    currentAdId = null;
                    break;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text before the first opening tag is dropped because the buffer does not exist yet.
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        if (tagMap.containsKey(localName)) {
            switch(tagMap.get(localName)) {
                case STAT: {
                    // HashMap.containsKey is false for a null or unrecognized type, so such a stat
                    // changes nothing; a known type calls exactly one helper with the id and value
                    // gathered from the stat's children.
                    if (typeMap.containsKey(currentType)) switch(typeMap.get(currentType)) {
                        case WATCHLIST: {
                            updateAdWatchlistCount(currentAdId, currentValue);
                            break;
                        }
                        case REPLIES: {
                            updateAdReplyCount(currentAdId, currentValue);
                            break;
                        }
                        case PAGE_NUMBER:
                        case PAGE: {
                            updateAdPageNumber(currentAdId, currentValue);
                            break;
                        }
                        case VISITS:
                        case VIEW: {
                            updateAdViewCount(currentAdId, currentValue);
                            break;
                        }
                        // SCORE and RANK both set the rank.
                        case SCORE:
                        case RANK: {
                            updateAdRank(currentAdId, currentValue);
                            break;
                        }
                    }
                    break;
                }
                case ADID: {
                    // Only stored here; nothing is applied until the enclosing stat closes.
                    currentAdId = charBuffer.toString();
                    break;
                }
                case TYPE: {
                    currentType = charBuffer.toString();
                    break;
                }
                case VALUE: {
                    currentValue = charBuffer.toString();
                    break;
                }
            }
        }
    }

    /*
    HELPER FUNCTIONS
     */

    private int indexOfAdWithId(String adId) {
        // Returns the position of the first ad whose id equals adId, or -1 when none matches; for
        // ids [a, b, b], searching for b returns 1.
        int correctIndex = -1;

        for (int i = 0; i < adList.getAdList().size(); i++) {
            if (adList.getAdList().get(i).getId().equals(adId)) {
                correctIndex = i;
                break;
            }
        }

        return correctIndex;
    }

    private void updateAdViewCount(String adId, String viewCount) {
        // The index comes from indexOfAdWithId, so an id that is not in the list reaches get as
        // -1; the count is stored as the raw text of the value element.
        adList.getAdList().get(indexOfAdWithId(adId)).setAdViewCount(viewCount);
    }

    private void updateAdRank(String adId, String rank) {
        // Receives values of both SCORE and RANK stats.
        adList.getAdList().get(indexOfAdWithId(adId)).setAdRank(rank);
    }

    private void updateAdPageNumber(String adId, String pageNumber) {
        // Receives values of both PAGE and PAGE_NUMBER stats.
        adList.getAdList().get(indexOfAdWithId(adId)).setAdPageNumber(pageNumber);
    }

    private void updateAdReplyCount(String adId, String replyCount) {
        adList.getAdList().get(indexOfAdWithId(adId)).setAdReplyCount(replyCount);
    }

    private void updateAdWatchlistCount(String adId, String watchlistCount) {
        // Receives values of stats whose type text is FAVORITES.
        adList.getAdList().get(indexOfAdWithId(adId)).setAdWatchlistCount(watchlistCount);
    }
}
