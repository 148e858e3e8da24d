package com.ebay.app.util.handlers;

import android.util.Log;

import com.ebay.app.model.SearchSuggestions;
import com.ebay.app.model.Suggestion;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a SearchSuggestions list with one Suggestion per ad-search-suggestion element, made from
 * its keyword text and the id of its outermost category.
 */
public class SearchSuggestionHandler extends DefaultHandler
{
    private static final String TAG = SearchSuggestionHandler.class.getSimpleName();

    // Tags in search suggestion API
    private static final String AD_SEARCH_SUGGESTION_TAG = "ad-search-suggestion";
    private static final String KEYWORD_TAG = "keyword";
    private static final String CATEGORY_TAG = "category";

    // Define the indices of tags in the tagMap
    private static final int AD_SEARCH_SUGGESTION = 1;
    private static final int KEYWORD = 2;
    private static final int CATEGORY = 3;

    // Map of tag names for quick retrieval
    private static final HashMap<String,Integer> tagMap = new HashMap<String, Integer>(3);

    static {
        tagMap.put(AD_SEARCH_SUGGESTION_TAG, Integer.valueOf(AD_SEARCH_SUGGESTION));
        tagMap.put(KEYWORD_TAG, Integer.valueOf(KEYWORD));
        tagMap.put(CATEGORY_TAG, Integer.valueOf(CATEGORY));
    }

    // Current payload details
    private int limit = 0;
    private SearchSuggestions suggestions = new SearchSuggestions();

    /**
     * Nesting level of category elements. It goes up at each opening tag and down at each closing
     * one, so it returns to 0 between suggestions.
     */
    private int categoryDepth = 0;
    private String keyword = null;
    private String categoryId = null;

    private String ID = "id";

    private StringBuilder charBuffer;

    // getter for the search suggestions
    public SearchSuggestions getSearchSuggestions() {
        return suggestions;
    }

    public SearchSuggestionHandler(int limit) {
        this.limit = limit;
    }

    @Override
    public final void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException {

        charBuffer = new StringBuilder();

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        switch (tagMap.get(localName)) {
            // only the outermost category supplies the suggestion's category id
            case CATEGORY:
                // Only the outermost category supplies the id. For example, category id 5
                // containing category id 12 gives 5.
                if (categoryDepth == 0) {
                    categoryId = attributes.getValue(ID);
                }
                categoryDepth++;
                break;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) throws SAXException {

        // Check if this tag is one of those needed
        if (tagMap.containsKey(localName) == false) {
            return;
        }

        Suggestion suggestion;

        // End of a suggestion tag adds the collected keyword and category to the list.
        switch (tagMap.get(localName)) {

            // A suggestion is added even if keyword or category was absent, with null for the
            // missing part. Clearing both afterwards stops the next suggestion from inheriting
            // them.
            case AD_SEARCH_SUGGESTION:
                Log.d(TAG, "adding keyword '" + keyword + "' category '" + categoryId + "'");
                suggestion = new Suggestion(keyword, categoryId);
                suggestions.add(suggestion);
                keyword = null;
                categoryId = null;
                break;

            case KEYWORD:
                keyword = charBuffer.toString();
                break;

            case CATEGORY:
                // Must pair with the increment at the opening tag, or later suggestions would skip
                // their category id.
                categoryDepth--;
                break;
        }
    }

    @Override
    public final void characters(char ch[], int start, int length) throws SAXException {
        if (charBuffer != null)
            charBuffer.append(ch, start, length);
    }
}
