/*
 * Holds the identifier and status strings of an order and its invoice as a plain bean with getters
 * and setters. It carries all eleven string fields through Android Parcels. writeToParcel and the
 * Parcel constructor use the same fixed field order, so a field added to one must be added at the
 * same position in the other.
 */
package com.ebay.app.model.purchases;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data model used for creating and processing an order.
 */
public class Order implements Parcelable {

    /**
     * Any field may be null. A new Order starts with all of them unset, and Parcel.writeString and
     * readString carry nulls through unchanged.
     */
    private String id;
    private String status;
    private String provider;

    /**
     * Like the three fields above, transactionCode and redirectURL can be filled by the
     * five-argument constructor. The fields after them are set only through setters or the Parcel
     * constructor.
     */
    private String transactionCode;
    private String redirectURL;
    private String invoiceId;
    private String invoiceStatus;
    private String invoiceSecureToken;
    private String invoiceSecureTokenId;
    private String paymentId;
    private String message;

    public Order() {
    }

    /**
     * Fills only the first five fields; the invoice, payment and message values stay null until
     * their setters are called.
     */
    public Order(String orderId, String orderStatus, String orderProvider, String orderTransactionCode, String orderRedirectURL) {
        this.id = orderId;
        this.status = orderStatus;
        this.provider = orderProvider;
        this.transactionCode = orderTransactionCode;
        this.redirectURL = orderRedirectURL;
    }

    public void setId(String orderId) {
        this.id = orderId;
    }

    public String getId() {
        return id;
    }

    /**
     * @param paymentId the payment id string for the object.
     */
    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setStatus(String orderStatus) {
        this.status = orderStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setProvider(String orderProvider) {
        this.provider = orderProvider;
    }

    public String getProvider() {
        return provider;
    }

    public void setTransactionCode(String orderTransactionCode) {
        this.transactionCode = orderTransactionCode;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setRedirectURL(String orderRedirectURL) {
        this.redirectURL = orderRedirectURL;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceSecureToken(String invoiceSecureToken) {
        this.invoiceSecureToken = invoiceSecureToken;
    }

    public String getInvoiceSecureToken() {
        return invoiceSecureToken;
    }

    public void setInvoiceSecureTokenId(String invoiceSecureTokenId) {
        this.invoiceSecureTokenId = invoiceSecureTokenId;
    }

    public String getInvoiceSecureTokenId() {
        return invoiceSecureTokenId;
    }

    /**
     * @param message the message string for the object.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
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
    public Order(Parcel inputBundle) {
        // Reads in exactly the order writeToParcel writes: id, status, provider, transaction code,
        // redirect url, the four invoice fields, payment id, then message.
        id = inputBundle.readString();
        status = inputBundle.readString();
        provider = inputBundle.readString();
        transactionCode = inputBundle.readString();
        redirectURL = inputBundle.readString();
        invoiceId = inputBundle.readString();
        invoiceStatus = inputBundle.readString();
        invoiceSecureToken = inputBundle.readString();
        invoiceSecureTokenId = inputBundle.readString();
        paymentId = inputBundle.readString();
        message = inputBundle.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field takes one string slot. Since every field is a string, reordering these lines
        // without the reader would put values into the wrong fields with no error.
        dest.writeString(id);
        dest.writeString(status);
        dest.writeString(provider);
        dest.writeString(transactionCode);
        dest.writeString(redirectURL);
        dest.writeString(invoiceId);
        dest.writeString(invoiceStatus);
        dest.writeString(invoiceSecureToken);
        dest.writeString(invoiceSecureTokenId);
        dest.writeString(paymentId);
        dest.writeString(message);
    }

    /**
     * Define how to create an Order object from a parcel.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
