package com.ebay.app.util.handlers;

import android.util.Log;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.model.purchases.SupportedFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML handler for processing XML into an Ad object.
 */
public class AdHandler extends DefaultHandler {
    private static final String TAG = AdHandler.class.getSimpleName();
    private static final String AD_TAG = "ad";
    private static final String CURRENCY_CODE_TAG = "currency-iso-code";
    private static final String AMOUNT_TAG = "amount";
    private static final String TITLE_TAG = "title";
    private static final String DESCRIPTION_TAG = "description";
    private static final String PRICE_TYPE_TAG = "price-type";
    private static final String AD_TYPE_TAG = "ad-type";
    private static final String CITY_TAG = "city";
    private static final String STATE_TAG = "state";
    private static final String ZIP_CODE_TAG = "zip-code";
    private static final String LONGITUDE_TAG = "longitude";
    private static final String LATITUDE_TAG = "latitude";
    private static final String VALUE_TAG = "value";
    private static final String MODIFIED_DATE_TIME_TAG = "modification-date-time";
    private static final String START_DATE_TIME_TAG = "start-date-time";
    private static final String CATEGORY_TAG = "category";
    private static final String LOCALIZED_NAME_TAG = "localized-name";
    private static final String AD_STATUS_TAG = "ad-status";
    private static final String LOCATIONS_TAG = "locations";
    private static final String LOCATION_TAG = "location";
    private static final String ID_NAME_TAG = "id-name";
    private static final String ATTRIBUTES_TAG = "attributes";

    private static final String LINK_TAG = "link";

    private static final String PICTURE_TAG = "picture";
    private static final String PICTURES_TAG = "pictures";
    private static final String STREET_TAG = "street";
    private static final String USER_ID_TAG = "user-id";
    private static final String FULL_ADDRESS_TAG = "full-address";
    private static final String NEIGHBORHOOD_TAG = "neighborhood";
    private static final String PHONE_TAG = "phone";
    private static final String REGION_TAG = "region";

    private static final String RANK_TAG = "rank";
    private static final String VIEW_AD_COUNT_TAG = "view-ad-count";
    private static final String FEATURE_ACTIVE_TAG = "feature-active";
    private static final String FEATURES_ACTIVE_TAG = "features-active";
    private static final String CREATION_DATE_TIME_TAG = "creation-date-time";

    private static final String EXTERNAL_REFERENCE_ID_TAG = "ad-external-reference-id";
    private static final String REPLY_TEMPLATE_TAG = "replyTemplate";
    private static final String DISPLAY = "display";

    private static final int AD = 0;
    private static final int AD_TYPE = 1;
    private static final int AMOUNT = 2;
    private static final int CURRENCY_CODE = 3;
    private static final int PRICE_TYPE = 4;
    private static final int TITLE = 5;
    private static final int DESCRIPTION = 6;
    private static final int CITY = 7;
    private static final int STATE = 8;
    private static final int ZIP_CODE = 9;
    private static final int LONGITUDE = 10;
    private static final int LATITUDE = 11;
    private static final int VALUE = 12;
    private static final int MODIFIED_DATE_TIME = 13;
    private static final int START_DATE_TIME = 14;
    private static final int CATEGORY = 15;
    private static final int LOCALIZED_NAME = 16;
    private static final int ATTRIBUTES = 17;
    private static final int AD_STATUS = 18;
    private static final int LOCATION = 19;
    private static final int LOCATIONS = 20;
    private static final int ID_NAME = 21;
    private static final int LINK = 22;
    private static final int PICTURE = 23;
    private static final int PICTURES = 24;
    private static final int STREET = 25;
    private static final int USER_ID = 26;
    private static final int FULL_ADDRESS = 27;
    private static final int NEIGHBORHOOD = 28;
    private static final int PHONE = 29;
    private static final int REGION = 30;
    private static final int RANK = 31;
    private static final int VIEW_AD_COUNT = 32;
    private static final int FEATURES_ACTIVE = 33;
    private static final int FEATURE_ACTIVE = 34;
    private static final int CREATION_DATE_TIME = 35;
    private static final int EXTERNAL_REFERENCE_ID = 36;
    private static final int REPLY_TEMPLATE = 37;

    private static final HashMap<String, Integer> tagMap = new HashMap<String, Integer>();

    static {
        tagMap.put(AD_TAG, AD);
        tagMap.put(AD_TYPE_TAG, AD_TYPE);
        tagMap.put(AMOUNT_TAG, AMOUNT);
        tagMap.put(CURRENCY_CODE_TAG, CURRENCY_CODE);
        tagMap.put(PRICE_TYPE_TAG, PRICE_TYPE);
        tagMap.put(TITLE_TAG, TITLE);
        tagMap.put(DESCRIPTION_TAG, DESCRIPTION);
        tagMap.put(CITY_TAG, CITY);
        tagMap.put(STATE_TAG, STATE);
        tagMap.put(ZIP_CODE_TAG, ZIP_CODE);
        tagMap.put(LONGITUDE_TAG, LONGITUDE);
        tagMap.put(LATITUDE_TAG, LATITUDE);
        tagMap.put(VALUE_TAG, VALUE);
        tagMap.put(MODIFIED_DATE_TIME_TAG, MODIFIED_DATE_TIME);
        tagMap.put(START_DATE_TIME_TAG, START_DATE_TIME);
        tagMap.put(CATEGORY_TAG, CATEGORY);
        tagMap.put(LOCALIZED_NAME_TAG, LOCALIZED_NAME);
        tagMap.put(ATTRIBUTES_TAG, ATTRIBUTES);
        tagMap.put(AD_STATUS_TAG, AD_STATUS);
        tagMap.put(LOCATION_TAG, LOCATION);
        tagMap.put(LOCATIONS_TAG, LOCATIONS);
        tagMap.put(ID_NAME_TAG, ID_NAME);
        tagMap.put(LINK_TAG, LINK);
        tagMap.put(PICTURE_TAG, PICTURE);
        tagMap.put(PICTURES_TAG, PICTURES);
        tagMap.put(STREET_TAG, STREET);
        tagMap.put(USER_ID_TAG, USER_ID);
        tagMap.put(FULL_ADDRESS_TAG, FULL_ADDRESS);
        tagMap.put(NEIGHBORHOOD_TAG, NEIGHBORHOOD);
        tagMap.put(PHONE_TAG, PHONE);
        tagMap.put(REGION_TAG, REGION);
        tagMap.put(RANK_TAG, RANK);
        tagMap.put(VIEW_AD_COUNT_TAG, VIEW_AD_COUNT);
        tagMap.put(FEATURES_ACTIVE_TAG, FEATURES_ACTIVE);
        tagMap.put(FEATURE_ACTIVE_TAG, FEATURE_ACTIVE);
        tagMap.put(CREATION_DATE_TIME_TAG, CREATION_DATE_TIME);
        tagMap.put(EXTERNAL_REFERENCE_ID_TAG, EXTERNAL_REFERENCE_ID);
        tagMap.put(REPLY_TEMPLATE_TAG, REPLY_TEMPLATE);

    }

    private static final String NAME = "name";
    private static final String LOCALIZED_LABEL = "localized-label";
    private static final String ID = "id";
    private static final String REL = "rel";
    private static final String HREF = "href";

    private Ad ad;
    private StringBuilder charBuffer;
    private Hashtable<String, ArrayList<String>> htPictures;
    private HashSet<String> pictureRels;
    private Hashtable<String, String> htLinks;
    private boolean isLocation;
    private boolean isFirstPicture;
    private boolean isPicture;
    private boolean isRegion;
    private boolean isFeatures;
    private String lastValue;
    /**
     * When true, only links of the first picture whose rel is in pictureRels are kept.
     */
    private boolean keepMinimumPictures = false;
    private AdAttributesHandler attributesHandler;
    private HashSet<String> activeFeatures;
    private HashSet<String> purchasedFeatures;

    // The SAX framework handler for the document.
    private XMLReader reader;
    private ContentHandler parentHandler;

    /**
     * Constructs a handler capable of processing XML data into an Ad object.
     *
     * @param r                    the XML reader for the stream.
     * @param parentContentHandler the SAX content handler for the current branch of the document
     */
    public AdHandler(XMLReader r, ContentHandler parentContentHandler) {
        super();
        this.parentHandler = parentContentHandler;
        this.reader = r;

        // Passing this as the parent makes the attributes handler return control here when the
        // attributes block ends.
        this.attributesHandler = new AdAttributesHandler(r, this);
    }

    public AdHandler(XMLReader r, ContentHandler parentContentHandler, boolean keepMinimumPictures) {
        this(r, parentContentHandler);
        this.keepMinimumPictures = keepMinimumPictures;
        // Only this constructor builds pictureRels. The LINK filter reads it only when
        // keepMinimumPictures is true and also accepts null.
        pictureRels = new HashSet<String>();
        this.pictureRels.add(AppConfig.getInstance().AD_LIST_PICTURE_REL);
        this.pictureRels.add(AppConfig.getInstance().AD_DETAILS_PICTURE_REL);
    }

    /**
     * Pre-set the ad so that when the parser comes to it the details will be parsed into the ad given
     *
     * @param ad the ad to parse into
     */
    public void setAd(Ad ad) {
        // If an ad is set, the ad element's start fills it instead of creating one; setAd(null)
        // forces a new Ad.
        this.ad = ad;
    }

    /**
     * @return The fully parsed ad.
     */
    public Ad getAd() {
        return this.ad;
    }

    /**
     * Handles the opening of a XML element.
     *
     * @param uri       the namespace URI of the element.
     * @param localName the local name of the element within the namespace.
     * @param qName     the prefixed qualified name of the element.
     * @param attrs     the attributes of the element.
     * @throws SAXException any SAX exceptions, possibly wrapping another exception.
     */
    public final void startElement(String uri,
                                   String localName,
                                   String qName,
                                   Attributes attrs)
            throws SAXException {
        // The buffer is reset for every element, known or not. An element's text is therefore only
        // what follows the most recent start tag, so only leaf elements should be read from
        // charBuffer.
        charBuffer = new StringBuilder();

        // Scans list of known tags.
        if (tagMap.containsKey(localName)) {

            switch (tagMap.get(localName).intValue()) {
                case AD:
                    if (ad == null) {
                        ad = new Ad();
                    }
                    htLinks = null;
                    // The cases below write into ad, so their elements must sit inside an ad
                    // element or come after setAd.
                    ad.setId(attrs.getValue(ID));//sets the ad id from the api

                    //set these unless other set by the api after
                    ad.setCurrencyCode(SupportedCurrency.getDefaultCurrencyCode());
                    ad.setCurrencySymbol(SupportedCurrency.getDefaultCurrencySymbol());
                    break;
                case CATEGORY:
                    if (attrs != null && attrs.getLength() > 0) {
                        ad.setCategoryId(attrs.getValue(ID));
                    }
                    break;
                case PICTURES:
                    // Reopens the first-picture window, and a new map is made so each pictures
                    // block yields its own map.
                    isFirstPicture = true;
                    htPictures = new Hashtable<String, ArrayList<String>>();
                    break;
                case PICTURE:
                    isPicture = true;
                    break;

                case FEATURES_ACTIVE:
                    isFeatures = true;
                    activeFeatures = new HashSet<String>();
                    purchasedFeatures = new HashSet<String>();
                    break;
                case FEATURE_ACTIVE:
                    // Only the exact, case-sensitive display value "true" marks a feature active,
                    // and a missing display counts as false. Every feature is recorded as
                    // purchased, so activeFeatures stays a subset of purchasedFeatures. Both sets
                    // come from features-active, which must enclose this element.
                    final String featureName = attrs.getValue("name");
                    String isActiveFeature = "false";
                    if (attrs.getValue(DISPLAY) != null) {
                        isActiveFeature = attrs.getValue(DISPLAY);
                    }
                    Log.d(TAG,"ad: "+ad.getId()+" feature: "+featureName+" display: "+isActiveFeature);
                    if (isActiveFeature != null && !isActiveFeature.equals("true")) {

                        //test to see if were ignoring the display attr for this feature
                        if (AppConfig.getInstance().IGNORE_FEATURE_ACTIVE_DISPLAY && isDisplayIgnoredForFeature(featureName)) {
                            //make it show as active incase the display tag is incorrect
                            Log.w(TAG,"ad: "+ad.getId()+" feature: "+featureName+" ignored display...is active feature");
                            activeFeatures.add(featureName);
                            purchasedFeatures.add(featureName);
                        } else {
                            //not active since the display tag isn't true, but still add to purchase
                            purchasedFeatures.add(featureName);
                        }

                    } else {
                        //if the display attribute is true then the features are active
                        activeFeatures.add(featureName);
                        //purchased features since it's active
                        purchasedFeatures.add(featureName);
                    }
                    break;
                case LINK:
                    if (isPicture) {
                        // isFirstPicture is cleared when the first picture closes, so only that
                        // picture's links survive. The return here has the same effect as break.
                        if(keepMinimumPictures && !isFirstPicture){
                            //we were told to keep the minimum pictures.
                            return;
                            //nothing more to do
                        }
                        String rel = attrs.getValue(REL);// will return null if no rel
                        //we were told to keep the minimum pictures & valid pictureRels is outlined
                        if(keepMinimumPictures && (pictureRels == null || !pictureRels.contains(rel))) return;
                        // Links are grouped by rel. Without filtering, a link needs a rel because
                        // Hashtable rejects a null key.
                        if (htPictures.get(rel) == null) htPictures.put(rel, new ArrayList<String>());
                        htPictures.get(rel).add(attrs.getValue(HREF));
                        break;
                    }
                    // The map is attached to the ad when created, so later puts show up in the
                    // ad's links.
                    if (htLinks == null) {
                        htLinks = new Hashtable<String, String>();
                        this.ad.setLinks(htLinks);
                    }
                    // Key and value are taken by attribute position, not name: the first attribute
                    // becomes the key and the second the value.
                    htLinks.put(attrs.getValue(0), attrs.getValue(1));
                    break;
                case LOCATION:
                    if (attrs != null && attrs.getLength() > 0) {
                        ad.setLocationId(attrs.getValue(ID));
                    }
                    // Coordinates read while isLocation is set go to the location fields;
                    // otherwise they go to the city fields.
                    isLocation = true;
                    break;
                case REGION:
                    // Keeps a region's localized-name from overwriting the location's name.
                    isRegion = true;
                    break;
                case ATTRIBUTES:
                    // The reader already dispatched this start tag here, so it is forwarded for
                    // the sub-handler to create its maps before it takes over.
                    attributesHandler.startElement(uri, localName, qName, attrs);
                    reader.setContentHandler(attributesHandler);
                    break;
                case VALUE:
                    // Any value element with a localized-label outside an attributes block sets
                    // the currency symbol, whatever its parent.
                    if (attrs != null && attrs.getLength() > 0) {
                        if(attrs.getValue(LOCALIZED_LABEL)!=null) {
                            ad.setCurrencySymbol(attrs.getValue(LOCALIZED_LABEL));
                        }
                    }
                    break;
                // Clearing lastValue makes the field null when no nested value follows, instead of
                // reusing an earlier element's value.
                case CURRENCY_CODE:
                case AD_TYPE:
                case PRICE_TYPE:
                case AD_STATUS:
                    //these take their text from a nested value element
                    lastValue = null;
                    break;
            }
        }
    }

    /**
     * Handles the closing of a XML element.
     *
     * @param uri       the namespace URI of the element.
     * @param localName the local name of the element within the namespace.
     * @param qName     the prefixed qualified name of the element.
     * @throws SAXException any SAX exceptions, possibly wrapping another exception.
     */
    public final void endElement(String uri, String localName, String qName) throws SAXException {

        // Scans list of known tags.
        if (tagMap.containsKey(localName)) {

            switch (tagMap.get(localName).intValue()) {
                case AD:
                    // Forwards the closing tag so the parent can collect the ad, then restores the
                    // parent. Without a parent the reader stays on this handler.
                    if (parentHandler != null) {
                        parentHandler.endElement(uri, localName, qName);
                        reader.setContentHandler(parentHandler);
                    }
                    break;
                case AD_TYPE:
                    ad.setAdType(lastValue);
                    break;
                // isFeatures marks a features-active block, whose amounts, currency codes and
                // dates must not replace the ad's own.
                case AMOUNT:
                    //set the price text for the ad
                    if (!isFeatures) {
                        ad.setPriceValue(charBuffer.toString());
                    }
                    break;
                case CURRENCY_CODE:
                    if (!isFeatures) {
                        ad.setCurrencyCode(lastValue);
                    }
                    break;
                case PRICE_TYPE:
                    ad.setPriceType(lastValue);
                    break;
                case TITLE:
                    ad.setTitle(charBuffer.toString());
                    break;
                case DESCRIPTION:
                    ad.setDescription(charBuffer.toString());
                    break;
                case CITY:
                    ad.setAddressCity(charBuffer.toString());
                    break;
                case STATE:
                    ad.setAddressState(charBuffer.toString());
                    break;
                case ZIP_CODE:
                    ad.setAddressZipCode(charBuffer.toString());
                    // A zip-code also ends the location context, so later coordinates in the same
                    // location go to the city fields.
                    isLocation = false;
                    break;
                case LONGITUDE:
                    if (isLocation) {
                        ad.setLocationLongitude(charBuffer.toString());
                    } else {
                        ad.setCityLongitude(charBuffer.toString());
                    }
                    break;
                case LATITUDE:
                    if (isLocation) {
                        ad.setLocationLatitude(charBuffer.toString());
                    } else {
                        ad.setCityLatitude(charBuffer.toString());
                    }
                    break;
                case VALUE:
                    // The enclosing ad-type, price-type, currency-iso-code or ad-status reads this
                    // text when it closes.
                    lastValue = charBuffer.toString();
                    break;
                case MODIFIED_DATE_TIME:
                    ad.setModificationDateTime(charBuffer.toString());
                    break;
                case START_DATE_TIME:
                // When both elements are present, whichever closes later wins.
                case CREATION_DATE_TIME:
                    if (!isFeatures) {
                        ad.setStartDateTime(charBuffer.toString());
                    }
                    break;
                case LOCALIZED_NAME:
                    if (isLocation && !isRegion) {
                        ad.setLocationLocalizedName(charBuffer.toString());
                    }
                    break;
                case ATTRIBUTES:
                    // Reached when the attributes handler forwards the closing tag; the handler's
                    // current maps are passed to the ad.
                    ad.setAttributes(attributesHandler.getAttributes());
                    ad.setAttributesContent(attributesHandler.getAttributesContent());
                    ad.setAttributesTypes(attributesHandler.getAttributesTypes());
                    ad.setAttributesSubTypes(attributesHandler.getAttributesSubTypes());
                    ad.setAttributesStartValues(attributesHandler.getAttributesStartValues());
                    ad.setAttributesEndValues(attributesHandler.getAttributesEndValues());
                    ad.setAttributesNames(attributesHandler.getAttributeNames());
                    break;
                case AD_STATUS:
                    ad.setStatus(lastValue);
                    break;
                case LOCATION:
                    isLocation = false;
                    break;
                case ID_NAME:
                    ad.setLocationName(charBuffer.toString());
                    break;
                case PICTURES:
                    isFirstPicture = false;
                    // An empty pictures block gives an empty map, not null.
                    ad.setPictures(htPictures);
                    break;
                case PICTURE:
                    // Closing any picture ends the first-picture window.
                    isFirstPicture = false;
                    isPicture = false;
                    break;
                case STREET:
                    ad.setAddressStreet(charBuffer.toString());
                    break;
                case USER_ID:
                    ad.setUserId(charBuffer.toString());
                    break;
                case FULL_ADDRESS:
                    ad.setFullAddress(charBuffer.toString());
                    break;
                case NEIGHBORHOOD:
                    ad.setNeighborhood(charBuffer.toString());
                    break;
                case PHONE:
                    ad.setPhoneNumber(charBuffer.toString());
                    break;
                case REGION:
                    isRegion = false;
                    break;
                case RANK:
                    //only parsed when the old ad stats api is in use
                    if(AppConfig.getInstance().USE_OLD_AD_STATS_API){
                        ad.setAdRank(charBuffer.toString());
                    }
                    break;
                case VIEW_AD_COUNT:
                    //only parsed when the old ad stats api is in use
                    if(AppConfig.getInstance().USE_OLD_AD_STATS_API){
                        ad.setAdViewCount(charBuffer.toString());
                    }
                    break;

                case FEATURES_ACTIVE:
                    // Clearing isFeatures lets later amount, currency and date elements reach the
                    // ad again.
                    isFeatures = false;
                    ad.setActiveFeatures(activeFeatures);
                    //will contain all purchased features even if not active
                    ad.setPurchasedFeatures(purchasedFeatures);
                    break;

                case EXTERNAL_REFERENCE_ID:
                    ad.setExternalReferenceId(charBuffer.toString());
                    break;
                case REPLY_TEMPLATE:
                    ad.setReplyTemplateName(charBuffer.toString());
                    break;
            }

        }
    }

    /**
     * same as the other setAttributes call but we pass in an list of
     * AttributeData objects. this allows us to pre-set the listings attributes and pass
     * them to the Ad at one time
     *
     * @param list the attribute data to set on the ad
     */

    public void setAttributeList(ArrayList<AttributeData> list) {
        // Does nothing without an ad. Afterwards attributesHandler is null, so this handler must
        // not meet another attributes element.
        if (ad != null) {
            ad.setAttributeDataList(list);
            this.attributesHandler = null;
        }
    }

    /**
     * Handles the character data of a XML element.
     *
     * @param ch     a character array of the characters read.
     * @param start  the start position in the array.
     * @param length the number of characters to read from the array.
     * @throws SAXException any SAX exceptions, possibly wrapping another exception.
     */
    public final void characters(char[] ch, int start, int length)
            throws SAXException {
        if (charBuffer != null) {
            charBuffer.append(ch, start, length);
        }
    }

    /**
     * Returns true only when a configured promote feature matches featureName case-insensitively
     * and has ignoreDisplay set. The first match decides, and a null or empty list gives false.
     */
    private boolean isDisplayIgnoredForFeature(String featureName) {
        //we can override the display tag for api calls

        boolean ignoreDisplay = false;
        //see if the feature is one that we need to ignore display on, check in the SupportedFeatures
        ArrayList<SupportedFeature> list = AppConfig.getInstance().getPromoteFeatureData();

        if (list != null && list.size() != 0) {

            for (SupportedFeature feature : list) {
                if (feature.apiName.equalsIgnoreCase(featureName)) {
                    ignoreDisplay = feature.ignoreDisplay;
                    break;
                }
            }
        }

        return ignoreDisplay;

    }
}
