/*
 * Holds one classified listing as a mutable bean that Android can pass between components as a
 * Parcelable. Plain getters and setters fill and read its fields. A few derived readers compute
 * display strings, picture URLs, a best location label and post ages from the stored strings and
 * from AppConfig. The Parcel constructor and writeToParcel must read and write the same fields in
 * exactly the same order; a stub writes only its flag, so a rebuilt stub keeps every default.
 * Bitmaps are held through soft references and released by clear, and equality and hashing rest
 * only on the ad ID.
 */
package com.ebay.app.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Class which contains the details of a listing.
 */
public class Ad implements Parcelable {

    /**
     * Tag used by every log call in this class, taken from the simple class name.
     */
    private static final String TAG = Ad.class.getSimpleName();
    /**
     * One shared parser for the start timestamp, used by getFormattedDateTime, getPostDateInMillis
     * and getPostAge after Utils.normalizedDateTime has reshaped the raw string; its pattern
     * expects milliseconds and a time zone after the seconds.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");

    /**
     * Factory Android uses to rebuild ads from a Parcel; createFromParcel hands the parcel to the
     * Ad(Parcel) constructor, and newArray supplies typed arrays when ads are parceled as an
     * array.
     */
    public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };

    private boolean mCheckedFlag;
    private String mCurrencySymbol;
    private String mCurrencyCode;
    private String mPriceValue;
    private String mPriceType;
    /**
     * Soft reference, so the thumbnail can be reclaimed under memory pressure; callers must treat
     * a null from get() as "no bitmap available".
     */
    private SoftReference<Bitmap> mThumbnail;
    private SoftReference<Bitmap> mTeaserImage;
    private String mTitle;
    private String mUserId;
    private String mUserEmail;
    /**
     * Free-form extra key/value data, created lazily by putMoreInfo; as a Hashtable it throws
     * NullPointerException for a null key or value.
     */
    private Hashtable<String, String> moreInfo;

    /**
     * Link relation to URL map; extractSelfLink reads its "self" entry.
     */
    private Hashtable<String, String> mHtLinks;
    /**
     * Picture URL lists keyed by relation names that come from AppConfig; NORMAL,
     * AD_DETAILS_PICTURE_REL and AD_LIST_PICTURE_REL are the keys this class looks up.
     */
    private Hashtable<String, ArrayList<String>> mHtpictures;

    private Hashtable<String, String> mHtAttributesTypes;
    private Hashtable<String, String> mHtAttributesSubTypes;
    private Hashtable<String, String> mHtAttributesStartValues;
    private Hashtable<String, String> mHtAttributesEndValues;
    private Hashtable<String, String> mHtAttributesContent;
    private Hashtable<String, String> mHtAttributeNames;
    /**
     * Insertion-ordered attribute map, loaded and saved through the LinkedHashMap helpers in Utils
     * rather than the Hashtable ones.
     */
    private LinkedHashMap<String, String> mHtAttributes;

    private String mAddressStreet;
    private String mAddressZipCode;
    private String mAddressState;
    private String mAddressCity;

    private String mCategoryId;
    private String mCategoryName;

    private String mFullAddress;
    private String mLocationId;

    private String mId;
    private String mExternalReferenceId;

    private String mLocationName;
    private String mLocationLocalizedName;
    private String mLocationLatitude;
    private String mLocationLongitude;
    private String mAddressLatitude;
    private String mAddressLongitude;

    private String mAdType;
    private String mPhone;
    private String description;

    /**
     * Starts as an empty string rather than null, so getStartDateTime returns "" until a value is
     * set.
     */
    private String mStartDateTime = "";
    private String mModificationDateTime;

    private String mNeighborhood;
    /**
     * Rank, view, page and reply stats are kept as the strings received; the getDisplay methods
     * parse them or replace them with "-" for display.
     */
    private String rank;
    private String viewAdCount;
    private String pageNumber;
    private String replyCount;
    /**
     * Defaults to "0", so an ad that never received a watchlist count displays 0 rather than "-"
     * unless it is pending or delayed.
     */
    private String watchlistAdCount = "0";
    /**
     * -1 marks a count that has not been set; it is parceled as is.
     */
    private int userAdCount = -1;
    private String replyTemplateName;

    /**
     * Features that are active on, or purchased for, the ad.
     */
    private HashSet<String> activeFeatures, purchasedFeatures;

    /**
     * Set only through setPictureCount and carried through the parcel; getPictureCount does not
     * read it and counts the NORMAL picture list instead.
     */
    private int pictureCount = 0;

    /**
     * Non-null, non-empty text makes getErrorState true. This field is not parceled, so a rebuilt
     * ad has no error.
     */
    private String errorMessage = null;
    /**
     * Stays -1 until setPosition gives the ad a list position.
     */
    private int position = -1;

    /**
     * New ads start ACTIVE; the status is parceled by its numeric val.
     */
    private AdStatus status = AdStatus.ACTIVE;

    /**
     * Parceled as "true"/"false" text and read back with Boolean.parseBoolean.
     */
    private boolean rateLimitState = false;
    /**
     * Starts NOT_CHECKED; isRateLimitChecked becomes true only once this reaches CHECKED.
     */
    private RateLimitStatus rateLimitStatus = RateLimitStatus.NOT_CHECKED;

    /**
     * Boolean to determine whether the ad is a stub, i.e. only part of the information is loaded.
     */
    private boolean isStub = false;

    /**
     * Flag to determine whether the ad details have been loaded.
     */
    private boolean detailsLoaded = false;

    /**
     * Not parceled, so an ad rebuilt from a Parcel has no attribute data list.
     */
    private ArrayList<AttributeData> attributeDataList;


    /**
     * Every field keeps its declared default, and isStub is false.
     */
    public Ad() {
    }

    /**
     * Rebuilds an ad in exactly the order writeToParcel wrote it; a field added to one side must
     * be added at the same position on the other, or every later read lands on the wrong value.
     */
    public Ad(Parcel in) {
        // The leading int decides whether anything else follows: a stub carries only this flag, so
        // a rebuilt stub keeps all defaults, including a null ID.
        isStub = in.readInt() == 1;
        if (!isStub) {
            description = in.readString();
            detailsLoaded = in.readInt() == 1;
            mAddressCity = in.readString();
            mAddressLatitude = in.readString();
            mAddressLongitude = in.readString();
            mAddressState = in.readString();
            mAddressStreet = in.readString();
            mAddressZipCode = in.readString();
            mCategoryId = in.readString();
            mCategoryName = in.readString();
            mCheckedFlag = (in.readInt() == 1);
            mCurrencyCode = in.readString();
            mCurrencySymbol = in.readString();
            // Utils load helpers read maps and sets in the format their matching save helpers
            // wrote, paired one to one with the calls in writeToParcel.
            mHtLinks = Utils.loadStringHashtable(in);
            mHtpictures = Utils.loadStringListHashtable(in);
            mId = in.readString();
            mLocationId = in.readString();
            mLocationLatitude = in.readString();
            mLocationLocalizedName = in.readString();
            mLocationLongitude = in.readString();
            mLocationName = in.readString();
            mModificationDateTime = in.readString();
            moreInfo = Utils.loadStringHashtable(in);
            mPhone = in.readString();
            mPriceType = in.readString();
            mPriceValue = in.readString();

            mStartDateTime = in.readString();
            userAdCount = in.readInt();
            rank = in.readString();
            viewAdCount = in.readString();
            pageNumber = in.readString();
            replyCount = in.readString();
            watchlistAdCount = in.readString();

            // Each image is preceded by a presence int, where 1 means a parcelable follows; the
            // teaser image comes before the thumbnail, matching the write order.
            int thumbPresent = in.readInt();
            if (thumbPresent == 1) {
                // A null class loader is passed to readParcelable, and Bitmap is a framework
                // class. If the writer's reference had already lost its bitmap, the value read is
                // null and the new reference holds null.
                mTeaserImage = new SoftReference<Bitmap>((Bitmap) in.readParcelable(null));
            }

            thumbPresent = in.readInt();
            if (thumbPresent == 1) {
                mThumbnail = new SoftReference<Bitmap>((Bitmap) in.readParcelable(null));
            }

            mTitle = in.readString();
            pictureCount = in.readInt();
            // The written int is used as an index into values(), so each AdStatus val must equal
            // that constant's declaration position, as it does for all seven constants (ACTIVE 0
            // through PAYABLE 6).
            status = AdStatus.values()[in.readInt()];
            position = in.readInt();
            // The rate limit status travels as its constant name; a name that matches no constant
            // makes valueOf throw IllegalArgumentException.
            rateLimitStatus = RateLimitStatus.valueOf(in.readString());
            rateLimitState = Boolean.parseBoolean(in.readString());
            mUserId = in.readString();
            mUserEmail = in.readString();
            mHtAttributes = Utils.loadStringLinkedHashMap(in);
            mHtAttributesContent = Utils.loadStringHashtable(in);
            mHtAttributesTypes = Utils.loadStringHashtable(in);
            mHtAttributesSubTypes = Utils.loadStringHashtable(in);
            mHtAttributesStartValues = Utils.loadStringHashtable(in);
            mHtAttributesEndValues = Utils.loadStringHashtable(in);
            mHtAttributeNames = Utils.loadStringHashtable(in);
            activeFeatures = Utils.loadStringHashSet(in);
            purchasedFeatures = Utils.loadStringHashSet(in);
        }
    }

    /**
     * The stub flag is the only state set here; everything else stays at its default until setters
     * fill it.
     */
    public Ad(boolean isStub) {
        this.isStub = isStub;
    }

    @Override
    public String toString() {
        // The title doubles as the string form and is null when no title was set.
        return mTitle;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final void setErrorMessage(String msg) {
        this.errorMessage = msg;
    }

    public final boolean getErrorState() {
        // Example: null or "" gives false, while "timeout" gives true.
        return (this.errorMessage != null && this.errorMessage.length() > 0);
    }

    /**
     * Returns the reference itself, which may be null, or may hold a bitmap that was reclaimed or
     * recycled by clear.
     */
    public final SoftReference<Bitmap> getThumbnail() {
        return mThumbnail;
    }

    public final void setThumbnail(SoftReference<Bitmap> thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final void setTitle(String title) {
        this.mTitle = title;
    }

    public final String getId() {
        return mId;
    }

    public final void setId(String id) {
        this.mId = id;
    }

    public final String getPriceValue() {
        return mPriceValue;
    }

    public final void setPriceValue(String priceValue) {
        this.mPriceValue = priceValue;
    }

    public final String getPriceType() {
        return mPriceType;
    }

    public final void setPriceType(String priceType) {
        this.mPriceType = priceType;
    }

    public final String getFullAddress() {
        return mFullAddress;
    }

    /**
     * Not parceled, so it is lost when the ad is rebuilt from a Parcel.
     */
    public final void setFullAddress(String address) {
        this.mFullAddress = address;
    }

    public String getExternalReferenceId() {
        return mExternalReferenceId;
    }

    /**
     * Not parceled either; a rebuilt ad has a null external reference ID.
     */
    public void setExternalReferenceId(String externalReferenceId) {
        this.mExternalReferenceId = externalReferenceId;
    }

    public final String getNeighborhood() {
        return mNeighborhood;
    }

    /**
     * Not parceled; a rebuilt ad has no neighborhood.
     */
    public final void setNeighborhood(String neighborhood) {
        this.mNeighborhood = neighborhood;
    }

    public final String getAddressCity() {
        return mAddressCity;
    }

    public final void setAddressCity(String addressCity) {
        this.mAddressCity = addressCity;
    }

    public final String getAddressState() {
        return mAddressState;
    }

    public final void setAddressState(String addressState) {
        this.mAddressState = addressState;
    }

    public final String getAddressStreet() {
        return mAddressStreet;
    }

    public final void setAddressStreet(String street) {
        this.mAddressStreet = street;
    }

    public final String getAddressZipCode() {
        return mAddressZipCode;
    }

    public final void setAddressZipCode(String addressZipCode) {
        this.mAddressZipCode = addressZipCode;
    }

    public final String getCurrencySymbol() {
        return mCurrencySymbol;
    }

    public final void setCurrencySymbol(String symbol) {
        this.mCurrencySymbol = symbol;
    }

    public final String getCurrencyCode() {
        return mCurrencyCode;
    }

    public final void setCurrencyCode(String currencyCode) {
        this.mCurrencyCode = currencyCode;
    }

    /**
     * Returns the stored map itself, so changes the caller makes to it change this ad.
     */
    public final Hashtable<String, String> getLinks() {
        return mHtLinks;
    }

    public final void setLinks(Hashtable<String, String> htLinks) {
        this.mHtLinks = htLinks;
    }

    /**
     * Reads the address latitude field, the same one parceled as mAddressLatitude, despite the
     * city in its name.
     */
    public String getCityLatitude() {
        return mAddressLatitude;
    }

    public void setCityLatitude(String latitude) {
        this.mAddressLatitude = latitude;
    }

    public String getCityLongitude() {
        return mAddressLongitude;
    }

    public void setCityLongitude(String longitude) {
        this.mAddressLongitude = longitude;
    }

    public final String getLocationLatitude() {
        return mLocationLatitude;
    }

    public final void setLocationLatitude(String locationLatitude) {
        this.mLocationLatitude = locationLatitude;
    }

    public final String getLocationLongitude() {
        return mLocationLongitude;
    }

    public final void setLocationLongitude(String locationLongitude) {
        this.mLocationLongitude = locationLongitude;
    }

    /**
     * Returns the stored picture map directly, which may be null.
     */
    public final Hashtable<String, ArrayList<String>> getPictures() {
        return mHtpictures;
    }

    public final void setPictures(Hashtable<String, ArrayList<String>> htPictures) {
        this.mHtpictures = htPictures;
    }

    public final void setTeaserImage(SoftReference<Bitmap> teaserImage) {
        this.mTeaserImage = teaserImage;
    }

    public SoftReference<Bitmap> getTeaserImage() {
        return mTeaserImage;
    }

    public final String getLocationName() {
        return mLocationName;
    }

    public final void setLocationName(String locationName) {
        this.mLocationName = locationName;
    }

    public final String getLocationLocalizedName() {
        return mLocationLocalizedName;
    }

    public final void setLocationLocalizedName(String locationLocalizedName) {
        this.mLocationLocalizedName = locationLocalizedName;
    }

    public void setCheckedFlag(boolean flag) {
        mCheckedFlag = flag;
    }

    public boolean isCheckedFlag() {
        return mCheckedFlag;
    }

    /**
     * The ad type is not parceled, so a rebuilt ad has a null type.
     */
    public void setAdType(String type) {
        mAdType = type;
    }

    public String getAdType() {
        return mAdType;
    }

    public void setUserId(String id) {
        mUserId = id;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserEmail(String email) {
        mUserEmail = email;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setActive(boolean state) {
        // Maps true to ACTIVE and false to INACTIVE only; the other statuses can be reached only
        // through setStatus.
        status = state ? AdStatus.ACTIVE : AdStatus.INACTIVE;
    }

    public String getMoreInfo(String key) {
        // Returns "" when no extra info exists at all, but null when the map has entries and the
        // key is missing; example: with only "a" stored, getMoreInfo("b") returns null.
        return moreInfo != null && moreInfo.size() != 0 ? moreInfo.get(key) : "";
    }

    public void putMoreInfo(String key, String value) {
        // The map is created on first write, which is why readers check it for null.
        if (moreInfo == null) moreInfo = new Hashtable<String, String>();
        moreInfo.put(key, value);
    }

    public boolean isActive() {
        return status == AdStatus.ACTIVE;
    }

    public boolean isPending() {
        return status == AdStatus.PENDING;
    }

    public boolean isDelayed() {
        return status == AdStatus.DELAYED;
    }

    public boolean isPaused() {
        return status == AdStatus.PAUSED;
    }

    public boolean isPayable() {
        return status == AdStatus.PAYABLE;
    }

    public boolean isDeleted() {
        return status == AdStatus.DELETED;
    }

    /**
     * Set the location ID for the ad.
     *
     * @param id String containing location ID
     */
    public void setLocationId(String id) {
        this.mLocationId = id;
    }

    /**
     * Get the location ID for the ad
     *
     * @return String containing location ID
     */
    public String getLocationId() {
        return (this.mLocationId);
    }

    public void setCategoryId(String id) {
        this.mCategoryId = id;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public String getCategoryName() {
        return this.mCategoryName;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    public void setPhoneNumber(String phone) {
        this.mPhone = phone;
    }

    public String getPhoneNumber() {
        return mPhone;
    }

    /**
     * Returns the ordered attribute map itself; the content, type, subtype, start, end and name
     * tables below are separate maps, each set and parceled on its own.
     */
    public final LinkedHashMap<String, String> getAttributes() {
        return this.mHtAttributes;
    }

    public final void setAttributes(LinkedHashMap<String, String> htAttributes) {
        this.mHtAttributes = htAttributes;
    }

    public final Hashtable<String, String> getAttributesContent() {
        return this.mHtAttributesContent;
    }

    public final void setAttributesContent(Hashtable<String, String> htAttributesContent) {
        this.mHtAttributesContent = htAttributesContent;
    }

    public final Hashtable<String, String> getAttributesTypes() {
        return this.mHtAttributesTypes;
    }

    public final void setAttributesTypes(Hashtable<String, String> htAttributesTypes) {
        this.mHtAttributesTypes = htAttributesTypes;
    }

    public final Hashtable<String, String> getAttributesSubTypes() {
        return this.mHtAttributesSubTypes;
    }

    public final void setAttributesSubTypes(Hashtable<String, String> subTypes) {
        this.mHtAttributesSubTypes = subTypes;
    }

    public final Hashtable<String, String> getAttributesStartValues() {
        return this.mHtAttributesStartValues;
    }

    public final void setAttributesStartValues(Hashtable<String, String> start) {
        this.mHtAttributesStartValues = start;
    }

    public final Hashtable<String, String> getAttributesEndValues() {
        return this.mHtAttributesEndValues;
    }

    public final void setAttributesEndValues(Hashtable<String, String> end) {
        this.mHtAttributesEndValues = end;
    }

    public final Hashtable<String, String> getAttributesNames() {
        return this.mHtAttributeNames;
    }

    public final void setAttributesNames(Hashtable<String, String> names) {
        this.mHtAttributeNames = names;
    }

    /**
     * Sets the list of attribute data objects.
     *
     * @param list new list to be attached to the Ad object.
     */
    public void setAttributeDataList(ArrayList<AttributeData> list) {
        // Stores the caller's list itself, so later changes to that list show through
        // getAttributeDataList.
        attributeDataList = list;
    }

    /**
     * Gets the list of attribute data objects.
     *
     * @return List of AttributeData objects, or null if none has been set.
     */
    public List<AttributeData> getAttributeDataList() {
        return attributeDataList;
    }

    public void setStatus(Ad.AdStatus s) {
        status = s;
    }

    public void setStatus(String str) {
        // Parses a status name: an unknown name such as "LIVE" throws IllegalArgumentException and
        // a null throws NullPointerException, and both paths log a warning and set PENDING.
        try {
            status = Ad.AdStatus.valueOf(str);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "setStatus of '" + str + "' is not valid; setting to PENDING");
            status = Ad.AdStatus.PENDING;
        } catch (Exception e) {
            Log.w(TAG, "setStatus failure (exception " + e.getClass().getSimpleName() + "); setting to PENDING");
            status = Ad.AdStatus.PENDING;
        }
    }

    public Ad.AdStatus getStatus() {
        return status;
    }

    /**
     * Set the date time at which the posting became active
     *
     * @param startDateTime Date time as formatted string
     */
    public void setStartDateTime(String startDateTime) {
        this.mStartDateTime = startDateTime;
    }

    /**
     * Get the date time at which the posting became active
     *
     * @return Date time as formatted string
     */
    public String getStartDateTime() {
        return (this.mStartDateTime);
    }

    public final String getModificationDateTime() {
        return mModificationDateTime;
    }

    public final void setModificationDateTime(String modificationDateTime) {
        this.mModificationDateTime = modificationDateTime;
    }

    public final int getUserAdCount() {
        return userAdCount;
    }

    public final void setUserAdCount(int count) {
        this.userAdCount = count;
    }

    public final String getAdRank() {
        return this.rank;
    }

    public final void setAdRank(String r) {
        this.rank = r;
    }

    public final String getAdViewCount() {
        return this.viewAdCount;
    }

    public final void setAdViewCount(String count) {
        this.viewAdCount = count;
    }

    public final String getAdPageNumber() {
        return this.pageNumber;
    }

    public final void setAdPageNumber(String count) {
        this.pageNumber = count;
    }

    public final String getAdReplyCount() {
        return this.replyCount;
    }

    public final void setAdReplyCount(String count) {
        this.replyCount = count;
    }

    public final String getAdWatchlistCount() {
        return this.watchlistAdCount;
    }

    public final void setAdWatchlistCount(String count) {
        this.watchlistAdCount = count;
    }

    public final HashSet<String> getActiveFeatures() {
        return activeFeatures;
    }

    public final void setActiveFeatures(HashSet<String> features) {
        // While no set is held, the argument is stored by reference, null included; after that,
        // calls merge into the held set with addAll, so features are never removed and a null
        // argument is ignored. Example: {A} then {B} leaves {A, B}.
        if (activeFeatures == null) activeFeatures = features;
        else if (features != null) activeFeatures.addAll(features);
    }

    public final HashSet<String> getPurchasedFeatures() {
        return purchasedFeatures;
    }

    public final void setPurchasedFeatures(HashSet<String> features) {
        // Same merge rule as setActiveFeatures, applied to purchased features.
        if (purchasedFeatures == null) purchasedFeatures = features;
        else if (features != null) purchasedFeatures.addAll(features);
    }

    public final String getReplyTemplateName() {
        return replyTemplateName;
    }

    /**
     * The template name is not parceled, so a rebuilt ad has none.
     */
    public final void setReplyTemplateName(String name) {
        this.replyTemplateName = name;
    }

    public boolean isStub() {
        return isStub;
    }

    /**
     * Whether an ad is a 'top ad', using the value of the top ad feature.
     *
     * @return boolean indicating whether this ad is classified as a 'top ad'
     */
    public final boolean isTopAd() {
        // Only the active features decide this, so a top ad feature that is purchased but not
        // active does not count.
        return activeFeatures != null && activeFeatures.contains("AD_GP_TOP_AD");
    }

    /**
     * Return the best localised location string based details in the ad
     *
     * @return A string representing the best location the ad can provide
     */
    public final String getBestLocalizedLocation() {
        // Preference order: localized name, then "city, state", then city alone, then state alone,
        // then a fixed text. The localized name wins whenever it is non-null, even if empty.
        // Example: no localized name, city "Riverton" and state "" give "Riverton".
        if (getLocationLocalizedName() != null) {
            return getLocationLocalizedName();
        } else if (getAddressCity() != null && getAddressCity().length() > 0) {
            if (getAddressState() != null && getAddressState().length() > 0) {
                return getAddressCity() + ", " + getAddressState();
            } else {
                return getAddressCity();
            }
        } else if (getAddressState() != null && getAddressState().length() > 0) {
            return getAddressState();
        } else {
            // Fixed English fallback text rather than a string resource.
            return "UNKNOWN LOCATION";
        }
    }

    /**
     * @param format string containing the date time format
     * @return String containing date time as per provided format string
     */
    public String getFormattedDateTime(String format) {
        String result;

        try {
            // The shared formatter only parses; a new formatter built from the caller's pattern on
            // each call does the output.
            Date date = formatter.parse(Utils.normalizedDateTime(mStartDateTime));
            SimpleDateFormat FORMATTER = new SimpleDateFormat(format);
            result = FORMATTER.format(date);
        } catch (Exception e) {
            // Any failure, whether in normalizing, parsing or an invalid pattern
            // (SimpleDateFormat's constructor throws IllegalArgumentException), returns the raw
            // start string instead.
            result = getStartDateTime();
        }

        return (result);
    }

    /**
     * @return Posting date time in system time in milliseconds
     */
    public long getPostDateInMillis() {
        Date date = null;
        try {
            // Returns 0 when the start time cannot be parsed.
            date = formatter.parse(Utils.normalizedDateTime(mStartDateTime));
        } catch (Exception e) {
            // The raw start value is logged with the exception to show which input could not be
            // parsed.
            Log.e(TAG, "getPostDateInMillis exception: '" + mStartDateTime + "'", e);
        }
        return (date == null ? 0 : date.getTime());
    }

    /**
     * @return Longs containing number of milliseconds this ad is live
     */
    public long getPostAge() {
        long ret = 0L;
        // The current time is read first, and the result is now minus the post time, so a start
        // time in the future gives a negative age.
        long curTime = System.currentTimeMillis();
        try {
            Date date = formatter.parse(Utils.normalizedDateTime(mStartDateTime));
            Calendar cal = Calendar.getInstance();
            // The Calendar round trip yields the same millisecond value that date.getTime() would
            // give.
            cal.setTime(date);
            ret = curTime - cal.getTime().getTime();
        } catch (Exception e) {
            Log.w(TAG, "getPostAge exception: '" + mStartDateTime + "'", e);
        }

        // Stays 0 when parsing fails, so a failed parse and a post made at this very moment look
        // the same.
        return (ret);
    }

    /**
     * @return Number of days this ad has been live
     */
    public long getPostAgeInDays() {
        // Subtracts Utils.millisInToday() from the age, then counts whole days of 86,400,000 ms
        // (24 × 60 × 60 × 1000) plus one. Example: an adjusted age of 0 gives 1, 90,000,000 gives
        // 2, and any negative value gives 0.
        long adjustedAge = getPostAge() - Utils.millisInToday();
        return (adjustedAge >= 0L ? (adjustedAge / 86400000) + 1 : 0L);
    }

    public boolean getDetailsLoaded() {
        return this.detailsLoaded;
    }

    public void setDetailsLoaded(boolean loaded) {
        this.detailsLoaded = loaded;
    }

    public void setPictureCount(int count) {
        this.pictureCount = count;
    }

    public int getPictureCount() {
        // Counts the NORMAL picture list from AppConfig; returns 0 when the map or that list is
        // absent.
        ArrayList<String> pics = getImagePanelPictureList();
        return (pics != null) ? pics.size() : 0;
    }

    public ArrayList<String> getImagePanelPictureList() {
        // Returns the stored list itself, or null when there is no picture map or no NORMAL entry.
        return (mHtpictures != null && mHtpictures.containsKey(AppConfig.getInstance().NORMAL)) ?
                mHtpictures.get(AppConfig.getInstance().NORMAL) :
                null;
    }

    public String getAdDetailsPictureUrl() {
        // Returns the first URL of the detail-picture list, or null when the map or entry is
        // missing or the list is null or empty.
        if (mHtpictures != null && mHtpictures.containsKey(AppConfig.getInstance().AD_DETAILS_PICTURE_REL)) {
            ArrayList<String> details = mHtpictures.get(AppConfig.getInstance().AD_DETAILS_PICTURE_REL);
            if (details != null && details.size() > 0) {
                return details.get(0);
            }
        }

        return null;
    }

    public String getAdListPictureUrl() {
        // Same lookup as getAdDetailsPictureUrl, applied to the list-picture relation.
        if (mHtpictures != null && mHtpictures.containsKey(AppConfig.getInstance().AD_LIST_PICTURE_REL)) {
            ArrayList<String> details = mHtpictures.get(AppConfig.getInstance().AD_LIST_PICTURE_REL);
            if (details != null && details.size() > 0) {
                return details.get(0);
            }
        }

        return null;
    }

    /**
     * Sets an ad's position in the list.
     *
     * @param p The value of position.
     */
    public void setPosition(int p) {
        this.position = p;
    }

    /**
     * Gets an ad's position in the list.
     *
     * @return The position.
     */
    public int getPosition() {
        return position;
    }

    public void setRateLimitStatus(Ad.RateLimitStatus status) {
        this.rateLimitStatus = status;
    }

    public Ad.RateLimitStatus getRateLimitStatus() {
        return rateLimitStatus;
    }

    public boolean isRateLimitChecked() {
        // True only for CHECKED; both NOT_CHECKED and IN_PROCESS give false.
        return rateLimitStatus == Ad.RateLimitStatus.CHECKED;
    }

    public void setRateLimitState(boolean state) {
        this.rateLimitState = state;
    }

    public boolean getRateLimitState() {
        return rateLimitState;
    }

    public String extractSelfLink() {
        // Null when there are no links; otherwise the "self" entry, which is itself null when
        // absent.
        return this.getLinks() != null ? this.getLinks().get("self") : null;
    }

    /**
     * Clean the memory used by the bitmaps
     */
    public void clear() {
        // A bitmap is recycled only if still present and not yet recycled, and the reference is
        // dropped only in that branch. A reference whose bitmap was already reclaimed is kept, so
        // writeToParcel still writes a 1 followed by a null bitmap for it.
        if (mThumbnail != null && mThumbnail.get() != null) {
            if (!mThumbnail.get().isRecycled()) mThumbnail.get().recycle();

            mThumbnail = null;
        }
        if (mTeaserImage != null && mTeaserImage.get() != null) {
            if (!mTeaserImage.get().isRecycled()) mTeaserImage.get().recycle();

            mTeaserImage = null;
        }
    }

    /**
     * Formats the rank string for display, i.e. a '-' for pending or delayed ads, and a capped
     * value when the rank exceeds the configured maximum.
     */
    public String getDisplayAdRank() {
        // display a '-' if the ad is in pending or delayed status
        if (isPending() || isDelayed()) return "-";
        // a rank that is not numeric counts as 0
        int rankVal = 0;
        // Works on a local copy, so the stored rank is never changed here, unlike the page number
        // below.
        String rank = this.rank;
        try {
            // A null or non-numeric rank throws and leaves rankVal at 0, so the stored text is
            // returned unchanged, possibly null.
            rankVal = Integer.parseInt(rank);
        } catch (Exception nfe) {
        }
        // Only a rank strictly above the maximum is replaced. Example: with a maximum of 100,
        // "101" becomes the BigStat text built from 100, while "100" is returned as is.
        if (rankVal > AppConfig.getInstance().MAXIMUM_AD_RANK)
            rank = AppHelper.getInstance().getString(R.string.BigStat, AppConfig.getInstance().MAXIMUM_AD_RANK);
        return rank;
    }

    /**
     * Formats the ad page number string for display, i.e. a '-' for pending or delayed ads or a
     * missing page number, and a capped value when the page number reaches the configured maximum.
     */
    public String getDisplayAdPageNumber() {
        // display a '-' if the ad is in pending or delayed status
        if (isPending() || isDelayed() || this.pageNumber == null || this.pageNumber.equals(""))
            return "-";
        // a page number that is not numeric counts as 0
        int pageNumberVal = 0;
        try {
            // Non-numeric text leaves pageNumberVal at 0, so it is returned unchanged.
            pageNumberVal = Integer.parseInt(this.pageNumber);
        } catch (Exception nfe) {
        }
        // Unlike the rank check this uses >=, and it overwrites the pageNumber field itself, so
        // the capped text replaces the number for getAdPageNumber and for parceling. Example: with
        // a maximum of 10, "10" becomes the BigStat text.
        if (pageNumberVal >= AppConfig.getInstance().MAXIMUM_AD_PAGE_NUMBER)
            this.pageNumber = AppHelper.getInstance().getString(R.string.BigStat, AppConfig.getInstance().MAXIMUM_AD_PAGE_NUMBER);
        return this.pageNumber;
    }

    /**
     * Formats the view count string for display, i.e. a '-' for pending or delayed ads or
     * empty or NULL info.
     */
    public String getDisplayAdViewCount() {
        // always display a '-' for pending or delayed ads
        return (isPending() ||
                isDelayed() ||
                viewAdCount == null ||
                viewAdCount.equals("")) ? "-" : viewAdCount;
    }

    /**
     * Formats the ad reply count string for display.
     */
    public String getDisplayAdReplyCount() {
        // always display a '-' for pending or delayed ads
        return (isPending() ||
                isDelayed() ||
                replyCount == null ||
                replyCount.equals("")) ? "-" : replyCount;
    }

    /**
     * Formats the ad watchlist count string for display.
     */
    public String getDisplayAdWatchlistCount() {
        // always display a '-' for pending or delayed ads
        return (isPending() ||
                isDelayed() ||
                watchlistAdCount == null ||
                watchlistAdCount.equals("")) ? "-" : watchlistAdCount;
    }

    @Override
    public int describeContents() {
        // Returns 0, reporting no special content flags for this parcelable.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The stub flag goes first; the reader decides from it whether the rest follows.
        dest.writeInt(isStub ? 1 : 0);

        if (!isStub) {
            // Fields from here on must stay in the same order in which the Ad(Parcel) constructor
            // reads them.
            dest.writeString(description);
            dest.writeInt(detailsLoaded ? 1 : 0);
            dest.writeString(mAddressCity);
            dest.writeString(mAddressLatitude);
            dest.writeString(mAddressLongitude);
            dest.writeString(mAddressState);
            dest.writeString(mAddressStreet);
            dest.writeString(mAddressZipCode);
            dest.writeString(mCategoryId);
            dest.writeString(mCategoryName);
            dest.writeInt(mCheckedFlag ? 1 : 0);
            dest.writeString(mCurrencyCode);
            dest.writeString(mCurrencySymbol);
            // Map and set fields go through Utils save helpers, each paired with the matching load
            // helper on the read side.
            Utils.saveStringHashtable(dest, mHtLinks);
            Utils.saveStringListHashtable(dest, mHtpictures);
            dest.writeString(mId);
            dest.writeString(mLocationId);
            dest.writeString(mLocationLatitude);
            dest.writeString(mLocationLocalizedName);
            dest.writeString(mLocationLongitude);
            dest.writeString(mLocationName);
            dest.writeString(mModificationDateTime);
            Utils.saveStringHashtable(dest, moreInfo);
            dest.writeString(mPhone);
            dest.writeString(mPriceType);
            dest.writeString(mPriceValue);
            dest.writeString(mStartDateTime);
            dest.writeInt(userAdCount);
            dest.writeString(rank);
            dest.writeString(viewAdCount);
            dest.writeString(pageNumber);
            dest.writeString(replyCount);
            dest.writeString(watchlistAdCount);

            // The presence int tells the reader whether to read a bitmap; the null check is on the
            // reference, not on the bitmap it holds.
            if (mTeaserImage != null) {
                dest.writeInt(1);
                dest.writeParcelable(mTeaserImage.get(), 0);
            } else {
                dest.writeInt(0);
            }

            if (mThumbnail != null) {
                dest.writeInt(1);
                dest.writeParcelable(mThumbnail.get(), 0);
            } else {
                dest.writeInt(0);
            }

            dest.writeString(mTitle);
            dest.writeInt(pictureCount);
            // Writes val, which the reader uses as an index into values().
            dest.writeInt(status.val);
            dest.writeInt(position);
            // Written by name: RateLimitStatus does not override toString, so this is the
            // constant's name that valueOf expects on the read side.
            dest.writeString(rateLimitStatus.toString());
            dest.writeString(Boolean.toString(rateLimitState));
            dest.writeString(mUserId);
            dest.writeString(mUserEmail);
            Utils.saveStringLinkedHashMap(dest, mHtAttributes);
            Utils.saveStringHashtable(dest, mHtAttributesContent);
            Utils.saveStringHashtable(dest, mHtAttributesTypes);
            Utils.saveStringHashtable(dest, mHtAttributesSubTypes);
            Utils.saveStringHashtable(dest, mHtAttributesStartValues);
            Utils.saveStringHashtable(dest, mHtAttributesEndValues);
            Utils.saveStringHashtable(dest, mHtAttributeNames);
            Utils.saveStringHashSet(dest, activeFeatures);
            Utils.saveStringHashSet(dest, purchasedFeatures);
        }
    }


    /**
     * Get the API price type from the pricing type for display as displayed in the Apps UI
     *
     * @param token pricing type as displayed in the app UI
     * @return String contain the equivalent API pricing type
     */
    public static String getApiPriceTypeName(String token) {
        String priceType;

        // The result is FREE, SWAP_TRADE, PLEASE_CONTACT, or SPECIFIED_AMOUNT; unknown or
        // missing tokens fall back to FREE
        if (token == null) {
            Log.e(TAG, "getApiPriceTypeName(): Price type token was null - returning FREE");
            priceType = "FREE";
        } else {
            // Get the price type resources
            Resources res = AppHelper.getInstance().getResources();
            // Tokens are compared exactly with the strings from the current resources, so the
            // match depends on the active language; BestOffer maps to PLEASE_CONTACT and
            // FixedPrice to SPECIFIED_AMOUNT. The method is static and needs no ad.
            if (token.equals(res.getString(R.string.Free))) {
                priceType = "FREE";
            } else if (token.equals(res.getString(R.string.SwapTrade))) {
                priceType = "SWAP_TRADE";
            } else if (token.equals(res.getString(R.string.BestOffer))) {
                priceType = "PLEASE_CONTACT";
            } else if (token.equals(res.getString(R.string.FixedPrice))) {
                priceType = "SPECIFIED_AMOUNT";
            } else {
                Log.e(TAG, "getApiPriceTypeName(): Price type name look-up failed - returning FREE");
                priceType = "FREE";
            }
        }

        return (priceType);
    }

    /**
     * Equality identity - compare two Ads for equality based on their IDs
     *
     * @param o Object to compare
     * @return True if same underlying ad, false if not
     */
    @Override
    public boolean equals(Object o) {
        // Must be of the same type
        if (!(o instanceof Ad)) return false;

        // ASSERTION: Objects are of same type; compare the IDs
        Ad other = (Ad) o;
        // Only the IDs are compared: two ads without IDs are equal, and ads with the same ID but
        // different content are equal too.
        return this.mId == null ? other.mId == null : this.mId.equals(other.mId);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal IDs give equal hashes, and every ad without an ID hashes to 0.
        return mId != null ? mId.hashCode() : 0;
    }

    /**
     * Enumerations of ad status values.
     */
    public enum AdStatus {
        /**
         * Each val is written into parcels and read back as an index into values(), so the vals
         * must run 0 to 6 in declaration order.
         */
        ACTIVE(0),
        PENDING(1),
        DELAYED(2),
        DELETED(3),
        INACTIVE(4),
        PAUSED(5),
        PAYABLE(6);

        /**
         * Parcel writing reads this field directly as status.val; getValue exposes the same
         * number.
         */
        private int val;

        AdStatus(int v) {
            val = v;
        }

        public int getValue() {
            return val;
        }
    }

    /**
     * Parceled by name, so the written name must match a constant exactly when it is read back.
     */
    public enum RateLimitStatus {
        /**
         * Default state for a new ad.
         */
        NOT_CHECKED,
        IN_PROCESS,
        CHECKED
    }
}
