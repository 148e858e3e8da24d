package com.ebay.app.networking.api;

import com.ebay.app.model.SearchSuggestions;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class is the request object for fetching a list of search suggestions as the user types. The search term is
 * optional, as well as the categoryId.
 */
public class SearchSuggestionsRequest extends ClassifiedsApi<SearchSuggestions> {

    private String categoryId;
    private String keyword;
    /**
     * Also passed to the parser to bound the number of suggestions.
     */
    private int resultSize;

    /**
     * Initializes a request for a search suggestion query.
     *
     * @param categoryId The categoryId for filtering the suggestion lists of ads
     * @param keyword The search term for which we are finding suggestions
     * @param resultSize The number of results in the ad list, and therefore in the suggestions
     */
    public SearchSuggestionsRequest(String categoryId, String keyword, int resultSize) {
        // Call base class to get standard http URL parameters and other common configuration
        init("GET", ClassifiedsApiConstants.getInstance().apiVersion);

        // Append additional information to URL
        this.url += "suggestions/ads";

        // Record the search parameters
        this.categoryId = categoryId;
        this.keyword = keyword;
        this.resultSize = resultSize;

        // Only look at a limited number
        httpURLParameters.put("size", Integer.toString(resultSize));

        // If searching for a keyword in a category, add that.
        if (categoryId != null) {
            // Categories are requested only when the search is limited to a category.
            httpURLParameters.put("provideCategories", "true");
            httpURLParameters.put("categoryId", categoryId);
        }

        // Search based on a given keyword.
        if (keyword != null) {
            // The one-argument URLEncoder.encode uses the platform default charset.
            httpURLParameters.put("q", URLEncoder.encode(keyword));
        }
    }

    /**
     * This is the global search callback. Here we assume the user hasn't selected a category.
     *
     * @param keyword The search term for which we are finding suggestions
     * @param resultSize The number of results in the ad list, and therefore in the suggestions
     */
    public SearchSuggestionsRequest(String keyword, int resultSize) {
        // With a null category, neither categoryId nor provideCategories is sent.
        this(null, keyword, resultSize);
    }

    /**
     * Fetches the categoryId used in this search.
     *
     * @return Returns the categoryId matching the scope of the suggestions. Null for global search.
     */
    public String getCategoryId() {
        // Null for a global search.
        return categoryId;
    }

    /**
     * Fetches the keyword that should be highlighted in these results.
     *
     * @return Returns the keyword which determined this list.
     */
    public String getKeyword() {
        return keyword;
    }

    /**
     * Fetches the size of the matching filtered ad list, and therefore the number of suggestions shown
     *
     * @return Returns the result size matching the scope of the suggestions.
     */
    public int getResultSize() {
        return resultSize;
    }

    @Override
    public SearchSuggestions processReply() throws ParserConfigurationException, SAXException, IOException {
        // Parse the returned dropdown response into suggestions and category filters
        SearchSuggestions suggestions = XMLParser.parseSearchSuggestion(this.getResultStream(), this.resultSize);

        // This close is reached only when parseSearchSuggestion returns normally.
        this.getResultStream().close();
        return suggestions;
    }

}
