package com.ebay.app.model.purchases;

import java.util.regex.Pattern;

public class VisaElectronPaymentMethod extends CreditCardPaymentMethod {
    
    private final static int VISA_ELECTRON_CARD_NUMBER_MAX_LENGTH = 19;
    private final static int VISA_ELECTRON_SECURITY_CODE_LENGTH = 3;
    
    public VisaElectronPaymentMethod() {
        super();
    }

    public VisaElectronPaymentMethod(PaymentMethodBase base) {
        super(base);
    }
    
    public static int getMaxCardNumberLength() {
        return VISA_ELECTRON_CARD_NUMBER_MAX_LENGTH;
    }
    
    public static int getSecurityCodeLength() {
        return VISA_ELECTRON_SECURITY_CODE_LENGTH;
    }
    
    /**
     * Checks if a card is a Visa Electron card based on the card number prefix.
     * 
     * @param cardNumber The card number to be check
     */
    public static boolean isCardValid(String cardNumber) {
        // Accepts exactly 16 digits starting with 4, e.g. "4111111111111111". Spaces or dashes
        // make it fail, and a null number throws.
        Pattern visaPattern = Pattern.compile("^4[0-9]{15}$");
        return visaPattern.matcher(cardNumber).matches();
    }
    
    /**
     * Generates the pattern used to check whether a card number may be valid.
     * 
     * @return String the card number pattern 
     */
    public static String getCardNumberPattern() {
        // Returned as a pattern string for callers to compile. It allows up to four digit groups
        // of up to four digits, each optionally preceded by a space or dash.
        return "[0-9]{1,4}+(([-\\s]?[0-9]{0,4}){0,3})";
    }
    
    /**
     * Generates the display string for a card number.
     *
     * @return String the display string for a card number
     */
    public static String getCardNumberDisplayString(String cardNumber) {
        // Spaces are stripped first so already formatted input is regrouped, not double-spaced.
        // Dashes are kept, and cardNumber must not be null.
        cardNumber = cardNumber.replace(" ", "");
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<cardNumber.length(); i++) {
            // Inserts a space before the 5th, 9th and 13th characters, e.g. "4111111111111111"
            // becomes "4111 1111 1111 1111". Characters after the 16th are not grouped.
            if (i == 4 || i ==8 || i == 12) {
                builder.append(" ");
            }
            builder.append(cardNumber.charAt(i));
        }
        return builder.toString();
    }
}
