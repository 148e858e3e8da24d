/*
 * Tests of the result screens. Each drives the app from the search or browse screen to a
 * SearchAdListFragment and checks its title and row texts. Ads are added to the stub server with
 * Api.addAd before searching, so the title counts follow from them: 25 planks give "20 of 25" on
 * the first page. search(keyword) chains openSearch, typing, tapping search and
 * SearchTest.results, which waits until the title is filled or the no-ads view shows. The tests
 * reach the grid, refine screens, ad details and dialogs through the FindTestCase helpers. Some
 * also change outside state: one stops the stub server and restarts it, another writes a
 * preference and logs a user in.
 */
package com.ebay.app.find;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.adapters.SponsoredAdListAdapter;
import com.ebay.app.fragments.BrowseFragment;
import com.ebay.app.fragments.RefineFragment;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.SearchFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubserver.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The results list and grid, paging, new results, refine and sponsored slots. */
public class ResultsTest extends FindTestCase {

    /** Puts n more furniture ads ("Plank 1".."Plank n") in New York City on the server. */
    private static void addPlanks(int from, int to) {
        // Both bounds are inclusive, so addPlanks(26, 26) adds one ad and a range with from > to
        // adds none; the ad number also goes in as the last argument, as text.
        for (int i = from; i <= to; i++) {
            Api.addAd("1002", "12", "201", "Plank " + i, Integer.toString(i));
        }
    }

    private SearchAdListFragment search(String keyword) {
        final SearchFragment search = openSearch();
        ((EditText) search.getView().findViewById(R.id.keywordString)).setText(keyword);
        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        // Returns only once the first page has loaded, so callers can read the title at once.
        SearchTest.results(ads);
        return ads;
    }

    private static String title(SearchAdListFragment ads) {
        return ((TextView) ads.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theListPagesAsItScrollsTheGridShowsTheSameAdsAndNewResultsReload() {
        addPlanks(1, 25);
        final SearchAdListFragment list = search("plank");
        // 25 ads match but the first page holds 20, hence "20 of 25".
        assertEquals("20 of 25 ads in All Categories, All of United States", title(list));

        // Scrolling near the end of the first page asks for the next one.
        ListView rows = (ListView) list.getView().findViewById(R.id.adListView);
        // Selecting each row in turn scrolls the list to the end of the first page; idle lets the
        // list lay out and its scroll handling ask for the next page.
        for (int i = 0; i < rows.getCount(); i++) {
            rows.setSelection(i);
            idle();
        }
        // Once the second page arrives all 25 ads are loaded and the title drops its "of" part.
        waitUntil("second page", () -> title(list).startsWith("25 ads"));

        shadowOf(activity).clickMenuItem(R.id.grid);
        final SearchAdListFragment grid = waitForTop(SearchAdListFragment.class);
        // The grid is a new fragment put on top, not the list fragment restyled.
        assertTrue(grid != list);
        SearchTest.results(grid);
        GridView cells = (GridView) grid.getView().findViewById(R.id.adGridView);
        assertTrue(cells.isShown());
        assertFalse(grid.getView().findViewById(R.id.adListView).isShown());
        assertTrue(Views.texts(cells).toString(), Views.texts(cells).contains("Plank 1"));

        addPlanks(26, 26);
        shadowOf(activity).clickMenuItem(R.id.loadnewresults);
        // Loading new results starts again from the first page, so the 26th plank shows as "20 of
        // 26".
        waitUntil("new results", () -> title(grid).startsWith("20 of 26 ads"));
    }

    @Test
    public void refineChangesTheFiltersOfTheResults() {
        startDrawer();
        final ListView top = (ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList);
        // Rows are tapped only after a count text "4" appears among them, that is, once the counts
        // have loaded.
        waitUntil("counts", () -> Views.texts(top).contains("4"));
        clickRow(top, "For Sale");
        // Tapping "For Sale" puts a new BrowseFragment on top, so the list is looked up again on
        // that fragment.
        clickRow((ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList), "Bikes");
        SearchAdListFragment bikes = waitForTop(SearchAdListFragment.class);
        SearchTest.results(bikes);

        bikes.getView().findViewById(R.id.topButton).performClick();
        final RefineFragment refine = waitForTop(RefineFragment.class);
        waitUntil("refine metadata", () -> refine.getView().findViewById(R.id.sortTab).isShown());
        // Refine opens with the category of the results it refines.
        assertTrue(Views.texts(refine.getView().findViewById(R.id.categoryTab)).contains("For Sale > Bikes"));
        ((EditText) refine.getView().findViewById(R.id.keywordString)).setText("road");
        refine.getView().findViewById(R.id.searchButton).performClick();

        SearchAdListFragment refined = waitForTop(SearchAdListFragment.class);
        // Each ad gives four texts: title, price, location and date.
        assertEquals("[Red road bike, $250, San Francisco, 05/02/2016]", SearchTest.results(refined).toString());
    }

    @Test
    public void aSearchWithoutMatchesShowsTheNoAdsScreen() {
        final SearchFragment search = openSearch();
        // No bike is new.
        chooseBikes(search, "New");
        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment none = waitForTop(SearchAdListFragment.class);
        SearchTest.results(none);
        // With zero results the no-ads view replaces the list layout, and the title stays empty.
        assertTrue(none.getView().findViewById(R.id.noAdsView).isShown());
        assertFalse(none.getView().findViewById(R.id.adListLayout).isShown());
        assertTrue(Views.texts(none.getView().findViewById(R.id.noAdsView)).contains("No ads found."));
        assertEquals("", title(none));

        // Back from Refine the screen (with its zero-results ad slot) is shown again.
        none.getView().findViewById(R.id.topButton).performClick();
        waitForTop(RefineFragment.class);
        activity.onBackPressed();
        // waitForTop would also accept the old fragment, but no new results screen is pushed here;
        // the same screen returns to the top once Refine is popped.
        SearchAdListFragment back = waitForTop(SearchAdListFragment.class);
        assertTrue(back.getView().findViewById(R.id.noAdsView).isShown());
    }

    @Test
    public void sponsoredSlotsFollowEveryTenAdsWhereTheConfigurationTurnsThemOn() {
        addPlanks(1, 25);
        SearchAdListFragment ads = search("plank");
        ListView rows = (ListView) ads.getView().findViewById(R.id.adListView);
        SponsoredAdListAdapter sponsored = (SponsoredAdListAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        // The slot takes position 10, right after the first ten ads, so ad 11 moves to position
        // 11.
        assertTrue(sponsored.isSponsoredAd(10));
        assertFalse(sponsored.isSponsoredAd(9));
        View slot = sponsored.getView(10, null, rows);
        // The ad stand-in serves no ad, so the slot stays an empty row.
        assertEquals(0, slot.getLayoutParams().height);
        assertTrue(Views.texts(sponsored.getView(11, null, rows)).toString().contains("Plank"));
        // The first page's 20 ads plus the single slot after the tenth.
        assertEquals(20 + 1, sponsored.getCount());
    }

    @Test
    public void noSponsoredSlotsWhenTheDeviceConfigurationTurnsThemOff() {
        // As the device configuration fetched at start-up stores it.
        RuntimeEnvironment.getApplication().getSharedPreferences("EbayPrefs", 0).edit()
                .putString("dcs_show_dfp_srp_ads", "false").commit();
        // The preference is written before the search, so the results screen reads it when it
        // builds its adapter.
        addPlanks(1, 25);
        SearchAdListFragment ads = search("plank");
        ListView rows = (ListView) ads.getView().findViewById(R.id.adListView);
        // With the flag off the list uses the plain AdListAdapter instead of the sponsored
        // wrapper.
        assertTrue(((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter() instanceof com.ebay.app.adapters.AdListAdapter);
    }

    @Test
    public void refineKeepsTheAttributeOfTheSearchItRefines() {
        final SearchFragment search = openSearch();
        chooseBikes(search, "Used");
        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment used = waitForTop(SearchAdListFragment.class);
        SearchTest.results(used);

        used.getView().findViewById(R.id.topButton).performClick();
        final RefineFragment refine = waitForTop(RefineFragment.class);
        final LinearLayout kept = (LinearLayout) refine.getView().findViewById(R.id.attributeBlock);
        waitUntil("refine attributes", () -> Views.texts(kept).contains("Condition"));
        // The block shows the attribute name, its chosen value and the next attribute of the
        // category.
        assertEquals("[Condition, Used, Frame size (cm)]", Views.texts(kept).toString());
        ((EditText) refine.getView().findViewById(R.id.keywordString)).setText("kids");
        refine.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment refined = waitForTop(SearchAdListFragment.class);
        // The keyword "kids" together with the kept condition Used leaves a single ad.
        assertEquals("[Kids bike free to a good home, Free, New York City, 05/04/2016]", SearchTest.results(refined).toString());
    }

    @Test
    public void tapsOnGridCellsAndOnRowsAfterASponsoredSlotOpenTheirOwnAd() {
        addPlanks(1, 25);
        SearchAdListFragment ads = search("plank");
        ListView rows = (ListView) ads.getView().findViewById(R.id.adListView);
        SponsoredAdListAdapter sponsored = (SponsoredAdListAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        // The text of the first ad after the slot; the click must open this ad and not the one the
        // slot shifted.
        String afterSlot = Views.texts(sponsored.getView(11, null, rows)).get(0);
        // Scrolling to position 11 lays that row out, so clickRow finds it among the children and
        // derives its position from the first visible position.
        rows.setSelection(11);
        idle();
        clickRow(rows, afterSlot);
        final com.ebay.app.fragments.AdDetailsFragment details = waitForTop(com.ebay.app.fragments.AdDetailsFragment.class);
        waitUntil("details", () -> details.getView().findViewById(R.id.adId).isShown());
        assertTrue(Views.texts(details.getView()).contains(afterSlot));

        activity.onBackPressed();
        SearchAdListFragment back = waitForTop(SearchAdListFragment.class);
        shadowOf(activity).clickMenuItem(R.id.grid);
        // The list fragment is also a SearchAdListFragment, so this wait makes sure the new grid
        // fragment, not the old list, is the one on top.
        waitUntil("grid", () -> top() != back && top().isResumed());
        final SearchAdListFragment grid = waitForTop(SearchAdListFragment.class);
        SearchTest.results(grid);
        // clickRow takes any AdapterView, so grid cells are matched the same way as list rows.
        clickRow((GridView) grid.getView().findViewById(R.id.adGridView), "Plank 5");
        final com.ebay.app.fragments.AdDetailsFragment cell = waitForTop(com.ebay.app.fragments.AdDetailsFragment.class);
        waitUntil("details", () -> cell.getView().findViewById(R.id.adId).isShown());
        assertTrue(Views.texts(cell.getView()).contains("Plank 5"));
    }

    @Test
    public void aSearchTheServerCannotBeReachedForOffersARetry() throws Exception {
        final SearchFragment search = openSearch();
        ((EditText) search.getView().findViewById(R.id.keywordString)).setText("bike");
        // The server is stopped before the tap, so the results request fails and the retry dialog
        // is shown.
        stubserver.StubServer.stop();
        search.getView().findViewById(R.id.searchButton).performClick();
        final SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        // The dialog is added asynchronously after the failure, so the test waits for its tag
        // before fetching it with dialog().
        waitUntil("retry dialog", () -> ads.getFragmentManager().findFragmentByTag(
                com.ebay.app.fragments.dialogs.NetworkRetryDialogFragment.class.getName()) != null);
        com.ebay.app.fragments.dialogs.NetworkRetryDialogFragment retry = dialog(ads, com.ebay.app.fragments.dialogs.NetworkRetryDialogFragment.class);

        startServer();
        // The server is running again before the retry, so the repeated request succeeds on this
        // same results fragment.
        retry.getView().findViewById(R.id.done).performClick();
        assertEquals("[Kids bike free to a good home, Free, New York City, 05/04/2016,"
                + " Red road bike, $250, San Francisco, 05/02/2016]", SearchTest.results(ads).toString());
    }

    @Test
    public void refiningASavedSearchRunsTheChangedSearch() {
        // Logged in as the account screen leaves it.
        com.ebay.app.networking.api.UserAuthenticationRequest login =
                new com.ebay.app.networking.api.UserAuthenticationRequest("alice@example.com", "alice123");
        // The request runs synchronously; its result is then handed to the user manager, as the
        // login screen would do.
        assertTrue(login.execute(RuntimeEnvironment.getApplication()));
        com.ebay.app.networking.api.UserManager.getInstance().loginUser("alice@example.com", "alice123", login.getResult());

        SearchAdListFragment bikes = search("bike");
        shadowOf(activity).clickMenuItem(R.id.save_search);
        com.ebay.app.fragments.dialogs.SavedSearchCreationDialog save =
                dialog(bikes, com.ebay.app.fragments.dialogs.SavedSearchCreationDialog.class);
        save.getView().findViewById(R.id.done).performClick();
        // The dialog leaves the fragment manager once the save is done, which is the condition
        // waited for.
        waitUntil("saved", () -> !save.isAdded());

        clickDrawer("Saved searches");
        final com.ebay.app.fragments.SavedSearchFragment saved = waitForTop(com.ebay.app.fragments.SavedSearchFragment.class);
        final ListView alerts = (ListView) saved.getView().findViewById(R.id.searchListView);
        // getChildCount() > 0 means the rows are laid out, so getChildAt(0) below is not null.
        waitUntil("saved searches", () -> alerts != null && alerts.getCount() > 0 && alerts.getChildCount() > 0);
        alerts.performItemClick(alerts.getChildAt(0), 0, 0);
        SearchAdListFragment run = waitForTop(com.ebay.app.fragments.SavedSearchAdListFragment.class);
        // Four texts per ad, so 8 texts mean two ads.
        assertEquals(2, SearchTest.results(run).size() / 4);

        run.getView().findViewById(R.id.topButton).performClick();
        final com.ebay.app.fragments.RefineSavedSearchFragment refine = waitForTop(com.ebay.app.fragments.RefineSavedSearchFragment.class);
        waitUntil("refine metadata", () -> refine.getView().findViewById(R.id.sortTab).isShown());
        // The refine screen starts from the saved search's keyword.
        assertEquals("bike", ((EditText) refine.getView().findViewById(R.id.keywordString)).getText().toString());
        ((EditText) refine.getView().findViewById(R.id.keywordString)).setText("road bike");
        refine.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment refined = waitForTop(SearchAdListFragment.class);
        assertEquals("[Red road bike, $250, San Francisco, 05/02/2016]", SearchTest.results(refined).toString());
    }
}
