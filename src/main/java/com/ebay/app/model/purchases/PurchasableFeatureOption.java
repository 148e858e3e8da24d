/*
 * Holds one duration and price choice for a feature. All fields are public and mutable, amounts
 * and durations are kept as strings, and the no-argument constructor leaves every field null.
 */
package com.ebay.app.model.purchases;

public class PurchasableFeatureOption {
    
    public String duration;
    public String durationUnit;
    public String currencyCode;
    public String currencyLabel;
    public String amount;
    
    public PurchasableFeatureOption() {
        
    }
    
    public PurchasableFeatureOption(String duration, String durationUnit, String currencyCode, String currencyLabel, String amount) {
        this.duration = duration;
        this.durationUnit = durationUnit;
        this.currencyCode = currencyCode;
        this.currencyLabel = currencyLabel;
        this.amount = amount;
    }
}
