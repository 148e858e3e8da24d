/*
 * Asks the server to evaluate an event for rate limiting by POSTing an XML evaluation request to
 * "tns". The body names the event and three entities: the device's active network address, the
 * machine id and the ad id. The reply is parsed into a RateLimitInfo, and getEvent lets a caller
 * tell which event a finished request was for.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.RateLimitInfo;
import com.ebay.app.networking.NetworkUtils;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.xml.sax.SAXException;

public class RateLimitRequest extends ClassifiedsApi<RateLimitInfo> {
    private String eventId;
    /**
     * Kept only for getEvent; the request body uses eventId.
     */
    private RateLimitInfo.RateLimitEvent event;
    private String machineId;
    private String adId;

    public RateLimitRequest(String eventId, RateLimitInfo.RateLimitEvent event, String machineId, String adId) {
        super();
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
        this.eventId = eventId;
        this.event = event;
        this.machineId = machineId;
        this.adId = adId;
        this.url += "tns";
    }

    public RateLimitInfo.RateLimitEvent getEvent() {
        return event;
    }

    @Override
    public void addHttpHeaders(HttpRequestBase request) throws Exception {
        super.addHttpHeaders(request);

        // Set content type header
        request.setHeader("Content-Type", "application/xml");
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        StringEntity entity = new StringEntity(generateXmlContent(), "UTF-8");
        return entity;
    }

    /**
     * The network address is looked up each time the body is built, so it reflects the connection
     * in use when the request is sent.
     */
    private String generateXmlContent() {
        String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<echelon:evaluation-request xmlns:echelon=\"http://www.classifieds.example/schema/echelon/v1\">"
                + "<echelon:event>" + eventId + "</echelon:event>"
                + "<echelon:user-entity type=\"ip\">" + NetworkUtils.getActiveNetworkAddress(true) + "</echelon:user-entity>"
                + "<echelon:user-entity type=\"mid\">" + machineId + "</echelon:user-entity>"
                + "<echelon:item-entity type=\"ad\">" + adId + "</echelon:item-entity>"
                + "</echelon:evaluation-request>";
        return xmlString;
    }

    @Override
    public RateLimitInfo processReply() throws ParserConfigurationException, SAXException, IOException {
        // The parser reads the reply stream, which is closed afterwards.
        RateLimitInfo info = XMLParser.parseRateLimitInfo(getResultStream());
        getResultStream().close();

        return info;
    }
}
