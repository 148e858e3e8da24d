/*
 * Models an alert with its type, delivery destinations, description and url, and carries it
 * through Android Parcels. writeToParcel writes the id, the type name, the destination count, each
 * AlertDestination's own fields, the description and the url. The Parcel constructor reads them
 * back in that same order, so both sides must change together. Type strings read from a parcel are
 * mapped back to constants through AlertType.fromString.
 */
package com.ebay.app.model.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.R;
import com.ebay.app.util.AppHelper;

import java.util.ArrayList;

public class Alert implements Parcelable {

    public String id;
    public AlertType alertType = AlertType.UNKNOWN;
    /**
     * Null until assigned, and writeToParcel calls size() on it, so it must be set before
     * parceling; the Parcel constructor always creates a list, which is empty when the count is 0.
     */
    public ArrayList<AlertDestination> destinations = null;
    public String description;
    public String url;

    public enum AlertType {

        /**
         * We should ignore unknown types.
         */
        UNKNOWN,
        /**
         * Alerts for savedsearch objects.
         */
        SAVED_SEARCH,
        /**
         * Alerts for reply ads.
         */
        REPLY_AD;


        public static String ALERT_SAVED_SEARCH = "SAVED_SEARCH";
        public static String ALERT_REPLY_AD = "REPLY_AD";

        /**
         * Matching ignores case, so "saved_search" also yields SAVED_SEARCH; any other text,
         * including "UNKNOWN", falls through to UNKNOWN. A null argument throws
         * NullPointerException at the first equalsIgnoreCase call.
         */
        public static AlertType fromString(String type) {
            if (type.equalsIgnoreCase(ALERT_SAVED_SEARCH)) {
                return SAVED_SEARCH;
            } else if (type.equalsIgnoreCase(ALERT_REPLY_AD)) {
                return REPLY_AD;
            }
            return UNKNOWN;
        }

        public String toLocaleString() {
            // The label is looked up by ordinal, so the AlertTypeNames array must list its entries
            // in declaration order: UNKNOWN at 0, SAVED_SEARCH at 1, REPLY_AD at 2.
            return AppHelper.getInstance().getResources().getStringArray(R.array.AlertTypeNames)[ordinal()];
        }

    }

    public Alert() {
    }

    /**
     * Parcel constructor.
     *
     * @param inputBundle The bundle to be used to construct the object.
     */
    public Alert(Parcel inputBundle) {
        id = inputBundle.readString();

        alertType = AlertType.fromString(inputBundle.readString());

        int numdest = inputBundle.readInt();
        destinations = new ArrayList<AlertDestination>();
        for (int i = 0; i < numdest; i++) {
            destinations.add(new AlertDestination(inputBundle));
        }
        description = inputBundle.readString();
        url = inputBundle.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // The enum name is written, and fromString maps that name back to the same constant.
        dest.writeString(alertType.toString());
        dest.writeInt(destinations.size());
        for (AlertDestination dst : destinations) {
            dst.writeToParcel(dest, flags);
        }
        dest.writeString(description);
        dest.writeString(url);
    }

    /**
     * Define how to create an Alert object from a parcel.
     */
    public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
