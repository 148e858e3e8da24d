/*
 * Persists app-wide UI state and feature or developer flags as single entries in the private
 * "EbayPrefs" shared preferences file. Each public pair of methods maps one constant key onto the
 * private saveState, getState or getBoolState helpers, which fetch the file afresh through
 * AppHelper's singleton on every call and commit each write synchronously. String getters fall
 * back to null and boolean getters to false, except the log API flag, which falls back to the
 * app's debug flag.
 */
package com.ebay.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class StateUtils {
    /**
     * These string values are the keys actually stored, so changing one leaves previously saved
     * values unreachable under the new key.
     */
    private static final String browseCategoryId = "browseCategoryId";
    private static final String searchCategoryId = "searchCategoryId";
    private static final String searchLocationId = "searchLocationId";
    private static final String searchLocationIdInitialized = "searchLocationIdInitialized";
    private static final String postAdCategoryId = "postAdCategoryId";
    private static final String postAdLocationId = "postAdLocationId";
    // Feature toggle, whether to show share or not
    private static final String shareFeature = "shareFeature";
    // Feature toggle, whether to enable or disable the drawer feature
    private static final String drawerFeature = "drawerFeature";
    // Developer flag, whether to use placeholders for dfp ads
    private static final String dfpPlaceholder = "dfpPlaceholder";
    private static final String adSenseDfpDebug = "adMobDfpDebug";
    private static final String googlePlayCheck = "googlePlayCheck";
    private static final String recentSearchUrl = "recentSearchUrl";
    private static final String logApiCheck = "logApiCheck";

    public static void saveBrowseCategoryId(String categoryId) {
        saveState(browseCategoryId, categoryId);
    }

    public static String getSavedBrowseCategoryId() {
        // Returns null when nothing was saved or the id was last saved as null.
        return getState(browseCategoryId, null);
    }

    public static void saveSearchCategoryId(String categoryId) {
        saveState(searchCategoryId, categoryId);
    }

    public static String getSavedSearchCategoryId() {
        return getState(searchCategoryId, null);
    }

    public static void saveSearchLocationId(String locationId) {
        saveState(searchLocationId, locationId);
    }

    public static String getSavedSearchLocationId() {
        return getState(searchLocationId, null);
    }

    /**
     * Only ever sets true; no method here clears the flag, so getSearchLocationIdInitialized
     * reports false just until the first call.
     */
    public static void setSearchLocationIdInitialized() {
        saveState(searchLocationIdInitialized, true);
    }

    public static boolean getSearchLocationIdInitialized() {
        return getBoolState(searchLocationIdInitialized, false);
    }

    public static void savePostAdCategoryId(String categoryId) {
        saveState(postAdCategoryId, categoryId);
    }

    public static String getSavedPostAdCategoryId() {
        return getState(postAdCategoryId, null);
    }

    public static void savePostAdLocationId(String locationId) {
        saveState(postAdLocationId, locationId);
    }

    public static String getSavedPostAdLocationId() {
        return getState(postAdLocationId, null);
    }

    public static void saveShareFeature(boolean isShown){
        saveState(shareFeature, isShown);
    }

    public static boolean getSavedShareFeature(){
        return getBoolState(shareFeature, false);
    }

    public static void saveUseDfpPlaceholders(boolean flag){
        saveState(dfpPlaceholder, flag);
    }

    public static boolean getUseDfpPlaceholders(){
        return getBoolState(dfpPlaceholder, false);
    }
    public static void saveAdSenseDfpDebugFlag(boolean flag){
        saveState(adSenseDfpDebug, flag);
    }

    public static boolean getAdSenseDfpDebugFlag(){
        return getBoolState(adSenseDfpDebug, false);
    }

    public static void saveGooglePlayCheckFlag(boolean flag){
        saveState(googlePlayCheck, flag);
    }

    public static boolean getGooglePlayCheckFlag(){
        return getBoolState(googlePlayCheck, false);
    }

    public static void saveLogApiFlag(boolean flag){
        saveState(logApiCheck, flag);
    }

    public static boolean getLogApiFlag(){
        // With no stored value, the result follows whatever AppHelper's getDebugFlag returns,
        // until a value is explicitly saved.
        return getBoolState(logApiCheck, AppHelper.getInstance().getDebugFlag());
    }

    public static void saveRecentSearchUrl(String url){
        saveState(recentSearchUrl, url);
    }

    public static String getRecentSearchUrl(){
        return getState(recentSearchUrl, null);
    }

    private static void saveState(String name, String value) {
        SharedPreferences settings = AppHelper.getInstance().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // A null value deletes the key rather than storing null, so a later getter returns its
        // default, which is null for every string getter here.
        if (value == null) {
            ed.remove(name);
        } else {
            ed.putString(name, value);
        }
        // commit writes to disk synchronously on the calling thread; its success result is
        // ignored.
        ed.commit();
    }

    /**
     * Booleans have no removal path; once saved, a flag keeps its value until overwritten.
     */
    private static void saveState(String name, boolean value) {
        SharedPreferences settings = AppHelper.getInstance().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean(name, value);
        ed.commit();
    }

    /**
     * Reading a key that holds a boolean throws ClassCastException, so string and boolean keys
     * must stay distinct.
     */
    private static String getState(String name, String defaultValue) {
        SharedPreferences settings = AppHelper.getInstance().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
        return settings.getString(name, defaultValue);
    }

    /**
     * Falls back to defaultValue only when the key is absent; a stored false is returned as false.
     */
    private static boolean getBoolState(String name, boolean defaultValue) {
        SharedPreferences settings = AppHelper.getInstance().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
        return settings.getBoolean(name, defaultValue);
    }
}
