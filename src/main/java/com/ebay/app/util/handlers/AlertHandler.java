/*
 * Parses one alert element into an Alert as a child SAX handler. A parent passes it the opening
 * alert event and makes it the reader's content handler; on the closing alert tag it builds the
 * result, forwards that closing event to the parent, and gives the reader back. In between,
 * opening tags choose which of three flags is set, and each closing value tag turns its text into
 * the alert type, destination type or status of the flagged context. Each alert-destination is
 * collected into a list when it closes, and an Alert is built only for saved-search alerts. Only
 * the fields reset in startElement are cleared between alerts, so one instance carries other state
 * from one alert to the next.
 */
package com.ebay.app.util.handlers;

import android.util.Log;

import com.ebay.app.model.alerts.Alert;
import com.ebay.app.model.alerts.AlertDestination;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AlertHandler extends DefaultHandler {

    private static final String TAG = AlertHandler.class.getSimpleName();

    /**
     * Kept to hand control back when the alert closes; with a null parent, the reader stays
     * pointed at this handler.
     */
    private XMLReader reader;
    private ContentHandler parentHandler;

    private static final String ALERT_TAG = "alert";
    private static final String ALERT_TYPE_TAG = "alert-type";
    private static final String SEARCH_LINK_TAG = "search-link";
    private static final String SEARCH_DESCRIPTION_TAG = "search-description";
    private static final String ALERT_DESTINATIONS_TAG = "alert-destinations";
    private static final String ALERT_DESTINATION_TAG = "alert-destination";
    // both destination type tag names are handled as DESTINATION_TYPE
    private static final String DESTINATION_TYPE_TAG = "destination-type";
    private static final String ALERT_DESTINATION_TYPE_TAG = "alert-destination-type";
    private static final String DESTINATION_TAG = "destination";
    private static final String STATUS_TAG = "status";
    private static final String VALUE_TAG = "value";
    private static final String ALERT_FREQUENCY_TAG = "alert-frequency";

    /**
     * Attribute names: the alert's id comes from its id attribute, and the search URL comes from
     * the href attribute of search-link.
     */
    private static final String ID = "id";
    private static final String HREF = "href";

    /**
     * Distinct switch keys; DESTINATION_TYPE serves two tag names.
     */
    private static final int ALERT = 1;
    private static final int ALERT_TYPE = 2;
    private static final int SEARCH_DESCRIPTION = 3;
    private static final int SEARCH_LINK = 4;
    private static final int ALERT_DESTINATIONS = 5;
    private static final int ALERT_DESTINATION = 6;
    private static final int DESTINATION_TYPE = 7;
    private static final int DESTINATION = 8;
    private static final int STATUS = 9;
    private static final int VALUE = 10;
    private static final int ALERT_FREQUENCY = 11;


    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(12);

    static {
        tagMap.put(ALERT_TAG, ALERT);
        tagMap.put(ALERT_TYPE_TAG, ALERT_TYPE);
        tagMap.put(SEARCH_DESCRIPTION_TAG, SEARCH_DESCRIPTION);
        tagMap.put(SEARCH_LINK_TAG, SEARCH_LINK);
        tagMap.put(ALERT_DESTINATIONS_TAG, ALERT_DESTINATIONS);
        tagMap.put(ALERT_DESTINATION_TAG, ALERT_DESTINATION);
        tagMap.put(DESTINATION_TYPE_TAG, DESTINATION_TYPE);
        tagMap.put(ALERT_DESTINATION_TYPE_TAG, DESTINATION_TYPE);
        tagMap.put(DESTINATION_TAG, DESTINATION);
        tagMap.put(STATUS_TAG, STATUS);
        tagMap.put(VALUE_TAG, VALUE);
        tagMap.put(ALERT_FREQUENCY_TAG, ALERT_FREQUENCY);
    }

    /**
     * Returns the last Alert built. It stays null until a saved-search alert closes, and it is not
     * cleared when a later alert of another type closes.
     */
    public Alert getAlert() {
        return alert;
    }

    /**
     * Each startElement case sets at most one of these, and that flag picks the target of the next
     * closing value tag.
     */
    private boolean isAlertType = false;
    private boolean isDestinationType = false;
    private boolean isStatusType = false;

    private String id = null;
    private String searchDescription = null;
    private String searchUrl = null;
    private Alert.AlertType alertType = Alert.AlertType.UNKNOWN;

    private AlertDestination.DestinationType destinationType = AlertDestination.DestinationType.UNKNOWN;
    private String destination;
    private AlertDestination.StatusType statusType = AlertDestination.StatusType.UNKNOWN;
    /**
     * Read by every AlertDestination built after it is set, including those of later alerts, until
     * another alert-frequency replaces it.
     */
    private String frequency;

    /**
     * Created by each alert-destinations element; a destination or frequency that closes before
     * that element finds it null.
     */
    private ArrayList<AlertDestination> alertDestinations;

    private Alert alert;

    private StringBuilder charBuffer;

    /**
     * r must be the reader driving the parse, and cp the handler to restore when the alert ends.
     */
    public AlertHandler(XMLReader r, ContentHandler cp) {
        this.parentHandler = cp;
        this.reader = r;
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Each opening tag restarts the buffer, so a closing tag reads only the text after the
        // last opening tag.
        charBuffer = new StringBuilder();

        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName)) {
                case ALERT: {
                    // Read on the opening tag because it is an attribute, which is why the parent
                    // forwards its own startElement call here.
                    id = attributes.getValue(ID);
                    break;
                }
                case SEARCH_LINK: {
                    searchUrl = attributes.getValue(HREF);
                    break;
                }
                case ALERT_TYPE: {
                    isAlertType = true;
                    isDestinationType = false;
                    isStatusType = false;
                    break;
                }
                case DESTINATION_TYPE: {
                    isAlertType = false;
                    isDestinationType = true;
                    isStatusType = false;
                    break;
                }
                case ALERT_DESTINATIONS: {
                    // A new list for each alert-destinations element, so destinations of an
                    // earlier alert are not carried into this one.
                    alertDestinations = new ArrayList<AlertDestination>();
                    break;
                }
                case ALERT_DESTINATION: {
                    // Per-destination values are reset so that a destination missing a type,
                    // address or status gets UNKNOWN or null rather than the previous
                    // destination's values.
                    destinationType = AlertDestination.DestinationType.UNKNOWN;
                    destination = null;
                    statusType = AlertDestination.StatusType.UNKNOWN;

                    isAlertType = false;
                    // Destination type is the default target, so a value placed directly inside
                    // alert-destination sets the destination type.
                    isDestinationType = true;
                    isStatusType = false;
                    break;
                }
                case STATUS: {
                    isAlertType = false;
                    isDestinationType = false;
                    isStatusType = true;
                    break;
                }
            }
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {

        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName)) {
                case VALUE: {
                    if (isAlertType) {
                        // Only one branch runs; a value that closes while no flag is set is logged
                        // and dropped.
                        alertType = Alert.AlertType.fromString(charBuffer.toString());
                    }
                    else if(isDestinationType) {
                        destinationType = AlertDestination.DestinationType.fromString(charBuffer.toString());
                    }
                    else if (isStatusType) {
                        statusType = AlertDestination.StatusType.fromString(charBuffer.toString());
                    }
                    else {
                        Log.e(TAG, "skipped VALUE tag");
                    }
                    break;
                }
                case ALERT_TYPE: {
                    // Clearing the flag on the closing tag sends later value tags to the log
                    // branch unless another context has opened.
                    isAlertType = false;
                    break;
                }
                case DESTINATION_TYPE: {
                    isDestinationType = false;
                    break;
                }
                case DESTINATION: {
                    destination = charBuffer.toString();
                    break;
                }
                case STATUS: {
                    isStatusType = false;
                    break;
                }
                case ALERT_DESTINATION: {
                    // Built from values collected since the matching opening tag plus the current
                    // frequency, which is still the earlier one if this alert's alert-frequency
                    // comes later.
                    AlertDestination alertDestination = new AlertDestination(destinationType, destination, statusType, frequency);
                    alertDestinations.add(alertDestination);
                    break;
                }
                case SEARCH_DESCRIPTION: {
                    // The parser has already decoded entities once, so this decodes a second
                    // level: text written as &amp;lt; arrives as &lt; and is stored as <.
                    searchDescription = StringEscapeUtils.unescapeXml(charBuffer.toString());
                    break;
                }
                case ALERT_FREQUENCY: {
                    // Kept for destinations that close later; when zero or several destinations
                    // are already collected, none of them is updated.
                    frequency = charBuffer.toString();
                    // a frequency read after a single destination applies to that destination
                    if (alertDestinations.size() == 1) {
                        alertDestinations.get(0).frequency = frequency;
                    }
                    break;
                }
                case ALERT: {
                    // Other alert types leave alert unchanged and are only logged.
                    if (alertType == Alert.AlertType.SAVED_SEARCH) {
                        alert = new Alert();
                        alert.id = id;
                        alert.alertType = alertType;
                        alert.description = searchDescription;
                        alert.url = searchUrl;
                        alert.destinations = alertDestinations;
                    }
                    else {
                        Log.e(TAG, "unknown ALERT type '" + alertType + "'");
                    }

                    // back to parent
                    if (parentHandler != null) {
                        // The parent must receive this closing tag directly, because the reader
                        // sends events only to this handler until setContentHandler switches back;
                        // AlertListHandler appends the alert at that point.
                        parentHandler.endElement(uri, localName, qName);
                        reader.setContentHandler(parentHandler);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        // charBuffer is null only before the first opening tag.
        if (charBuffer != null) {
            charBuffer.append(ch, start, length);
        }
    }
}
