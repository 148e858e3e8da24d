package com.ebay.app.model.purchases;

/**
 * Both "required" flags are kept as strings as given. Nothing here parses or checks them as
 * booleans.
 */
public class PurchasableFeatureTarget {
    
    private String name;
    private String locationRequired;
    private String categoryRequired;
    
    /**
     * All three values are stored as passed; null is accepted for any of them.
     */
    public PurchasableFeatureTarget(String name, String locationRequired, String categoryRequired) {
        this.name = name;
        this.locationRequired = locationRequired;
        this.categoryRequired = categoryRequired;
    }
    
    /**
     * Sets the name of this feature target.
     *
     * @param name The name of this feature target.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Gets the name of this feature target.
     */
    public String getName() {
        return this.name;
    }
    
    /**
     * Sets whether this feature requires a location to display or not.
     *
     * @param locationRequired Whether this feature requires a location to display or not.
     */
    public void setLocationRequired(String locationRequired) {
        this.locationRequired = locationRequired;
    }
    
    /**
     * Gets whether this feature requires a location to display or not.
     */
    public String getLocationRequired() {
        return locationRequired;
    }
    
    /**
     * Sets whether this feature requires a category to display or not.
     *
     * @param categoryRequired Whether this feature requires a category to display or not.
     */
    public void setCategoryRequired(String categoryRequired) {
        this.categoryRequired = categoryRequired;
    }
    
    /**
     * Gets whether this feature requires a category to display or not.
     */
    public String getCategoryRequired() {
        return categoryRequired;
    }
    
}
