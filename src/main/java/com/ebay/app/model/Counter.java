/*
 * A mutable holder filled through setters. Only the value can be read back; the ad id and type are
 * stored but never exposed.
 */
package com.ebay.app.model;

/**
 * One counter of an ad, e.g. its view count, as the raw text of the counter element.
 */
public class Counter {
    private String adId;
    private String type;
    private String value;

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
