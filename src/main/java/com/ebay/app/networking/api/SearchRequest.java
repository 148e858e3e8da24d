package com.ebay.app.networking.api;

import android.os.Bundle;

import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.model.AdList;
import com.ebay.app.util.Utils;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The API call for searching the ad list with filters and query parameters.
 */
public class SearchRequest extends ClassifiedsApi<AdList> {

    /**
     * Initializes a query on the main ad list. Parameters are set in addParameters for special cases,
     * or added to the parameter list.
     */
    public SearchRequest()
    {
        // Format URL for the ad list
        init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
        // Every other constructor calls this one first, so the ads path is always the base of the
        // URL.
        this.url += "ads";
    }

    /**
     * Initializes a query on the main ad list based on the given filters.
     *
     * @param category The category Id for inclusion in the search.
     * @param location The location Id for inclusion in the search.
     * @param page The page number requested. Starts from 0.
     * @param pageSize The max size of a page requested.
     * @param distance The radius of an area; if specified, used with the location in the search.
     * @param optionalQueryDict An option set of HTTP name=value query parameters to append to the URL.
     */
    public SearchRequest(String category, String location, String page, String pageSize, String distance, Bundle optionalQueryDict) {
        // The base URL must exist before any parameters are added.
        this();

        // If we are using the full list of location codes, fetch them from the location database now
        if (AppConfig.getInstance().CHECK_LOCATION_ID && location != null) {
            // When CHECK_LOCATION_ID is set, the single location ID is replaced by the list of its
            // child location IDs from the database. The worker is closed right after the lookup.
            LocationDBWorker worker = new LocationDBWorker();
            location = worker.generateChildLocationIdList(location);
            worker.close();
        }

        // Define the default parameters. These may be overridden
        // by the optionalQueryDict.
        httpURLParameters.put("ad-status", "ACTIVE");

        // Use the given parameters
        if (location != null) httpURLParameters.put("locationId", location);
        if (category != null) httpURLParameters.put("categoryId", category);
        // Null filters are left out of the query, not sent as empty values.
        if (distance != null) httpURLParameters.put("distance", distance);

        // Update with other/optional request parameters
        addOptionalQueryDict(optionalQueryDict);

        // Finish initialization
        _init(page, pageSize);
    }

    /**
     * A simpler version of the parameter setup, with no radius.
     *
     * @param category The category Id for inclusion in the search.
     * @param location The location Id for inclusion in the search.
     * @param page The page number requested. Starts from 0.
     * @param pageSize The max size of a page requested.
     */
    public SearchRequest(String category, String location, String page, String pageSize) {
        // Sends no distance and no optional parameters.
        this(category, location, page, pageSize, null, null);
    }

    /**
     * A special constructor for loading filters from a Bundle. The rest should be similar to the above case.
     * @param category The category Id for inclusion in the search.
     * @param location The location Id for inclusion in the search.
     * @param page The page number requested. Starts from 0.
     * @param pageSize The max size of a page requested.
     * @param optionalQueryDict Query parameters, a Bundle from the search parameters.
     */
    public SearchRequest(String category, String location, String page, String pageSize, Bundle optionalQueryDict) {
        this(category, location, page, pageSize, null, optionalQueryDict);
    }

    /**
     * Sets up a search based on list of user accounts, for example to list all the ads for a store.
     *
     * @param userIds The list of user Ids to search on.
     * @param page The page number requested. Starts from 0.
     * @param pageSize The max size of a page requested.
     */
    public SearchRequest(String[] userIds, String page, String pageSize) {
        // The user ID search keeps the default ad-status unset, and only userIds, page, size and
        // the field settings are sent.
        this();

        addUserIds(userIds);

        _init(page, pageSize);
    }

    /**
     * Sets up a search from the URL of a saved search.
     * The query parameters of that URL are added to this request.
     */
    public SearchRequest(String savedSearchUrl, String page, String pageSize, Bundle optionalQueryDict) {
        this();

        // Collect the query parameters of the saved search URL
        HashMap<String, String> finalHttpParams = new HashMap<String, String>();
        // Fills the empty map with the query parameters of the saved search URL. putAll then lets
        // those values replace any already set.
        Utils.fixSavedSearchURL(savedSearchUrl, finalHttpParams);
        // Override the current values with the ones from the saved search
        httpURLParameters.putAll(finalHttpParams);

        addOptionalQueryDict(optionalQueryDict);
        // Optional parameters override the saved search values, and page and size override both.
        _init(page, pageSize);
    }

    /**
     * Called last by each constructor, so page and size always replace any page or size from a
     * bundle or a saved search.
     */
    protected void _init(String page, String pageSize) {
        // Also default for all requests, set the page size
        httpURLParameters.put("page", page);
        httpURLParameters.put("size", pageSize);

        // Limit the returned fields when supported
        if (ClassifiedsApiConstants.getInstance().supportsReturnDataLimiting) {
            // Define fields we want in the output
            addField("title");
            // A field list and _expanded are mutually exclusive here. Adding a field in one branch
            // does not affect the other.
            addField("price");
            addField("ad-address.city");
            addField("ad-address.state");
            addField("ad-address.latitude");
            addField("ad-address.longitude");
            addField("pictures");
            addField("category");
            addField("locations");
            addField("creation-date-time");
            addField("start-date-time");
            addField("user-id");
            addField("rank");
            addField("view-ad-count");
            addField("features-active");
        } else {
            // Otherwise fetch all expanded fields.
            httpURLParameters.put("_expanded", "true");
        }
    }

    /**
     * Called after the defaults are set, so a bundle key such as ad-status or locationId
     * overwrites the default value. A null bundle adds nothing.
     */
    protected void addOptionalQueryDict(Bundle optionalQueryDict) {
        if (optionalQueryDict == null) {
            return;
        }
        // Copy every non-null string value into the http query
        Set<String> keys = optionalQueryDict.keySet();
        for (String key : keys) {
            String value = optionalQueryDict.getString(key);
            // Bundle.getString returns null for a missing key or a non-String value, so those
            // entries are skipped.
            if (value == null) {
                continue;
            }
            httpURLParameters.put(key, value);
        }
    }

    protected void addUserIds(final String[] userIds) {
        StringBuilder userIdList = new StringBuilder();
        // Joins the IDs with commas and no trailing comma. For example, {"12","34","56"} gives
        // "12,34,56" and {"12"} gives "12". An empty array sends an empty value, and a null array
        // throws.
        for (int i=0; i<userIds.length; i++) {
            userIdList.append(userIds[i]);
            if (i+1!=userIds.length) {
                userIdList.append(",");
            }
        }
        httpURLParameters.put("userIds", userIdList.toString());
    }

    @Override
    public AdList processReply() throws ParserConfigurationException, SAXException, IOException {
        AdList adList = XMLParser.parseAdListResponse(this.getResultStream(), true);
        this.getResultStream().close();
        return adList;
    }
}
