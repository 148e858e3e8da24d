package com.ebay.app.networking.api;

/**
 * Get the metadata for a particular category id for the purpose of searching.
 */
public class GetCategoryMetadataSearchRequest extends GetCategoryMetadataRequest
{
    public GetCategoryMetadataSearchRequest(String categoryId) {
        super(categoryId);
    }
    
    @Override
    protected String getPath() {
        // The request path becomes the base plus "ads/search-metadata/" plus the category id;
        // getPost() stays false.
        return "ads/search-metadata/";
    }

    @Override
    protected String getEtagKey() {
        return "ads/search-metadata/";
    }
 }
