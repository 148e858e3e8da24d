/*
 * Gathers the app's shared fixed values in one final holder class: string keys and text fragments,
 * numeric identifiers for tabs and database workers, size and length limits, country labels, and
 * the AppLocale enum. The class has no methods, so other classes only read its fields. Most fields
 * are static final primitives or Strings set from literals or constant arithmetic. Java copies
 * such values into every class that reads them, so a change here reaches callers only when those
 * classes are recompiled. Several constants hold the same text under different names, so either
 * name of such a pair matches the other.
 */
package com.ebay.app.config;

/**
 * This class contains a number of constants being used throughout the application.
 */
public final class Constants {
      // A & B
      public static final String ABOUT_TERMS_OF_USE_URL = "ABOUT_TERMS_OF_USE_URL";
      public static final String ACCESS_TOKEN_LINK = "http://api.twitter.com/oauth/access_token";
      public static final String AD = "ad";
      public static final String ADS_CATEGORY = "ads-category";
      public static final String ADS_CATEGORY_HISTOGRAMS = "ads-category-histogram";
      public static final String AD_ATTRIBUTE = "attribute";
      public static final String AD_ATTRIBUTES = "attributes";
      public static final String AD_COUNT = "adcount";
      public static final String AD_DETAILS = "AdDetails";
      public static final int AD_ERROR_DESC_IDENTIFIER = 1003;
      /**
       * Unlike CATEGORY_ID and LOCATION_ID, this fragment carries no leading "?", so the caller
       * must add the separator itself. For example, "?" + AD_ID + "42" gives "?adId=42".
       */
      public static final String AD_ID = "adId=";
      public static final int AD_ID_IDENTIFIER = 1002;
      public static final String AD_LINK = "adLink";
      public static final String AD_LINK_KEY = "self-public-website";
      public static final String AD_LIST = "adlist";
      public static final String AD_LOCATION = "location";
      public static final String AD_PREFS = "AdPrefs";
      public static final String AD_STATUS = "ad-status";
      public static final String AD_TYPE = "ad-type";
      /**
       * Holds the same text as POST_AD_TYPE_OFFERED, so String.equals returns true against either
       * constant.
       */
      public static final String AD_TYPE_OFFERED = "OFFERED";
      public static final String AMOUNT = "amount";
      /**
       * Same text as PREFS_NAME, so a key or name built from either constant is identical.
       */
      public static final String APP_PREFS = "EbayPrefs";
      public static final String ARGENTINA = "Argentina";
      public static final String ARGS = "args";
      public static final String ATTRIBUTE_DATA = "AttributeData";
      public static final String AUSTRALIA = "Australia";
      public static final String AUTHORIZE_LINK = "http://api.twitter.com/oauth/authorize";
      /**
       * With BITMAP_WIDTH, also 200, this describes a square 200 by 200 size.
       */
      public static final int BITMAP_HEIGHT = 200;
      /**
       * 16384 is 16 × 1024.
       */
      public static final int BITMAP_TEMP_STORAGE_SMALL = 16384;
      public static final int BITMAP_WIDTH = 200;
      public static final String BLANK = "";
      public static final String BOOL_STR = "boolStr";
      public static final String BRAZIL = "Brazil";
      /**
       * The *_TAB values run 0, 2, 4, 6, 8 and the matching *_TAB_INDEX values run 0, 1, 2, 3, 4,
       * so each tab value is twice its index. For example, SEARCH_TAB 2 pairs with
       * SEARCH_TAB_INDEX 1.
       */
      public static final int BROWSE_TAB = 0;
      public static final int BROWSE_TAB_INDEX = 0;
      // C
      public static final String CALLBACK_URL = "http://oauth.com";
      public static final String CANADA = "Canada";
      public static final String CATEGORY = "category";
      /**
       * Held as a String of digits, so it matches a category id only by String comparison. An int
       * 55555 compared with equals would not match it.
       */
      public static final String CATEGORY_FREEBIE = "55555";
      /**
       * Starts with "?", so it can only open a query string. Adding a second "?"-led fragment such
       * as LOCATION_ID after it puts two "?" characters in one URL.
       */
      public static final String CATEGORY_ID = "?categoryId=";
      public static final String CATEGORY_ID_SCREEN_INFO = "CategoryId";
      public static final String CATEGORY_SCREEN_INFO = "Category";
      public static final String CHILE = "Chile";
      public static final String CITY = "city";
      public static final String COLUMBIA = "Columbia";
      public static final String CONFIRM_BACK_BUTTON_EXIT = "DontConfirmExitOnBack";
      public static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
      public static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
      public static final String CONTACT_POSTER_AD_OPTION = "VB";
      public static final String CONTACT_SELLER_CURRENCY_CODE = "contact-seller-currency-code";
      public static final String CONTACT_SELLER_CURRENCY_SYMBOL = "contact-seller-currency-symbol";
      public static final String COSTA_RICA = "Costa Rica";
      /**
       * The product 60 × 1000 = 60,000 is computed as an int and then widened to long, which is
       * one minute if the value is read as milliseconds.
       */
      public static final long CREATE_ORDER_RELOAD_AD_PERIOD = 60 * 1000;
      public static final String CURRENCY_CODE = "currency-iso-code";
      public static final String CURRENCY_SYMBOL = "currency-symbol";
      // D
      public static final String DASH = "-";
      public static final String DATA = "data";
      /**
       * Value 10 belongs to the database worker numbering that follows.
       */
      public static final int DATABASE_ATTRIBUTE_CAT_LIST_TYPE_ID = 10;
      // Database Worker Types and Ids

      public static final int DATABASE_ATTRIBUTE_TYPE_ID = 7;
      /**
       * The database worker numbers, including DATABASE_ATTRIBUTE_CAT_LIST_TYPE_ID above, use each
       * value from 0 to 11 exactly once. Most kinds come as a TYPE and TYPE_ID pair on consecutive
       * numbers: locations 0/1, category 2/3, current locations 4/5 and watchlist 8/9. A new entry
       * should take a number not yet used, such as 12, so the values stay distinct.
       */
      public static final int DATABASE_CATEGORY_TYPE = 2;
      public static final int DATABASE_CATEGORY_TYPE_ID = 3;
      public static final int DATABASE_CURRENT_LOCATIONS_TYPE = 4;
      public static final int DATABASE_CURRENT_LOCATIONS_TYPE_ID = 5;
      public static final int DATABASE_ETAG_TYPE_ID = 6;
      public static final int DATABASE_LOCATIONS_TYPE = 0;
      public static final int DATABASE_LOCATIONS_TYPE_ID = 1;
      public static final int DATABASE_SEARCH_METADATA = 11;
      public static final int DATABASE_WATCHLIST_TYPE = 8;
      public static final int DATABASE_WATCHLIST_TYPE_ID = 9;
      /**
       * This literal is the same value as Double.MAX_VALUE.
       */
      public static final double DBL_MAX = 1.7976931348623157e+308;
      public static final String DEACTIVATE_AD = "deactivateAd";
      public static final String DEFAULT_LANGUAGE = "Language";
      public static final String DESCRIPTION = "description";
      /**
       * 1024 × 1024 × 4 = 4,194,304, which is 4 MiB if counted in bytes.
       */
      public static final int DISK_CACHE_DEFAULT_SIZE = 1024 * 1024 * 4;
      public static final String DISK_CACHE_SIZE = "DiskCacheSize";
      public static final String DISPLAY_NO = "No";
      public static final String DISPLAY_YES = "Yes";
      public static final String DONT_CONFIRM_LOGOUT = "DontConfirmLogout";
      public static final String DRAWER_SEEN = "DrawerSeen";
      // E
      public static final double EARTH_RADIUS_IN_KM = 6371.0D;
      /**
       * 6371 / 3959 ≈ 1.609, the number of kilometres in a mile. A distance formula gives
       * kilometres with EARTH_RADIUS_IN_KM and miles with this value.
       */
      public static final double EARTH_RADIUS_IN_MILES = 3959.0D;
      public static final String ECUADOR = "Ecuador";
      public static final String EMAIL = "Email";
      public static final String EMPTY_STRING = "";
      public static final String ENABLE_RECENT_SEARCH = "EnableRecentSearch";
      /**
       * "ETag" is the HTTP response header name for an entity tag.
       */
      public static final String ETAG = "ETag";
      public static final String ETAG_CACHED_DATE = "EtagCachedDate";
      /**
       * EULA, EULA_ACCEPTED and EULA_DECLINED hold the three distinct values 0, 1 and 2, so a
       * stored int can be told apart by plain equality.
       */
      public static final int EULA = 0;
      public static final int EULA_ACCEPTED = 1;
      public static final String EULA_AGREED_CODE = "EULA.code";
      public static final int EULA_DECLINED = 2;
      // F
      public static final String FACEBOOK_API_KEY = "YOUR_FACEBOOK_API_KEY";
      public static final String FACEBOOK_SECRET_KEY = "YOUR_FACEBOOK_SECRET_KEY";
      public static final String FALSE = "false";
      public static final String FB_USERNAME = "fbusername";
      public static final String FEEDBACK_LOOP_LAST_SHOWN = "FeedbackLoopLastShown";
      public static final String FEEDBACK_LOOP_OPT_OUT = "FeedbackLoopOptOut";
      /**
       * 20 × 24 × 60 × 60 × 1000 = 1,728,000,000, which is twenty days in milliseconds. The L
       * suffix makes the last multiplication long, though this product also fits in an int because
       * it is below 2,147,483,647.
       */
      public static final long FEEDBACK_LOOP_PERIOD = 20 * 24 * 60 * 60 * 1000L;
      public static final String FIXED_PRICE_CURRENCY_CODE = "fixed-currency-code";
      public static final String FIXED_PRICE_CURRENCY_SYMBOL = "fixed-currency-symbol";
      /**
       * Same text as PRICE_TYPE_FREE.
       */
      public static final String FREE = "FREE";
      public static final String FROM_AD_LIST = "From Ad List";
      public static final String FROM_SPLASH = "FROM_SPLASH";
      public static final String FULL_ADDRESS = "full-address";
      // G
      public static final String GA_KEY = "gaKey";
      public static final String GERMANY = "Germany";
      public static final String GPS_ALLOW_AGREED = "GPS";
      // H
      public static String HOLD_SUPPORT_AREA_ARROW = " > ";
      // I
      public static final String ID = "ID";
      /**
       * ID_ATTRIBUTE and ID_ATTRIBUTES repeat the text of AD_ATTRIBUTE and AD_ATTRIBUTES, so
       * either pair matches the same element names.
       */
      public static final String ID_ATTRIBUTE = "attribute";
      public static final String ID_ATTRIBUTES = "attributes";
      public static final String ID_NAME = "id-name";
      public static final String IMPRINT = "imprint";
      public static final String INDEX_POSITION = "POSITION";
      public static final String IS_LOGGED_IN = "IsLoggedIn";
      public static final String IS_USER_AD = "IsUserAd";
      public static final String ITALY = "Italy";
      // K
      public static final String KEYWORD = "Keyword";
      // L
      public static final String LATITUDE = "latitude";
      public static final String LINK = "link";
      public static final String LOCALIZED_NAME = "localized-name";
      /**
       * Also starts with "?", so appending it after CATEGORY_ID yields
       * "?categoryId=…?locationId=…" and not an "&"-joined query.
       */
      public static final String LOCATION_ID = "?locationId=";
      public static final int LOC_CHANGE_AREA = 101;
      public static final int LOC_CHANGE_SUB_AREA = 102;
      public static final String LOGGED_IN_NAME = "LoggedInAsUser";
      public static final String LOGGED_IN_PASSWORD = "LoggedInPassword";

      public static final String LOGIN_DATA = "LoginData";
      public static final String LONGITUDE = "longitude";
      // M
      public static final String MAIN_INDEX_POSITION = "MAIN_POSITION";

      /**
       * MANAGE_AD_TAB follows the same rule as the other tabs: tab 8 is index 4 × 2.
       */
      public static final int MANAGE_AD_TAB = 8;

      public static final int MANAGE_AD_TAB_INDEX = 4;
      public static final int MAP_CONST = 1000000;
      public static final String MAX = "MAX";

      /**
       * Together with MINIMUM_TITLE_LENGTH (6), this gives the title length limits of 6 and 70.
       * Whether a bound is inclusive depends on the code that checks it.
       */
      public static final int MAXIMUM_TITLE_LENGTH = 70;
      public static final String MAXPRICE = "maxPrice";

      /**
       * 25 × 32 × 1024 = 819,200.
       */
      public static final int MAX_BITMAP_BYTE_LENGTH = 25 * 32 * 1024;
      public static final int MAX_NUMBER = 102;
      /**
       * 2147483647 equals Integer.MAX_VALUE, the largest int. Adding to it in int arithmetic wraps
       * to a negative number.
       */
      public static final int MAX_PRICE_RANGE = 2147483647;
      public static final int MENU_ID_1 = 1;
      public static final String MEXICO = "Mexico";
      public static final String MIN = "MIN";

      /**
       * With the title limits above, a description needs at least 13 characters, against 6 for a
       * title.
       */
      public static final int MINIMUM_DESCRIPTION_LENGTH = 13;
      public static final int MINIMUM_TITLE_LENGTH = 6;
      public static final String MINPRICE = "minPrice";
      public static final String MODIFIED_DATE_TIME = "modification-date-time";

      public static final String MYADS_PREFIX = "MyAds";
      /**
       * Same double value as Math.PI.
       */
      public static final double M_PI = 3.141592653589793D;

      public static final String NAME_PHONE_REQUIRED = "namePhoneRequired";
      // N
      public static String NEW_LINE = "\n";
      /**
       * The text "null" is also what String.valueOf gives for a null Object and what string
       * concatenation writes for null. A check against this constant therefore cannot tell a real
       * null from the four-letter word.
       */
      public static final String NULL = "null";
      public static final String NUM_FOUND = "numFound";
      // P
      public static final String PAGING = "paging";
      public static final String PARENT_FRAGMENT_TAG = "ParentFragmentTag";
      public static final String PASSWORD = "Password";
      public static final String PERIOD = ".";
      public static final String PERU = "Peru";
      public static final String PHONE = "phone";

      /**
       * 4,000,000 is a decimal count, so it is 194,304 less than DISK_CACHE_DEFAULT_SIZE (4 × 1024
       * × 1024), even though both are "4 million" in round terms.
       */
      public static final int PHOTO_SIZE_LIMIT = 4000000;
      public static final String PICTURE = "picture";
      public static final String PICTURES = "pictures";
      public static final String PLEASE_CONTACT = "PLEASE_CONTACT";
      public static final String POLAND = "Poland";
      public static final String POSITION = "position";
      /**
       * POSTAD_TAB 4 pairs with POSTAD_TAB_INDEX 2.
       */
      public static final int POSTAD_TAB = 4;
      public static final int POSTAD_TAB_INDEX = 2;
      public static final String POSTERS_ADS = "PostersAds";
      public static final String POST_AD_CATEGORY = "PostAdCategory";
      public static final String POST_AD_FLOW = "POST_AD_FLOW";
      public static final String POST_AD_ID = "PostAdId";
      public static final String POST_AD_LOCATION = "PostAdLocation";
      public static final String POST_AD_LOCATION_ID = "PostAdLocationId";
      public static final String POST_AD_PREFIX = "PostAdPrefix";
      /**
       * The four POST_AD_SUBMIT_EVENT_SUCCESS_* strings are all different, so each outcome can be
       * matched by equals. The EDITED variant's text does not start with "PostAd" like the others.
       */
      public static final String POST_AD_SUBMIT_EVENT_SUCCESS_ACTIVE = "PostAdSuccessActive";
      public static final String POST_AD_SUBMIT_EVENT_SUCCESS_EDITED = "EditAdSuccess";
      public static final String POST_AD_SUBMIT_EVENT_SUCCESS_NEED_ACTIVATE = "PostAdSuccessNeedActivate";
      public static final String POST_AD_SUBMIT_EVENT_SUCCESS_NEED_PAID_ACTIVATION = "PostAdSuccessNeedPaidActivation";
      public static final String POST_AD_TYPE = "PostAdType";
      /**
       * POST_AD_TYPE_OFFERED and POST_AD_TYPE_WANTED are distinct, upper-case texts, so matching
       * against them is case-sensitive.
       */
      public static final String POST_AD_TYPE_OFFERED = "OFFERED";
      public static final String POST_AD_TYPE_WANTED = "WANTED";
      public static final String POST_PREFIX = "Post";
      public static final String PREFS_COUNTRY = "SelectedAppCountry";

      /**
       * Same text as APP_PREFS.
       */
      public static final String PREFS_NAME = "EbayPrefs";
      public static final String PRICE_AMOUNT = "PriceAmount";
      public static final String PRICE_TOKEN = "Price";
      public static final String PRICE_TYPE = "price-type";
      public static final String PRICE_TYPE_FREE = "FREE";
      // R
      public static final String REMEMBER_ME = "rememberMe";
      public static final String REPLY_TEMPLATE = "ReplyTemplate";
      public static final String REQUEST_TOKEN_LINK = "http://api.twitter.com/oauth/request_token";
      public static final String REQUEST_TYPE = "REQUEST_TYPE";
      public static final String REQUIRE_IMAGES = "RequireImages";
      /**
       * This field is not final, so it is not a compile-time constant. Readers get its current
       * value at run time, and any assignment elsewhere changes what every later reader sees.
       */
      public static int RESTART_LOCALE_CHANGE = 99;
      public static final String RUN_SEARCH_URL = "RUN_SEARCH_URL";
      // S
      public static final int SCALING_FACTOR = 16;
      public static final String SEARCH = "Search";
      public static final String SEARCH_LAST_ATTRIBUTES = "SearchLastAttributes";
      public static final String SEARCH_LAST_CATEGORY = "SearchLastCategory";
      public static final String SEARCH_RADIUS = "SearchRadius";
      /**
       * SEARCH_TAB 2 pairs with SEARCH_TAB_INDEX 1.
       */
      public static final int SEARCH_TAB = 2;
      public static final int SEARCH_TAB_INDEX = 1;
      public static final String SELECTED_CATEGORY_NAME = "SELECTED_CATEGORY_NAME";
      public static final String SELF = "self";
      public static final String SEND_COPY_TO_ME = "SendCopyToMe";
      public static final String SERVER_NEW_TYPE = "serverNewType";
      public static final String SERVER_TYPE = "serverType";
      public static final String SHARE_FROM_KEY = "SHARE_FROM_KEY";
      public static final String SHOW_FREEBIES = "showFreebies";

      /**
       * A URI scheme prefix: a number is appended directly, for example "smsto:" + "5551234".
       * TEL_PROTOCOL follows the same form.
       */
      public static final String SMS_PROTOCOL = "smsto:";

      public static final String SORT_BY = "SortBy";
      public static final String SORT_BY_INDEX = "SortByIndex";
      public static final String SOUTH_AFRICA = "South Africa";
      public static final String SPACE = " ";
      public static final String SPAIN = "Spain";
      public static final String SPECIFIED_AMOUNT = "SPECIFIED_AMOUNT";
      /**
       * Declared long, so 1000 is widened and can be passed wherever a long duration is expected.
       */
      public static final long SPLASHTIME = 1000;
      public static final String STANDARD_LABEL_KEY = "STANDARD_LABEL_KEY";
      public static final String STARTUP_FILE = "startupFile";
      public static final String START_DATE_TIME = "start-date-time";

      /**
       * Same text as AD_STATUS, so either constant reads the same element.
       */
      public static final String STATUS = "ad-status";
      /**
       * The STEP_THREE, STEP_FOUR and STEP_FIVE keys are all different strings, so values stored
       * under them do not overwrite one another.
       */
      public static final String STEP_FIVE_ATTRIBUTE_ADDRESS = "StepFiveAttributeAddress";
      public static final String STEP_FIVE_ATTRIBUTE_EMAIL = "StepFiveAttributeEmail";
      public static final String STEP_FIVE_ATTRIBUTE_PHONE = "StepFiveAttributePhone";
      public static final String STEP_FIVE_ATTRIBUTE_STREET = "StepFiveAttributeStreet";
      public static final String STEP_FIVE_ATTRIBUTE_ZIPCODE = "StepFiveAttributeZipCode";
      public static final String STEP_FOUR_ATTRIBUTE_DESCRIPTION = "StepFourAttributeDescription";
      public static final String STEP_FOUR_ATTRIBUTE_PHOTO_ID = "StepFourAttributePhotoId";

      public static final String STEP_FOUR_ATTRIBUTE_PHOTO_SERIAL = "StepFourAttributePhotoSerial";
      public static final String STEP_FOUR_ATTRIBUTE_PHOTO_SIZE = "StepFourAttributePhotoSize";
      public static final String STEP_FOUR_ATTRIBUTE_PHOTO_URI = "StepFourAttributePhotoUri";
      public static final String STEP_FOUR_ATTRIBUTE_TITLE = "StepFourAttributeTitle";
      public static final String STEP_THREE_ATTRIBUTE_NAME = "StepThreeAttributeName";
      public static final String STEP_THREE_ATTRIBUTE_SIZE = "StepThreeAttributeSize";
      public static final String STEP_THREE_ATTRIBUTE_TITLE = "StepThreeAttributeTitle";
      public static final String STEP_THREE_ATTRIBUTE_TYPE = "StepThreeAttributeType";
      public static final String STEP_THREE_ATTRIBUTE_VALUE = "StepThreeAttributeValue";
      /**
       * Declared as Object, not String, so it is not a compile-time constant. It cannot be used as
       * a switch case label or passed where a String is required without a cast, but equals still
       * compares its text.
       */
      public static final Object STREET = "street";
      /**
       * The SUPPORT_* labels other than SUPPORT_DEVICE end in ": ", so a value can be appended
       * directly. SUPPORT_DEVICE already holds its full text.
       */
      public static final String SUPPORT_APP_VERSION = "App: ";
      public static final String SUPPORT_AREA = "Area: ";
      public static final String SUPPORT_DEVICE = "Device: Android";
      public static final String SUPPORT_DEVICE_OS = "OS: ";
      public static final String SUPPORT_POST_CATEGORY = "Post Category: ";

      public static final String SUPPORT_SEARCH_CATEGORY = "Search Category: ";
      public static final String SWAP_TRADE = "SWAP_TRADE";
      // T
      public static final String TEL_PROTOCOL = "tel:";
      public static final String TITLE = "title";
      public static final String TOP_LOCATION = "top-location";
      /**
       * TRUE and FALSE match Boolean.toString output, so Boolean.parseBoolean reads them back as
       * true and false.
       */
      public static final String TRUE = "true";
      // U
      public static final String UNITED_STATES = "United States";
      public static final String URL = "URL";
      public static final String URUGUAY = "Uruguay";
      public static final String USE_GRID = "UseGrid";
      public static final String USERAD_LIST = "userads";
      public static final String USERNAME = "Username";
      public static final String USER_AD_LOCATION = "UserAdLocation";
      public static final String USER_DIGEST = "UserDigest";
      public static final String USER_ID = "userId";
      public static final String USER_ID_XML = "user-id";
      public static final String USER_LOCATION_ID = "USER_LOC_ID";
      public static final String USER_LOCATION_STATE = "USER_LOC_STATE";
      public static final String USER_LOGIN_STAMP = "loginTimeStamp";
      public static final String USER_PROFILE = "userProfile";
      public static final String USER_TOKEN = "userToken";
      public static final String UUID = "UUID";
      // V
      public static final String VALUE = "value";
      /**
       * VIEW1 to VIEW5 hold the consecutive values 1 to 5.
       */
      public static final int VIEW1 = 1;
      public static final int VIEW2 = 2;
      public static final int VIEW3 = 3;
      public static final int VIEW4 = 4;
      public static final int VIEW5 = 5;

      /**
       * WATCHLIST_TAB 6 pairs with WATCHLIST_TAB_INDEX 3.
       */
      public static final int WATCHLIST_TAB = 6;

      public static final int WATCHLIST_TAB_INDEX = 3;
      // W
      public static final String WATCH_LIST = "watchlist";
      // Z
      public static final String ZIP_CODE = "zip-code";


      /**
       * LocaleUnknown is declared first, so it has ordinal 0 and comes first from values().
       * Inserting or reordering constants shifts every later ordinal, while adding new ones after
       * LocaleMX leaves the existing ordinals unchanged.
       */
      public enum AppLocale {
            LocaleUnknown,

            LocaleAR,
            LocaleAU,
            LocaleBR,
            LocaleCA,
            LocaleCL,
            LocaleCO,
            LocaleCR,
            LocaleDE,
            LocaleEC,
            LocaleES,
            LocaleIT,
            LocalePE,
            LocalePL,
            LocaleSG,
            LocaleTW,
            LocaleUK,
            LocaleUS,
            LocaleUY,
            LocaleZA,
            LocaleMX
      }
}
