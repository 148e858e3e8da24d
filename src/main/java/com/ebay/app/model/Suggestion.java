/*
 * Pairs one suggested search keyword with a category id.
 */
package com.ebay.app.model;

public class Suggestion {
    public String keyword;
    public String categoryId;

    public Suggestion(String k, String c) {
        keyword = k;
        categoryId = c;
    }
}
