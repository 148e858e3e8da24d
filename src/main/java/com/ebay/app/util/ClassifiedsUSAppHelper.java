/*
 * Installs the US classifieds AppConfig and DfpConfig singletons and records this instance, all
 * before the base class's onCreate runs.
 */
package com.ebay.app.util;

import com.ebay.app.config.AppConfig;
import com.ebay.app.config.DfpConfig;
import com.ebay.classifieds.us.AppConfigClassifiedsUS;
import com.ebay.classifieds.us.DfpConfigClassifiedsUS;

public class ClassifiedsUSAppHelper extends AppHelper {
  @Override
  public void onCreate() {
    instance = this;
    AppConfig.setInstance(new AppConfigClassifiedsUS());
    DfpConfig.setInstance(new DfpConfigClassifiedsUS());
    super.onCreate();
  }
}
