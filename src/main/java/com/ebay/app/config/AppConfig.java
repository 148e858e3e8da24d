/*
 * Keeps every site switch and value as public, mutable instance fields of one process-wide object,
 * so any code holding the config can read or change them directly. Field initialisers run before a
 * subclass constructor body, which is why a site's assignments there override these defaults.
 * Abstract methods make each site supply locale, server, analytics, payment and phone-validation
 * data, while the other methods return neutral defaults a site may override. The static price-type
 * helpers test bits of a mask, and the sponsored-ad getters ignore the fields and ask DcsHelper on
 * every call.
 */
package com.ebay.app.config;

import com.ebay.app.R;
import com.ebay.app.fragments.postad.PostAdAttributesFragment;
import com.ebay.app.fragments.postad.PostAdDescriptionAndPicturesFragment;
import com.ebay.app.fragments.postad.PostAdPosterInfoFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.fragments.postad.PostAdPriceAndTypeFragment;
import com.ebay.app.fragments.postad.PostAdStepOneFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.purchases.CreditCardDisplayInfo;
import com.ebay.app.model.purchases.SupportedFeature;
import com.ebay.app.networking.api.ClassifiedsApiConstants;
import com.ebay.app.util.dcs.DcsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * AppConfig is the abstract site configuration.
 * A site provides its values in a class that extends AppConfig
 * and registers it through AppConfig.setInstance.
 * The fields hold the defaults shared by all sites; a site assigns its own values in its constructor.
 */
public abstract class AppConfig {
      /**
       * There is one process-wide instance, and it is null until setInstance runs. The application
       * registers it before anything reads the config.
       */
      private static AppConfig instance = null;
      /**
       * No null or duplicate check: the last call wins for every later getInstance, while
       * references fetched earlier keep pointing at the old object.
       */
      public static void setInstance(AppConfig config) { instance = config; }
      /**
       * Returns null before setInstance has run, so an early caller fails with a
       * NullPointerException on its first field access.
       */
      public static AppConfig getInstance() { return instance; }

      /**
       * A price type mask holds AttributeData.PRICE_TYPE_* bits; one without any of them supports
       * no price type.
       */
      public static boolean supportsPriceTypeAmount(int mask) { return (mask & AttributeData.PRICE_TYPE_AMOUNT) != 0; }
      /**
       * Each test is one AND with one bit, so a mask holding only the FREE bit passes this check
       * and fails supportsPriceTypeAmount.
       */
      public static boolean supportsPriceTypeFree(int mask) { return (mask & AttributeData.PRICE_TYPE_FREE) != 0; }
      public static boolean supportsPriceTypeContact(int mask) { return (mask & AttributeData.PRICE_TYPE_CONTACT) != 0; }
      public static boolean supportsPriceTypeSwap(int mask) { return (mask & AttributeData.PRICE_TYPE_SWAP) != 0; }
      /**
       * Tests all type bits at once: a mask of 0 gives true here and false in every single-type
       * check above.
       */
      public static boolean supportsPriceTypeNone(int mask) { return (mask & AttributeData.PRICE_TYPE_ALL) == 0; }

      // Databases
      /**
       * user_version of the category and location databases, bundled (raw) or built.
       */
      public int DATABASE_VERSION = 1;
      /**
       * Default eTags of the bundled category and location databases, by locale and then by table
       * ("category_details", "location_details"). Null means no bundled data: "0" is sent.
       */
      public HashMap<String, HashMap<String, String>> ETAG_DETAILS = null;

      // Site
      public String COUNTRY_NAME = null;
      public String MAIN_SITE_NAME = null;
      /**
       * Name shown for the root location in results; empty shows its name from the database.
       */
      public String DEFAULT_ROOT_LOCATION_NAME = "";
      public String DISTANCE_UNIT = null;
      public boolean SUPPORTS_MULTI_COUNTRY = false;
      public boolean CHOOSE_MULTI_COUNTRY = false;

      // Dates and numbers
      public String API_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
      /**
       * Date-only, while API_DATETIME_FORMAT above also carries milliseconds (SSS) and a numeric
       * zone offset (Z, e.g. +0100), in SimpleDateFormat syntax.
       */
      public String POST_API_DATETIME_FORMAT = "yyyy-MM-dd";
      public String DATE_FORMAT = "dd/MM/yyyy";
      public String DATETIME_FORMAT = "dd/MM/yyyy HH:mm";
      /**
       * Suffixes of shortened prices; TEN_THOUSAND is used by sites counting in ten thousands.
       */
      public String TEN_THOUSAND = null;
      public String MILLION = "M";
      public String BILLION = "B";
      public boolean SHOW_FRACTIONAL_PRICE = false;

      // Categories and locations
      public String CATEGORY_PARENT_ROOT = "0";
      /**
       * Category and location ids are strings; both parent roots and DEFAULT_LOCATION_ID start as
       * the same "0", so a site that changes one root id also has to set the fields that depend on
       * it.
       */
      public String LOCATIONS_PARENT_ROOT = "0";
      public String DEFAULT_LOCATION_ID = "0";
      public boolean CREATE_ROOT_CATEGORY = false;
      public boolean CREATE_ROOT_LOCATION = false;
      public boolean SUPPORTS_FREE_CATEGORY = false;
      public boolean USE_API_CATEGORY_ORDER = false;
      public boolean USE_API_LOCATION_ORDER = false;
      public boolean SORT_CATEGORIES = false;
      public boolean SINGLE_LOCATION_DOWNLOAD = true;
      public boolean CHECK_LOCATION_ID = false;
      public boolean REQUIRE_LOCATION_CHOICE = true;
      public boolean ONLY_SHOW_L2_FOR_GEO = false;
      public boolean AUTO_SELECT_NEAREST_LOCATION = false;
      public boolean IS_GPS_ENABLED = true;
      /**
       * Minimum node level of a location that can be chosen; the root is level 0.
       */
      public int LOCATIONS_BROWSE_LIMIT = 0;
      public int MAX_LOCATION_PATH_LEN = 20;
      public HashMap<String, String> REGION_OVERRIDE = null;
      /**
       * All three lists stay null until a site assigns an array, so readers have to handle null.
       */
      public String[] categoryBlacklist = null;
      public String[] locationBlacklist = null;
      public String[] postCategoryBlacklist = null;

      // Search and results
      public int ADS_PER_PAGE = 20;
      public boolean SUPPORTS_HISTOGRAM = true;
      public boolean USE_ALT_HISTOGRAM_VIEW = false;
      public boolean SUPPORTS_DISTANCE = false;
      public boolean USE_SEARCH_DISTANCE_LIST = false;
      public boolean SUPPORTS_PRICE_RANGE = true;
      public boolean SUPPORTS_NEGOTIABLE_PRICE_RANGE = false;
      public boolean SUPPORTS_KEYWORD_SUGGESTIONS = false;
      public boolean SUPPORTS_KEYWORD_SUGGESTION_CATEGORY = false;
      public int KEYWORD_SUGGESTION_LIMIT = 10;
      public boolean START_SEARCH_ON_SUGGESTION_SELECT = false;
      public boolean SUPPORTS_PHONE_NUMBER_VALIDATION = false;
      public boolean SUPPORTS_RECENT_SEARCHES = true;
      /**
       * Held as a String, unlike the int MAX_SAVED_SEARCHES below, so it must be parsed before it
       * is used as a number.
       */
      public String RECENT_SEARCH_COUNT = "10";
      public boolean SUPPORTS_SAVED_SEARCHES = true;
      public int MAX_SAVED_SEARCHES = 10;
      public boolean CLEAR_STACK_ON_REFINE = false;
      public boolean RESET_SEARCH = false;
      public boolean OMIT_CATEGORY_WHEN_ROOT = false;
      public boolean OMIT_LOCATION_WHEN_ROOT = false;
      public boolean SUPPORTS_TOP_ADS = false;
      public boolean FORCE_PICTURES_IN_GRID = false;
      public boolean SHOW_TITLES_IN_GRID = true;
      public boolean LOCATION_BREADCRUMB_SRP_LOGO_BAR = false;
      public boolean USE_LOCATION_ID_FOR_NAME_FALLBACK = false;

      // Pictures: the link rels of an ad picture
      public String AD_LIST_PICTURE_REL = "thumbnail";
      /**
       * Same value as AD_DETAILS_PICTURE_REL by default, but a separate field: a site changing one
       * does not change the other.
       */
      public String NORMAL = "normal";
      public String AD_DETAILS_PICTURE_REL = "normal";
      public String AD_ZOOM_PICTURE_REL = "large";
      public boolean STRIP_PHOTO_RELS = false;

      // Ad details
      public boolean IS_PRICE_FIRST = false;
      public boolean SHOW_AD_TYPE = false;
      public boolean SHOW_AD_FEATURES = false;
      public boolean USE_DIAGONAL_BANNER_FOR_TOPAD = false;
      public boolean IGNORE_FEATURE_ACTIVE_DISPLAY = false;
      public boolean SUPPORTS_POSTERS_ADS = false;
      public boolean REQUIRES_INCREMENT_AD_VISIT_COUNT = false;
      public boolean REQUIRE_PHYSICAL_LOCATION_IN_POST = false;
      public boolean SUPPORTS_CALL_SELLER = true;
      public boolean SUPPORTS_SMS_SELLER = true;
      public boolean SUPPORTS_RATE_LIMIT_REQUEST = false;
      public String PHONE_VIEWED_EVENT = null;
      /**
       * Language codes sent with the translation request; all three translation fields stay null
       * until a site sets them.
       */
      public String GOOGLE_TRANSLATE_SOURCE_LANG = null;
      public String GOOGLE_TRANSLATE_TARGET_LANG = null;
      /**
       * Translation service (Google Translate v2 REST shape) of the debug-mode tap-to-translate.
       */
      public String GOOGLE_TRANSLATE_URL = null;

      // Contact the poster
      public boolean SUPPORTS_REPLY_TEMPLATE = false;
      public boolean SUPPORTS_SEND_COPY_TO_ME = false;
      public boolean USE_REPLY_TO_AD_CONVERSATION = false;
      public boolean REPLY_NAME_REQUIRED = false;
      public boolean REQUIRE_NAME_PHONE_IN_DEALER_AD_REPLY = false;
      /**
       * Read only when REQUIRE_NAME_PHONE_IN_DEALER_AD_REPLY is set.
       */
      public ArrayList<String> namePhoneCategories = new ArrayList<String>();
      public String listingTypeAttribute = null;
      public String listingTypeDealer = null;

      // Watchlist
      public boolean SUPPORTS_SERVER_WATCHLIST = false;
      public boolean SERVER_WATCHLIST_ONLY = false;
      public boolean MIGRATE_CLIENT_WATCHLIST = false;
      public boolean AUTO_MIGRATE_CLIENT_WATCHLIST = false;
      public int MAX_SERVER_SIDE_WATCHLIST_SIZE = 100;

      // Account
      public boolean DEFAULT_REMEMBER_ME_STATE = false;
      public boolean CONFIRM_LOGOUT = true;
      public String LOGIN_URL = null;
      public String REGISTRATION_URL = null;
      public String REGISTRATION_SUCCESS_POSTFIX = null;
      public String REGISTER_USER_LINK = null;
      public String REGISTER_USER_LINK_FR = null;
      public String FORGOT_PASSWORD_LINK = null;
      public String FORGOT_PASSWORD_LINK_FR = null;

      // Post an ad
      /**
       * The post steps in their order, for the "step n of m" titles.
       */
      public Class<?>[] postAdSeries = {
                  PostAdStepOneFragment.class,
                  PostAdPriceAndTypeFragment.class,
                  PostAdAttributesFragment.class,
                  PostAdDescriptionAndPicturesFragment.class,
                  PostAdPosterInfoFragment.class,
                  PostAdPreviewFragment.class
      };
      public int POST_AD_MAXIMUM_PICTURES = 8;
      public boolean SUPPORTS_MIN_MAX_TITLE_LENGTH = false;
      public boolean SUPPORTS_MIN_MAX_DESCRIPTION_LENGTH = false;
      /**
       * Title and description bounds start from the shared Constants values, except
       * MAXIMUM_DESCRIPTION_LENGTH, which is set directly here.
       */
      public int MINIMUM_TITLE_LENGTH = Constants.MINIMUM_TITLE_LENGTH;
      public int MAXIMUM_TITLE_LENGTH = Constants.MAXIMUM_TITLE_LENGTH;
      public int MINIMUM_DESCRIPTION_LENGTH = Constants.MINIMUM_DESCRIPTION_LENGTH;
      public int MAXIMUM_DESCRIPTION_LENGTH = 4096;
      public boolean SHOW_POST_AD_FIELD_LENGTH_HINTS = false;
      public boolean SHOW_BIPOLAR_EDITTEXT_HINTS = false;
      public boolean COUNT_WORDS_IN_POST_TITLE = false;
      public boolean COUNT_WORDS_IN_POST_DESCRIPTION = false;
      public int POST_AD_MINIMUM_TITLE_WORDCOUNT = 0;
      public int POST_AD_MINIMUM_DESCRIPTION_WORDCOUNT = 0;
      public boolean HIDE_POST_HELP = false;
      public boolean HIDE_POST_HELP_DETAIL = false;
      public boolean ADD_LOCATION_ELEMENT = true;
      public boolean ADDRESS_FOR_POST_MANDATORY = false;
      public int MINIMUM_FULL_ADDRESS_LENGTH = 5;
      /**
       * Compiled once per config object; the default needs at least one character other than a
       * line terminator and puts no other limit on the text.
       */
      public Pattern POSTAL_CODE_PATTERN = Pattern.compile(".+");
      /**
       * The set ends with a space, so spaces count as allowed characters alongside digits, plus,
       * minus and parentheses.
       */
      public String PHONE_NUMBER_CHARS = "0123456789+-() ";
      public boolean IS_AD_TYPE_DISPLAYED = true;
      public boolean IS_PRICE_TYPE_DISPLAYED = true;
      public boolean IS_FIXED_PRICE_VALIDATION_REQUIRED = true;
      public boolean SUPPORTS_CONTACT_SELLER_PRICE = false;
      public boolean SUPPORTS_FIXED_PRICE_ZERO = false;
      public boolean SUPPORTS_PRICE_LENGTH = false;
      public int MAX_PRICE_LENGTH = 9;
      public int MAX_PRICE_DECIMALS = 2;
      /**
       * Price types offered per ad type, as price type masks.
       */
      public int priceTypesOffering = AttributeData.PRICE_TYPE_ALL;
      /**
       * Both masks start at PRICE_TYPE_ALL; a site narrows one by OR-ing bits, e.g.
       * PRICE_TYPE_AMOUNT | PRICE_TYPE_FREE makes supportsPriceTypeAmount and
       * supportsPriceTypeFree true for that mask.
       */
      public int priceTypesWanting = AttributeData.PRICE_TYPE_ALL;
      public boolean ATTRIBUTE_TYPE_ENUM_HACK = false;
      public boolean USE_POST_AD_CANNED_SIGNATURE = false;
      public boolean ALLOW_EDIT_AD_CATEGORY_CHANGE = true;
      public boolean ALLOW_CHANGE_CATEGORY_ON_PROMOTED_AD = false;
      public boolean ANONYMOUS_POST_AD_NO_ACTIVATION = true;
      public boolean CONFIRM_USER_POSTED_AD_SUPPORTED = false;

      // My ads
      public boolean SUPPORTS_USER_MANAGED_ADS = true;
      public boolean ALLOW_USER_AD_STATUS_CHANGE = false;
      public boolean ALLOW_USER_AD_STATUS_DEACTIVATE = false;
      public boolean USE_OLD_AD_STATS_API = false;
      public boolean USE_NEW_AD_STATS_API = false;
      public boolean SHOW_AD_RANK_IN_MYADS = false;
      public boolean SHOW_AD_VISITS_IN_MYADS = false;
      public boolean SHOW_AD_REPLIES_IN_MYADS = false;
      public boolean SHOW_AD_PAGE_NUMBER_IN_MYADS = false;
      public boolean SHOW_AD_WATCHLIST_COUNT_IN_MYADS = false;
      public boolean SHOW_AD_FEATURES_IN_MYADS = false;
      public boolean SHOW_AD_FEATURES_IN_WATCHLIST = false;
      public boolean SHOW_AD_RANK_ON_DETAILS = false;
      public boolean SHOW_AD_VISITS_ON_DETAILS = false;
      public boolean SHOW_AD_REPLIES_ON_DETAILS = false;
      public boolean SHOW_AD_PAGE_NUMBER_ON_DETAILS = false;
      public boolean SHOW_AD_WATCHLIST_COUNT_ON_DETAILS = false;
      public int MAXIMUM_AD_RANK = 999;
      public int MAXIMUM_AD_PAGE_NUMBER = 99;

      // Paid features and payment
      public boolean SUPPORTS_PROMOTE_AD = false;
      public boolean SUPPORTS_PROMOTE_AD_IGNORE_AD_STATUS = false;
      public boolean SHOW_PROMOTE_BUTTONS = false;
      public boolean SUPPORTS_PAID_POST = false;
      public boolean SUPPORTS_PAID_EDIT = false;
      public boolean SUPPORTS_GET_PAYMENT_TYPES = false;
      public boolean SUPPORTS_PAYFLOW_PAYPAL_PAYMENT = false;
      public boolean SUPPORTS_WEBVIEW_PAYPAL_PAYMENT = false;
      public boolean USE_PAYPAL_WEBVIEW_TO_PROCESS_ORDER = false;
      public boolean SUPPORTS_APPLY_PURCHASED_FEATURES = false;
      public boolean ALLOW_SAVED_CREDIT_CARD = false;
      public boolean USE_AD_ID_FOR_GET_SUPPORTED_FEATURES = false;
      public boolean READ_AD_IN_PROMOTE_CREATE = false;
      public boolean ADD_DURATION_TO_REDUNDANT_FEATURES = false;
      public boolean FEATURE_NAMESPACE_HACK = false;
      public boolean CHECK_LOGIN_WINDOW = false;
      /**
       * Time since the last login, in milliseconds, within which an order needs no new login.
       */
      public long FEATURE_LOGIN_WINDOW = 0;
      public String AD_LISTING_FEE = null;
      public String AD_EDITING_FEE = null;
      public String TOP_AD_FEATURE = null;
      public String BUMP_UP_FEATURE = null;
      public String PAYFLOW_URL = null;
      public String PAYFLOW_REDIRECT_URL = null;
      public String PAYPAL_WEBVIEW_PAYMENT_URL = null;
      public String PAYPAL_WEBVIEW_CONFIRM_URL = null;
      public String PAYPAL_WEBVIEW_CANCEL_URL = null;

      // Sponsored ads: the defaults of the DCS ad switches (see DcsHelper)
      public boolean SHOW_DFP_SRP_ADS = false;
      public boolean SHOW_DFP_GALLERY_ADS = false;
      public boolean SHOW_DFP_ZSRP_ADS = false;
      public boolean SHOW_DFP_WATCHLIST_ADS = false;
      public boolean SHOW_DFP_INTERSTITIAL_ADS = false;
      /**
       * Seconds between two interstitials.
       */
      public String SHOW_DFP_INTERSTITIAL_INTERVAL = "600";
      /**
       * The AdSense switch and ids have no getter in this class that consults DcsHelper, so their
       * field values are what callers read.
       */
      public boolean SHOW_ADSENSE_ADS = false;
      public String ADSENSE_CLIENT_ID = null;
      public String ADSENSE_CHAN_SRP = null;
      public String ADSENSE_CHAN_NZSRP = null;
      public String ADSENSE_CHAN_ZSRP = null;

      // Web pages and support
      public String EULA_LINK = null;
      public String EULA_LINK_ALT = null;
      public String SURVEY_URL = null;
      public String SURVEY_URL_ALT = null;
      public String SURVEY_URL_END = null;
      public String SUPPORT_URL = null;
      public String SUPPORT_EMAIL_ADDRESS = null;
      public String SUPPORT_SUBJECT = null;
      public String APP_HOSTING_URL = null;

      // Start-up and app behaviour
      public boolean CHECK_GOOGLE_PLAY_SERVICES = true;
      public boolean GOOGLE_PLAY_SERVICES_REQUIRED = false;
      public boolean SHOW_GOOGLE_PLAY_SERVICES_DIALOGS = true;
      public boolean REPORT_GOOGLE_PLAY_SERVICES_BROKEN = false;
      public boolean IS_GOOGLE_ANALYTICS_ENABLED = true;
      /**
       * Seconds between two dispatches of the analytics hits.
       */
      public int GOOGLE_ANALYTICS_DISPATCH_TIME = 30;
      /**
       * Used by SettingsActivity as the default of the confirm-exit checkbox, so it applies only
       * while no value is stored under that preference key.
       */
      public boolean CONFIRM_BACK_BUTTON_EXIT_BY_DEFAULT = true;
      /**
       * Milliseconds within which a second back press leaves the app.
       */
      public String CONFIRM_BACK_BUTTON_TOAST_DURATION = "2000";

      /**
       * The site's locale as one of Constants.AppLocale.
       */
      public abstract Constants.AppLocale getAppLocale();

      /**
       * The site's language tag, e.g. "en-US"; it is sent as Accept-Language.
       */
      public abstract String getLocale();

      /**
       * API servers the app can use, by the name the debug dialog shows; AppHelper.getServerKey()
       * picks one.
       */
      public abstract LinkedHashMap<String, ClassifiedsApiConstants> getAvailableServerConfigurations();

      /**
       * Analytics tracking ids by the name the debug dialog shows; AppHelper.getGAKey() picks one.
       */
      public abstract LinkedHashMap<String, String> getAvailableGAConfigurations();

      /**
       * Device configuration environments by name; the value tells whether the environment is the
       * production one ("true") or QA ("false"). AppHelper.getDcsServerKey() picks one.
       */
      public LinkedHashMap<String, String> getAvailableDcsConfigurations() {
            // A new map on each call, so a caller may change it without affecting later calls;
            // insertion order puts Production before QA, and the values are the strings "true" and
            // "false", not Booleans.
            LinkedHashMap<String, String> dcs = new LinkedHashMap<String, String>();
            dcs.put("Production", "true");
            dcs.put("QA", "false");
            return dcs;
      }

      /**
       * The credit cards the site takes for paid features.
       */
      public abstract ArrayList<CreditCardDisplayInfo> getAvailableCreditCards();

      /**
       * The paid features the app offers, with their names, texts and graphics.
       */
      public abstract ArrayList<SupportedFeature> getPromoteFeatureData();

      /**
       * Checks a phone number the way the site writes them.
       */
      public abstract boolean validatePhoneNumber(String phoneNumber);

      /**
       * Currencies a poster can choose from, code to symbol; null when the site has one currency.
       */
      public HashMap<String, String> getLocaleCurrencies() {
            return null;
      }

      /**
       * Name resources of the currencies in getLocaleCurrencies(); null when the site has one currency.
       */
      public HashMap<String, Integer> getLocaleCurrenciesNames() {
            return null;
      }

      /**
       * Attributes left out of the post and search forms by name; null keeps all.
       */
      public ArrayList<String> getFilterAttributesByName() {
            return null;
      }

      /**
       * Attribute rules by attribute name: the ad type and price type bits an attribute needs
       * (see PostAdHelpers.getAdTypeAndPriceMask); null means no rules.
       */
      public Hashtable<String, Integer> getPostAttributeRules() {
            return null;
      }

      /**
       * Attribute types the forms cannot show.
       */
      public ArrayList<AttributeData.AttributeType> getUnsupportedAttributeTypes() {
            // A new list on each call, so an override can take super's list and add types to it;
            // UNKNOWN stays excluded unless an override leaves it out.
            ArrayList<AttributeData.AttributeType> types = new ArrayList<AttributeData.AttributeType>();
            types.add(AttributeData.AttributeType.UNKNOWN);
            return types;
      }

      /**
       * The class holding the category icons, named "cat" + category id.
       */
      public Class<?> getDrawableResources() {
            // By default the app's own R.drawable class; a site whose category icons live in
            // another resource class overrides this to return that class.
            return R.drawable.class;
      }

      /**
       * Lets a site add category-specific text after an ad's price; nothing by default.
       */
      public void appendCategoryPrice(StringBuilder sb, Ad ad) {
      }

      /**
       * The sponsored ad switches come from the device configuration, with the fields above as
       * their defaults.
       */
      public boolean isSHOW_ADMOB_ADS() {
            // Each getter asks DcsHelper on every call, so a changed device configuration shows at
            // once; none of them reads the matching SHOW_DFP_* field of this object, and the AdMob
            // switch has no field here at all.
            return DcsHelper.GetDcsHelperInstance().isSHOW_ADMOB_ADS();
      }

      public boolean isSHOW_DFP_SRP_ADS() {
            return DcsHelper.GetDcsHelperInstance().isSHOW_DFP_SRP_ADS();
      }

      public boolean isSHOW_DFP_GALLERY_ADS() {
            return DcsHelper.GetDcsHelperInstance().isSHOW_DFP_GALLERY_ADS();
      }

      public boolean isSHOW_DFP_ZSRP_ADS() {
            return DcsHelper.GetDcsHelperInstance().isSHOW_DFP_ZSRP_ADS();
      }

      public boolean isSHOW_DFP_WATCHLIST_ADS() {
            return DcsHelper.GetDcsHelperInstance().isSHOW_DFP_WATCHLIST_ADS();
      }

      public boolean isSHOW_DFP_INTERSTITIAL_ADS() {
            return DcsHelper.GetDcsHelperInstance().isSHOW_DFP_INTERSTITIAL_ADS();
      }

      /**
       * Seconds between two interstitials.
       */
      public long getINTERSTITIAL_INTERVAL() {
            // Returns a long read from DcsHelper; the String field SHOW_DFP_INTERSTITIAL_INTERVAL
            // ("600") is not parsed here.
            return DcsHelper.GetDcsHelperInstance().getINTERSTITIAL_INTERVAL();
      }
}
