package com.ebay.app.model.purchases;

import java.util.regex.Pattern;

public class VisaPaymentMethod extends CreditCardPaymentMethod {

    private final static int VISA_CARD_NUMBER_MAX_LENGTH = 19;
    private final static int VISA_SECURITY_CODE_LENGTH = 3;

    public VisaPaymentMethod() {
        super();
    }

    public VisaPaymentMethod(PaymentMethodBase base) {
        super(base);
    }

    public static int getMaxCardNumberLength() {
        return VISA_CARD_NUMBER_MAX_LENGTH;
    }

    public static int getSecurityCodeLength() {
        return VISA_SECURITY_CODE_LENGTH;
    }

    /**
     * Checks if a card is a Visa card based on the card number prefix.
     *
     * @param cardNumber The card number to be check
     */
    public static boolean isCardValid(String cardNumber) {
        // Accepts only 16 digits starting with 4, e.g. "4111111111111111". Separators make it
        // fail, and a null number throws.
        Pattern visaPattern = Pattern.compile("^4[0-9]{15}$");
        return visaPattern.matcher(cardNumber).matches();
    }

    /**
     * Generates the pattern used to check whether a card number may be valid.
     *
     * @return String the card number pattern
     */
    public static String getCardNumberPattern() {
        // Pattern string for the caller to compile. It allows at most four groups of up to four
        // digits, optionally separated by a space or dash.
        return "[0-9]{1,4}+(([-\\s]?[0-9]{0,4}){0,3})";
    }

    /**
     * Generates the display string for a card number.
     *
     * @return String the display string for a card number
     */
    public static String getCardNumberDisplayString(String cardNumber) {
        // Existing spaces are removed before regrouping, so formatting twice gives the same
        // result. Dashes are left in place.
        cardNumber = cardNumber.replace(" ", "");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cardNumber.length(); i++) {
            // Example: "4111111111111111" becomes "4111 1111 1111 1111". Input longer than 16
            // characters gets no more spaces after the 13th.
            if (i == 4 || i == 8 || i == 12) {
                builder.append(" ");
            }
            builder.append(cardNumber.charAt(i));
        }
        return builder.toString();
    }
}
