package com.ebay.app.model.purchases;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.config.AppConfig;

/**
 * Data model for a purchasable feature.
 */
public class PurchasableFeature implements Parcelable {

    /**
     * Only name, duration and durationUnit take part in equals and hashCode.
     */
    private String name;
    private String target;
    private String targetId;
    private String featureGroup;
    private String description;
    private String longDescription;
    private String duration;
    private String durationUnit;
    private String currencyLabel;
    private String currencyCode;
    private String amount;
    private boolean isAvailable;
    private boolean isFee;

    public PurchasableFeature() {}

    /**
     * Sets the name for this purchasable feature.
     *
     * @param name The feature's name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the name for this purchasable feature.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the target for this purchasable feature.
     *
     * @param target The feature's target.
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Gets the target for this purchasable feature.
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * Sets the target ID for this purchasable feature.
     *
     * @param targetId The feature's target ID.
     */
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /**
     * Gets the target ID for this purchasable feature.
     */
    public String getTargetId() {
        return this.targetId;
    }

    /**
     * Sets the feature group for this purchasable feature.
     *
     * @param group The feature's group.
     */
    public void setFeatureGroup(String group) {
        this.featureGroup = group;
    }

    /**
     * Gets the feature group for this purchasable feature.
     */
    public String getFeatureGroup() {
        return this.featureGroup;
    }

    /**
     * Sets the description for this purchasable feature.
     *
     * @param description The description to display for this feature.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the description for this purchasable feature. This is a descriptive label to differentiate this instance of
     * a feature.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the long description for this purchasable feature.
     *
     * @param longDescription The long description to display for this feature.
     */
    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    /**
     * Gets the long description for this purchasable feature. This is an optional description that will give more
     * detailed information about the benefits of the feature.
     */
    public String getLongDescription() {
        return longDescription;
    }

    /**
     * Sets the duration for this purchasable feature.
     *
     * @param duration The feature's duration.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Gets the duration for this purchasable feature.
     */
    public String getDuration() {
        return this.duration;
    }

    /**
     * Sets the unit of measurement for the duration of this purchasable feature.
     *
     * @param durationUnit The feature's duration unit.
     */
    public void setDurationUnit(String durationUnit) {
        this.durationUnit = durationUnit;
    }

    /**
     * Gets the unit of measurement for the duration of this purchasable feature.
     */
    public String getDurationUnit() {
        return this.durationUnit;
    }

    /**
     * Sets the currency label for this purchasable feature.
     *
     * @param currencyLabel The label of the currency.
     */
    public void setCurrencyLabel(String currencyLabel) {
        this.currencyLabel = currencyLabel;
    }

    /**
     * Gets the currency label for this purchasable feature.
     */
    public String getCurrencyLabel() {
        return this.currencyLabel;
    }

    /**
     * Sets the currency code for this purchasable feature.
     *
     * @param currencyCode The code of the currency.
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Gets the currency code for this purchasable feature.
     */
    public String getCurrencyCode() {
        return this.currencyCode;
    }

    /**
     * Sets the amount for this purchasable feature.
     *
     * @param amount The feature's amount.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Gets the amount for this purchasable feature.
     */
    public String getAmount() {
        return this.amount;
    }
    
    public boolean isAvailable() {
        return isAvailable;
    }
    
    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }
    
    public boolean isFee() {
        return this.isFee;
    }
    
    public void setIsFee(boolean isFee) {
        this.isFee = isFee;
    }

    /**
     * Creates a Purchasable Feature XML element.
     */
    public String getXML() {
        String nameSpace = "types";
        // Only the currency elements switch prefix; the duration block below always uses "types".
        if (AppConfig.getInstance().FEATURE_NAMESPACE_HACK) {
            nameSpace = "feat";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<order:order-item ");
        sb.append("type=\"feature\" ");
        sb.append("target=\"").append(this.target).append("\" ");
        sb.append("target-id=\"").append(this.targetId).append("\">");
        sb.append("<order:feature-booked ");
        sb.append("group=\"").append(this.featureGroup).append("\" ");
        sb.append("name=\"").append(this.name).append("\">");
        sb.append("<feat:option>");

        // The duration block is written only when both duration and unit are set, so a feature
        // with neither still gives a valid empty option.
        if (this.duration != null && this.durationUnit != null) {
            sb.append("<feat:feature-duration>");
            sb.append("<types:value>").append(this.duration).append("</types:value>");
            sb.append("<types:period>");
            sb.append("<types:value>").append(convertDurationUnit(this.durationUnit)).append("</types:value>");
            sb.append("</types:period>");
            sb.append("</feat:feature-duration>");
        }

        // The price block needs both currency code and amount; currencyLabel is never written to
        // the XML.
        if (this.currencyCode != null && this.amount != null) {
            sb.append("<feat:feature-price>");
            sb.append("<").append(nameSpace).append(":currency-iso-code>");
            sb.append("<").append(nameSpace).append(":value>").append(this.currencyCode).append("</").append(nameSpace).append(":value>");
            sb.append("</").append(nameSpace).append(":currency-iso-code>");
            sb.append("<feat:amount>").append(this.amount).append("</feat:amount>");
            sb.append("</feat:feature-price>");
        }

        sb.append("</feat:option>");
        sb.append("</order:feature-booked>");
        sb.append("</order:order-item>");
        return sb.toString();
    }

    /**
     * Turns singular units into plurals, e.g. "DAY" becomes "DAYS". Matching is exact and
     * case-sensitive, so "day" or "WEEK" pass through unchanged. The unit must not be null; getXML
     * checks this before calling.
     */
    private String convertDurationUnit(String unit) {
        String uppercasedUnit = unit;
        if (unit.equals("SECOND")) {
            uppercasedUnit = "SECONDS";
        } else if (unit.equals("MINUTE")) {
            uppercasedUnit = "MINUTES";
        } else if (unit.equals("HOUR")) {
            uppercasedUnit = "HOURS";
        } else if (unit.equals("DAY")) {
            uppercasedUnit = "DAYS";
        }
        return uppercasedUnit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /******* Parcelable implementation *******/
    public static final Parcelable.Creator<PurchasableFeature> CREATOR = new Parcelable.Creator<PurchasableFeature>() {
        public PurchasableFeature createFromParcel(Parcel in) {
            return new PurchasableFeature(in);
        }

        public PurchasableFeature[] newArray(int size) {
            return new PurchasableFeature[size];
        }
    };

    /**
     * Fields must be read in exactly the order writeToParcel writes them, or values shift into the
     * wrong fields.
     */
    public PurchasableFeature(Parcel parcel) {
        this.name = parcel.readString();
        this.target = parcel.readString();
        this.targetId = parcel.readString();
        this.featureGroup = parcel.readString();
        this.description = parcel.readString();
        this.longDescription = parcel.readString();
        this.duration = parcel.readString();
        this.durationUnit = parcel.readString();
        this.currencyLabel = parcel.readString();
        this.currencyCode = parcel.readString();
        this.amount = parcel.readString();
        // Booleans travel as "true"/"false" strings, and any other text reads back as false.
        this.isAvailable = Boolean.parseBoolean(parcel.readString());
        this.isFee = Boolean.parseBoolean(parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.target);
        dest.writeString(this.targetId);
        dest.writeString(this.featureGroup);
        dest.writeString(this.description);
        dest.writeString(this.longDescription);
        dest.writeString(this.duration);
        dest.writeString(this.durationUnit);
        dest.writeString(this.currencyLabel);
        dest.writeString(this.currencyCode);
        dest.writeString(this.amount);
        // Written as strings to match the Boolean.parseBoolean reads in the Parcel constructor.
        dest.writeString(Boolean.toString(this.isAvailable));
        dest.writeString(Boolean.toString(this.isFee));
    }

    /***** Overriding to allow Object comparison by meaningful elements *******/
    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance is never equal to a
        // PurchasableFeature.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }

        PurchasableFeature feature = (PurchasableFeature) obj;

        // Two features are equal when name, duration and durationUnit match. A null field matches
        // only another null, and target, price and group are ignored.
        return (((name == feature.name) || (name != null && feature.getName() != null && name.equals(feature.getName()))) &&
                ((duration == feature.duration) || (duration != null && feature.getDuration() != null && duration.equals(feature.getDuration()))) &&
                ((durationUnit == feature.durationUnit) || (durationUnit != null && feature.getDurationUnit() != null && durationUnit.equals(feature.getDurationUnit()))));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals so equal features hash alike. With all three null
        // the result is 1*31*31*31 = 29791.
        int hash = 1;
        hash = 31 * hash + (null == name ? 0 : name.hashCode());
        hash = 31 * hash + (null == duration ? 0 : duration.hashCode());
        hash = 31 * hash + (null == durationUnit ? 0 : durationUnit.hashCode());

        return hash;
    }
}
