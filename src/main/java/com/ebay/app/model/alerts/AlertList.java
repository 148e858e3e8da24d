/*
 * Holds a list of alerts plus a separate totalAlerts count. It parcels them as totalAlerts, then
 * the list size, then each Alert written in place.
 */
package com.ebay.app.model.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AlertList implements Parcelable {

    public int totalAlerts;
    public ArrayList<Alert> alerts;

    public AlertList() {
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
    public AlertList(Parcel inputBundle) {
        totalAlerts = inputBundle.readInt();
        // The list size follows totalAlerts in the parcel and decides how many Alert records are
        // read; the two numbers are stored independently of each other.
        int count = inputBundle.readInt();
        alerts = new ArrayList<Alert>();
        for (int i = 0; i < count; i++) {
            alerts.add(new Alert(inputBundle));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalAlerts);
        // alerts must be non-null before parceling, because only the Parcel constructor creates
        // the list.
        dest.writeInt(alerts.size());
        for (Alert alert : alerts) {
            alert.writeToParcel(dest, flags);
        }
    }

    /**
     * Define how to create an AlertList object from a parcel.
     */
    public static final Parcelable.Creator<AlertList> CREATOR = new Parcelable.Creator<AlertList>() {
        public AlertList createFromParcel(Parcel in) {
            return new AlertList(in);
        }

        public AlertList[] newArray(int size) {
            return new AlertList[size];
        }
    };
}
