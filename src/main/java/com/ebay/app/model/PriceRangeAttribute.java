/*
 * Adds no fields to AttributeData; its own type is what marks the price range, so that type must
 * survive parcelling.
 */
package com.ebay.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Marks the price range search parameter among the category attributes. The search screen shows
 * it as its own tab instead of an attribute row.
 */
public class PriceRangeAttribute extends AttributeData {

    private static final long serialVersionUID = 1L;

    public PriceRangeAttribute() {
        super();
    }

    public PriceRangeAttribute(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds this subclass rather than a plain AttributeData, which is what keeps the marker
     * type across a parcel.
     */
    public static final Parcelable.Creator<PriceRangeAttribute> CREATOR = new Parcelable.Creator<PriceRangeAttribute>() {
        @Override
        public PriceRangeAttribute createFromParcel(Parcel in) {
            return new PriceRangeAttribute(in);
        }

        @Override
        public PriceRangeAttribute[] newArray(int size) {
            return new PriceRangeAttribute[size];
        }
    };
}
