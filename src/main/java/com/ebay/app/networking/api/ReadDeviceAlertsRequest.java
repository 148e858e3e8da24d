/*
 * Fetches the alerts registered for a device with a GET on "alerts", passing the token as the
 * deviceToken query value, and parses the reply into an AlertList.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.alerts.AlertList;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ReadDeviceAlertsRequest extends ClassifiedsApi<AlertList> {

    public ReadDeviceAlertsRequest(String token) {
        super();
        init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
        this.url += "alerts?deviceToken=" + token;
    }

    @Override
    public AlertList processReply() throws ParserConfigurationException, SAXException, IOException {
        AlertList list = XMLParser.parseAlertList(getResultStream());
        getResultStream().close();
        return list;
    }

}
