/*
 * Extends AttributeData with its own string table, which the five-argument constructor fills under
 * the keys tag, name, type, style and param. getAttribute reads entries back and returns null for
 * absent keys.
 */
package com.ebay.app.model;

import java.util.Hashtable;

public class SearchAttribute extends AttributeData {

    private static final long serialVersionUID = -8308730859798631267L;
    
    private Hashtable<String, String> attributes;

    public SearchAttribute() {
        super();
        attributes = new Hashtable<String, String>();
    }
    
    public SearchAttribute(String tag, String ftag, String type, String style, String param) {
        super();
        attributes = new Hashtable<String, String>();
        // Hashtable rejects null values, so any null argument makes this constructor throw
        // NullPointerException; ftag is stored under "name".
        attributes.put("tag", tag);
        attributes.put("name", ftag);
        attributes.put("type", type);
        attributes.put("style", style);
        attributes.put("param", param);
    }
    
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    
    
}
