/*
 * Holds the three fields of a payment method and turns them back into the payment-method element,
 * with subclass content nested inside. It can be copied from any PaymentMethodBase, built from its
 * three values or read from a parcel. The no-argument constructor leaves id at 0 and both strings
 * null.
 */
package com.ebay.app.model.purchases;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A payment method built from the id, type and name attributes of a payment-method element.
 * Parcelled as id, type and name in that order.
 */
public class PaymentMethod implements PaymentMethodBase {

    private int id;
    private String type;
    private String name;

    public PaymentMethod() {
    }

    public PaymentMethod(int id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public PaymentMethod(PaymentMethodBase base) {
        setPaymentMethod(base);
    }

    public PaymentMethod(Parcel in) {
        // Reads in the same order writeToParcel writes; changing one without the other mixes up
        // the fields.
        id = in.readInt();
        type = in.readString();
        name = in.readString();
    }

    /**
     * Takes the id, type and name of the given method.
     */
    public void setPaymentMethod(PaymentMethodBase base) {
        // Copies the three values at call time, so later changes to base are not seen here.
        id = base.getId();
        type = base.getType();
        name = base.getName();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The content is XML of the subclass (card details, redirect url, PayPal urls); null adds
     * nothing.
     */
    @Override
    public String getXML(String content) {
        StringBuilder sb = new StringBuilder();
        // Type and name are escaped for use as attribute values; the id is a number and needs no
        // escaping. Example: id 3, type card and name A&B give <payment:payment-method id="3"
        // type="card" name="A&amp;B">.
        sb.append("<payment:payment-method id=\"").append(id)
                .append("\" type=\"").append(StringEscapeUtils.escapeXml(type))
                .append("\" name=\"").append(StringEscapeUtils.escapeXml(name)).append("\">");
        if (content != null) {
            sb.append(content);
        }
        sb.append("</payment:payment-method>");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
