/*
 * Supplies MasterCard rules as static helpers: a 16-digit check for numbers starting with 51 to
 * 55, an input pattern, a length limit and a 4-4-4-4 display grouping.
 */
package com.ebay.app.model.purchases;

import java.util.regex.Pattern;

/**
 * Specific implementation of a credit card payment method that fits MC rules
 */
public class MasterCardPaymentMethod extends CreditCardPaymentMethod {

    private static final int MC_SECURITY_CODE_LENGTH = 3;
    /**
     * The 16 digits plus the three spaces that getCardNumberDisplayString inserts add up to this
     * 19.
     */
    private static final int MC_CARD_NUMBER_MAX_LENGTH = 19;

    public MasterCardPaymentMethod() {
        super();
    }

    public MasterCardPaymentMethod(PaymentMethodBase base) {
        super(base);
    }

    public static int getMaxCardNumberLength() {
        return MC_CARD_NUMBER_MAX_LENGTH;
    }

    public static int getSecurityCodeLength() {
        return MC_SECURITY_CODE_LENGTH;
    }

    public static boolean isCardValid(String cardNumber) {
        Pattern amexPattern = Pattern.compile("^5[1-5][0-9]{14}$"); //16 digits
        return amexPattern.matcher(cardNumber).matches();
    }

    /**
     * The pattern accepts a first group of one to four digits, followed by up to three groups that
     * are each an optional dash or whitespace and up to four digits.
     */
    public static String getCardNumberPattern() {
        // pattern for Master Card numbers.
        return "[0-9]{1,4}+(([-\\s]?[0-9]{0,4}){0,3})";
    }

    public static String getCardNumberDisplayString(String cardNumber) {
        String realCardNumber = cardNumber.replace(" ", "");
        StringBuilder cardNumberBuilder = new StringBuilder();
        for (int charIndex = 0; charIndex < realCardNumber.length(); charIndex++) {
            // Spaces go before indexes 4, 8 and 12, so "5412345678901234" becomes "5412 3456 7890
            // 1234".
            if (charIndex == 4 || charIndex == 8 || charIndex == 12) {
                cardNumberBuilder.append(" ");
            }
            cardNumberBuilder.append(realCardNumber.charAt(charIndex));
        }
        return cardNumberBuilder.toString();
    }

}
