/*
 * Sends page views, events, social actions and foreground-time measurements to Google Analytics
 * through one lazily built tracker, and builds the ";"-separated label strings that go with them.
 * The tracker, its context, the activity counters and the timer values are all static, so they
 * outlive any one wrapper instance. Activities report their lifecycle here: resume and pause keep
 * the foreground count and timer, stop sends the elapsed time once nothing is in the foreground,
 * and destroying the last activity closes the tracker and clears the singleton. Each send first
 * writes general custom dimensions, plus ad, search or Play Services ones, onto the tracker.
 */
package com.ebay.app.util.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.model.Ad;
import com.ebay.app.model.PostAdData;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Date;

public class GoogleAnalyticsWrapper {
    private final static String TAG = GoogleAnalyticsWrapper.class.getSimpleName();

    /**
     * The tracker stays null when analytics is disabled in AppConfig, and every send method checks
     * it, so calls then do nothing.
     */
    private static GoogleAnalytics ga = null;
    private static Tracker tracker = null;
    private static GoogleAnalyticsWrapper instance = null;
    /**
     * Kept so resetInstance can rebuild the singleton without a caller passing a context; the
     * network and orientation dimensions also read from it.
     */
    private static Context _context = null;
    private static String recentPageViewName;
    private static boolean timerStarted = false;   // current activity timer status
    /**
     * Stored in whole seconds (milliseconds divided by 1000), as are stopTime and activeTime, so
     * the reported active time is in seconds.
     */
    private static long startTime;   // startTime for current activity
    private static long activeTime;   // length of current activity

    /**
     * Activities created but not yet destroyed; reaching zero or below in activityDestroyed closes
     * the tracker.
     */
    private static int existingActivities = 0;

    /**
     * Activities currently resumed; the active-time event is sent only when this is zero or below.
     */
    private static int foregroundActivities = 0;

    // PRIVATE constructor
    private GoogleAnalyticsWrapper(Context context) {
        _context = context;
        AppConfig appConfig = AppConfig.getInstance();

        // The tracker == null check keeps an open tracker from being set up twice; stopGA nulls it
        // so the next construction builds a fresh one.
        if (appConfig.IS_GOOGLE_ANALYTICS_ENABLED && tracker == null) {
            // init GA
            GAServiceManager.getInstance().setDispatchPeriod(appConfig.GOOGLE_ANALYTICS_DISPATCH_TIME);

            ga = GoogleAnalytics.getInstance(context);
            if (AppHelper.getInstance().getDebugFlag())
                ga.setDebug(true);
            // The tracking ID comes from AppHelper; IP anonymizing and a new session are set on
            // every newly built tracker.
            tracker = ga.getTracker(AppHelper.getInstance().getGA());
            tracker.setAnonymizeIp(true);
            tracker.setStartSession(true);

        }
    }

    // PUBLIC singleton accessor
    public static GoogleAnalyticsWrapper getInstance(Context context) {
        if (GoogleAnalyticsWrapper.instance == null) {

            // The context is used only on the first call, or after stopGA has cleared the
            // instance.
            GoogleAnalyticsWrapper.instance = new GoogleAnalyticsWrapper(context);
        }
        return GoogleAnalyticsWrapper.instance;
    }

    // Destroy and recreate the singleton with the stored context
    public static void resetInstance() {
        if (GoogleAnalyticsWrapper.instance != null) {
            // stopGA closes the tracker and nulls it, so the constructor below opens a new one. If
            // the tracker was already null, a new instance is still made with the stored context.
            GoogleAnalyticsWrapper.instance.stopGA();
            GoogleAnalyticsWrapper.instance = new GoogleAnalyticsWrapper(_context);
        }
    }

    /***************************************************
     * Activity lifecycle tracking
     */
    public void activityCreated() {
        existingActivities++;
    }


    public void activityDestroyed() {

        existingActivities--;

        if (existingActivities <= 0) {
            // This also clears the singleton, so the next getInstance builds a new wrapper and
            // tracker.
            stopGA();

        }

    }

    public void activityResumed() {
        foregroundActivities++;

        // The timer keeps running while the app switches activities. Android pauses activity A,
        // resumes B, then stops A, so B's resume sees timerStarted still true and A's stop sees a
        // count of 1 and sends nothing.
        if (! timerStarted)
            startActiveTimer();
    }
    public void activityPaused() {
        foregroundActivities--;

        // Recomputed on every pause, so when the last activity stops, activeTime covers the time
        // from the first resume to the latest pause.
        measureActiveTime();
    }
    public void activityStopped(String screenName) {

        if (noForegroundActivities()){
            // Worked example: resumed at second 1000 and paused at 1045 gives the label "45", sent
            // with the screen name as both page name and category, action "ActiveTime" and value
            // 0.
            eventTracker(screenName, null, null, screenName, "ActiveTime", Long.toString(getActiveTimerValue()), 0);

            // Clearing timerStarted makes the next activityResumed start a new timer.
            startTime = 0L;
            timerStarted = false;
        }
    }

    public boolean noForegroundActivities() {
        return (foregroundActivities <= 0);
    }

    public void stopGA() {
        if (tracker != null) {
            tracker.close();
            tracker = null;
            GoogleAnalyticsWrapper.instance = null;

        }
    }

    /***************************************************
     * Tracker function wrappers
     ***************************************************/
    public void pageViewTracker(String pageName) {
        pageViewTracker(pageName, null, null);
    }

    public void pageViewTracker(String pageName, GaAdCustomDimensions adDims) {
        pageViewTracker(pageName, adDims, null);
    }

    public void pageViewTracker(String pageName, GaSearchCustomDimensions searchDims) {
        pageViewTracker(pageName, null, searchDims);
    }

    public void setGeneralCustomDimensions (String pageName) {
        // General Custom Dims

        _setCustomDimension(60, Build.MODEL);
        // Build.VERSION.SDK is a String, so it is parsed before mapping; levels outside 3 to 19
        // report "Unknown".
        _setCustomDimension(61, osVersionFromApiLevel(Integer.parseInt(Build.VERSION.SDK)));

        // Check for mobile and wifi network
        boolean isMobile = false;
        boolean isWifi = false;

        ConnectivityManager cm = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
            isMobile = true;

        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
            isWifi = true;

        _setCustomDimension(1, pageName);
        _setCustomDimension(23, (UserManager.getInstance().isLoggedIn() ? "Yes" : "No"));
        // Mobile data wins when both mobile and Wi-Fi report CONNECTED; "None" covers missing
        // network info as well as disconnected states.
        if (isMobile)
            _setCustomDimension(64, "Network");
        else if (isWifi)
            _setCustomDimension(64, "Wifi");
        else
            _setCustomDimension(64, "None");

        String orientation = (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "L" : "P");
        _setCustomDimension(65, orientation);

    }

    public void setCustomDimensions (String pageName, GaAdCustomDimensions adDims) {
        setGeneralCustomDimensions(pageName);

        // The ad fields are Strings; null or empty ones are skipped by _setCustomDimension.
        _setCustomDimension(10, adDims.categoryId);
        _setCustomDimension(12, adDims.locationId);
        _setCustomDimension(30, adDims.adId);
        // The price value is sent only for fixed-price ads; the price type itself is always
        // attempted.
        if (adDims.priceType != null &&  adDims.priceType.equals("SPECIFIED_AMOUNT"))
                _setCustomDimension(31, adDims.priceValue);
        _setCustomDimension(32, adDims.priceType);
        _setCustomDimension(33, adDims.pictureCount);
        _setCustomDimension(34, adDims.adType);
        // adAge must not be null here, since equals is called on it; an age of "0" is left out.
        if (! adDims.adAge.equals("0"))
            _setCustomDimension(35, adDims.adAge);
    }

    public void setCustomDimensions (String pageName, GaSearchCustomDimensions searchDims) {
        setGeneralCustomDimensions(pageName);

        _setCustomDimension(10, searchDims.categoryId);
        _setCustomDimension(12, searchDims.locationId);
        _setCustomDimension(40, searchDims.keywords);
        _setCustomDimension (41, searchDims.pageNumber);

        _setCustomDimension (42, searchDims.adsPerPage );
        _setCustomDimension (43, searchDims.totalAds );
        _setCustomDimension (44, searchDims.distance);

        _setCustomDimension (47, searchDims.sortType);
    }

    public void setCustomDimensions (String pageName, GaPlayServicesCustomDimensions gpDims) {
        setGeneralCustomDimensions(pageName);

        _setCustomDimension (1000, gpDims.versionName);
        _setCustomDimension (1001, Integer.toString(gpDims.versionCode));
        // This check repeats the empty-string filter that _setCustomDimension already applies.
        if (gpDims.reasonCode != null && gpDims.reasonCode.length() > 0)
            _setCustomDimension (1002, gpDims.reasonCode);
    }

    /**
     * Null and empty values are dropped without error. The tracker must be non-null;
     * pageViewTracker and eventTracker check this before calling here.
     */
    private void _setCustomDimension (int dimensionId, String value) {
        if (value != null &&  !value.equals("")) {
            tracker.setCustomDimension(dimensionId, value);
            if (AppHelper.getInstance().getDebugFlag())
                Log.i(TAG, "   custom dim: " + dimensionId + " ---> " + value);
        }
    }


    public void pageViewTracker(String pageName, GaAdCustomDimensions adDims, GaSearchCustomDimensions searchDims) {

        if (tracker != null) {
            if (AppHelper.getInstance().getDebugFlag())
                Log.i(TAG, "pageViewTracker - page: '" + pageName + "'");

            // Stored before sending, so getRecentPageViewName reflects the latest page even on
            // builds without a tracker but only when the tracker exists, since this is inside the
            // null check.
            setRecentPageViewName(pageName);

            // Ad dimensions win when both ad and search dimensions are passed.
            if (adDims != null)
                setCustomDimensions(pageName, adDims);
            else if (searchDims != null)
                setCustomDimensions(pageName, searchDims);
            else
                setGeneralCustomDimensions(pageName);

            tracker.sendView(pageName);

            // In debug builds this sends queued hits at once instead of waiting for the configured
            // dispatch period.
            if (AppHelper.getInstance().getDebugFlag())
                GAServiceManager.getInstance().dispatch();
        }
    }

    public void eventTracker(String category, String action, String label, long value) {
        // With a null page name, custom dimension 1 is skipped by the null filter, while the other
        // general dimensions are still set.
        eventTracker (null, null, null, category, action, label, value);
    }

    public void eventTracker(String pageName, GaAdCustomDimensions adDims, GaSearchCustomDimensions searchDims,
                             String category, String action, String label, long value) {

        if (tracker != null) {
            if (AppHelper.getInstance().getDebugFlag()) {
                Log.i(TAG, "eventTracker - action '" + action + "'");
                Log.i(TAG, "   category: '" + category + "'");

                if (label != null)
                    Log.i(TAG, "   label: '" + label + "'");
                if (value != 0)
                    Log.i(TAG, "   value: " + value);
            }

            // A null label is sent as an empty string; value 0 is sent as is, and is only left out
            // of the debug log.
            if (label == null)
                label = "";

            if (adDims != null) 
                setCustomDimensions (pageName, adDims);
            else if (searchDims != null)
                setCustomDimensions (pageName, searchDims);
            else
                setGeneralCustomDimensions(pageName);

            tracker.sendEvent(category, action, label, value);

            if (AppHelper.getInstance().getDebugFlag())
                GAServiceManager.getInstance().dispatch();
        }

    }

    public void socialTracker(String network, String action, String label) {
        // Unlike page views and events, this logs when there is no tracker, sets no custom
        // dimensions and never forces a dispatch.
        if (tracker == null) {
            Log.i(TAG, "socialTracker: tracker is null");
        } else {
            if (AppHelper.getInstance().getDebugFlag()) {
                Log.i(TAG, "socialTracker - network: '" + network + "' ");
                Log.i(TAG, "   action: '" + action + "' ");
                if (label != null)
                    Log.i(TAG, "   label: '" + label + "' ");
            }

            if (label == null)
                label = "";

            tracker.sendSocial(network, action, label);
        }
    }


    /***************************************************
     * Utilities
     ***************************************************/
    public static String makeGAStandardLabelValues() {
        // get defaults

        String catId;
        String locId;

        SearchDBWorker searchWorker = new SearchDBWorker();

        // Falls back to the root category and location when the most recent search has none; the
        // worker is closed before the label is built.
        SearchParameters searchParams = searchWorker.getMostRecent();

        if (searchParams.categoryId == null)
            catId = CategoryDBWorker.rootCategoryId;
        else
            catId = searchParams.categoryId;

        if (searchParams.locationId == null)
            locId = LocationDBWorker.rootLocationId;
        else
            locId = searchParams.locationId;
        
        searchWorker.close();

        return makeGAStandardLabelValues(catId, locId, null);
    }


    /**
     * Builds a ";"-separated label of the given category, location and ad IDs.
     */
    public static String makeGAStandardLabelValues(String categoryId, String locationId, String adId) {

        String labels = "";
        // Worked example: ("5", "10", null) gives "catID=5;locID=10;". Any non-null ID produces a
        // trailing ";", and all-null input returns "".
        if (categoryId == null && locationId == null && adId == null)
            return labels;

        if (categoryId != null) {
            labels += (labels.equals("") ? "" : ";");
            labels += "catID=" + categoryId;
        }

        if (locationId != null) {
            labels += (labels.equals("") ? "" : ";");
            labels += "locID=" + locationId;
        }

        if (adId != null) {
            labels += (labels.equals("") ? "" : ";");
            labels += "adID=" + adId;
        }

        labels += (labels.equals("") ? "" : ";");

        return labels;
    }

    public static String makeGAStandardLabelValues(Ad ad) {
        return makeGAStandardLabelValues(ad.getCategoryId(), ad.getLocationId(), ad.getId());
    }


    public static String makeGAStandardLabelValues(PostAdData postData) {
        // The location is read from the post data under the key "PostAdLocationId", not from a
        // dedicated getter.
        return makeGAStandardLabelValues(postData.getCatId(), postData.get("PostAdLocationId"), postData.getID());
    }

    /**************************************************
     * Google Play Services labels
     */
    public static String makeGAPlayServicesLabelValues (Context context) {
        String versionName = AppHelper.getGooglePlayServicesVersionName(context);
        int versionCode = AppHelper.getGooglePlayServicesVersionCode(context);
        String isAvailable = AppHelper.getGooglePlayServicesStatusString();

        // Unlike the standard labels, this string has no trailing ";" and always includes all
        // three fields, even when a value is null.
        String label = "versionName=" + versionName + ";versionCode=" + versionCode + ";status=" + isAvailable;

        return label;
    }

    /***************************************************
     * Getters/Setters
     ***************************************************/
    public String getRecentPageViewName() {
        return recentPageViewName;
    }

    public void setRecentPageViewName(String pageViewName) {
        // The field is static, so the last page name survives resetInstance and stopGA.
        GoogleAnalyticsWrapper.recentPageViewName = pageViewName;
    }

    public void startActiveTimer() {
        Date now = new Date();

        startTime = now.getTime() / 1000;
        timerStarted = true;
    }
    public void measureActiveTime() {
        Date now = new Date();

        long stopTime = now.getTime() / 1000;

        // If measured before any startActiveTimer, startTime is 0 or left over from an earlier
        // run, and the result is based on that value.
        activeTime = stopTime - GoogleAnalyticsWrapper.startTime;
    }
    public long getActiveTimerValue() {
        return activeTime;
    }

    /**
     * Maps an API level to a release name for dimension 61; for example 18 gives "Android 4.3" and
     * 21 gives "Unknown".
     */
    public String osVersionFromApiLevel(int level) {
        String version;
        switch (level) {
            case 3:
                version = "Android 1.5";
                break;
            case 4:
                version = "Android 1.6";
                break;
            case 5:
                version = "Android 2.0";
                break;
            case 6:
                version = "Android 2.0.1";
                break;
            case 7:
                version = "Android 2.1.x";
                break;
            case 8:
                version = "Android 2.2.x";
                break;
            case 9:
                version = "Android 2.3.2, 2.3.1, 2.3";
                break;
            case 10:
                version = "Android 2.3.4, 2.3.3";
                break;
            case 11:
                version = "Android 3.0.x";
                break;
            case 12:
                version = "Android 3.1.x";
                break;
            case 13:
                version = "Android 3.2";
                break;
            case 14:
                version = "Android 4.0, 4.0.1, 4.0.2";
                break;
            case 15:
                version = "Android 4.0.3, 4.0.4";
                break;
            case 16:
                version = "Android 4.1, 4.1.1";
                break;
            case 17:
                version = "Android 4.2, 4.2.2";
                break;
            case 18:
                version = "Android 4.3";
                break;
            case 19:
                version = "Android 4.4";
                break;

            default:
                version = "Unknown";
                break;
        }

        return version;
    }

    /**
     * Numbers the features from 1 in list order; for example [A, B] gives "ftr1=A;ftr2=B;". An
     * empty list gives "", and a null list throws NullPointerException in the loop.
     */
    public static String makeFeaturesLabelFromFeaturesInOrder (ArrayList<PurchasableFeature> featuresInOrder) {
        String label = "";
        int num = 1;

        for (PurchasableFeature feature : featuresInOrder) {
            label += "ftr" + num++ + "=" + feature.getName() + ";";
        }
        return (label);
    }

    /**
     * Walks the full order but numbers only features found in purchasedFeatures (by equals); for
     * example order [A, B, C] with purchased [C, A] gives "ftr1=A;ftr2=C;". A null purchased list
     * gives "".
     */
    public static String makeFeaturesLabelFromOrder (ArrayList<PurchasableFeature> order, ArrayList<PurchasableFeature> purchasedFeatures) {
        String label = "";
        int num = 1;

        for (PurchasableFeature feature : order) {
            if (purchasedFeatures != null && feature != null && purchasedFeatures.contains(feature))
                label += "ftr" + num++ + "=" + feature.getName() + ";";
        }
        return (label);
    }
}
