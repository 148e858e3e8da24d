/*
 * Fetches the purchasable feature targets with a GET to the features endpoint and parses the XML
 * reply into PurchasableFeatureTarget objects.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.purchases.PurchasableFeatureTarget;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GetSupportedFeatureTargetsRequest extends ClassifiedsApi<ArrayList<PurchasableFeatureTarget>> {
	
	public GetSupportedFeatureTargetsRequest() {
		
		init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		url = url + "features";
	}
	
	@Override
	public ArrayList<PurchasableFeatureTarget> processReply() throws ParserConfigurationException, SAXException, IOException {
		
		// The stream is closed only after parsing returns; a parse exception goes to the caller.
		ArrayList<PurchasableFeatureTarget> featureTargets = XMLParser.parsePurchasableFeatureGroups(getResultStream());
		getResultStream().close();
		
		return featureTargets;
	}
}
