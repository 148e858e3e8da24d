/*
 * Asks for the number of active ads per category in a location without fetching any ads. Because
 * page and size are 0, the reply carries only the category histogram, which processReply returns
 * as a map.
 */
package com.ebay.app.networking.api;

import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.model.AdList;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GetCategoriesHistogramRequest extends ClassifiedsApi<Hashtable<String, String>> {
    public String locationId;
    public String categoryId;

	public GetCategoriesHistogramRequest(String locationId, String categoryId) {
		this.init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
		
        this.locationId = locationId;
        this.categoryId = categoryId;
        url += "ads";
		
		// When the config flag is set, the location id is replaced by the list of its child
		// location ids from the local database. Only the URL parameter gets this list; the public
		// locationId field keeps the id passed in.
		if (AppConfig.getInstance().CHECK_LOCATION_ID) {
            LocationDBWorker locDbWorker = new LocationDBWorker();
            locationId = locDbWorker.generateChildLocationIdList(locationId);
            locDbWorker.close();
        }

        httpURLParameters.put("categoryId", categoryId);
        httpURLParameters.put("locationId", locationId);
        httpURLParameters.put("page", "0");
        httpURLParameters.put("size", "0");//do not need ad details
        httpURLParameters.put("histogramsExpand", "category");
        httpURLParameters.put("ad-status", "ACTIVE");
	}

	@Override
    public Hashtable<String, String> processReply() throws ParserConfigurationException, SAXException, IOException {
		AdList adList = XMLParser.parseAdListResponse(getResultStream(), true);
		getResultStream().close();

		return adList.getHistogram();
	}
}
