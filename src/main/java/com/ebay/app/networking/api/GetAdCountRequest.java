/*
 * Asks the API for an ad's view counter and returns its value as a string. The constructor appends
 * counters/ads/vip/ plus the ad id to the base URL, and processReply parses the XML reply into a
 * Counter.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;
import com.ebay.app.model.Counter;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GetAdCountRequest extends ClassifiedsApi<String> {
	public GetAdCountRequest(String adId) {
		this.init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		this.url += "counters/ads/vip/"+adId;
	}

	public GetAdCountRequest (Ad ad) {
		this(ad.getId());
	}

	@Override
    public String processReply() throws ParserConfigurationException, SAXException, IOException {
        // Parse the counter
		Counter counter = XMLParser.parseCounter(getResultStream());
		getResultStream().close();

		return counter.getValue(); 
	}
}
