package com.ebay.app.networking.api;

import android.os.Bundle;

import com.ebay.app.networking.NetworkManager;
import com.ebay.app.util.AppHelper;

/**
 * An Api request to search for Classified ads that have pictures.
 */
public class PictureSearchRequest extends SearchRequest {
    /**
     * Sets up a search request starting at the first page.
     *
     * @param locationId
     *            The id of the location to search.
     * @param categoryId
     *            The id of the category to search.
     * @param pageSize
     *            The number of results per page.
     */
    public PictureSearchRequest(String locationId, String categoryId, String pageSize) {
        // The arguments reach the superclass in a different order: category comes before location
        // there. The page is fixed at "0", the first page.
        super(categoryId, locationId, "0", pageSize);
    }

    public PictureSearchRequest(String locationId, String categoryId, String pageSize, Bundle optionalQueryDict) {
        super(categoryId, locationId, "0", pageSize, optionalQueryDict);
    }

    public PictureSearchRequest(String locationId, String categoryId, String page, String pageSize,
            Bundle optionalQueryDict) {
        super(categoryId, locationId, page, pageSize, optionalQueryDict);
    }

    /**
     * Builds a request from a raw "key=value&key=value" query string.
     */
    public PictureSearchRequest(String queryStringParams, String strPage, String pageSize, boolean fake) {
        // The raw string is optional. When it is null, only page, size and the picture filter are
        // set.
        if (queryStringParams != null) {
            String[] queryStringParamsArray = queryStringParams.split("&");
            for (String param : queryStringParamsArray) {
                String[] parsedValues = param.split("=");
                // Each "&"-separated pair should hold "=" followed by a value. A pair like "a" or
                // "a=" splits into a single element, and is stored with an empty value.
                httpURLParameters.put(parsedValues[0], parsedValues.length > 1 ? parsedValues[1] : "");
            }
        }

        // This runs after the raw pairs are stored, so page, size and the picture filter are added
        // on top of them.
        _init(strPage, pageSize);
    }

    @Override
    protected void _init(String strPage, String pageSize) {
        addQueryString("page", strPage);
        addQueryString("size", pageSize);
        // Every search built here asks for ads with pictures and for the pictures field.
        addQueryString("pictureRequired", "true");
        addField("pictures");
    }

    @Override
    public NetworkManager getNetworkManager() {
        return AppHelper.getInstance().getImageNetworkManager();
    }

}
