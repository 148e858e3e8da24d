/*
 * Fills the inherited AppConfig settings for the US site in the constructor and overrides the
 * locale, server, analytics, card, promotion and phone-number hooks. Every URL set in the
 * constructor is built from AppHelper.getServerAddress() at construction time, so a changed
 * address shows only in a config built afterwards. The server list is the exception, because it
 * reads the address again on every call. Web pages share the prefix held in web, while the
 * translate and PayFlow endpoints hang directly off the server address.
 */
package com.ebay.classifieds.us;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.model.purchases.AmericanExpressPaymentMethod;
import com.ebay.app.model.purchases.CreditCardDisplayInfo;
import com.ebay.app.model.purchases.MasterCardPaymentMethod;
import com.ebay.app.model.purchases.SupportedFeature;
import com.ebay.app.model.purchases.VisaPaymentMethod;
import com.ebay.app.networking.api.ClassifiedsApiConstants;
import com.ebay.app.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * Site configuration of the United States classifieds site: one country, US English, US dollars,
 * miles and US postal codes. Web pages, the API and billing are served at the server address of
 * the app settings (AppHelper.getServerAddress()), read when the config is built.
 */
public class AppConfigClassifiedsUS extends AppConfig {

      public AppConfigClassifiedsUS() {
            // Every page URL below is this prefix plus a file name, e.g. web plus login.html for
            // LOGIN_URL.
            String web = "http://" + AppHelper.getServerAddress() + "/web/";

            // Site
            COUNTRY_NAME = Constants.UNITED_STATES;
            MAIN_SITE_NAME = web + "index.html";
            DISTANCE_UNIT = "miles";
            DATE_FORMAT = "MM/dd/yyyy";
            DATETIME_FORMAT = "MM/dd/yyyy h:mm a";

            // The bundled category and location databases (raw resources) carry these eTags.
            HashMap<String, String> etags = new HashMap<String, String>();
            etags.put("category_details", "categories-v1");
            etags.put("location_details", "locations-v1");
            ETAG_DETAILS = new HashMap<String, HashMap<String, String>>();
            // Only the en_US key is filled, so this map holds eTags for that one locale.
            ETAG_DETAILS.put("en_US", etags);

            // Categories, locations and search
            SUPPORTS_FREE_CATEGORY = true;
            SUPPORTS_DISTANCE = true;
            USE_SEARCH_DISTANCE_LIST = true;
            SUPPORTS_KEYWORD_SUGGESTIONS = true;
            SUPPORTS_KEYWORD_SUGGESTION_CATEGORY = true;
            SUPPORTS_PHONE_NUMBER_VALIDATION = true;
            SUPPORTS_TOP_ADS = true;

            // Ad details and contact
            SHOW_AD_FEATURES = true;
            SHOW_AD_FEATURES_IN_MYADS = true;
            SHOW_AD_FEATURES_IN_WATCHLIST = true;
            SUPPORTS_POSTERS_ADS = true;
            REQUIRES_INCREMENT_AD_VISIT_COUNT = true;
            SUPPORTS_RATE_LIMIT_REQUEST = true;
            PHONE_VIEWED_EVENT = "PHONE_VIEWED";
            SUPPORTS_REPLY_TEMPLATE = true;
            SUPPORTS_SEND_COPY_TO_ME = true;
            REPLY_NAME_REQUIRED = true;
            GOOGLE_TRANSLATE_SOURCE_LANG = "en";
            GOOGLE_TRANSLATE_TARGET_LANG = "es";
            // Translation runs from English to Spanish through the translate path of the same
            // server.
            GOOGLE_TRANSLATE_URL = "http://" + AppHelper.getServerAddress() + "/translate";

            // Watchlist: kept on the device while logged out, on the server once logged in
            SUPPORTS_SERVER_WATCHLIST = true;
            MIGRATE_CLIENT_WATCHLIST = true;

            // Account
            DEFAULT_REMEMBER_ME_STATE = true;
            LOGIN_URL = web + "login.html";
            REGISTRATION_URL = web + "registration.html";
            // Kept without the web prefix, unlike the other account pages, because it is only the
            // trailing part of a page address.
            REGISTRATION_SUCCESS_POSTFIX = "registration-success.html";
            FORGOT_PASSWORD_LINK = web + "forgot-password.html";

            // Post an ad
            SUPPORTS_MIN_MAX_TITLE_LENGTH = true;
            SUPPORTS_MIN_MAX_DESCRIPTION_LENGTH = true;
            SHOW_POST_AD_FIELD_LENGTH_HINTS = true;
            SUPPORTS_PRICE_LENGTH = true;
            // Five digits with an optional dash and four more digits: as a full match, 12345 and
            // 12345-6789 fit, while 1234 and 12345-67 do not.
            POSTAL_CODE_PATTERN = Pattern.compile("\\d{5}(-\\d{4})?");
            // The same characters that validatePhoneNumber accepts: digits, plus, dash, brackets,
            // dot and space.
            PHONE_NUMBER_CHARS = "0123456789+-(). ";

            // My ads
            ALLOW_USER_AD_STATUS_CHANGE = true;
            ALLOW_USER_AD_STATUS_DEACTIVATE = true;
            USE_NEW_AD_STATS_API = true;
            SHOW_AD_VISITS_IN_MYADS = true;
            SHOW_AD_REPLIES_IN_MYADS = true;
            SHOW_AD_WATCHLIST_COUNT_IN_MYADS = true;
            SHOW_AD_VISITS_ON_DETAILS = true;
            SHOW_AD_REPLIES_ON_DETAILS = true;
            SHOW_AD_WATCHLIST_COUNT_ON_DETAILS = true;

            // Paid features: cards are charged through the PayFlow gateway
            SUPPORTS_PROMOTE_AD = true;
            SHOW_PROMOTE_BUTTONS = true;
            SUPPORTS_GET_PAYMENT_TYPES = true;
            SUPPORTS_PAYFLOW_PAYPAL_PAYMENT = true;
            SUPPORTS_APPLY_PURCHASED_FEATURES = true;
            CHECK_LOGIN_WINDOW = true;
            // Fifteen minutes in milliseconds, 15 * 60 * 1000 = 900000; the L makes the product a
            // long.
            FEATURE_LOGIN_WINDOW = 15 * 60 * 1000L;
            AD_LISTING_FEE = "AD_INSERTION_FEE";
            AD_EDITING_FEE = "AD_EDIT_FEE";
            // TOP_AD_FEATURE and BUMP_UP_FEATURE are read again in getPromoteFeatureData, so a
            // change here changes the codes used there too.
            TOP_AD_FEATURE = "AD_GP_TOP_AD";
            BUMP_UP_FEATURE = "AD_BUMP_UP";
            PAYFLOW_URL = "http://" + AppHelper.getServerAddress() + "/payflow";
            PAYFLOW_REDIRECT_URL = web + "payflow-return.html";
            PAYPAL_WEBVIEW_PAYMENT_URL = web + "paypal.html";
            PAYPAL_WEBVIEW_CONFIRM_URL = web + "paypal-confirm.html";
            PAYPAL_WEBVIEW_CANCEL_URL = web + "paypal-cancel.html";

            // Sponsored ads (defaults until the device configuration says otherwise)
            SHOW_DFP_SRP_ADS = true;
            SHOW_DFP_GALLERY_ADS = true;
            SHOW_DFP_ZSRP_ADS = true;
            SHOW_DFP_WATCHLIST_ADS = true;
            SHOW_DFP_INTERSTITIAL_ADS = true;
            SHOW_ADSENSE_ADS = true;
            // No ad account ids ship with the sources; the ad stand-in serves nothing for any id.
            ADSENSE_CLIENT_ID = "ms-app-pub-0000000000000000";
            ADSENSE_CHAN_SRP = "srp";
            ADSENSE_CHAN_NZSRP = "nzsrp";
            ADSENSE_CHAN_ZSRP = "zsrp";

            // Web pages and support
            EULA_LINK = web + "eula.html";
            SURVEY_URL = web + "survey.html";
            SUPPORT_EMAIL_ADDRESS = "support@classifieds.example";
            SUPPORT_SUBJECT = "Android app feedback";
            // Built from the running app's package name, so a build with another package id points
            // at its own store page.
            APP_HOSTING_URL = "https://play.google.com/store/apps/details?id=" + AppHelper.getInstance().getPackageName();
      }

      @Override
      public Constants.AppLocale getAppLocale() {
            return Constants.AppLocale.LocaleUS;
      }

      @Override
      public String getLocale() {
            return "en-US";
      }

      /**
       * The one API server: the local server of the app settings.
       */
      @Override
      public LinkedHashMap<String, ClassifiedsApiConstants> getAvailableServerConfigurations() {
            LinkedHashMap<String, ClassifiedsApiConstants> servers = new LinkedHashMap<String, ClassifiedsApiConstants>();
            // A new constants object is built on every call from the current server address; an
            // address with a non-numeric port makes this call throw.
            servers.put("Local", new ClassifiedsApiConstantsClassifiedsUS(AppHelper.getServerAddress()));
            return servers;
      }

      /**
       * No analytics property ids ship with the sources; the analytics stand-in keeps hits in memory.
       */
      @Override
      public LinkedHashMap<String, String> getAvailableGAConfigurations() {
            LinkedHashMap<String, String> ga = new LinkedHashMap<String, String>();
            ga.put("Production", "UA-00000000-1");
            ga.put("Debug", "UA-00000000-2");
            return ga;
      }

      @Override
      public ArrayList<CreditCardDisplayInfo> getAvailableCreditCards() {
            ArrayList<CreditCardDisplayInfo> cards = new ArrayList<CreditCardDisplayInfo>();
            cards.add(new CreditCardDisplayInfo("PayPal PayFlow Visa", R.string.CardVisa, R.drawable.card_visa, VisaPaymentMethod.class));
            cards.add(new CreditCardDisplayInfo("PayPal PayFlow MasterCard", R.string.CardMasterCard, R.drawable.card_mastercard, MasterCardPaymentMethod.class));
            cards.add(new CreditCardDisplayInfo("PayPal PayFlow American Express", R.string.CardAmericanExpress, R.drawable.card_amex, AmericanExpressPaymentMethod.class));
            return cards;
      }

      /**
       * The features a poster can buy for an ad. Their descriptions come from the API (long
       * description), so none is given here. A bump up can be bought again while active.
       */
      @Override
      public ArrayList<SupportedFeature> getPromoteFeatureData() {
            ArrayList<SupportedFeature> features = new ArrayList<SupportedFeature>();
            features.add(new SupportedFeature(TOP_AD_FEATURE, R.string.PromoteTopAds, -1, -1, null, null, false));
            features.add(new SupportedFeature("AD_HIGHLIGHT", R.string.PromoteHighlight, -1, -1, null, null, false));
            // Only the urgent feature passes a drawable, where the others pass -1 in that
            // position.
            features.add(new SupportedFeature("AD_URGENT", R.string.PromoteUrgent, -1, R.drawable.urgent_banner, null, null, false));
            features.add(new SupportedFeature(BUMP_UP_FEATURE, R.string.PromoteBumpUp, -1, -1, null, null, true));
            return features;
      }

      /**
       * A US number has ten digits, optionally after the country code 1; spaces, dots, dashes
       * and brackets may separate the groups. No number at all passes: the phone is optional.
       */
      @Override
      public boolean validatePhoneNumber(String phoneNumber) {
            // Empty text counts as valid, while null is rejected by the next check.
            if (phoneNumber != null && phoneNumber.length() == 0) {
                  return true;
            }
            // Any letter or other symbol fails here, before digits are counted, so "555-CALL" is
            // rejected.
            if (phoneNumber == null || !phoneNumber.matches("[0-9+\\-(). ]+")) {
                  return false;
            }
            String digits = phoneNumber.replaceAll("[^0-9]", "");
            // "(555) 123-4567" leaves 5551234567, ten digits, and passes; "+1 555 123 4567" leaves
            // 15551234567, eleven digits starting with 1, and passes; "2 555 123 4567" has eleven
            // digits not starting with 1 and fails.
            return digits.length() == 10 || (digits.length() == 11 && digits.startsWith("1"));
      }
}
