/*
 * Drives the drawer's Search and Recent searches screens under Robolectric and checks what the
 * recent-search list holds after each search. Each test starts the drawer past the terms dialog
 * and runs searches through search, which backs out to the form, types a keyword and waits for
 * results. It then opens the list through recents, which polls until the expected number of rows
 * appears. Rows are read by building each adapter view afresh, so assertions see what the adapter
 * draws whether or not it is on screen. Deletion and the on/off toggle go through confirmation
 * dialogs found by tag.
 */
package com.ebay.app.recent;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.Screens;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.adapters.RecentSearchAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.contact.Steps;
import com.ebay.app.fragments.RecentSearchFragment;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.SearchFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Recent searches: the searches made, listed in the drawer's Recent searches, run again, deleted, turned off. */
public class RecentSearchTest extends AppTestCase {

    /** What the start-up leaves: categories and locations downloaded, a location chosen. */
    @Before
    public void startUp() {
        // Runs before each test so that each search has categories and a chosen location, which
        // the rows then show.
        Screens.loadCategoriesAndLocations("101");
    }

    @Test
    public void aSearchMadeIsListedAndRunsAgainOnATap() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        search(activity, "bike");

        RecentSearchFragment recents = recents(activity, 1);
        View row = row(recents, 0);
        assertEquals("bike", text(row, R.id.keyword));
        assertEquals("All Categories", text(row, R.id.category));
        assertEquals("San Francisco", text(row, R.id.location));
        assertEquals("Today", text(row, R.id.date));
        // The sort description is polled rather than asserted, since it may not be set when the
        // row is first built. The leading space and the period are part of the expected text.
        Steps.waitUntil(() -> text(row(recents, 0), R.id.sortDescription).equals(" Newest first."));

        ListView list = (ListView) recents.getView().findViewById(R.id.searchListView);
        // Position 0 is the newest search, the only one in this test.
        list.performItemClick(row(recents, 0), 0, 0);
        // Waits for the results screen and for its one ad together, because the fragment can be on
        // top before its list is filled.
        Steps.waitUntil(() -> Steps.top(activity) instanceof SearchAdListFragment && adTitles(activity).size() == 1);
        assertEquals("[Red road bike]", adTitles(activity).toString());
    }

    @Test
    public void editModeDeletesASearchOnceConfirmed() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        search(activity, "bike");
        search(activity, "sofa");
        RecentSearchFragment recents = recents(activity, 2);

        // topButton turns on edit mode, in which each row shows the delete icon clicked below.
        recents.getView().findViewById(R.id.topButton).performClick();
        // The delete confirmation is added under the adapter's class name as its tag.
        String deleteDialog = RecentSearchAdapter.class.getName();
        row(recents, 0).findViewById(R.id.deleteIcon).performClick();
        // Cancelling first shows that both rows stay; the confirmed delete that follows leaves
        // one.
        Steps.click(recents.getFragmentManager(), deleteDialog, R.id.dialog_button_negative);
        assertEquals(2, keywords(recents).size());
        row(recents, 0).findViewById(R.id.deleteIcon).performClick();
        Steps.click(recents.getFragmentManager(), deleteDialog, R.id.dialog_button_positive);
        assertEquals(1, keywords(recents).size());
    }

    @Test
    public void turningRecentsOffClearsThemOnceConfirmedAndKeepsNoMore() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        search(activity, "bike");
        RecentSearchFragment recents = recents(activity, 1);
        recents.getView().findViewById(R.id.topButton).performClick();
        View on = recents.getView().findViewById(R.id.toggleOnSide);
        assertEquals("ON", ((TextView) on).getText().toString());

        // Sends real touch events through tap instead of calling performClick. The negative button
        // keeps both the setting and the listed search.
        tap(on);
        Steps.click(recents.getFragmentManager(), RecentSearchFragment.RECENT_SEARCH_DIALOG, R.id.dialog_button_negative);
        assertTrue(RecentSearchFragment.isEnabled());
        assertEquals(1, keywords(recents).size());

        tap(on);
        Steps.click(recents.getFragmentManager(), RecentSearchFragment.RECENT_SEARCH_DIALOG, R.id.dialog_button_positive);
        assertFalse(RecentSearchFragment.isEnabled());
        assertEquals(0, keywords(recents).size());
        assertEquals("Recent searches are off", text(recents.getView(), R.id.recent_search_empty_title));

        // With recents off, a new search adds nothing, so recents waits for a count of zero.
        search(activity, "sofa");
        assertEquals(0, keywords(recents(activity, 0)).size());
    }

    @Test
    public void pastTheLimitTheSearchUsedLongestAgoGoes() throws Exception {
        // RECENT_SEARCH_COUNT is a String field on the shared AppConfig instance, so finally puts
        // "10" back for later tests. Trace with a limit of 2: bike, then sofa, then bike again
        // brings bike to the front as [bike, sofa]. lamp then pushes out sofa, the entry used
        // longest ago, leaving [lamp, bike].
        AppConfig.getInstance().RECENT_SEARCH_COUNT = "2";
        try {
            DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
            search(activity, "bike");
            search(activity, "sofa");
            search(activity, "bike");
            search(activity, "lamp");
            assertEquals("[lamp, bike]", keywords(recents(activity, 2)).toString());
        } finally {
            AppConfig.getInstance().RECENT_SEARCH_COUNT = "10";
        }
    }

    /** Searches for the keyword on the drawer's Search screen and waits for the results. */
    private static void search(DrawerActivity activity, String keyword) throws Exception {
        Screens.clickDrawer(activity, "Search");
        // Back from the results of an earlier search.
        while (!(Steps.top(activity) instanceof SearchFragment)) {
            // Each back press pops one screen, and idle lets the fragment transaction finish
            // before the loop checks the top again.
            activity.onBackPressed();
            Steps.idle();
        }
        // The form's view can come after the fragment is on top, so it is waited for before
        // typing.
        Steps.waitUntil(() -> Steps.top(activity).getView() != null);
        View form = Steps.top(activity).getView();
        ((TextView) form.findViewById(R.id.keywordString)).setText(keyword);
        // Settles after typing so the keyword is in place when search is pressed. The second
        // settle lets work started by the results screen finish before the caller goes on.
        Steps.settle();
        form.findViewById(R.id.searchButton).performClick();
        Steps.waitUntil(() -> Steps.top(activity) instanceof SearchAdListFragment);
        Steps.settle();
    }

    /** The drawer's Recent searches once it lists this many. */
    private static RecentSearchFragment recents(DrawerActivity activity, int count) throws Exception {
        Screens.clickDrawer(activity, "Recent searches");
        // Checks three things in one poll: the fragment on top, its view built, and the list at
        // the expected count. The count keeps rows from being read before the list reloads.
        Steps.waitUntil(() -> Steps.top(activity) instanceof RecentSearchFragment && Steps.top(activity).getView() != null
                && keywords((RecentSearchFragment) Steps.top(activity)).size() == count);
        return (RecentSearchFragment) Steps.top(activity);
    }

    private static View row(RecentSearchFragment recents, int position) {
        ListView list = (ListView) recents.getView().findViewById(R.id.searchListView);
        // Builds a fresh row with no convertView. A position past the adapter's count is not
        // guarded here.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> keywords(RecentSearchFragment recents) {
        List<String> keywords = new ArrayList<>();
        ListView list = (ListView) recents.getView().findViewById(R.id.searchListView);
        // A list with no adapter counts as having no rows instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            keywords.add(text(row(recents, i), R.id.keyword));
        }
        return keywords;
    }

    /** The ad titles of the results list on top. */
    private static List<String> adTitles(DrawerActivity activity) {
        List<String> titles = new ArrayList<>();
        View root = Steps.top(activity).getView();
        // Each step tolerates null, whether there is no view, no list or no adapter, so this can
        // run inside waitUntil while the screen is still building and return an empty list. Rows
        // without an ad_title view are skipped.
        ListView list = root == null ? null : (ListView) root.findViewById(R.id.adListView);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.ad_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the view. */
    private static void tap(View view) {
        // Both events carry the same down time. The up comes 50 ms after the down, at the same
        // point (5,5) inside the view, which makes them a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Steps.idle();
    }
}
