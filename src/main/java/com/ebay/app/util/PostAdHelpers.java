/*
 * Moves the state of an ad being posted or edited between an Ad object, tag-scoped prefix
 * preferences and the post-ad data model. setPostAdPrefs writes the ad's id, location, category,
 * price, ad type, attributes, text, contact fields and pictures under fixed keys, and
 * clearPostAdPrefs and clearSavedAttributes remove them. Attributes are stored as an indexed run
 * of keys sized by StepThreeAttributeSize, so the clearing code reads that count before removing
 * entries. getAdTypeAndPriceMask turns the saved ad type and price token into a bit mask, and
 * setAdDataInHost copies category metadata into the host's post data.
 */
package com.ebay.app.util;

import android.content.Context;
import android.util.Log;

import com.ebay.app.R;
import com.ebay.app.activity.PostAdHost;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdPicture;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.PostAdData;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.networking.api.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostAdHelpers {

    /**
     * Removes the saved post-ad keys in a single commit and also clears the category id held by
     * StateUtils. Attribute entries are removed through clearSavedAttributes, which reads the
     * count still stored in settings.
     */
    public static void clearPostAdPrefs(Context context, String tag) {
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(context, tag, 0);
        PrefixPreferences.Editor editor = settings.edit();
        editor.remove("PostAdId");
        editor.remove("PostAdLocation");
        editor.remove("PostAdCategory");
        StateUtils.savePostAdCategoryId(null);
        editor.remove("Price");
        editor.remove("PriceAmount");
        editor.remove("PostAdType");
        editor.remove("fixed-currency-code");
        editor.remove("fixed-currency-symbol");
        editor.remove("contact-seller-currency-code");
        editor.remove("contact-seller-currency-symbol");

        clearSavedAttributes(settings, editor);

        editor.remove("StepFourAttributeTitle");
        editor.remove("StepFourAttributeDescription");
        editor.remove("StepFourAttributePhotoSerial");

        editor.commit();
    }

    /**
     * Writes the ad into the preferences and into postAdData, then commits once at the end, so
     * picture data saved through the same editor lands in that commit. The saved email is the
     * logged-in user's name, not a field of the ad. Each attribute object in the ad's list is
     * updated in place with its selected value before it is handed to postAdData.
     */
    public static void setPostAdPrefs(Context context, PostAdData postAdData, Ad ad, String tag) {
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(context, tag, 0);
        PrefixPreferences.Editor editor = settings.edit();

        editor.putString("PostAdId", ad.getId());
        editor.putString("PostAdLocation", ad.getLocationId());
        editor.putString("PostAdCategory", ad.getCategoryId());

        // Get the price data
        String[] priceData = getPriceData(ad);

        editor.putString("PostAdType", ad.getAdType());
        editor.putString("Price", priceData[0]);
        editor.putString("PriceAmount", priceData[1]);

        // Currency is stored under one of two key pairs, chosen by price type, and only when the
        // category supports price types. For other types neither pair is written, so values from
        // an earlier call remain unless they were cleared first.
        if (postAdData.isPriceTypeSupported() && ad.getPriceType() != null && ad.getPriceType().equalsIgnoreCase("SPECIFIED_AMOUNT")) {
            editor.putString("fixed-currency-code", priceData[2]);
            editor.putString("fixed-currency-symbol", priceData[3]);
        } else if (postAdData.isPriceTypeSupported() && ad.getPriceType() != null && ad.getPriceType().equalsIgnoreCase("PLEASE_CONTACT")) {
            editor.putString("contact-seller-currency-code", priceData[2]);
            editor.putString("contact-seller-currency-symbol", priceData[3]);
        }

        // Now save the attribute stuff
        ArrayList<AttributeData> attributeDatas = (ArrayList<AttributeData>) ad.getAttributeDataList();
        // Parent links are resolved before the loop so each enum attribute can receive its
        // parent's value. The map is null when no attribute has a resolvable parent, which is why
        // it is null-checked below.
        Map<AttributeData, AttributeData> dependencyMap = buildDependencyMap(attributeDatas);

        // A null attribute list still records a count of 0, so readers see an empty attribute run.
        if (attributeDatas != null) {
            editor.putInt("StepThreeAttributeSize", attributeDatas.size());
            for (int i = 0; i < attributeDatas.size(); i++) {
                AttributeData attr = attributeDatas.get(i);
                String attrName = attr.getDisplayString();
                String attrValue = "";

                if ((attr.getType() == AttributeData.AttributeType.ENUM)) {
                    // set the parent value of the attribute, if applicable
                    if (dependencyMap != null) {
                        AttributeData parent = dependencyMap.get(attr);
                        if (parent != null) {
                            attr.setParentValue(parent);
                        }
                    }

                    // Enum values are looked up by the attribute's display string, so the saved
                    // title can be null when the ad has no value for it.
                    String value = ad.getAttributes().get(attrName);
                    // The title saved for an enum attribute is its raw value
                    attrName = value;
                    if (value != null) {
                        // The raw value is turned into the option at its display index; an unknown
                        // value leaves both the saved value and the selection empty.
                        int valueIndex = attr.getOptionDisplayIndex(value);
                        if (valueIndex != -1) {
                            attrValue = attr.getOptionsList().get(valueIndex);
                        }
                    }
                    attr.setSelectedOption(attrValue);
                } else if (attr.getType() == AttributeData.AttributeType.DATE) {
                    // Handle the date range case
                    String subTypePrefType = attr.getSubType();
                    // A RANGE date stores its start and end joined by a comma, so start S and end
                    // E save "S,E"; other dates store the single content value.
                    if (subTypePrefType != null && subTypePrefType.equals("RANGE")) {
                        String attrRangeValue = ad.getAttributesStartValues().get(attrName);
                        String attrEndRangeValue = ad.getAttributesEndValues().get(attrName);
                        attr.setRangeStart(attrRangeValue);
                        attr.setRangeEnd(attrEndRangeValue);
                        attrValue = attrRangeValue + "," + attrEndRangeValue;
                    } else {
                        attrValue = ad.getAttributesContent().get(attrName);
                        attr.setSelectedDate(attrValue);
                    }

                } else {
                    // Other types prefer the content map, fall back to the attribute map, and end
                    // at an empty string, so null is never stored.
                    attrValue = ad.getAttributesContent().get(attrName);
                    if (attrValue == null) {
                        attrValue = ad.getAttributes().get(attrName);
                    }
                    if (attrValue == null) {
                        attrValue = "";
                    }
                    // Everything else is saved as String
                    attr.setSelectedOption(attrValue);
                }

                // Four keys per attribute, suffixed with its list index; clearSavedAttributes
                // removes exactly these.
                editor.putString("StepThreeAttributeType" + i, attr.getType().toString());
                editor.putString("StepThreeAttributeName" + i, attr.getName());
                editor.putString("StepThreeAttributeTitle" + i, attrName);
                editor.putString("StepThreeAttributeValue" + i, attrValue);
            }
        } else {
            editor.putInt("StepThreeAttributeSize", 0);
        }

        // Title, description, email , phone, address
        editor.putString("StepFourAttributeTitle", ad.getTitle());
        // With the canned signature enabled, the app signature is removed only when it follows a
        // newline. Removal leaves that newline behind, so a text ending in a double NEW_LINE loses
        // its last character, and the text is then made to end with one NEW_LINE.
        if (AppConfig.getInstance().USE_POST_AD_CANNED_SIGNATURE) {
            String signature = String.format(context.getString(R.string.cannedAppSignature), context.getString(R.string.app_name), context.getString(R.string.product_store_link));
            String description = ad.getDescription();
            if (description.contains("\n" + signature)) {
                description = description.replace(signature, "");
            }
            if (description.endsWith(Constants.NEW_LINE + Constants.NEW_LINE)) {
                description = description.substring(0, description.length() - 1);
            }

            if (!description.endsWith(Constants.NEW_LINE)) {
                description += Constants.NEW_LINE;
            }
            editor.putString("StepFourAttributeDescription", description);
        } else {
            editor.putString("StepFourAttributeDescription", ad.getDescription());
        }
        String email = UserManager.getInstance().getLoggedInUsername();

        editor.putString("StepFiveAttributeEmail", email);
        editor.putString("StepFiveAttributePhone", ad.getPhoneNumber());
        editor.putString("StepFiveAttributeAddress", ad.getFullAddress());
        editor.putString("StepFiveAttributeStreet", ad.getAddressStreet());
        editor.putString("StepFiveAttributeZipCode", ad.getAddressZipCode());

        // postAdData receives the same attribute objects, now carrying the selections set in the
        // loop above.
        postAdData.setCategoryId(ad.getCategoryId());
        postAdData.setAttributes(attributeDatas);

        // Pictures
        postAdData.setAdImages(AdPicture.generateAdPics(ad.getPictures()));
        // Pictures are written through the same editor, so they are committed together with
        // everything else below.
        postAdData.saveAdImages(editor);

        editor.commit();
    }

    /**
     * Pairs each attribute that names a dependent parent and has dependent data with the first
     * attribute of that name in the same list. Attributes whose parent name matches nothing are
     * left out. The map is created only when the first pair is found, so null comes back for a
     * null list or when no pair exists.
     */
    private static Map<AttributeData, AttributeData> buildDependencyMap(List<AttributeData> attributeDatas) {
        Map<AttributeData, AttributeData> dependencyMap = null;
        if (attributeDatas != null) {
            for (AttributeData ad : attributeDatas) {
                String dependentParent = ad.getDependentParent();
                if ((dependentParent != null) && (ad.getDependentAttributeData() != null)) {
                    AttributeData parent = findAttribute(attributeDatas, dependentParent);
                    if (parent != null) {
                        if (dependencyMap == null) {
                            dependencyMap = new HashMap<AttributeData, AttributeData>();
                        }
                        dependencyMap.put(ad, parent);
                    }
                }
            }
        }
        return dependencyMap;
    }

    /**
     * Linear search by exact name; the first match wins, and null means no match.
     */
    private static AttributeData findAttribute(List<AttributeData> dataList, String name) {
        AttributeData response = null;
        for (AttributeData attr : dataList) {
            if (attr.getName().equals(name)) {
                response = attr;
                break;
            }
        }
        return response;
    }

    // Mask is :
    // 1 << 0 = ad type offered (also used for any other ad type)
    // 1 << 1 = ad type wanted

    // 1 << 4 = price fixed
    // 1 << 5 = price free
    // 1 << 6 = best offer
    // 1 << 7 = swap/trade
    public static int getAdTypeAndPriceMask(String tag) {
        int adTypeMask = 0;
        int priceTypeMask = 0;
        Context c = AppHelper.getInstance();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(c, tag, 0);
        String adType = settings.getString("PostAdType", "");
        String priceType = settings.getString("Price", "");

        // Both strings default to empty, so a missing or unknown ad type falls to the last branch
        // and gets bit 0.
        if (adType != null) {
            if (adType.equals("OFFERED")) {
                adTypeMask = 1 << 0;
            } else if (adType.equals("WANTED")) {
                adTypeMask = 1 << 1;
            } else {
                adTypeMask = 1 << 0;
            }
        }

        if (priceType != null) {
            // The price is compared with the localized tokens that getPriceData stores; a missing
            // or unknown token gets bit 4. For example, WANTED with the Free token gives 2 | 32 =
            // 34.
            if (priceType.equals(c.getString(R.string.FixedPrice))) {
                priceTypeMask = 1 << 4;
            } else if (priceType.equals(c.getString(R.string.Free))) {
                priceTypeMask = 1 << 5;
            } else if (priceType.equals(c.getString(R.string.BestOffer))) {
                priceTypeMask = 1 << 6;
            } else if (priceType.equals(c.getString(R.string.SwapTrade))) {
                priceTypeMask = 1 << 7;
            } else {
                priceTypeMask = 1 << 4;
            }
        }

        Log.d("PostAdHelpers", "adType '" + adType + "' priceType '" + priceType + "' mask " + (adTypeMask | priceTypeMask));
        return adTypeMask | priceTypeMask;
    }

    // Maps the ad's price type to the price token, amount, currency code and currency symbol
    private static String[] getPriceData(Ad ad) {
        String priceType = ad.getPriceType();
        String[] retval = {"", "", "", ""};

        // Positions in the returned array; setPostAdPrefs reads the entries by the same numbers.
        int TOKEN = 0;
        int AMOUNT = 1;
        int CURRENCY_CODE = 2;
        int CURRENCY_SYMBOL = 3;

        // A null or empty price type returns four empty strings. Any other type fills the currency
        // fields, including a type that matches none of the branches, which leaves the token and
        // amount empty.
        if ((priceType != null) && !priceType.equals("")) {
            if (priceType.equalsIgnoreCase("SPECIFIED_AMOUNT")) {
                // Set the amount
                if (AppConfig.getInstance().IS_FIXED_PRICE_VALIDATION_REQUIRED) {
                    retval[AMOUNT] = ad.getPriceValue();
                } else {
                    if (ad.getPriceValue().trim().length() == 0) {
                        retval[AMOUNT] = "0";
                    } else {
                        retval[AMOUNT] = ad.getPriceValue();
                    }
                }
                retval[TOKEN] = AppHelper.getInstance().getString(R.string.FixedPrice);
            } else if (priceType.equalsIgnoreCase("FREE")) {
                retval[TOKEN] = AppHelper.getInstance().getString(R.string.Free);
                retval[AMOUNT] = "0";
            } else if (priceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                // PLEASE_CONTACT is stored with the BestOffer token, which getAdTypeAndPriceMask
                // maps to bit 6.
                retval[TOKEN] = AppHelper.getInstance().getString(R.string.BestOffer);
                retval[AMOUNT] = ad.getPriceValue();
            } else if (priceType.equalsIgnoreCase("SWAP_TRADE")) {
                retval[TOKEN] = AppHelper.getInstance().getString(R.string.SwapTrade);
                retval[AMOUNT] = "";
            }

            retval[CURRENCY_CODE] = ad.getCurrencyCode();
            retval[CURRENCY_SYMBOL] = SupportedCurrency.convertCurrencyCodeToSymbol(ad.getCurrencyCode());
        }
        return retval;
    }

    /**
     * Wraps the two-argument version and commits at once.
     */
    public static void clearSavedAttributes(Context context, String tag) {
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(context, tag, 0);
        PrefixPreferences.Editor editor = settings.edit();
        clearSavedAttributes(settings, editor);
        editor.commit();
    }

    /**
     * Reads the count from the committed settings, not from edits pending in the editor, then
     * removes the four indexed keys per attribute and sets the count to 0. The caller must commit.
     * Entries beyond the stored count are not touched.
     */
    public static void clearSavedAttributes(PrefixPreferences settings, PrefixPreferences.Editor editor) {
        int attributeCount = settings.getInt("StepThreeAttributeSize", 0);
        for (int i = 0; i < attributeCount; i++) {
            editor.remove("StepThreeAttributeType" + i);
            editor.remove("StepThreeAttributeName" + i);
            editor.remove("StepThreeAttributeTitle" + i);
            editor.remove("StepThreeAttributeValue" + i);
        }
        editor.putInt("StepThreeAttributeSize", 0);
    }

    /**
     * Copies the ad's id and active features, plus the category's length limits, digit counts and
     * support flags, into the host's post data; nothing is written to preferences here.
     */
    public static void setAdDataInHost(PostAdHost activity, Ad saveDraft, CategoryMetadata meta) {
        activity.getPostData().setID(saveDraft.getId());
        activity.getPostData().setActiveFeatures(saveDraft.getActiveFeatures());

        activity.getPostData().setAdTypes(meta.adTypes, meta.adTypesDisplay);
        activity.getPostData().setPriceTypes(meta.priceTypes, meta.priceTypesDisplay);
        activity.getPostData().setMinTitleLength(meta.minTitleLength);
        activity.getPostData().setMaxTitleLength(meta.maxTitleLength);
        activity.getPostData().setMinDescriptionLength(meta.minDescriptionLength);
        activity.getPostData().setMaxDescriptionLength(meta.maxDescriptionLength);
        activity.getPostData().setIntegerDigits(meta.integerDigits);
        activity.getPostData().setFractionDigits(meta.fractionDigits);
        activity.getPostData().setAdTypeSupported(meta.adTypeSupported);
        activity.getPostData().setPriceTypeSupported(meta.priceTypeSupported);

        activity.getPostData().setEmailSupported(meta.emailSupported);
        activity.getPostData().setPhoneSupported(meta.phoneSupported);
        activity.getPostData().setAddressSupported(meta.addressSupported);
        activity.getPostData().setFullAddressSupported(meta.fullAddressSupported);
        activity.getPostData().setStreetSupported(meta.streetSupported);
        activity.getPostData().setZipSupported(meta.zipSupported);
    }
}
