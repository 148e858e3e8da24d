/*
 * Describes a feature the app supports: an API name, three int values for its name, description
 * and graphic, a default duration and unit, and two flags. All fields are public and can be
 * written directly.
 */
package com.ebay.app.model.purchases;

public class SupportedFeature {

    /**
     * These ints are stored exactly as passed, and nothing here checks them or turns them into
     * text.
     */
    public int shortFeatureName;
    public int featureDescription;
    public int featureGraphic;
    public String longDescription;
    public String apiName;
    public String featureDuration;
    public String featureDurationUnit;
    public boolean alwaysEnabled;
    public boolean ignoreDisplay;

    public SupportedFeature(String apiName, int shortFeatureName, int featureDescription, int featureGraphic, String featureDuration, String featureDurationUnit, boolean alwaysEnabled) {
        // The seven-argument form delegates with ignoreDisplay set to false. Neither constructor
        // sets longDescription, so it stays null until setLongDescription is called.
        this(apiName, shortFeatureName, featureDescription, featureGraphic, featureDuration, featureDurationUnit, alwaysEnabled, false);
    }

    public SupportedFeature(String apiName, int shortFeatureName, int featureDescription, int featureGraphic, String featureDuration, String featureDurationUnit, boolean alwaysEnabled, boolean ignoreDisplay) {
        this.apiName = apiName;
        this.shortFeatureName = shortFeatureName;
        this.featureDescription = featureDescription;
        this.featureGraphic = featureGraphic;
        this.featureDuration = featureDuration;
        this.featureDurationUnit = featureDurationUnit;
        this.alwaysEnabled = alwaysEnabled;
        this.ignoreDisplay = ignoreDisplay;
    }
    
    public String getLongDescription() {
        return this.longDescription;
    }
    
    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }
}
