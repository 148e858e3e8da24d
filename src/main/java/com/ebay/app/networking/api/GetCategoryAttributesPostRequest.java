package com.ebay.app.networking.api;

import com.ebay.app.model.Ad;

/**
 * Get the metadata for a particular category id for the purpose of posting an ad.
 */
public class GetCategoryAttributesPostRequest extends GetCategoryMetadataRequest
{
    public GetCategoryAttributesPostRequest(String categoryId) {
        super(categoryId);
    }

    public GetCategoryAttributesPostRequest (Ad ad) {
        super(ad);
    }

    @Override
    protected String getPath() {
        // The request path becomes the base plus "ads/metadata/" plus the category id.
        return "ads/metadata/";
    }

    @Override
    protected String getEtagKey() {
        return "attribute";
    }

    @Override
    protected boolean getPost() {
        // Passed to the parser to mark this metadata as being for posting an ad.
        return true;
    }
 }
