/*
 * Exercises the Browse screen against the test server: the category tree with its ad counts,
 * drilling from a parent category into its children, and the ad list shown for a leaf or for a
 * parent's own row. Counts are checked through the texts of the list rows, where a count appears
 * as its own item after each name. One test changes the search location and checks that the counts
 * follow it. Another stops the server to show the categories without counts, then starts it again
 * to show the counts return on the next visit.
 */
package com.ebay.app.find;

import android.view.View;
import android.widget.ListView;

import com.ebay.app.R;
import com.ebay.app.fragments.BrowseFragment;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.SearchFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Browse categories with their ad counts down to a category's ads. */
public class BrowseTest extends FindTestCase {

    private static ListView browseList(BrowseFragment browse) {
        return (ListView) browse.getView().findViewById(R.id.browseList);
    }

    private static View adList(SearchAdListFragment ads) {
        // The results are ready once the title is shown and has text, so the list is read only
        // after that.
        waitUntil("results", () -> ads.getView().findViewById(R.id.title).isShown()
                && ((android.widget.TextView) ads.getView().findViewById(R.id.title)).length() > 0);
        return ads.getView().findViewById(R.id.adListView);
    }

    @Test
    public void browseShowsCountsDrillsDownAndListsALeafsAds() {
        startDrawer();
        clickDrawer("Browse");
        final ListView top = browseList(waitForTop(BrowseFragment.class));
        // The count "4" appears once the count request is answered, so the texts are compared only
        // after it.
        waitUntil("counts", () -> Views.texts(top).contains("4"));
        // Each category name is followed by its count in the texts, giving name and count pairs.
        assertEquals("[All Categories, 5, For Sale, 4, Services, 1]", Views.texts(top).toString());

        clickRow(top, "For Sale");
        ListView forSale = browseList(waitForTop(BrowseFragment.class));
        assertEquals("[For Sale, 4, Bikes, 2, Furniture, 2]", Views.texts(forSale).toString());

        clickRow(forSale, "Bikes");
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        assertEquals("[Kids bike free to a good home, Free, New York City, 05/04/2016,"
                + " Red road bike, $250, San Francisco, 05/02/2016]", Views.texts(adList(ads)).toString());
        assertEquals("2 ads in Bikes, All of United States", Views.texts(ads.getView().findViewById(R.id.title)).get(0));
    }

    @Test
    public void theParentRowOfASubListListsAllTheParentsAds() {
        startDrawer();
        final ListView top = browseList(waitForTop(BrowseFragment.class));
        waitUntil("counts", () -> Views.texts(top).contains("4"));
        clickRow(top, "Services");
        // The first row of a sub-list is the parent itself, and tapping it lists all of the
        // parent's ads.
        clickRow(browseList(waitForTop(BrowseFragment.class)), "Services");

        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        assertEquals("[Guitar lessons, $30, Los Angeles, 05/06/2016]", Views.texts(adList(ads)).toString());
    }

    @Test
    public void countsFollowTheLocationChosenInSearch() {
        startDrawer();
        final ListView top = browseList(waitForTop(BrowseFragment.class));
        waitUntil("counts", () -> Views.texts(top).contains("4"));

        clickDrawer("Search");
        SearchFragment search = waitForTop(SearchFragment.class);
        // The location chosen in Search also drives the counts shown in Browse.
        chooseLocation(search, "New York");

        clickDrawer("Browse");
        final ListView again = browseList(waitForTop(BrowseFragment.class));
        waitUntil("new counts", () -> Views.texts(again).contains("2"));
        // Under this location the texts hold no count item after Services.
        assertEquals("[All Categories, 2, For Sale, 2, Services]", Views.texts(again).toString());
    }

    @Test
    public void withoutTheServerTheCategoriesShowWithoutCountsUntilTheNextVisit() throws Exception {
        // The server is stopped before the drawer starts, so the count request fails.
        stubserver.StubServer.stop();
        startDrawer();
        final BrowseFragment browse = waitForTop(BrowseFragment.class);
        // Waits until no request under the BrowseFragment tag is active or held, meaning the
        // failed count request has been handled.
        waitUntil("count request done", () -> !com.ebay.app.util.AppHelper.getInstance().getGeneralNetworkManager()
                .hasActiveRequestsOrHeldResponses(BrowseFragment.class.getName(), null, true));
        assertEquals("[All Categories, For Sale, Services]", Views.texts(browseList(browse)).toString());

        // Going to Search and back makes Browse load again and ask the restarted server for
        // counts.
        startServer();
        clickDrawer("Search");
        waitForTop(SearchFragment.class);
        clickDrawer("Browse");
        final ListView again = browseList(waitForTop(BrowseFragment.class));
        waitUntil("counts", () -> Views.texts(again).contains("4"));
    }
}
