package com.ebay.app.model.purchases;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class used for holding the metadata for a credit card that the application accepts payment for.
 */
public class CreditCardDisplayInfo implements Parcelable {

    /**
     * The value naming this card type to the API. The two ints are Android resource ids.
     */
    public String apiString;
    public int cardDrawableResource;
    public int displayStringResource;
    public Class<?> classType;

    /**
     * The display string id comes before the drawable id, unlike the field order.
     */
    public CreditCardDisplayInfo(String apiString, int displayStringId, int drawableId, Class<?> cardClass) {
        this.apiString = apiString;
        this.displayStringResource = displayStringId;
        this.cardDrawableResource = drawableId;
        this.classType = cardClass;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel constructor.
     *
     * @param inputBundle The bundle to be used to construct the object.
     */
    public CreditCardDisplayInfo(Parcel inputBundle) {
        // Reads three fields in writeToParcel order. classType is not part of the parcel.
        apiString = inputBundle.readString();
        displayStringResource = inputBundle.readInt();
        cardDrawableResource = inputBundle.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(apiString);
        dest.writeInt(displayStringResource);
        dest.writeInt(cardDrawableResource);
    }

    /**
     * Define how to create a CreditCardDisplayInfo object from a parcel.
     */
    public static final Parcelable.Creator<CreditCardDisplayInfo> CREATOR = new Parcelable.Creator<CreditCardDisplayInfo>() {
        public CreditCardDisplayInfo createFromParcel(Parcel in) {
            return new CreditCardDisplayInfo(in);
        }

        public CreditCardDisplayInfo[] newArray(int size) {
            return new CreditCardDisplayInfo[size];
        }
    };
}
