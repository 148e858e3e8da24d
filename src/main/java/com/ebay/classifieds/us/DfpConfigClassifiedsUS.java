/*
 * Supplies the US site's DFP settings: fixed banner sizes per list type, an ad unit path per
 * placement, and the targeting key-values built by getDfpExtras. Keyword, location and category
 * strings go through fixValue, which reduces them to a lower-case underscore form. getDfpExtras
 * adds each value to the Bundle only when it is non-empty, so missing data produces no key at all.
 * Category and location names come from the database workers passed in.
 */
package com.ebay.classifieds.us;

import android.os.Bundle;

import com.ebay.app.config.DfpConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.externalads.DfpAd;
import com.ebay.app.externalads.DfpParamData;
import com.ebay.app.externalads.DfpUtils;
import com.ebay.app.util.AppHelper;
import com.google.android.gms.ads.AdSize;

import java.util.Locale;

/**
 * DFP settings of the US site: ad sizes, ad units per placement and the targeting values.
 */
public class DfpConfigClassifiedsUS extends DfpConfig {

      /**
       * No ad account ships with the sources, so the network code is a placeholder; the ad
       * stand-in serves nothing for any unit.
       */
      private static final String AD_UNIT_PREFIX = "/0000000/classifieds_us_android/";

      /**
       * Longest targeting value DFP takes.
       */
      private static final int MAX_VALUE_LENGTH = 40;

      public DfpConfigClassifiedsUS() {
            // 320x50 banners for the list and watchlist, 300x250 boxes for the grid and the
            // zero-result page.
            DFP_AD_LIST_AD_SIZE = new AdSize(320, 50);
            DFP_AD_GRID_AD_SIZE = new AdSize(300, 250);
            DFP_ZSRP_AD_SIZE = new AdSize(300, 250);
            DFP_WATCHLIST_AD_SIZE = new AdSize(320, 50);
      }

      @Override
      public String dfpFixKeywordString(String keywords) {
            return fixValue(keywords);
      }

      @Override
      public String dfpFixLocationString(String location) {
            return fixValue(location);
      }

      @Override
      public String dfpFixCategoryString(String category) {
            return fixValue(category);
      }

      /**
       * Targeting values are lower case ASCII letters and digits with "_" between words, at most
       * 40 characters; e.g. "Café & Bar" gives "cafe_bar".
       */
      private String fixValue(String value) {
            // Null becomes the empty string, which putValue then leaves out of the extras.
            if (value == null) {
                  return "";
            }
            // Runs of anything other than a-z and 0-9 collapse to one underscore, and underscores
            // at either end are cut, so "  New York!" gives "new_york".
            String fixed = DfpUtils.replaceDfpAccentCharacters(value).toLowerCase(Locale.US)
                        .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
            // The length cut comes after trimming, so a 45-character result keeps its first 40
            // characters.
            return fixed.length() > MAX_VALUE_LENGTH ? fixed.substring(0, MAX_VALUE_LENGTH) : fixed;
      }

      /**
       * Category names from the top level down, without the root.
       */
      @Override
      public String[] getCategories(String categories, CategoryDBWorker cdbWorker) {
            return cdbWorker.getCategoryNamesArray(categories);
      }

      /**
       * Location names from the root (the country) down.
       */
      @Override
      public String[] getLocations(String locations, LocationDBWorker ldbWorker) {
            return ldbWorker.getLocationNamesArray(locations);
      }

      /**
       * The targeting key-values of one ad request; empty levels and unknown values are left out.
       * totalColumn is the ad's tile number on the page, 0 when it has none.
       */
      @Override
      public Bundle getDfpExtras(DfpParamData data, int totalColumn) {
            Bundle extras = new Bundle();
            // The page type's enum name is sent in lower case, e.g. SRP_LIST becomes srp_list.
            putValue(extras, "pt", getPageType(data).name().toLowerCase(Locale.US));
            // Location, category, keyword, user, page and offer values are sent as the data object
            // returns them; only car make, model and listing type go through fixValue here.
            putValue(extras, "loc1", data.getL1Location());
            putValue(extras, "loc2", data.getL2Location());
            putValue(extras, "loc3", data.getL3Location());
            putValue(extras, "loc4", data.getL4Location());
            putValue(extras, "cat1", data.getL1Category());
            putValue(extras, "cat2", data.getL2Category());
            putValue(extras, "cat3", data.getL3Category());
            putValue(extras, "cat4", data.getL4Category());
            putValue(extras, "kw", data.getKeywords());
            putValue(extras, "reg", data.getRegisteredUser());
            putValue(extras, "page", data.getPageNumber());
            putValue(extras, "ot", data.getOfferType());
            putValue(extras, "make", fixValue(data.getCarMake()));
            putValue(extras, "model", fixValue(data.getCarModel()));
            putValue(extras, "lt", fixValue(data.getCarListingType()));
            // Tile is sent only for a positive column number, so 0 leaves it out.
            if (totalColumn > 0) {
                  extras.putString("tile", Integer.toString(totalColumn));
            }
            // Read as latitude at index 0 and longitude at index 1, and putValue skips either one
            // when it is null or empty.
            String[] latLong = DfpUtils.getLatLongIfAvailable();
            putValue(extras, "lat", latLong[0]);
            putValue(extras, "lon", latLong[1]);

            // Extras are logged only while the app's debug flag is on.
            if (AppHelper.getInstance().getDebugFlag()) {
                  DfpAd.logDfpExtras(extras);
            }
            return extras;
      }

      private void putValue(Bundle extras, String key, String value) {
            // Null and empty values both mean no key, so an ad request never carries a blank
            // targeting value.
            if (value != null && value.length() > 0) {
                  extras.putString(key, value);
            }
      }

      /**
       * The page an ad shows on, by its placement; the interstitial opens from the result list.
       */
      private DfpUtils.DfpPageTypes getPageType(DfpParamData data) {
            // Checked first because a switch on a null enum throws NullPointerException.
            if (data.getPlacementType() == null) {
                  return DfpUtils.DfpPageTypes.SRP_LIST;
            }
            switch (data.getPlacementType()) {
                  case GridSearchResult:
                        return DfpUtils.DfpPageTypes.GALLERY_LIST;
                  case ZeroSearchResult:
                        return DfpUtils.DfpPageTypes.ZSRP;
                  case Watchlist:
                        return DfpUtils.DfpPageTypes.WATCHLIST;
                  // List placements and any placement not named above map to SRP_LIST.
                  default:
                        return DfpUtils.DfpPageTypes.SRP_LIST;
            }
      }

      @Override
      public String getAdGridDfpUnitId(DfpParamData data) {
            // The unit ids ignore data: every grid request uses the same unit, and the same holds
            // for the other placements below.
            return AD_UNIT_PREFIX + "gallery";
      }

      @Override
      public String getAdListDfpUnitId(DfpParamData data) {
            return AD_UNIT_PREFIX + "srp";
      }

      @Override
      public String getZsrpDfpUnitId(DfpParamData data) {
            return AD_UNIT_PREFIX + "zsrp";
      }

      @Override
      public String getWatchlistDfpUnitId(DfpParamData data) {
            return AD_UNIT_PREFIX + "watchlist";
      }

      @Override
      public String getInterstitialDfpUnitId(DfpParamData data) {
            return AD_UNIT_PREFIX + "interstitial";
      }
}
