/*
 * Holds the details a user enters for a credit card payment and turns them into a payment XML
 * fragment, a masked number and normalized expiry parts. The static helpers return base defaults:
 * length 0, no valid number and a null pattern. The card subclasses redeclare isCardValid,
 * getCardNumberPattern, getMaxCardNumberLength and getCardNumberDisplayString as statics, which
 * hide these rather than override them, so the class named in the call decides which one runs.
 * Parceling writes the PaymentMethod fields first through super, then name, number, expiry, code
 * and the save flag. The Parcel constructor reads them in that same order.
 */
package com.ebay.app.model.purchases;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Specific implementation of payment methods
 */
public class CreditCardPaymentMethod extends PaymentMethod implements Parcelable {

    private String cardNumber;
    private String nameOnCard;
    private String verificationCode;
    private String expirationDate;
    private boolean saveCard;

    public CreditCardPaymentMethod() {
    }

    public CreditCardPaymentMethod(int providerId, String brandName, String providerCode) {
        super(providerId, brandName, providerCode);
    }

    public CreditCardPaymentMethod(PaymentMethodBase base) {
        super(base);
    }

    public static int getMaxCardNumberLength() {
        return 0;
    }

    public static int getSecurityCodeMaxLength() {
        return 3;
    }

    public static boolean isCardValid(String cardNumber) {
        return false;
    }

    public static String getCardNumberPattern() {
        return null;
    }

    public static String getCardNumberDisplayString(String cardNumber) {
        return cardNumber;
    }

    /**
     * Sets the payment info for the object.
     *
     * @param name             The name on the card
     * @param number           The card number
     * @param expiration       The expiration date
     * @param verificationCode the verification code on the back of the card
     */
    public void setCardInfo(String name, String number, String expiration, String verificationCode) {
        nameOnCard = name;
        cardNumber = number;
        expirationDate = expiration;
        this.verificationCode = verificationCode;
    }

    public void setNameOnCard(String name) {
        nameOnCard = name;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setExpirationDate(String date) {
        expirationDate = date;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setVerificationCode(String code) {
        verificationCode = code;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setSaveCard(boolean save) {
        saveCard = save;
    }

    public boolean getSaveCard() {
        return saveCard;
    }

    /**
     * Returns a representation of the card number, with all but the last 4 digits masked.
     */
    public String getMaskedCardNumber() {
        // Spaces and dashes are removed and each digit becomes x; the optional \d? also matches
        // once, empty, at the end, which adds one extra x. For "1234 5678 9012 3456" this gives 17
        // x's, the substring keeps 12 of them, and the last four characters of the original number
        // are appended: "xxxxxxxxxxxx3456". With fewer than four digits the end index turns
        // negative and the call throws.
        String maskedString = cardNumber.replaceAll(" ", "").replaceAll("-", "").replaceAll("\\d?", "x");

        // show last 4 digits
        maskedString = maskedString.substring(0, maskedString.length() - 5) + cardNumber.substring(cardNumber.length() - 4);

        return maskedString;
    }

    /**
     * Returns the expiration date information in a formatted string.
     */
    public String getFormattedExpirationDate() {
        // Splits on "/", "-" or "." and zero-pads the month while keeping the year text unchanged:
        // "7/25" gives "0725" and "12-2025" gives "122025". A date with no separator throws
        // ArrayIndexOutOfBoundsException when the year is read.
        String[] expirationItems = expirationDate.split("/|-|\\.");

        Integer month = Integer.parseInt(expirationItems[0]);
        String year = expirationItems[1];

        return String.format("%02d%s", month, year);
    }

    /**
     * Returns the expiration month information.
     */
    public String getExpirationMonth() {
        String[] expirationItems = expirationDate.split("/|-|\\.");

        // Parsing and then reformatting normalizes the month, so "7" and "07" both return "07".
        Integer month = Integer.parseInt(expirationItems[0]);
        return String.format("%02d", month);
    }

    /**
     * Returns the expiration year information.
     */
    public String getExpirationYear() {
        String[] expirationItems = expirationDate.split("/|-|\\.");
        // Parsing drops leading zeros, so a year of "05" comes back as "5".
        Integer year = Integer.parseInt(expirationItems[1]);
        return year.toString();
    }

    @Override
    public String getXML(String value) {
        StringBuilder xmlRequest = new StringBuilder();

        // A null value builds the full card element. Any other value is escaped and sent only as a
        // redirect url, with no card data. Either fragment is then handed to the superclass
        // getXML.
        if (value == null) {
            xmlRequest.append("<payment:credit-card save-for-future=\"").append(saveCard).append("\">")
                    .append("<payment:name>").append(StringEscapeUtils.escapeXml(nameOnCard)).append("</payment:name>")
                    .append("<payment:number>").append(StringEscapeUtils.escapeXml(cardNumber.replaceAll(" ", "").replaceAll("-", ""))).append("</payment:number>")
                    .append("<payment:expired>").append(getFormattedExpirationDate()).append("</payment:expired>")
                    .append("<payment:verification-number>").append(StringEscapeUtils.escapeXml(verificationCode)).append("</payment:verification-number>")
                    .append("</payment:credit-card>");

        } else {
            xmlRequest.append("<payment:redirect-url>").append(StringEscapeUtils.escapeXml(value)).append("</payment:redirect-url>");
        }
        return super.getXML(xmlRequest.toString());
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
    public CreditCardPaymentMethod(Parcel inputBundle) {
        super(inputBundle);
        nameOnCard = inputBundle.readString();
        cardNumber = inputBundle.readString();
        expirationDate = inputBundle.readString();
        verificationCode = inputBundle.readString();
        // saveCard travels as the string "true" or "false", which Boolean.parseBoolean turns back
        // into the flag; any other text reads as false.
        saveCard = Boolean.parseBoolean(inputBundle.readString());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields must be written first, because the Parcel constructor calls
        // super(inputBundle) before reading this class's own fields.
        super.writeToParcel(dest, flags);
        dest.writeString(nameOnCard);
        dest.writeString(cardNumber);
        dest.writeString(expirationDate);
        dest.writeString(verificationCode);
        dest.writeString(Boolean.toString(saveCard));

    }

    /**
     * Define how to create a CreditCardPaymentMethod object from a parcel.
     */
    public static final Parcelable.Creator<CreditCardPaymentMethod> CREATOR = new Parcelable.Creator<CreditCardPaymentMethod>() {
        public CreditCardPaymentMethod createFromParcel(Parcel in) {
            return new CreditCardPaymentMethod(in);
        }

        public CreditCardPaymentMethod[] newArray(int size) {
            return new CreditCardPaymentMethod[size];
        }
    };
}
