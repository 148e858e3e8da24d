/*
 * Sends a PUT to counters/ads/vip/<adId> to raise an ad's view count and returns the counter value
 * parsed from the XML reply as a string.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;
import com.ebay.app.model.Counter;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class IncrementAdViewCountRequest extends ClassifiedsApi<String> {
	private String adId;
	
	public IncrementAdViewCountRequest(String adId) {
		
		init("PUT", ClassifiedsApiConstants.getInstance().apiVersion);
		
		this.adId = adId;
		url = url + "counters/ads/vip/" + adId;
	}
	
	/**
	 * Uses the ad's id, so the ad must be non-null.
	 */
	public IncrementAdViewCountRequest(Ad ad) {
		this(ad.getId());
	}
	
	public String getAdId() {
		return adId;
	}
	
	@Override
	public String processReply() throws ParserConfigurationException, SAXException, IOException {
		
		Counter counter = XMLParser.parseCounter(getResultStream());
		getResultStream().close();
		
		// Returns the counter's value as parsed from the reply.
		return counter.getValue();
	}
}
