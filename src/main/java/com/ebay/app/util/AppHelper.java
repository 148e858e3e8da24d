/*
 * Serves as the Android Application object and as the app-wide point of access. onCreate reads the
 * version code, builds the general and image network managers, installs the current API constants,
 * and points the tracking library at the saved server address. The settings getters and setters
 * read and write one private preferences file, except the server address, which comes from the
 * default shared preferences. Static helpers reach the object through instance, so that field must
 * be set first. The Play services status is kept in statics filled by initGooglePlayServices.
 */
package com.ebay.app.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TabHost;

import com.ebay.android.frlib.FrontierLib;
import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.networking.NetworkManager;
import com.ebay.app.networking.api.ClassifiedsApiConstants;
import com.ebay.app.networking.api.UserManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The application: holds the app-wide objects (network managers, tracking library, API
 * constants) and the app settings kept in the "EbayPrefs" preferences (server, analytics and
 * device configuration choices, proxy, debug flags, machine id, accepted EULA version).
 * A site subclass registers its AppConfig and DfpConfig, sets instance and then calls onCreate.
 */
public class AppHelper extends Application {
    private static final String TAG = AppHelper.class.getSimpleName();

    /**
     * Set by the site subclass before anything reads it.
     */
    protected static AppHelper instance;

    /**
     * The app's version code, read when the app is created.
     */
    public static int APP_VERSION_CODE = 0;

    /**
     * Build number appended to the version name; null when the build gives none.
     */
    public static String BUILD_NUMBER = null;

    /**
     * App version code at which the current EULA came in; an acceptance from an older version
     * must be repeated.
     */
    public static final int EULA_VERSION_CODE = 1;

    /**
     * The Play services version helpers look up this package, and a missing package yields "" or
     * -1.
     */
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    // preference keys
    private static final String SERVER_ADDRESS = "server_address";
    /**
     * getServerAddress falls back to this when no address was saved, so the tracking endpoints use
     * it on a fresh install.
     */
    private static final String DEFAULT_SERVER_ADDRESS = "127.0.0.1:18080";
    private static final String DCS_SERVER_KEY = "dcsServerKey";
    private static final String LOG_DCS = "logDcs";
    private static final String LOG_STANDARD_TRACKING = "logStandardTracking";
    private static final String USE_PROXY = "useProxy";
    private static final String PROXY_HOST = "proxyHost";
    private static final String PROXY_PORT = "proxyPort";
    private static final String DEVICE_FEATURES_ENABLED = "deviceFeaturesEnabled";
    private static final String SHOW_INTERNAL_NAMES = "showInternalNames";
    private static final String MACHINE_ID = "machineId";

    /**
     * No crash reporting app id ships with the sources: a placeholder of the id's form.
     */
    private static final String CRITTERCISM_APP_ID = "000000000000000000000000";

    /**
     * Starts as SUCCESS, so isGooglePlayServicesOk reports true until initGooglePlayServices has
     * run a real check.
     */
    private static int googlePlayServicesStatus = ConnectionResult.SUCCESS;
    /**
     * Only a flag for screens: showPlayServicesWarning sets it and shouldShowPlayServicesWarning
     * reads it. Nothing else here changes it.
     */
    private static boolean playServicesWarning = false;

    private NetworkManager generalNetworkManager;
    private NetworkManager imageNetworkManager;
    private FrontierLib frontierLib;

    /**
     * Location of the category histogram last set; the counts themselves live in Utils.
     */
    private String histogramLocation;

    /**
     * The drawer UI registers no TabHost, so this stays null.
     */
    private TabHost tabHost;

    /**
     * Starts as an empty map and is handed out by reference, so the post steps that fill it share
     * one object until setAdRequestData replaces it.
     */
    private HashMap<String, Object> adRequestData = new HashMap<String, Object>();

    /**
     * Returns null until the site subclass has assigned instance. Every static helper that reads
     * preferences goes through it.
     */
    public static AppHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // On failure APP_VERSION_CODE keeps its value (0 at first start). An EULA accepted
            // then is stored as 0, so isEulaAgreed stays false.
            APP_VERSION_CODE = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
        }

        generalNetworkManager = NetworkManager.sharedInstance(this);
        // Pictures get a manager of their own, separate from the general manager's queue.
        imageNetworkManager = new NetworkManager(this, "Images", 3);
        // pictures give way to API requests
        imageNetworkManager.setQueuePriority(Thread.NORM_PRIORITY - 1);

        // Requests such as TranslateStringRequest read ClassifiedsApiConstants.getInstance(), so
        // this has to run before any request is built. Passing true also loads the saved API
        // credentials.
        setClassifiedsApiInstance(true);

        // The device configuration and tracking services are reached on the server of the settings.
        frontierLib = new FrontierLib(this);
        frontierLib.getDCSSettings().mEndpointUrl = "http://" + getServerAddress() + "/dcs";
        frontierLib.getMTSSettings().mEndpointUrl = "http://" + getServerAddress() + "/mts";
        // Tells the tracking library the application has started, after its endpoints are set.
        frontierLib.getStandardTracking().onApplicationCreate();
    }

    /**
     * Every settings accessor except getServerAddress goes through this file, so the keys below
     * share one namespace in it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void putString(String key, String value) {
        // commit writes to disk synchronously, so each setter blocks its caller until the value is
        // stored. Its result is ignored.
        getPrefs().edit().putString(key, value).commit();
    }

    private void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).commit();
    }

    /**
     * "host:port" of the server the app uses for the API, the device configuration and tracking
     * services and the web pages.
     */
    public static String getServerAddress() {
        // Static and read from the default shared preferences rather than getPrefs, so instance
        // must be set. A missing key gives the built-in default.
        return PreferenceManager.getDefaultSharedPreferences(instance).getString(SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS);
    }

    // NETWORK

    public NetworkManager getGeneralNetworkManager() {
        return generalNetworkManager;
    }

    public NetworkManager getImageNetworkManager() {
        return imageNetworkManager;
    }

    public FrontierLib getFrontierLib() {
        return frontierLib;
    }

    // SERVER, ANALYTICS AND DEVICE CONFIGURATION CHOICES

    /**
     * Name of the API server in AppConfig.getAvailableServerConfigurations().
     */
    public String getServerKey() {
        // Defaults to "Local". setClassifiedsApiInstance falls back to the config's first server
        // when the map has no entry for the saved key.
        return getPrefs().getString(Constants.SERVER_TYPE, "Local");
    }

    public void setServerKey(String serverKey) {
        putString(Constants.SERVER_TYPE, serverKey);
    }

    /**
     * Name of the tracking id in AppConfig.getAvailableGAConfigurations().
     */
    public String getGAKey() {
        return getPrefs().getString(Constants.GA_KEY, "Production");
    }

    public void setGAKey(String gaKey) {
        putString(Constants.GA_KEY, gaKey);
    }

    /**
     * The analytics tracking id of the chosen key.
     */
    public String getGA() {
        // Returns null when getGAKey names no entry in the map.
        return AppConfig.getInstance().getAvailableGAConfigurations().get(getGAKey());
    }

    /**
     * Name of the environment in AppConfig.getAvailableDcsConfigurations().
     */
    public String getDcsServerKey() {
        return getPrefs().getString(DCS_SERVER_KEY, "Production");
    }

    public void setDcsServerKey(String dcsServerKey) {
        putString(DCS_SERVER_KEY, dcsServerKey);
    }

    /**
     * Whether the chosen device configuration environment is the production one.
     */
    public boolean getEbayPlatformServerParam() {
        // Boolean.parseBoolean gives true only for "true" in any case. A key with no entry maps to
        // null, which parses as false.
        return Boolean.parseBoolean(AppConfig.getInstance().getAvailableDcsConfigurations().get(getDcsServerKey()));
    }

    public boolean getLogDcs() {
        return getPrefs().getBoolean(LOG_DCS, false);
    }

    public void setLogDcs(boolean logDcs) {
        putBoolean(LOG_DCS, logDcs);
    }

    /**
     * Logging of the tracking services (tracking events and geo tracking).
     */
    public boolean getLogStandardTracking() {
        return getPrefs().getBoolean(LOG_STANDARD_TRACKING, false);
    }

    /**
     * Stores under the standard tracking key, so getLogStandardTracking reads back what this sets.
     */
    public void setLogGeoTracking(boolean logGeoTracking) {
        putBoolean(LOG_STANDARD_TRACKING, logGeoTracking);
    }

    // PROXY

    public boolean getUseProxy() {
        return getPrefs().getBoolean(USE_PROXY, false);
    }

    public void setUseProxy(boolean useProxy) {
        putBoolean(USE_PROXY, useProxy);
    }

    public String getProxyHost() {
        // Empty until set. setClassifiedsApiInstance copies it into the API constants as is.
        return getPrefs().getString(PROXY_HOST, "");
    }

    public void setProxyHost(String proxyHost) {
        putString(PROXY_HOST, proxyHost);
    }

    public String getProxyPort() {
        // Kept as text. setClassifiedsApiInstance parses it and uses 0 when it is not a number,
        // e.g. "80a" gives 0 and "8888" gives 8888.
        return getPrefs().getString(PROXY_PORT, "");
    }

    public void setProxyPort(String proxyPort) {
        putString(PROXY_PORT, proxyPort);
    }

    // DEBUG FLAGS

    /**
     * True for a debuggable build.
     */
    public boolean getDebugFlag() {
        // Reads the installed package's debuggable flag, so it needs no stored setting.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * When set, device features (GPS, camera, phone, SMS) are offered even where the device
     * seems to lack them.
     */
    public boolean getDeviceFeaturesEnabled() {
        return getPrefs().getBoolean(DEVICE_FEATURES_ENABLED, false);
    }

    public void setDeviceFeaturesEnabled(boolean enabled) {
        putBoolean(DEVICE_FEATURES_ENABLED, enabled);
    }

    /**
     * When set, category, location and attribute id names are shown next to their names.
     */
    public boolean getShowInternalNames() {
        return getPrefs().getBoolean(SHOW_INTERNAL_NAMES, false);
    }

    public void setShowInternalNames(boolean show) {
        putBoolean(SHOW_INTERNAL_NAMES, show);
    }

    /**
     * Logs the current app settings.
     */
    public void showAppSettings() {
        // Writes only to the log at info level. The proxy shows as host:port only when it is on,
        // e.g. host "p" and port "8888" log "proxy p:8888"; otherwise it shows "off".
        Log.i(TAG, "server '" + getServerKey() + "' at " + getServerAddress()
                + ", GA '" + getGAKey() + "', DCS '" + getDcsServerKey() + "'"
                + ", log DCS " + getLogDcs() + ", log tracking " + getLogStandardTracking()
                + ", proxy " + (getUseProxy() ? getProxyHost() + ":" + getProxyPort() : "off")
                + ", device features " + getDeviceFeaturesEnabled()
                + ", internal names " + getShowInternalNames());
    }

    // IDENTITY

    /**
     * Machine id the API gave this device (for rate limiting); "" until it gives one.
     */
    public String getMachineId() {
        return getPrefs().getString(MACHINE_ID, "");
    }

    public void setMachineId(String machineId) {
        putString(MACHINE_ID, machineId);
    }

    /**
     * Falls back to "" when the package cannot be found, so the user agent and crash-report
     * version then carry an empty version.
     */
    private String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * e.g. "Classifieds/1.0 (Android 15; Google Pixel)".
     */
    public String getUserAgentString() {
        // Spaces are stripped from the app name so the product token is one word.
        return getString(R.string.app_name).replace(" ", "") + "/" + getVersionName()
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    public String getCrittercismAppId() {
        return CRITTERCISM_APP_ID;
    }

    public String getCrittercismAppVersion() {
        // Appends "." and the build only when BUILD_NUMBER is set. Version "2.1" with build "45"
        // gives "2.1.45", and with no build it gives just "2.1".
        return getVersionName() + (BUILD_NUMBER == null ? "" : "." + BUILD_NUMBER);
    }

    // SITE

    /**
     * Name of the app's country: the chosen country of a multi-country site, else the site's
     * country.
     */
    public String getCountryName() {
        String code = getPrefs().getString(Constants.PREFS_COUNTRY, "");
        String[] codes = getResources().getStringArray(R.array.CountryCodes);
        String[] names = getResources().getStringArray(R.array.CountryNames);
        // The loop stops at the shorter array, so codes without a name are ignored. The first
        // matching code wins, and its name at the same index is returned.
        for (int i = 0; i < codes.length && i < names.length; i++) {
            if (codes[i].equals(code)) {
                return names[i];
            }
        }
        // Reached when no code in the array matches the saved one.
        return AppConfig.getInstance().COUNTRY_NAME;
    }

    /**
     * Builds the site config again, so values read from the settings (server address) are
     * current.
     */
    public void resetAppConfig() {
        try {
            // Creates a new object of the current config's own class through its no-argument
            // constructor, so the subclass must have one. Reflection errors are rethrown as a
            // RuntimeException.
            AppConfig.setInstance(AppConfig.getInstance().getClass().newInstance());
        } catch (Exception e) {
            throw new RuntimeException("cannot rebuild " + AppConfig.getInstance().getClass().getName(), e);
        }
    }

    /**
     * Builds the config of the country saved in the preferences. This app has one site, so its
     * config is built again.
     */
    public void setAppConfigFromPrefs() {
        resetAppConfig();
    }

    /**
     * Makes the chosen server's API constants the current ones, with the proxy settings and the
     * API credentials from the crypto file.
     *
     * @param loadApiCredentials also select the saved API credentials (at start-up); callers that
     *                           change server or country clear them instead
     */
    public void setClassifiedsApiInstance(boolean loadApiCredentials) {
        // The map is keyed by server name, and getServerKey defaults to "Local".
        HashMap<String, ClassifiedsApiConstants> servers = AppConfig.getInstance().getAvailableServerConfigurations();
        ClassifiedsApiConstants api = servers.get(getServerKey());
        // If the map is empty, next() throws NoSuchElementException, so the config must offer at
        // least one server.
        if (api == null) {
            // a server key the config no longer offers: take its first server
            api = servers.values().iterator().next();
        }

        // The chosen object stays in the config's map, so these proxy values are changed there
        // too.
        api.useProxy = getUseProxy();
        api.proxyHost = getProxyHost();
        try {
            api.proxyPort = Integer.parseInt(getProxyPort());
        } catch (NumberFormatException e) {
            api.proxyPort = 0;
        }

        // Reads the credentials into the object before setInstance makes it current.
        api.readCryptoFile(this);
        ClassifiedsApiConstants.setInstance(api);

        if (loadApiCredentials) {
            UserManager.getInstance().loadApiCredentials();
        }
    }

    // HISTOGRAM

    /**
     * Ad count of a category in the current histogram, "0" when it has none.
     */
    public String getAdCountForCategory(String categoryId) {
        String count = Utils.getHistogram(categoryId);
        return count == null ? "0" : count;
    }

    /**
     * Sets the category histogram (category id to ad count); null clears it.
     */
    public void setCategoryHistogram(Hashtable<String, String> histogram) {
        Utils.setHistogram(histogram);
    }

    /**
     * Sets the category histogram of a location. When the reply has no count for the root
     * category, the root gets the sum of its top-level categories.
     */
    public void setCategoryHistogram(CategoryDBWorker categoryWorker, Hashtable<String, String> histogram, String locationId, String rootCategoryId) {
        // The new histogram replaces the old one before the root is checked, so the lookups below
        // read the new counts.
        Utils.setHistogram(histogram);
        histogramLocation = locationId;

        // A null histogram only clears the counts, and a root count sent by the server is kept as
        // is.
        if (histogram != null && Utils.getHistogram(rootCategoryId) == null) {
            int total = 0;
            Cursor cursor = categoryWorker.getTopLevelCategoryCursor();
            try {
                int idColumn = cursor.getColumnIndex("category_id");
                while (cursor.moveToNext()) {
                    String id = cursor.getString(idColumn);
                    String count = Utils.getHistogram(id);
                    // The root is skipped so it never counts into its own total, and categories
                    // without a count add nothing. For example, top-level counts "3", "5" and none
                    // give the root "8".
                    if (!rootCategoryId.equals(id) && count != null) {
                        try {
                            total += Integer.parseInt(count);
                        } catch (NumberFormatException e) {
                            // A count that is not a number is logged and left out, so one bad
                            // value does not void the total.
                            Log.w(TAG, "bad ad count '" + count + "' for category " + id);
                        }
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even when a lookup throws.
                cursor.close();
            }
            // Written even when no top-level category had a count, which gives the root "0".
            Utils.putHistogram(rootCategoryId, Integer.toString(total));
        }
    }

    public void setHistogramLocation(String locationId) {
        histogramLocation = locationId;
    }

    // SCREENS

    public TabHost getTabHost() {
        return tabHost;
    }

    /**
     * Data of the ad being posted, shared between the post steps.
     */
    public HashMap<String, Object> getAdRequestData() {
        return adRequestData;
    }

    /**
     * Replaces the shared map by reference, so later getAdRequestData calls return this object.
     */
    public void setAdRequestData(HashMap<String, Object> data) {
        adRequestData = data;
    }

    // EULA

    /**
     * App version code at which the EULA was last accepted, 0 if never.
     */
    public static int getLatestAcceptedEulaVersionCode() {
        // Static and goes through instance. The default 0 is below EULA_VERSION_CODE, so a fresh
        // install is never treated as agreed.
        return instance.getPrefs().getInt(Constants.EULA_AGREED_CODE, 0);
    }

    /**
     * Records that the EULA is accepted with this app version.
     */
    public static void setLatestAcceptedEulaVersionCode() {
        // Stores the running version code, not EULA_VERSION_CODE. With version code 5 it stores 5,
        // which passes isEulaAgreed while EULA_VERSION_CODE is 1.
        instance.getPrefs().edit().putInt(Constants.EULA_AGREED_CODE, APP_VERSION_CODE).commit();
    }

    public static boolean isEulaAgreed() {
        // Agreed when the stored code is at least EULA_VERSION_CODE: stored 0 with EULA 1 gives
        // false, and stored 3 gives true.
        return getLatestAcceptedEulaVersionCode() >= EULA_VERSION_CODE;
    }

    // COMSCORE

    /**
     * The site's audience is measured with comScore.
     */
    public static boolean isComscoreEnabled(Context context) {
        // Ignores the context and always returns true.
        return true;
    }

    // GOOGLE PLAY SERVICES

    /**
     * Checks Play services and keeps the result for the other helpers.
     */
    public static void initGooglePlayServices(Context context) {
        // Until this runs with a context, the other status helpers see the initial SUCCESS.
        googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Log.i(TAG, "Google Play services: " + getGooglePlayServicesStatusString());
    }

    public static int getGooglePlayServicesStatus() {
        return googlePlayServicesStatus;
    }

    /**
     * Readable name of the Play services status, e.g. "SUCCESS" or "SERVICE_MISSING".
     */
    public static String getGooglePlayServicesStatusString() {
        return GooglePlayServicesUtil.getErrorString(googlePlayServicesStatus);
    }

    public static boolean isGooglePlayServicesOk() {
        return googlePlayServicesStatus == ConnectionResult.SUCCESS;
    }

    /**
     * Whether the user can repair Play services (install, update or enable them).
     */
    public static boolean isGooglePlayStatusRecoverable() {
        return GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesStatus);
    }

    /**
     * The store that delivers an upgrade is there when Play services work or can be repaired.
     */
    public static boolean isGooglePlayServicesOkForUpgrade() {
        return isGooglePlayServicesOk() || isGooglePlayStatusRecoverable();
    }

    /**
     * The app needs Play services when the site requires them or uses the device location.
     */
    public static boolean needsGooglePlayServices() {
        // Reads the current AppConfig, so after resetAppConfig it reflects the rebuilt config.
        return AppConfig.getInstance().GOOGLE_PLAY_SERVICES_REQUIRED || AppConfig.getInstance().IS_GPS_ENABLED;
    }

    public static void showPlayServicesWarning(boolean show) {
        playServicesWarning = show;
    }

    public static boolean shouldShowPlayServicesWarning() {
        return playServicesWarning;
    }

    /**
     * Version name of the installed Play services, "" when not installed.
     */
    public static String getGooglePlayServicesVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Version code of the installed Play services, -1 when not installed.
     */
    public static int getGooglePlayServicesVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
