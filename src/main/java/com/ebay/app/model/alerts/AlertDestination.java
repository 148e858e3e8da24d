/*
 * Describes one channel an alert is delivered through: a DestinationType, the destination string,
 * a StatusType and a frequency string. The two enums turn wire strings into constants with
 * fromString lookups that ignore case and fall back to UNKNOWN. The Parcel constructor and
 * writeToParcel move the four fields as strings in the order type, destination, status, frequency.
 * Alert embeds these records in its own parcel by calling writeToParcel and the Parcel constructor
 * directly.
 */
package com.ebay.app.model.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.R;
import com.ebay.app.util.AppHelper;

public class AlertDestination implements Parcelable {
    // This copies some of the wording used in AlertType
    public static final String ALERT_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    public static final String ALERT_SMS = "SMS";
    public static final String ALERT_EMAIL = "EMAIL";

    public DestinationType destinationType = DestinationType.UNKNOWN;
    public String destination;
    public StatusType statusType = StatusType.UNKNOWN;
    public String frequency;


    /**
     * Support the Parcelable interface by defining how to create an object from
     * a parcel.
     */
    public static final Parcelable.Creator<AlertDestination> CREATOR = new Parcelable.Creator<AlertDestination>() {
        public AlertDestination createFromParcel(Parcel in) {
            return new AlertDestination(in);
        }

        public AlertDestination[] newArray(int size) {
            return new AlertDestination[size];
        }
    };

    public enum DestinationType {

        /**
         * We should ignore unknown types.
         */
        UNKNOWN,
        /**
         * Alerts sent as push notifications.
         */
        PUSH_NOTIFICATION,
        /**
         * Alerts sent by SMS.
         */
        SMS,
        /**
         * Alerts sent by e-mail.
         */
        EMAIL;


        /**
         * Checks push, SMS and e-mail in turn, ignoring case: "email" yields EMAIL and "fax"
         * yields UNKNOWN. A null argument throws NullPointerException.
         */
        public static DestinationType fromString(String status) {
            if (status.equalsIgnoreCase(ALERT_PUSH_NOTIFICATION)) {
                return PUSH_NOTIFICATION;
            } else if (status.equalsIgnoreCase(ALERT_SMS)) {
                return SMS;
            } else if (status.equalsIgnoreCase(ALERT_EMAIL)) {
                return EMAIL;
            }
            return UNKNOWN;
        }

        public String toLocaleString() {
            // Indexes AlertDestinationNames by ordinal, so that array must follow the order
            // UNKNOWN, PUSH_NOTIFICATION, SMS, EMAIL.
            return AppHelper.getInstance().getResources().getStringArray(R.array.AlertDestinationNames)[ordinal()];
        }

    }

    public enum StatusType {

        /**
         * We should ignore unknown types.
         */
        UNKNOWN,
        /**
         * Active alerts.
         */
        ACTIVE,
        /**
         * Inactive alerts.
         */
        INACTIVE;

        public static final String STATUS_ACTIVE = "ACTIVE";
        public static final String STATUS_INACTIVE = "INACTIVE";

        /**
         * Uses the same case-insensitive lookup as the destination type: "active" gives ACTIVE,
         * "INACTIVE" gives INACTIVE, and anything else gives UNKNOWN.
         */
        public static StatusType fromString(String status) {
            if (status.equalsIgnoreCase(STATUS_ACTIVE)) {
                return ACTIVE;
            } else if (status.equalsIgnoreCase(STATUS_INACTIVE)) {
                return INACTIVE;

            }
            return UNKNOWN;
        }

    }

    public AlertDestination() {
    }

    /**
     * Parcel constructor.
     *
     * @param inputBundle The bundle to be used to construct the object.
     */
    public AlertDestination(Parcel inputBundle) {
        destinationType = DestinationType.fromString(inputBundle.readString());
        destination = inputBundle.readString();
        statusType = StatusType.fromString(inputBundle.readString());
        frequency = inputBundle.readString();
    }

    public AlertDestination(DestinationType destType, String dest, StatusType statType, String freq) {
        destinationType = destType;
        destination = dest;
        statusType = statType;
        frequency = freq;
    }

    @Override
    public String toString() {
        // Produces text such as: destinationType: EMAIL destination: 'x' statusType: ACTIVE
        // frequency: 'f'.
        return ("destinationType: " + destinationType + " destination: '" + destination + "' statusType: " + statusType + " frequency: '" + frequency + "'");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enum names are written so the Parcel constructor can restore the same constants; both
        // enum fields must be non-null here.
        dest.writeString(destinationType.toString());
        dest.writeString(destination);
        dest.writeString(statusType.toString());
        dest.writeString(frequency);
    }
}
