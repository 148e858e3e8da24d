/*
 * Builds a CategoryMetadata from a SAX stream that describes a category's ad fields, search
 * options and attributes. Start tags read configuration from attributes: supported flags, length
 * limits, digit counts, and labels for each supported value. End tags collect text values and move
 * the option lists gathered so far into the element that closes. Attributes that declare a parent
 * name are kept by name, so later dependent-attribute elements can attach per-key option sets to
 * them. The constructor flag picks whether required options come from the write attribute or the
 * search-param attribute.
 */
package com.ebay.app.util.handlers;

import android.util.Log;

import com.ebay.app.config.AppConfig;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.DependentAttributeData;
import com.ebay.app.model.PriceRangeAttribute;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MetadataHandler extends DefaultHandler
{
    /**
     * Log tag for the debug and error messages below.
     */
    private static final String TAG = MetadataHandler.class.getSimpleName();

    private static final String DEPENDANT_SUPPORTED_VALUE_TAG = "dependent-supported-value";
    private static final String SIZE_MIN_TAG = "size-min";
    private static final String SIZE_MAX_TAG = "size-max";
    private static final String AD_TAG = "ad";

    private static final String NAME = "name";
    private static final String PARENT_NAME = "parent-name";
    private static final String DIGITS_INTEGER = "digits-integer";
    private static final String DIGITS_FRACTION = "digits-fraction";
    private static final String SEARCH_STYLE = "search-style";
    private static final String SEARCH_PARAM = "search-param";
    private static final String DEPENDENT_NAME = "dependent-name";
    private static final String WRITE = "write";
    private static final String TYPE = "type";
    private static final String SUB_TYPE = "sub-type";
    private static final String LOCALIZED_LABEL = "localized-label";

    private static final int AD = 0;
    private static final int PRICE = 1;
    private static final int PRICE_TYPE = 2;
    private static final int PRICEFREQUENCEY = 3;
    private static final int ATTRIBUTE = 4;
    private static final int ATTRIBUTES = 5;
    private static final int SUPPORTED_VALUE = 6;
    private static final int DEPENDENT_ATTRIBUTE = 7;
    private static final int DEPENDENT_SUPPORTED_VALUE = 8;
    private static final int DEPENDENT_ATTRIBUTES = 9;
    private static final int MIN_PRICE = 10;
    private static final int MAX_PRICE = 11;
    private static final int SORT_TYPE = 12;
    private static final int AD_TYPE = 13;
    private static final int TITLE_TYPE = 14;
    private static final int DESCRIPTION_TYPE = 15;
    private static final int AMOUNT_TYPE = 16;
    private static final int ADDRESS = 17;
    private static final int FULL_ADDRESS = 18;
    private static final int STREET = 19;
    private static final int ZIP = 20;
    private static final int PHONE = 21;
    private static final int EMAIL = 22;

    private static final String PRICE_TAG = "price";
    private static final String PRICETYPE_TAG = "price-type";
    private static final String PRICETYPE_SEARCH_TAG = "priceType";
    private static final String PRICEFREQUENCY_TAG = "price-frequency";
    private static final String ATTRIBUTE_TAG = "attribute";
    private static final String ATTRIBUTES_TAG = "attributes";
    private static final String SUPPORTED_VALUE_TAG = "supported-value";
    private static final String DEPENDENT_ATTRIBUTE_TAG = "dependent-attribute";
    private static final String DEPENDENT_ATTRIBUTES_TAG = "dependent-attributes";
    private static final String MIN_PRICE_TAG = "minPrice";
    private static final String MAX_PRICE_TAG = "maxPrice";
    private static final String SORT_TYPE_TAG = "sortType";
    private static final String AD_TYPE_TAG = "ad-type";
    private static final String AD_TYPE_SEARCH_TAG = "adType";
    private static final String TITLE_TYPE_TAG = "title";
    private static final String DESCRIPTION_TYPE_TAG = "description";
    private static final String AMOUNT_TYPE_TAG = "amount";
    private static final String ADDRESS_TAG = "ad-address";
    private static final String FULL_ADDRESS_TAG = "full-address";
    private static final String STREET_TAG = "street";
    private static final String ZIP_TAG = "zip-code";
    private static final String PHONE_TAG = "phone";
    private static final String EMAIL_TAG = "email";

    /**
     * Both the hyphenated and camel-case spellings of price type and ad type map to the same case;
     * names without a switch case fall to default.
     */
    private static final HashMap<String, Integer> tagMap = new HashMap<>(19);

    private CategoryMetadata metadata;
    private StringBuilder charBuffer;

    /**
     * Text values of supported-value elements in the current block, index-aligned with
     * optionsListDisplayString.
     */
    private ArrayList<String> optionsList;
    /**
     * localized-label attributes of the same supported-value elements, one entry per element and
     * null when the label is missing.
     */
    private ArrayList<String> optionsListDisplayString;
    /**
     * The attribute being parsed between its start and end tags; null once it has been added to
     * the list.
     */
    private AttributeData currentAttribute;
    /**
     * Per-key option storage of the dependent attribute currently being filled.
     */
    private DependentAttributeData currentDAD;
    /**
     * Set by a dependent-supported-value start so that the next supported-value supplies a key
     * instead of an option.
     */
    private boolean inDSV = false;
    /**
     * Key under which the current dependent option set is stored; cleared after storage.
     */
    private String dsvKey;
    /**
     * True for ad posting, where requirements come from the write attribute; false for search,
     * where they come from search-param.
     */
    private boolean postAd;
    /**
     * Requirement read from a dependent-attribute that has no dependent-name, stored with the next
     * key-based option set.
     */
    private String requiredOption;
    private AttributeData currentDependentAttribute;
    /**
     * Attributes that have a parent name, keyed by the exact name and by its lower-case form, so
     * lookups can ignore case.
     */
    private HashMap<String, AttributeData> dependentAttributeMap;

    static
    {
        tagMap.put(AD_TAG, AD);
        tagMap.put(PRICE_TAG, PRICE);
        tagMap.put(PRICETYPE_TAG, PRICE_TYPE);
        tagMap.put(PRICETYPE_SEARCH_TAG, PRICE_TYPE);
        tagMap.put(PRICEFREQUENCY_TAG, PRICEFREQUENCEY);
        tagMap.put(ATTRIBUTE_TAG, ATTRIBUTE);
        tagMap.put(ATTRIBUTES_TAG, ATTRIBUTES);
        tagMap.put(SUPPORTED_VALUE_TAG, SUPPORTED_VALUE);
        tagMap.put(DEPENDENT_ATTRIBUTE_TAG, DEPENDENT_ATTRIBUTE);
        tagMap.put(DEPENDANT_SUPPORTED_VALUE_TAG, DEPENDENT_SUPPORTED_VALUE);
        tagMap.put(DEPENDENT_ATTRIBUTES_TAG, DEPENDENT_ATTRIBUTES);
        tagMap.put(MIN_PRICE_TAG, MIN_PRICE);
        tagMap.put(MAX_PRICE_TAG, MAX_PRICE);
        tagMap.put(SORT_TYPE_TAG, SORT_TYPE);
        tagMap.put(AD_TYPE_TAG, AD_TYPE);
        tagMap.put(AD_TYPE_SEARCH_TAG, AD_TYPE);
        tagMap.put(TITLE_TYPE_TAG, TITLE_TYPE);
        tagMap.put(DESCRIPTION_TYPE_TAG, DESCRIPTION_TYPE);
        tagMap.put(AMOUNT_TYPE_TAG, AMOUNT_TYPE);
        tagMap.put(ADDRESS_TAG, ADDRESS);
        tagMap.put(FULL_ADDRESS_TAG, FULL_ADDRESS);
        tagMap.put(STREET_TAG, STREET);
        tagMap.put(ZIP_TAG, ZIP);
        tagMap.put(PHONE_TAG, PHONE);
        tagMap.put(EMAIL_TAG, EMAIL);
    }

    public MetadataHandler(boolean post)
    {
        // attributesList is created here because MIN_PRICE and ATTRIBUTE add to it during parsing.
        postAd = post;
        metadata = new CategoryMetadata();
        metadata.attributesList = new ArrayList<>();
        dependentAttributeMap = new HashMap<>();
    }

    public CategoryMetadata getMetadata()
    {
        return metadata;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // The buffer is reset on every start tag, mapped or not, so at an end tag it holds only
        // the text since the most recent start tag.
        charBuffer = new StringBuilder();
        if (tagMap.containsKey(localName))
        {
            switch (tagMap.get(localName).intValue())
            {
                case PRICE_TYPE:
                    // Clearing here keeps supported values from an earlier block out of the price
                    // types.
                    optionsList = null;
                    optionsListDisplayString = null;
                    metadata.priceTypeSupported = attributes.getValue(WRITE);
                    metadata.priceTypeSearchSupported = attributes.getValue(SEARCH_PARAM);
                    break;
                case ATTRIBUTE:
                    optionsList = null;
                    optionsListDisplayString = null;
                    String name = attributes.getValue(NAME);
                    currentAttribute = new AttributeData();
                    currentAttribute.setName(name);
                    currentAttribute.setType(attributes.getValue(TYPE));
                    currentAttribute.setSubType(attributes.getValue(SUB_TYPE));
                    currentAttribute.setDisplayString(attributes.getValue(LOCALIZED_LABEL));
                    currentAttribute.setSearchStyle(attributes.getValue(SEARCH_STYLE));
                    // The same element gives different requirements for posting and searching,
                    // chosen by the constructor flag.
                    currentAttribute.setRequiredOption(attributes.getValue(postAd ? WRITE : SEARCH_PARAM));
                    if (attributes.getValue(PARENT_NAME) != null)
                    {
                        currentAttribute.setDependentParent(attributes.getValue(PARENT_NAME));
                        // The map holds the same object that endElement adds to attributesList, so
                        // dependent data attached later also shows in the metadata.
                        dependentAttributeMap.put(name, currentAttribute);
                        // Storing a lower-case copy lets a dependent-name that differs only in
                        // case still find the attribute.
                        dependentAttributeMap.put(name.toLowerCase(), currentAttribute);
                    }
                    break;
                case SUPPORTED_VALUE:
                    if (!inDSV)
                    {
                        if (optionsListDisplayString == null)
                        {
                            optionsListDisplayString = new ArrayList<>();
                        }
                        // Labels are recorded at the start tag and values at the end tag, so both
                        // lists stay in step, for example [new, used] with [New, Used].
                        optionsListDisplayString.add(attributes.getValue(LOCALIZED_LABEL));
                    }
                    break;
                case DEPENDENT_ATTRIBUTE:
                    String depName = attributes.getValue(DEPENDENT_NAME);
                    if (depName == null || depName.equals(""))
                    {
                        // A dependent-attribute without a dependent-name only carries the
                        // requirement for the option set that follows.
                        requiredOption = attributes.getValue(postAd ? WRITE : SEARCH_PARAM);
                        break;
                    }
                    // The lookup needs the parent-named attribute to appear earlier in the
                    // document; otherwise no dependent data is attached.
                    currentDependentAttribute = dependentAttributeMap.get(depName);
                    // The dependent name may differ in case from the attribute name,
                    // so fall back to the lower-case key.
                    if (currentDependentAttribute == null)
                    {
                        currentDependentAttribute = dependentAttributeMap.get(depName.toLowerCase());
                    }
                    if (currentDependentAttribute != null)
                    {
                        currentDAD = new DependentAttributeData();
                        // Each matched dependent-attribute gets a new DependentAttributeData,
                        // replacing any the attribute already had.
                        currentDependentAttribute.setDependentAttributeData(currentDAD);
                    }
                    break;
                case DEPENDENT_SUPPORTED_VALUE:
                    // Starting a fresh option set here keeps values from the previous key out of
                    // this one.
                    optionsList = null;
                    optionsListDisplayString = null;
                    inDSV = true; // the next supported-value is the key of this dependent value set
                    break;
                case MIN_PRICE:
                    // A missing or "unsupported" search-param adds nothing; otherwise a
                    // price-range entry is placed at this point in attributesList.
                    if (attributes.getValue(SEARCH_PARAM)==null || "unsupported".equals(attributes.getValue(SEARCH_PARAM)))
                        break;
                    PriceRangeAttribute priceRangeAttribute = new PriceRangeAttribute();
                    metadata.attributesList.add(priceRangeAttribute);
                    break;
                case SORT_TYPE:
                    optionsList = null;
                    optionsListDisplayString = null;
                    break;
                case AD_TYPE:
                    optionsList = null;
                    optionsListDisplayString = null;
                    metadata.adTypeSupported = attributes.getValue(WRITE);
                    metadata.adTypeSearchSupported = attributes.getValue(SEARCH_PARAM);
                    break;
                case TITLE_TYPE:
                    try {
                        // A missing or non-numeric attribute throws and is only logged; if
                        // size-min parses but size-max fails, the new minimum stays and the
                        // maximum keeps its old value.
                        metadata.minTitleLength = Integer.parseInt(attributes.getValue(SIZE_MIN_TAG));
                        metadata.maxTitleLength = Integer.parseInt(attributes.getValue(SIZE_MAX_TAG));

                        Log.d(TAG,"title min=" + metadata.minTitleLength+ " max=" + metadata.maxTitleLength);
                    } catch (Exception e) {
                        Log.e(TAG,"bad min/max title length", e);
                    }
                    break;
                case DESCRIPTION_TYPE:
                    try {
                        metadata.minDescriptionLength = Integer.parseInt(attributes.getValue(SIZE_MIN_TAG));
                        metadata.maxDescriptionLength = Integer.parseInt(attributes.getValue(SIZE_MAX_TAG));

                        Log.d(TAG,"description: min=" + metadata.minDescriptionLength+ " max=" + metadata.maxDescriptionLength);
                    } catch (Exception e) {
                        Log.e(TAG,"bad min/max description length", e);
                    }
                    break;
                case AMOUNT_TYPE:
                    try {
                        // The same partial-update rule applies: a bad digits-fraction leaves the
                        // freshly parsed integer digit count in place.
                        metadata.integerDigits = Integer.parseInt(attributes.getValue(DIGITS_INTEGER));
                        metadata.fractionDigits = Integer.parseInt(attributes.getValue(DIGITS_FRACTION));

                        Log.d(TAG,"amount digits: integer=" + metadata.integerDigits+ " fraction=" + metadata.fractionDigits);
                    } catch (Exception e) {
                        Log.e(TAG,"bad integer/fraction digits lengths", e);
                    }
                    break;
                case ADDRESS:
                    metadata.addressSupported = attributes.getValue(WRITE);
                    Log.d(TAG,"addressSupported "+ metadata.addressSupported);
                    break;
                case FULL_ADDRESS:
                    // The configuration flag forces the full address to "required" whatever the
                    // write attribute says.
                    if (AppConfig.getInstance().ADDRESS_FOR_POST_MANDATORY) {
                        metadata.fullAddressSupported = "required";
                    }
                    else
                        metadata.fullAddressSupported = attributes.getValue(WRITE);

                    Log.d(TAG,"fullAddressSupported "+ metadata.fullAddressSupported);
                    break;
                case STREET:
                    metadata.streetSupported = attributes.getValue(WRITE);
                    Log.d(TAG,"streetSupported "+ metadata.streetSupported);
                    break;
                case ZIP:
                    metadata.zipSupported = attributes.getValue(WRITE);
                    Log.d(TAG,"zipSupported "+ metadata.zipSupported);
                    break;
                case PHONE:
                    metadata.phoneSupported = attributes.getValue(WRITE);
                    Log.d(TAG,"phoneSupported "+ metadata.phoneSupported);
                    break;
                case EMAIL:
                    metadata.emailSupported = attributes.getValue(WRITE);
                    Log.d(TAG,"emailSupported "+ metadata.emailSupported);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (tagMap.containsKey(localName))
        {
            switch (tagMap.get(localName).intValue())
            {
                case PRICE_TYPE:
                    metadata.priceTypes = optionsList;
                    metadata.priceTypesDisplay = optionsListDisplayString;
                    optionsList = null;
                    optionsListDisplayString = null;
                    break;
                case ATTRIBUTE:
                    // With the configuration flag on, any attribute that has at least one
                    // supported value is turned into an enum.
                    if (AppConfig.getInstance().ATTRIBUTE_TYPE_ENUM_HACK && optionsList != null && optionsList.size() > 0) {
                        currentAttribute.setType(AttributeData.AttributeType.ENUM);
                    }
                    // The lists are handed over, not copied, and the fields are then nulled, so
                    // the next attribute starts empty.
                    currentAttribute.setOptionsList(optionsList);
                    currentAttribute.setOptionsListDisplayString(optionsListDisplayString);
                    metadata.attributesList.add(currentAttribute);
                    currentAttribute = null;
                    optionsList = null;
                    optionsListDisplayString = null;
                    break;
                case SUPPORTED_VALUE:
                    // The first supported-value after dependent-supported-value becomes the key,
                    // and its label is not recorded because inDSV was still true at its start tag.
                    if (inDSV)
                    {
                        dsvKey = charBuffer.toString();
                        inDSV = false;
                    }
                    else
                    {
                        if (optionsList == null)
                        {
                            optionsList = new ArrayList<>();
                        }
                        optionsList.add(charBuffer.toString());
                    }
                    break;
                case DEPENDENT_ATTRIBUTE:
                    if (dsvKey!= null)
                    {
                        // Empty lists are stored when no values followed the key, so every stored
                        // key has non-null lists.
                        currentDAD.setRequiredOption(dsvKey, requiredOption);
                        if (optionsList == null)
                        {
                            optionsList = new ArrayList<>();
                        }
                        currentDAD.putOptionsList(dsvKey, optionsList);
                        if (optionsListDisplayString == null)
                        {
                            optionsListDisplayString = new ArrayList<>();
                        }
                        currentDAD.putOptionsListDisplayString(dsvKey, optionsListDisplayString);
                        // The option lists stay in place until the next dependent-supported-value
                        // start clears them.
                        dsvKey = null;
                        requiredOption = null;
                    }
                    break;
                case SORT_TYPE:
                    // A sort-type block without supported values leaves sortTypes null.
                    metadata.sortTypes = optionsList;
                    metadata.sortTypesDisplay = optionsListDisplayString;
                    optionsList = null;
                    optionsListDisplayString = null;
                    break;
                case AD_TYPE:
                    metadata.adTypes = optionsList;
                    metadata.adTypesDisplay = optionsListDisplayString;
                    optionsList = null;
                    optionsListDisplayString = null;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text may arrive in several chunks, and the buffer gathers them until the end tag.
        if (charBuffer != null)
        {
            charBuffer.append(ch, start, length);
        }
    }
}
