/*
 * Holds a display label, a type parsed by AttributeData.AttributeType.fromString, and a required
 * flag; stringValue starts null and is set by callers.
 */
package com.ebay.app.model;

public class ReplyMetadata {

    public String displayString;
    public AttributeData.AttributeType type;
    public String stringValue;

    public static final String REQUIRED = "required";
    
    public boolean required;
    
    public ReplyMetadata(String dispString, String theType, String requiredString) {
        displayString = dispString;
        type = AttributeData.AttributeType.fromString(theType);
        // Exact, case-sensitive match: only "required" sets true, and a null requiredString throws
        // NullPointerException.
        required = requiredString.equals(REQUIRED);
    }
    
}
