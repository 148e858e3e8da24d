/*
 * Supplies American Express card rules as static helpers: a 15-digit check for numbers starting
 * with 34 or 37, an input pattern, a length limit and a 4-6-5 display grouping.
 */
package com.ebay.app.model.purchases;

import java.util.regex.Pattern;

/**
 * Specific implementation of a credit card payment method that fits AMEX rules
 */
public class AmericanExpressPaymentMethod extends CreditCardPaymentMethod {

    private static final int AMEX_SECURITY_CODE_LENGTH = 4;
    /**
     * The 15 digits plus the two spaces that getCardNumberDisplayString inserts add up to this 17.
     */
    private static final int AMEX_NUMBER_MAX_LENGTH = 17;

    public AmericanExpressPaymentMethod() {
        super();
    }

    public AmericanExpressPaymentMethod(PaymentMethodBase base) {
        super(base);
    }

    public static int getMaxCardNumberLength() {
        return AMEX_NUMBER_MAX_LENGTH;
    }

    public static int getSecurityCodeLength() {
        return AMEX_SECURITY_CODE_LENGTH;
    }

    public static boolean isCardValid(String cardNumber) {
        // The number must be digits only; any spaces or dashes make the match fail.
        Pattern amexPattern = Pattern.compile("^3[47][0-9]{13}$"); //15 digits
        return amexPattern.matcher(cardNumber).matches();
    }

    public static String getCardNumberPattern() {
        return "[0-9]{1,4}([-\\s]?([0-9]{1,6})?[-\\s]?([0-9]{1,5})?)?";
    }

    public static String getCardNumberDisplayString(String cardNumber) {
        String realCardNumber = cardNumber.replace(" ", "");
        StringBuilder cardNumberBuilder = new StringBuilder();
        for (int charIndex = 0; charIndex < realCardNumber.length(); charIndex++) {
            // Spaces go before indexes 4 and 10, so "341234567890123" becomes "3412 345678 90123".
            if (charIndex == 4 || charIndex == 10) {
                cardNumberBuilder.append(" ");
            }
            cardNumberBuilder.append(realCardNumber.charAt(charIndex));
        }
        return cardNumberBuilder.toString();
    }

}
