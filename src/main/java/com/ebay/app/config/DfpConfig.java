package com.ebay.app.config;

import android.os.Bundle;

import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.externalads.DfpParamData;
import com.google.android.gms.ads.AdSize;

/**
 * DfpConfig is an abstract class for DFP settings.
 * Apps provide the settings in a class that extends DfpConfig
 * and register it through DfpConfig.setInstance.
 */
public abstract class DfpConfig {
      /**
       * There is one process-wide instance, and it is null until setInstance runs, so getInstance
       * can return null. setInstance replaces any earlier instance without locking, so it should
       * run before other threads call getInstance.
       */
      private static DfpConfig instance = null;
      public static void setInstance(DfpConfig helper) { instance = helper; }
      public static DfpConfig getInstance() { return instance; }

      /**
       * Formats the keywords used for DFP.
       * @param keywords The keywords associated with the load.
       * @return The formatted keywords.
       */
      public abstract String dfpFixKeywordString(String keywords);

      /**
       * Formats the location used for DFP.
       * @param location The location associated with the load.
       * @return The formatted location.
       */
      public abstract String dfpFixLocationString(String location);

      /**
       * Formats the category used for DFP.
       * @param category The category associated with the load.
       * @return The formatted category.
       */
      public abstract String dfpFixCategoryString(String category);

      /**
       * These are public fields that start as null. A subclass must assign the sizes it supports,
       * and readers get null for any size left unset.
       */
      public AdSize DFP_AD_LIST_AD_SIZE = null;
      public AdSize DFP_AD_GRID_AD_SIZE = null;
      public AdSize DFP_ZSRP_AD_SIZE = null;
      public AdSize DFP_WATCHLIST_AD_SIZE = null;

      public abstract String[] getCategories(String categories, CategoryDBWorker cdbWorker);

      public abstract String[] getLocations(String locations, LocationDBWorker ldbWorker);

      public abstract Bundle getDfpExtras(DfpParamData data, int totalColumn);

      /**
       * Each placement (grid, list, zsrp, watchlist, interstitial) has its own unit id getter, all
       * taking the same DfpParamData.
       */
      public abstract String getAdGridDfpUnitId(DfpParamData data);

      public abstract String getAdListDfpUnitId(DfpParamData data);

      public abstract String getZsrpDfpUnitId(DfpParamData data);

      public abstract String getWatchlistDfpUnitId(DfpParamData data);

      public abstract String getInterstitialDfpUnitId(DfpParamData data);


}
