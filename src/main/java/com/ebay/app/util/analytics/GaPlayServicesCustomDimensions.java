/*
 * Collects Google Play services details read through AppHelper from a Context: the version name
 * and version code, plus an optional reason code that stays empty under the one-argument
 * constructor.
 */
package com.ebay.app.util.analytics;

import android.content.Context;

import com.ebay.app.util.AppHelper;

public class GaPlayServicesCustomDimensions {

    String versionName = "";
    int versionCode = -1;
    String reasonCode = "";

    public GaPlayServicesCustomDimensions(Context context) {
        versionName = AppHelper.getGooglePlayServicesVersionName(context);
        versionCode = AppHelper.getGooglePlayServicesVersionCode(context);
    }

    public GaPlayServicesCustomDimensions(Context context, String reasonCode) {
        this(context);
        this.reasonCode = reasonCode;
    }

}
