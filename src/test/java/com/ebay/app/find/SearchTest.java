/*
 * Tests of the search screen. Each test opens it with openSearch, sets the keyword and filters
 * through the tab dialogs, taps search and checks the rows of the SearchAdListFragment that
 * follows. Several also check the stored recent search, either its URL or its database entry.
 * results is also used by ResultsTest. suggestionRequests counts the network operations under the
 * suggestion tag, and the tests treat 0 as no suggestion request in flight. The @After method
 * restores the AppConfig distance-list flag that one test turns off.
 */
package com.ebay.app.find;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.fragments.AdDetailsFragment;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.SearchFragment;
import com.ebay.app.fragments.dialogs.ChoicePickerDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;

import org.junit.After;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The search screen, its filters and suggestions, and what a search starts. */
public class SearchTest extends FindTestCase {

    private static EditText keyword(SearchFragment search) {
        return (EditText) search.getView().findViewById(R.id.keywordString);
    }

    /**
     * Tapping a tab opens a ChoicePickerDialogFragment; tapping the row picks the value, and idle
     * lets the screen apply it.
     */
    private static void choose(SearchFragment search, int tab, String choice) {
        search.getView().findViewById(tab).performClick();
        ChoicePickerDialogFragment picker = dialog(search, ChoicePickerDialogFragment.class);
        clickRow((ListView) picker.getView().findViewById(R.id.attrList), choice);
        idle();
    }

    /**
     * Also returns on zero results, whose title stays empty, by also accepting the no-ads view.
     * The list's texts come four per ad: title, price, location, date.
     */
    static List<String> results(SearchAdListFragment ads) {
        waitUntil("results", () -> ((TextView) ads.getView().findViewById(R.id.title)).length() > 0
                || ads.getView().findViewById(R.id.noAdsView).isShown());
        return Views.texts(ads.getView().findViewById(R.id.adListView));
    }

    /**
     * The count comes from the shared network manager of AppHelper, so it covers the requests sent
     * by the search screen under that tag.
     */
    private static int suggestionRequests() {
        return AppHelper.getInstance().getGeneralNetworkManager()
                .countAllOperationsForTag(SearchFragment.SEARCH_SUGGESTION_TAG, null, true);
    }

    @Test
    public void searchWithFiltersListsTheMatchingAdsAndStoresARecentSearch() {
        SearchFragment search = openSearch();
        keyword(search).setText("bike");
        chooseBikes(search, "Used");
        // "Lowest price first" is what is stored below as PRICE_ASCENDING.
        choose(search, R.id.sortTab, "Lowest price first");
        choose(search, R.id.adTypeTab, "Offering");
        assertEquals("[Condition, Used, Frame size (cm)]", Views.texts(search.getView().findViewById(R.id.attributeBlock)).toString());

        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        assertEquals("[Red road bike, $250, San Francisco, 05/02/2016,"
                + " Kids bike free to a good home, Free, New York City, 05/04/2016]", results(ads).toString());

        // The worker is closed once the most recent entry has been read.
        SearchDBWorker recent = new SearchDBWorker();
        SearchParameters stored = recent.getMostRecent();
        recent.close();
        assertEquals("bike", stored.keyword);
        assertEquals("11", stored.categoryId);
        assertEquals("PRICE_ASCENDING", stored.sortType);
        assertEquals("USED", stored.attrs.get("condition"));
        // The chosen condition goes into the stored search URL as an attr[condition] parameter.
        assertTrue(StateUtils.getRecentSearchUrl().contains("attr[condition]=USED"));
    }

    @Test
    public void priceTypeRangeAndPhotosOnlyNarrowTheResults() {
        SearchFragment search = openSearch();
        choose(search, R.id.priceTypeTab, "Fixed price");
        search.getView().findViewById(R.id.priceRangeTab).performClick();
        com.ebay.app.fragments.dialogs.PriceRangeAttributeDialogFragment range =
                dialog(search, com.ebay.app.fragments.dialogs.PriceRangeAttributeDialogFragment.class);
        ((EditText) range.getView().findViewById(R.id.minEditText)).setText("20");
        ((EditText) range.getView().findViewById(R.id.maxEditText)).setText("100");
        range.getView().findViewById(R.id.done).performClick();
        // Lets the range chosen in the dialog reach the search screen before the search is
        // started.
        idle();
        ((android.widget.CheckBox) search.getView().findViewById(R.id.show_images_only)).setChecked(true);

        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        assertEquals("[Guitar lessons, $30, Los Angeles, 05/06/2016]", results(ads).toString());
        String url = StateUtils.getRecentSearchUrl();
        // The URL is the assertion message, so a failure shows which parameter is missing.
        assertTrue(url, url.contains("minPrice=20") && url.contains("maxPrice=100") && url.contains("priceType=SPECIFIED_AMOUNT")
                && url.contains("pictureRequired=true"));
    }

    @Test
    public void theKeywordIdOpensThatAd() {
        SearchFragment search = openSearch();
        // A keyword of the form id=N finds that single ad.
        keyword(search).setText("id=5");
        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        assertEquals("[Guitar lessons, $30, Los Angeles, 05/06/2016]", results(ads).toString());

        clickRow((ListView) ads.getView().findViewById(R.id.adListView), "Guitar lessons");
        final AdDetailsFragment details = waitForTop(AdDetailsFragment.class);
        waitUntil("details", () -> Views.texts(details.getView()).contains("Ad ID: 5"));
    }

    @Test
    public void suggestionsFollowTheKeywordButNotEmailsLinksOrOperators() {
        final SearchFragment search = openSearch();
        final android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) keyword(search);
        field.requestFocus();
        field.setText("b");
        // The keyword "bi" is typed in two steps, a set and an append, so the field sees two text
        // changes.
        field.append("i");
        // Waits until the suggestions are in the adapter and no suggestion request is still
        // pending.
        waitUntil("suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0 && suggestionRequests() == 0);
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("bike", ((com.ebay.app.model.Suggestion) field.getAdapter().getItem(0)).keyword);
        // The screen opens the drop-down on its next layout pass.
        field.requestLayout();
        idle();
        assertTrue(field.isPopupShowing());

        // Each input is checked straight after setText, before any idle, so a request queued by
        // that change would count as 1.
        for (String suppressed : new String[] {"alice@example.com", "http://x", "-bike", "bi*", "415-555-0101"}) {
            keyword(search).setText(suppressed);
            assertEquals(suppressed, 0, suggestionRequests());
        }
        keyword(search).setText("road");
        // An ordinary keyword queues exactly one request at once.
        assertEquals(1, suggestionRequests());
        waitUntil("road suggestions", () -> suggestionRequests() == 0 && field.getAdapter().getCount() > 0);

        // Picking a suggestion fills in its keyword and category.
        field.requestLayout();
        idle();
        // The listener is called with null views and only position 0, so it picks by position
        // alone.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("road", field.getText().toString());
        waitUntil("Bikes chosen", () -> Views.texts(search.getView().findViewById(R.id.categoryTab)).contains("For Sale > Bikes"));
    }

    @Test
    public void aDistanceLimitsTheResultsToAdsNearTheLocation() {
        SearchFragment search = openSearch();
        search.getView().findViewById(R.id.distanceTab).performClick();
        ChoicePickerDialogFragment picker = dialog(search, ChoicePickerDialogFragment.class);
        clickRow((ListView) picker.getView().findViewById(R.id.attrList), "100 miles");
        // Applies the distance before the location dialog is opened.
        idle();
        chooseLocation(search, "California", "San Francisco");

        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        assertEquals("[Leather sofa, Please contact, San Francisco, 05/03/2016,"
                + " Red road bike, $250, San Francisco, 05/02/2016]", results(ads).toString());
        // The chosen 100 miles goes into the URL as distance=100.
        assertTrue(StateUtils.getRecentSearchUrl().contains("distance=100"));
    }

    @After
    public void siteDefaults() {
        // AppConfig's instance outlives a single test, so the flag is set back for the tests that
        // follow.
        AppConfig.getInstance().USE_SEARCH_DISTANCE_LIST = true;
    }

    @Test
    public void aDistanceTakesOnlyDigitsAndOneTooLargeForANumberShowsTheError() {
        // Sites without the distance list take the distance typed as digits.
        AppConfig.getInstance().USE_SEARCH_DISTANCE_LIST = false;
        SearchFragment search = openSearch();
        EditText distance = (EditText) search.getView().findViewById(R.id.distanceEdit);
        distance.setText("2x");
        // A text with a non-digit leaves the field empty.
        assertEquals("", distance.getText().toString());
        distance.setText("25");
        // The append would make 25000000000, more than an int holds (2147483647). The field keeps
        // "25" and the error dialog is shown.
        distance.append("000000000");
        idle();

        assertEquals("25", distance.getText().toString());
        StyledGeneralDialogFragment error = (StyledGeneralDialogFragment) search.getFragmentManager()
                .findFragmentByTag("numberFormatErrorDialog");
        Dialog shown = error.getDialog();
        // The dialog's texts are the assertion message, so a failure shows what it said.
        assertTrue(Views.texts(shown.getWindow().getDecorView()).toString(), shown.isShowing());
    }

    @Test
    public void theNextSearchScreenStartsFromTheLastSearch() {
        SearchFragment search = openSearch();
        keyword(search).setText("bike");
        chooseBikes(search, "Used");
        search.getView().findViewById(R.id.searchButton).performClick();
        results(waitForTop(SearchAdListFragment.class));

        // The app is started again.
        activity.finish();
        final SearchFragment again = openSearch();
        assertEquals("bike", keyword(again).getText().toString());
        assertTrue(Views.texts(again.getView().findViewById(R.id.categoryTab)).contains("For Sale > Bikes"));
        final LinearLayout attributes = (LinearLayout) again.getView().findViewById(R.id.attributeBlock);
        // The category's attributes are filled in later than the keyword and category, hence the
        // wait.
        waitUntil("Bikes attributes", () -> Views.texts(attributes).contains("Condition"));
        assertEquals("[Condition, Used, Frame size (cm)]", Views.texts(attributes).toString());
    }

    @Test
    public void clearAllDropsTheAttributesAndGoesBackToAllCategories() {
        final SearchFragment search = openSearch();
        chooseBikes(search, "Used");
        search.getView().findViewById(R.id.clearButton).performClick();
        idle();
        StyledGeneralDialogFragment confirm = (StyledGeneralDialogFragment) search.getFragmentManager()
                .findFragmentByTag("clearSearchAndConfirmDialog");
        assertTrue(Views.texts(confirm.getView()).contains("Clear all?"));
        // Confirming clears the filters and also the stored recent search URL checked below.
        confirm.getView().findViewById(R.id.dialog_button_positive).performClick();
        idle();
        waitUntil("all categories", () -> Views.texts(search.getView().findViewById(R.id.categoryTab)).contains("All Categories"));
        assertEquals(0, ((LinearLayout) search.getView().findViewById(R.id.attributeBlock)).getChildCount());
        assertEquals("", StateUtils.getRecentSearchUrl());

        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment all = waitForTop(SearchAdListFragment.class);
        results(all);
        // All 5 ads fit on the first page of 20, so the title has no "of" part.
        assertEquals("5 ads in All Categories, All of United States", ((TextView) all.getView().findViewById(R.id.title)).getText().toString());
    }
}
