package com.ebay.app.model.purchases;

/**
 * Class used for a previously saved credit card.
 */
public class SavedCreditCardPaymentMethod extends PaymentMethod{
    public SavedCreditCardPaymentMethod(int id, String typeID, String title) {
        super(id, typeID, title);
    }

    /**
     * Constructor using a PaymentMethodBase object.
     *
     * @param base The PaymentMethodBase object for this payment method.
     */
    public SavedCreditCardPaymentMethod(PaymentMethodBase base) {
        super(base);
    }
    
    /**
     * Generates the XML for this payment method.
     *
     * @return String representation of XML for this payment option
     */
    @Override
    public String getXML(String additional) {
        // The additional argument is ignored. An empty string is passed so no extra payment block
        // is added to the XML.
        return super.getXML("");
    }
}
