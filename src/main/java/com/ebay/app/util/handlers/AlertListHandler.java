/*
 * Builds an AlertList from an alerts document, sharing one XMLReader with a child AlertHandler. On
 * each opening alert tag it forwards the event to the child and makes the child the reader's
 * content handler; the child returns control by calling this handler's endElement for the closing
 * alert tag, where the finished alert is appended. The numFound element supplies the total and is
 * read while this handler is active.
 */
package com.ebay.app.util.handlers;

import com.ebay.app.model.alerts.AlertList;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AlertListHandler extends DefaultHandler {

    private AlertHandler alertHandler;
    private XMLReader reader;

    private static final String ALERTS_TAG = "alerts";
    private static final String ALERT_TAG = "alert";
    private static final String NUM_FOUND_TAG = "numFound";

    private static final int ALERTS = 2;
    private static final int NUM_FOUND = 3;
    private static final int ALERT = 1;

    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>(3);

    static {
        tagMap.put(ALERTS_TAG, ALERTS);
        tagMap.put(ALERT_TAG, ALERT);
        tagMap.put(NUM_FOUND_TAG, NUM_FOUND);
    }

    private AlertList alertList = new AlertList();

    private StringBuilder charBuffer;

    public AlertListHandler(XMLReader r) {
        // One child handler is reused for every alert, so its state carries over from alert to
        // alert.
        alertHandler = new AlertHandler(r, this);
        reader = r;
    }

    public AlertList getAlertList() {
        return alertList;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        charBuffer = new StringBuilder();
        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName)) {
                case ALERTS: {
                    // The list exists only after an alerts element opens; an alert, or a failed
                    // numFound, before that point finds it null.
                    alertList.alerts = new ArrayList<>();
                    break;
                }
                case ALERT: {
                    // Forwarded so the child sees the alert's opening tag and its id attribute; it
                    // would otherwise miss them, because the switch takes effect only after this
                    // event.
                    alertHandler.startElement(uri, localName, qName, attributes);
                    reader.setContentHandler(alertHandler);
                    break;
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (tagMap.containsKey(localName)) {
            switch (tagMap.get(localName)) {
                case ALERT: {
                    // Reached through AlertHandler's callback; the value appended is whatever
                    // getAlert returns, so an alert of another type re-adds the previous alert or
                    // adds null.
                    alertList.alerts.add(alertHandler.getAlert());
                    break;
                }
                case NUM_FOUND: {
                    try {
                        // For example, "12" gives 12, while empty or non-numeric text throws and
                        // falls back to the number of alerts appended so far, so a numFound placed
                        // before some alerts counts only those before it.
                        alertList.totalAlerts = Integer.parseInt(charBuffer.toString());
                    }
                    catch (Exception ex) {
                        alertList.totalAlerts = alertList.alerts.size();
                    }

                    break;
                }
            }
        }
    }


    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        if(charBuffer != null) {
            charBuffer.append(ch, start, length);
        }
    }
}
