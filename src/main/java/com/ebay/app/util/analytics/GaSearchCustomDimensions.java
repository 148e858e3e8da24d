/*
 * Bundles eight search details as strings, filled either from a SearchParameters object or from
 * explicit arguments. Fields left unset keep an empty string.
 */
package com.ebay.app.util.analytics;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.SearchParameters;

public class GaSearchCustomDimensions {

    String categoryId = "";
    String locationId = "";
    public String keywords = "";
    String pageNumber = "";
    String adsPerPage = "";
    String totalAds = "";
    String distance = "";
    String sortType = "";

    /**
     * Copies five fields from searchParams and reads the ads-per-page count from AppConfig, so a
     * count of 25 becomes "25". It leaves pageNumber and totalAds empty. A null value in
     * searchParams replaces the empty default.
     */
    public GaSearchCustomDimensions(SearchParameters searchParams) {
        this.categoryId = searchParams.categoryId;
        this.locationId = searchParams.locationId;
        this.keywords = searchParams.keyword;
        this.adsPerPage = Integer.toString(AppConfig.getInstance().ADS_PER_PAGE);
        this.distance = searchParams.maximumDistance;
        this.sortType = searchParams.sortType;
    }

    /**
     * Assigns all eight arguments as given, nulls included, and does no conversion or checking.
     */
    public GaSearchCustomDimensions(String categoryId,
                                          String locationId,
                                          String keywords,
                                          String pageNumber,
                                          String adsPerPage,
                                          String totalAds,
                                          String distance,
                                          String sortType) {
        this.categoryId = categoryId;
        this.locationId = locationId;
        this.keywords = keywords;
        this.pageNumber = pageNumber;
        this.adsPerPage = adsPerPage;
        this.totalAds = totalAds;
        this.distance = distance;
        this.sortType = sortType;
    }

}
