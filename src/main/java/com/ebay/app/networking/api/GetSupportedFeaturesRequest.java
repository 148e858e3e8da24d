/*
 * Requests the purchasable features for one target with a GET to features/<target> and parses the
 * XML reply into PurchasableFeature objects. The getters return the values the request was built
 * with.
 */
package com.ebay.app.networking.api;

import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GetSupportedFeaturesRequest extends ClassifiedsApi<ArrayList<PurchasableFeature>> {
	private String target;
	private String locationId;
	private String categoryId;
	private String targetId;
	
	public GetSupportedFeaturesRequest(String target, String locationId, String categoryId, String targetId) {
		
		// These fields must be set before init(target), because init reads them to decide which
		// query parameters to add.
		this.locationId = locationId;
		this.categoryId = categoryId;
		this.targetId = targetId;
		
		init(target);
	}
	
	/**
	 * The base init runs first, since the target is appended to the url it leaves; each of
	 * locationId, categoryId and targetId is sent only when non-null.
	 */
	private void init(String target) {
		init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		
		this.target = target;
		url = url + "features/" + target;
		
		if (locationId != null)
			httpURLParameters.put("locationId", locationId);
		if (categoryId != null)
			httpURLParameters.put("categoryId", categoryId);
		if (targetId != null)
			httpURLParameters.put("targetId", targetId);
	}
	
	public String getTarget() {
		return target;
	}
	
	public String getLocationId() {
		return locationId;
	}
	
	public String getCategoryId() {
		return categoryId;
	}
	
	public String getTargetId() {
		return targetId;
	}
	
	@Override
	public ArrayList<PurchasableFeature> processReply() throws ParserConfigurationException, SAXException, IOException {
		
		ArrayList<PurchasableFeature> features = XMLParser.parsePurchasableFeatures(getResultStream());
		getResultStream().close();
		return features;
	}
}
