/*
 * Models a payment method that adds PayPal express checkout confirm and cancel URLs to the order
 * XML and also carries a payment URL. The id/type/formName constructor and the PaymentMethodBase
 * constructor copy all three URLs from the AppConfig singleton, while the no-argument constructor
 * leaves them null. getXML builds the URL block and hands it to the superclass's getXML as its
 * extra content. Parcel writing and reading handle superclass state first, then the confirm,
 * cancel and payment URLs in that order.
 */
package com.ebay.app.model.purchases;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.config.AppConfig;

/**
 * Model for managing paypal checkout
 *
 */
public class PayPalExpressCheckout extends PaymentMethod implements Parcelable {
    
    /**
     * Public and not final, so any code can reassign this feature name.
     */
    public static String FEATURE_NAME = "paypal-express-checkout";
    
    private String confirmURL;
    private String cancelURL;
    private String paymentURL;
    
    public PayPalExpressCheckout() {
    }
    
    public PayPalExpressCheckout(int id, String type, String formName) {
        super(id, type, formName);
        initURLs();
    }
    
    public PayPalExpressCheckout(PaymentMethodBase paymentMethod) {
        super(paymentMethod);
        initURLs();
    }

    public String getConfirmURL() {
        return confirmURL;
    }
    
    public String getCancelURL() {
        return cancelURL;
    }
    
    public String getPaymentURL() {
        return paymentURL;
    }

    @Override
    public String getXML(String extra) {      
        // The incoming extra argument is ignored and only this block is passed up. The URLs are
        // inserted without XML escaping, and a null URL becomes the literal text "null" through
        // string concatenation.
        String urls = "<payment:set-paypal-express-checkout>" +
                    "<payment:confirm-url>" + confirmURL + "</payment:confirm-url>" +
                    "<payment:cancel-url>" + cancelURL + "</payment:cancel-url>" +
                "</payment:set-paypal-express-checkout>";
        String xml = super.getXML(urls);
        
        return xml;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /******* Parcelable implementation *******/
    public static final Parcelable.Creator<PayPalExpressCheckout> CREATOR = new Parcelable.Creator<PayPalExpressCheckout>() {
        public PayPalExpressCheckout createFromParcel(Parcel in) {
            return new PayPalExpressCheckout(in);
        }
        
        public PayPalExpressCheckout[] newArray(int size) {
            return new PayPalExpressCheckout[size];
        }
    };
    
    /**
     * PayPalExpressCheckout constructor from Parcel
     * @param parcel
     */
    public PayPalExpressCheckout(Parcel parcel) {
        // The reads must mirror writeToParcel exactly: superclass state first, then confirm,
        // cancel and payment. Reordering either side shifts values into the wrong fields.
        super(parcel);
        confirmURL = parcel.readString();
        cancelURL = parcel.readString();
        paymentURL = parcel.readString();
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(confirmURL);
        dest.writeString(cancelURL);
        dest.writeString(paymentURL);
    }
    
    /**
     * The config values are read once, at construction, so an existing instance keeps the URLs it
     * was built with.
     */
    private void initURLs() {
        confirmURL = AppConfig.getInstance().PAYPAL_WEBVIEW_CONFIRM_URL;
        cancelURL = AppConfig.getInstance().PAYPAL_WEBVIEW_CANCEL_URL;
        paymentURL = AppConfig.getInstance().PAYPAL_WEBVIEW_PAYMENT_URL;
    }
}
