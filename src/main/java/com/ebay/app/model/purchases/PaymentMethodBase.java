/*
 * Declares what each payment method offers: an id, a type and a display name, plus the XML element
 * it adds to an order request. Because it is Parcelable, it can be passed between Android
 * components.
 */
package com.ebay.app.model.purchases;

import android.os.Parcelable;

/**
 * A payment method the server supports for an order, as listed by payments/supports: its id,
 * type and name, and the payment-method XML it adds to an order request.
 */
public interface PaymentMethodBase extends Parcelable {

    public int getId();

    public String getType();

    public String getName();

    /**
     * Returns the payment-method element of an order request, holding the given XML content.
     */
    public String getXML(String content);
}
