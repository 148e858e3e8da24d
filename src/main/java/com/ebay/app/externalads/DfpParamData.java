/*
 * Collects the targeting values for one sponsored ad request and picks its ad unit id. The
 * six-argument constructor does all the work in one pass: it takes location and category ids from
 * the arguments or the Bundle, expands them through DfpConfig into up to four cleaned level names
 * each, and reads search keywords, car attributes and offer type from the Bundle. It also records
 * login state as "y"/"n". Later code reads the results through getters, and toString hands the
 * object back to DfpConfig to build the unit id for its placement type.
 */
package com.ebay.app.externalads;

import android.os.Bundle;

import com.ebay.app.config.DfpConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.networking.api.UserManager;

import java.net.URLDecoder;
import java.util.Locale;

public class DfpParamData {

    private SponsoredAd.PlacementType placementType;
    private String locationId; // raw
    private String categoryId; // raw

    //DFP locations
    private String l1Loc;
    private String l2Loc;
    private String l3Loc;
    private String l4Loc;

    //DFP categories
    private String l1Cat;
    private String l2Cat;
    private String l3Cat;
    private String l4Cat;

    //Other data
    private String keywords;
    private String registeredUser;
    private String pageNumber;

    // User data for car listings
    private String carMake;
    private String carModel;
    private String carListingType;

    //User data for general listings
    private String offerType;

    /**
     * Location-only form: category id, category worker and Bundle are all null, so category
     * levels, keywords, car fields and offer type stay null.
     */
    public DfpParamData(SponsoredAd.PlacementType placementType, String locationId, LocationDBWorker locWorker) {
        this(placementType, null, locationId, null, locWorker, null);
    }

    public DfpParamData(SponsoredAd.PlacementType placementType, String categoryId, String locationId,
                        CategoryDBWorker catWorker, LocationDBWorker locWorker, Bundle args) {

        DfpConfig dfpConfig = DfpConfig.getInstance();

        // Without a config the constructor returns at once, leaving every field, including
        // placementType, null.
        if(dfpConfig == null)
            return;

        this.placementType = placementType;

        // Defaults
        this.locationId = (locationId != null || args == null) ? locationId : args.getString("locationId");
        // For both ids an explicit argument wins over the Bundle: the "locationId" and
        // "categoryId" keys are read only when the argument is null and args exists. An explicit
        // empty string is kept, and the lookups below then skip it.
        this.categoryId = (categoryId != null || args == null) ? categoryId : args.getString("categoryId");

        // Category and location data
        if(this.locationId != null && !this.locationId.equals("")) {
            // The location levels are filled only for a non-empty id; otherwise they stay null
            // rather than "".
            String[] locationArray = dfpConfig.getLocations(this.locationId, locWorker);
            // Location levels start at array index 1, so index 0 is never used. For an array of
            // length 3, l1Loc and l2Loc come from indexes 1 and 2, and l3Loc and l4Loc become "".
            this.l1Loc = (locationArray == null || locationArray.length < 2) ? "" : dfpConfig.dfpFixLocationString(locationArray[1]);
            this.l2Loc = (locationArray == null || locationArray.length < 3) ? "" : dfpConfig.dfpFixLocationString(locationArray[2]);
            this.l3Loc = (locationArray == null || locationArray.length < 4) ? "" : dfpConfig.dfpFixLocationString(locationArray[3]);
            this.l4Loc = (locationArray == null || locationArray.length < 5) ? "" : dfpConfig.dfpFixLocationString(locationArray[4]);
        }

        // Same guard as for locations: an empty or null category id leaves all four category
        // levels null.
        if(this.categoryId != null && !this.categoryId.equals("")) {
            String[] categories = dfpConfig.getCategories(this.categoryId, catWorker);
            // Unlike locations, category levels start at index 0. An array of length 2 fills l1Cat
            // and l2Cat and sets the other two to "".
            this.l1Cat = (categories == null || categories.length < 1) ? "" : dfpConfig.dfpFixCategoryString(categories[0]);
            this.l2Cat = (categories == null || categories.length < 2) ? "" : dfpConfig.dfpFixCategoryString(categories[1]);
            this.l3Cat = (categories == null || categories.length < 3) ? "" : dfpConfig.dfpFixCategoryString(categories[2]);
            this.l4Cat = (categories == null || categories.length < 4) ? "" : dfpConfig.dfpFixCategoryString(categories[3]);
        }

        // Keywords, car attributes and offer type are read only when the Bundle has a "q" value.
        // Without one, all of them stay null, including offerType.
        if(args != null && args.getString("q") != null) {
            this.keywords = dfpConfig.dfpFixKeywordString(URLDecoder.decode(args.getString("q")));
            // Scans every Bundle key and keeps the raw value of the three car attribute keys. A
            // missing key leaves its field null.
            for(String key : args.keySet()) {
                // make/model for car listings
                if (key.equals("attr[cars.carmake]"))
                    this.carMake = args.getString(key);
                else if (key.equals("attr[cars.carmodel]"))
                    this.carModel = args.getString(key);
                else if (key.equals("attr[cars.forsaleby]"))
                    this.carListingType = args.getString(key);
            }

            this.offerType = args.getString("adType");
            // A missing "adType" becomes "", and otherwise it is lowercased with the device
            // locale.
            this.offerType = (this.offerType == null) ? "" : this.offerType.toLowerCase(Locale.getDefault());
        }

        // Set on every path past the config check, from the login state at construction time, so
        // it does not follow later logins or logouts.
        this.registeredUser = UserManager.getInstance().isLoggedIn() ? "y" : "n";
    }

    public void setPlacementType(SponsoredAd.PlacementType placementType) {
        this.placementType = placementType;
    }
    public SponsoredAd.PlacementType getPlacementType(){
        return this.placementType;
    }
    public String getLocationId(){
        return this.locationId;
    }
    public String getCategoryId(){
        return this.categoryId;
    }

    public String getL1Location(){
        return this.l1Loc;
    }
    public String getL2Location(){
        return this.l2Loc;
    }
    public String getL3Location(){
        return this.l3Loc;
    }
    public String getL4Location(){
        return this.l4Loc;
    }
    public String getKeywords() {
        return this.keywords;
    }
    public String getRegisteredUser() {
        return this.registeredUser;
    }
    public String getPageNumber() {
        return pageNumber;
    }
    /**
     * The constructor never sets the page number, so it stays null until this is called.
     */
    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getL1Category(){
        return this.l1Cat;
    }
    public String getL2Category(){
        return this.l2Cat;
    }
    public String getL3Category(){
        return this.l3Cat;
    }
    public String getL4Category(){
        return this.l4Cat;
    }

    public String getOfferType() {
        return offerType;
    }
    public String getCarListingType() {
        return carListingType;
    }
    public String getCarMake() {
        return carMake;
    }
    public String getCarModel() {
        return carModel;
    }

    @Override
    public String toString() {

        String str = "";

        // The ad unit id depends on the placement type, and DfpConfig receives this object so it
        // can read the targeting getters.
        switch (this.getPlacementType()) {
            case ListSearchResult:
                str = DfpConfig.getInstance().getAdListDfpUnitId(this);
                break;
            case GridSearchResult:
                str = DfpConfig.getInstance().getAdGridDfpUnitId(this);
                break;
            case ZeroSearchResult:
                str = DfpConfig.getInstance().getZsrpDfpUnitId(this);
                break;
            case Watchlist:
                str = DfpConfig.getInstance().getWatchlistDfpUnitId(this);
                break;
            default:
                // Any other placement type, such as Interstitial, gets this fixed text instead of
                // a unit id.
                str = "unknown unit id";
        }

        return str;
    }
}
