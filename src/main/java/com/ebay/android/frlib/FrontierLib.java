/*
 * Collects the library's configuration from the app manifest into two per-service settings objects
 * (DCS and MTS) and two per-environment identity objects (production and QA), then initialises the
 * device ID before any service is handed out. All four settings objects are created with the
 * instance and returned by the getters as the same mutable objects, so changes made after
 * construction are seen by every holder of this instance. The tracking and DCS accessors pass this
 * instance to each service's getInstance, and the default session parameters are built lazily from
 * it under the instance lock.
 */
package com.ebay.android.frlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ebay.android.frlib.dcs.DCSManager;
import com.ebay.android.frlib.deviceid.DeviceId;
import com.ebay.android.frlib.impl.Constants;
import com.ebay.android.frlib.impl.ManifestMetaData;
import com.ebay.android.frlib.mts.TrackingSessionParams;
import com.ebay.android.frlib.standardtracking.GeoLocationTrackingClient;

/**
 * Entry point of the library: holds the application's settings (read from the manifest
 * meta-data, see {@link Constants}) and hands out the DCS manager and the tracking services.
 */
public class FrontierLib {
    private static final String LOG_TAG = FrontierLib.class.getSimpleName();

    /**
     * Settings of one service (DCS or MTS).
     */
    public static class ComponentSettings {
        /**
         * Off unless the manifest carries the service's logging flag.
         */
        public boolean mLogging = false;
        /**
         * Starts from the build type, so release builds default to production; the constructor
         * replaces it only when the manifest holds the matching boolean.
         */
        public boolean mUseProductionServer = Configuration.isReleaseBuild();
        /**
         * When set, the service is called at this URL instead of its production or QA endpoint.
         */
        public String mEndpointUrl;
    }

    /**
     * The application's identity on one environment (production or QA).
     */
    public static class GeneralSettings {
        public String mApplicationName;
        public String mApplicationVersion;
        public String mApplicationID;
        public String mMTSApplicationID;
        public String mSiteID;
        public String mSOAAppName;
    }

    private final Context mContext;
    /**
     * Both services start from the same ComponentSettings defaults and differ only where the
     * manifest sets a service-specific key.
     */
    private final ComponentSettings mDCSSettings = new ComponentSettings();
    private final ComponentSettings mMTSSettings = new ComponentSettings();
    private final GeneralSettings mGeneralSettingsProduction = new GeneralSettings();
    private final GeneralSettings mGeneralSettingsQA = new GeneralSettings();
    /**
     * Null until the first getDefaultTrackingSessionParams call builds it.
     */
    private TrackingSessionParams mDefaultTrackingSessionParams;

    /**
     * Reads the settings from the manifest meta-data; without meta-data the defaults stay.
     *
     * @param context keeps its application context
     */
    public FrontierLib(Context context) {
        // Prefers the application context, so an activity passed in is not kept for the life of
        // this object; falls back to the given context when getApplicationContext() returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        // A NameNotFoundException anywhere in this block skips the remaining reads: settings not
        // yet read keep their defaults (null strings, the ComponentSettings values), and
        // construction still completes.
        try {
            ManifestMetaData md = new ManifestMetaData(mContext);

            mGeneralSettingsProduction.mApplicationName = md.getString(Constants.ManifestApplicationNameProduction);
            mGeneralSettingsProduction.mApplicationVersion = md.getString(Constants.ManifestApplicationVersionProduction);
            mGeneralSettingsProduction.mApplicationID = md.getString(Constants.ManifestApplicationIDProduction);
            mGeneralSettingsProduction.mMTSApplicationID = md.getString(Constants.ManifestMTSApplicationIDProduction);
            mGeneralSettingsProduction.mSiteID = md.getString(Constants.ManifestApplicationSiteIDProduction);
            mGeneralSettingsProduction.mSOAAppName = md.getString(Constants.ManifestApplicationSOAAppNameProduction);

            mGeneralSettingsQA.mApplicationName = md.getString(Constants.ManifestApplicationNameQA);
            mGeneralSettingsQA.mApplicationVersion = md.getString(Constants.ManifestApplicationVersionQA);
            mGeneralSettingsQA.mApplicationID = md.getString(Constants.ManifestApplicationIDQA);
            mGeneralSettingsQA.mMTSApplicationID = md.getString(Constants.ManifestMTSApplicationIDQA);
            mGeneralSettingsQA.mSiteID = md.getString(Constants.ManifestApplicationSiteIDQA);
            mGeneralSettingsQA.mSOAAppName = md.getString(Constants.ManifestApplicationSOAAppNameQA);

            // The Boolean result lets a missing key be told apart from false: a null leaves the
            // default in place, so mUseProductionServer keeps the build-type value unless the
            // manifest names it.
            Boolean b = md.getBoolean(Constants.ManifestDCSEnableLogging);
            if (b != null) mDCSSettings.mLogging = b;
            b = md.getBoolean(Constants.ManifestMTSEnableLogging);
            if (b != null) mMTSSettings.mLogging = b;
            b = md.getBoolean(Constants.ManifestDCSUseProductionSevers);
            if (b != null) mDCSSettings.mUseProductionServer = b;
            b = md.getBoolean(Constants.ManifestMTSUseProductionSevers);
            if (b != null) mMTSSettings.mUseProductionServer = b;
        } catch (PackageManager.NameNotFoundException e) {
            // Only logs, so the device ID below is still initialised when the manifest has no
            // settings.
            Log.w(LOG_TAG, "No library settings in the manifest: " + e.getMessage());
        }

        // the tracking clients read the device ID without initialising it
        DeviceId.initDeviceId(mContext);
    }

    /**
     * Static, so the version is available before any FrontierLib is constructed.
     */
    public static String getVersion() {
        return Configuration.CodeVersion;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * This and the other settings getters return the live object, not a copy: a field set through
     * it changes what every later reader of this instance sees.
     */
    public ComponentSettings getDCSSettings() {
        return mDCSSettings;
    }

    public ComponentSettings getMTSSettings() {
        return mMTSSettings;
    }

    public GeneralSettings getGeneralSettingsProduction() {
        return mGeneralSettingsProduction;
    }

    public GeneralSettings getGeneralSettingsQA() {
        return mGeneralSettingsQA;
    }

    /**
     * Session parameters made from the general settings: location acquisition off, no listener,
     * no extra data. Built on first use, then the same object is returned.
     */
    public synchronized TrackingSessionParams getDefaultTrackingSessionParams() {
        // The method is synchronized on this instance, so two threads making the first call
        // together still create a single TrackingSessionParams and both get that object.
        if (mDefaultTrackingSessionParams == null) {
            mDefaultTrackingSessionParams = new TrackingSessionParams(this);
        }
        return mDefaultTrackingSessionParams;
    }

    /**
     * No service reference is kept here; each call asks the service's getInstance with this
     * library object and returns its result unchanged.
     */
    public StandardTracking getStandardTracking() {
        return StandardTracking.getInstance(this);
    }

    public GeoLocationTrackingClient getGeoLocationTracking() {
        return GeoLocationTrackingClient.getInstance(this);
    }

    public DCSManager getDCSManager() {
        return DCSManager.getInstance(this);
    }
}
