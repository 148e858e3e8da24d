/*
 * Turns a purchasable-features XML response into two lists that are read after parsing: one target
 * per feature-target element, built from its attributes, and a flat list of features. startElement
 * clears charBuffer and then either records attributes or switches a mode flag; endElement copies
 * buffered text into pending fields. The mode set by feature-duration, period or feature-price
 * decides which field a value element fills. Each option end snapshots the pending duration, unit,
 * currency and amount, and each feature end emits one feature per snapshot, combined with the
 * current name, group, descriptions and availability settings.
 */
package com.ebay.app.util.handlers;

import android.util.Log;

import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.model.purchases.PurchasableFeatureOption;
import com.ebay.app.model.purchases.PurchasableFeatureTarget;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PurchasableFeaturesHandler extends DefaultHandler {

    private static final String TAG = PurchasableFeaturesHandler.class.getSimpleName();

    // Tags in Purchasable Features
    private static final String FEATURE_TARGET_TAG = "feature-target";
    private static final String TARGET = "target";
    private static final String LOCATION_ID = "location-id";
    private static final String CATEGORY_ID = "category-id";
    private static final String FEATURE_GROUP_TAG = "feature-group";
    private static final String GROUP = "group";
    private static final String FEATURE_TAG = "feature";
    private static final String NAME = "name";
    private static final String DESCRIPTION_TAG = "description";
    private static final String LONG_DESCRIPTION_TAG = "long-description";
    private static final String FEATURE_PRICE_TAG = "feature-price";
    private static final String VALUE_TAG = "value";
    private static final String AMOUNT_TAG = "amount";
    private static final String LOCALIZED_LABEL = "localized-label";
    private static final String PERIOD_TAG = "period";
    private static final String FEATURE_DURATION_TAG = "feature-duration";
    private static final String OPTIONS_TAG = "options";
    private static final String OPTION_TAG = "option";
    private static final String IS_AVAILABLE_TAG = "is-available";
    private static final String DEFAULT = "default";
    private static final String IS_FEE_TAG = "is-fee";

    // Define the indices of tags in the tagMap
    private static final int FEATURE_TARGET = 1;
    private static final int FEATURE_GROUP = 2;
    private static final int FEATURE = 3;
    private static final int DESCRIPTION = 4;
    private static final int FEATURE_DURATION = 5;
    private static final int VALUE = 6;
    private static final int PERIOD = 7;
    private static final int FEATURE_PRICE = 8;
    private static final int AMOUNT = 9;
    private static final int OPTIONS = 10;
    private static final int OPTION = 11;
    private static final int LONG_DESCRIPTION = 12;
    private static final int IS_AVAILABLE = 13;
    private static final int IS_FEE = 14;

    // Map of tag names for quick retrieval
    private static final HashMap<String,Integer> tagMap = new HashMap<String, Integer>(11);

    static {
        tagMap.put(FEATURE_TARGET_TAG, Integer.valueOf(FEATURE_TARGET));
        tagMap.put(FEATURE_GROUP_TAG, Integer.valueOf(FEATURE_GROUP));
        tagMap.put(FEATURE_TAG, Integer.valueOf(FEATURE));
        tagMap.put(DESCRIPTION_TAG, Integer.valueOf(DESCRIPTION));
        tagMap.put(FEATURE_DURATION_TAG, Integer.valueOf(FEATURE_DURATION));
        tagMap.put(VALUE_TAG, Integer.valueOf(VALUE));
        tagMap.put(PERIOD_TAG, Integer.valueOf(PERIOD));
        tagMap.put(FEATURE_PRICE_TAG, Integer.valueOf(FEATURE_PRICE));
        tagMap.put(AMOUNT_TAG, Integer.valueOf(AMOUNT));
        tagMap.put(OPTIONS_TAG, Integer.valueOf(OPTIONS));
        tagMap.put(OPTION_TAG, Integer.valueOf(OPTION));
        tagMap.put(LONG_DESCRIPTION_TAG, Integer.valueOf(LONG_DESCRIPTION));
        tagMap.put(IS_AVAILABLE_TAG, Integer.valueOf(IS_AVAILABLE));
        tagMap.put(IS_FEE_TAG, Integer.valueOf(IS_FEE));
    }

    /**
     * Replaced at every start tag, so at an end tag it holds only the text received since the
     * latest start tag; it is null until the first element starts.
     */
    private StringBuilder charBuffer;

    // Payload of purchasable features
    private ArrayList<PurchasableFeature> features;
    private ArrayList<PurchasableFeatureTarget> targets;

    /**
     * Whenever feature-duration, period or feature-price starts, exactly one of these three modes
     * becomes true and the others false. End tags never clear them, so a mode stays on until
     * another of the three starts.
     */
    private boolean isFeatureDuration = false;
    private boolean isPrice = false;
    private boolean isDurationUnit= false;

    // variable containing feeAvailable information
    private boolean isAvailable = true;
    /**
     * isAvailable starts true and isFee false, and neither is reset when a feature starts. A value
     * read for one feature therefore carries into later features unless their own is-available or
     * is-fee overrides it.
     */
    private boolean isFee = false;

    // variables that make up the object
    private String groupName = null;
    private String featureName = null;
    private String description = null;
    private String longDescription = null;
    private String duration;
    private String durationUnit;
    private String currencyCode;
    private String currencyLabel;
    private String amount;
    /**
     * Per-option snapshots for the current feature; set to null when a feature starts and to a new
     * list when options starts.
     */
    private ArrayList<PurchasableFeatureOption> options;

    public ArrayList<PurchasableFeature> getPurchasableFeatures() {
        return features;
    }

    public ArrayList<PurchasableFeatureTarget> getFeatureTargets() {
        return targets;
    }

    public PurchasableFeaturesHandler() {
        features = new ArrayList<PurchasableFeature>();
        targets = new ArrayList<PurchasableFeatureTarget>();
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        charBuffer = new StringBuilder();

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        // Extract the ad fields and add to list.
        switch (tagMap.get(localName)) {
            // Targets are built directly from the start tag's attributes; a missing attribute
            // gives null.
            case FEATURE_TARGET:
                String targetName = attributes.getValue(TARGET);
                String locationRequired = attributes.getValue(LOCATION_ID);
                String categoryRequired = attributes.getValue(CATEGORY_ID);

                PurchasableFeatureTarget target = new PurchasableFeatureTarget(targetName, locationRequired, categoryRequired);
                targets.add(target);
                break;

            case FEATURE_GROUP:
                groupName = attributes.getValue(GROUP);
                break;

            // Clears per-feature fields so a feature without a description or options does not
            // reuse the previous one's. longDescription, the currency fields and amount are not
            // cleared here.
            case FEATURE:
                featureName = attributes.getValue(NAME);
                description = null;
                options = null;
                duration = null;
                durationUnit = null;
                break;

            case FEATURE_DURATION:
                isFeatureDuration = true;
                isPrice = false;
                isDurationUnit = false;
                break;

            case VALUE:
                // Only in price mode does a value's label attribute get read; the value's text,
                // read at the end tag, becomes currencyCode.
                if (isPrice) {
                    currencyLabel = attributes.getValue(LOCALIZED_LABEL);
                }
                break;

            case PERIOD:
                isFeatureDuration = false;
                isPrice = false;
                isDurationUnit = true;
                break;

            case FEATURE_PRICE:
                isFeatureDuration = false;
                isPrice = true;
                isDurationUnit = false;
                break;

            case OPTIONS:
                options = new ArrayList<PurchasableFeatureOption>();
                break;

            case IS_AVAILABLE:
                // The default attribute sets an initial flag; Boolean.parseBoolean gives true only
                // for "true" in any letter case, so "yes" yields false. Non-empty element text
                // read at the end tag overrides it.
                if (attributes.getValue(DEFAULT) != null) {
                    isAvailable = Boolean.parseBoolean(attributes.getValue(DEFAULT));
                }
                break;

            case IS_FEE:
                if (attributes.getValue(DEFAULT) != null) {
                    isFee = Boolean.parseBoolean(attributes.getValue(DEFAULT));
                }
                break;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        // Extract tag value and stuff it into global properties.
        switch (tagMap.get(localName)) {
            // Features that end after their group has closed get a null group.
            case FEATURE_GROUP:
                groupName = null;
                break;

            // Each option recorded under this feature becomes a separate feature. For example, two
            // options give two entries that share name, group and descriptions but have their own
            // duration, unit, currency and amount.
            case FEATURE:
                // end of feature tag: create one feature per collected option
                for (PurchasableFeatureOption option : options) {

                    Log.e(TAG, "feature '" + featureName + "' duration '" + option.duration + "' durationUnit '" + option.durationUnit + "' amount '" + option.amount + "' available '" + isAvailable + "' is-fee '" + isFee + "'");
                    PurchasableFeature feature = new PurchasableFeature();
                    feature.setName(featureName);
                    feature.setFeatureGroup(groupName);
                    feature.setDescription(description);
                    feature.setLongDescription(longDescription);
                    feature.setDuration(option.duration);
                    feature.setDurationUnit(option.durationUnit);
                    feature.setCurrencyCode(option.currencyCode);
                    feature.setCurrencyLabel(option.currencyLabel);
                    feature.setAmount(option.amount);
                    // Availability and fee flags are the values current at this end tag, shared by
                    // every option of the feature.
                    feature.setAvailable(isAvailable);
                    feature.setIsFee(isFee);

                    features.add(feature);
                }
                break;

            case DESCRIPTION:
                description = charBuffer.toString();
                break;

            case VALUE:
                // The same value tag fills a different field depending on the mode. For example,
                // after feature-duration starts, <value>7</value> sets duration to "7"; after
                // period starts, the next value sets durationUnit; with no mode set, the text is
                // dropped.
                if (isFeatureDuration) {
                    duration = charBuffer.toString();
                } else if (isPrice) {
                    currencyCode = charBuffer.toString();
                } else if (isDurationUnit) {
                    durationUnit = charBuffer.toString();
                }
                break;

            case AMOUNT:
                amount = charBuffer.toString();
                break;

            case OPTION:
                // Copies the pending values at this moment; fields not set inside this option keep
                // whatever earlier options or features left.
                options.add(new PurchasableFeatureOption(duration, durationUnit, currencyCode, currencyLabel, amount));
                break;

            case LONG_DESCRIPTION:
                longDescription = charBuffer.toString();
                break;

            case IS_AVAILABLE:
                // Empty text leaves the value from the default attribute, or from earlier
                // elements, in place.
                if(charBuffer.toString().length() > 0) {
                    isAvailable = Boolean.parseBoolean(charBuffer.toString());
                }
                break;

            case IS_FEE:
                if(charBuffer.toString().length() > 0) {
                    isFee = Boolean.parseBoolean(charBuffer.toString());
                }
                break;
        }
    }

    /**
     * Text may arrive in several chunks per element, so each chunk is appended.
     */
    @Override
    public final void characters(char ch[], int start, int length) throws SAXException {
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }
}
