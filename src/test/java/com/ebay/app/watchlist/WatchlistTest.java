/*
 * Drives the watchlist through the UI, using the Screens and Steps helpers to open ads and tap the
 * star. Results are read from two places: the device table through WatchListDBWorker and, when
 * logged in, the server through GetUserWatchlistRequest. Changes finish asynchronously, so every
 * action is followed by a wait before asserting. star() waits for the button to be enabled again,
 * and watchlist() waits until the top fragment lists the expected number of ads. titles() and
 * deleteMark() build rows straight from the list's adapter.
 */
package com.ebay.app.watchlist;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.Screens;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.adapters.WatchListAdapter;
import com.ebay.app.contact.Steps;
import com.ebay.app.data.workers.WatchListDBWorker;
import com.ebay.app.fragments.AdDetailsFragment;
import com.ebay.app.fragments.WatchAdListFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.networking.api.GetUserWatchlistRequest;

import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.networking.api.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watchlist: the star on an ad's details, the drawer's Watchlist, its edit mode and Delete all. */
public class WatchlistTest extends AppTestCase {

    @Test
    public void loggedOutTheStarFillsTheDevicesWatchlist() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        star(Steps.openAd(activity, "1"));
        star(Steps.openAd(activity, "3"));
        assertTrue(inLocalWatchlist("1"));
        assertTrue(inLocalWatchlist("3"));

        Screens.clickDrawer(activity, "Watchlist");
        WatchAdListFragment list = watchlist(activity, 2);
        // Row 0 is ad 3: deleting row 0 below takes ad 3 out of the device table.
        assertEquals("[Kids bike free to a good home, Red road bike]", titles(list).toString());

        // Edit, then the delete mark of a row asks before it deletes.
        list.getView().findViewById(R.id.topButton).performClick();
        deleteMark(list, 0).performClick();
        // The confirmation dialog is tagged with the adapter's class name, and its positive button
        // deletes.
        Steps.click(list.getFragmentManager(), WatchListAdapter.class.getName(), R.id.dialog_button_positive);
        assertEquals("[Red road bike]", titles(list).toString());
        assertFalse(inLocalWatchlist("3"));

        // The star of a watched ad takes it off again.
        star(Steps.openAd(activity, "1"));
        assertFalse(inLocalWatchlist("1"));
    }

    @Test
    public void deleteAllAsksAndClearsTheDevicesWatchlist() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        star(Steps.openAd(activity, "1"));
        star(Steps.openAd(activity, "3"));
        Screens.clickDrawer(activity, "Watchlist");
        WatchAdListFragment list = watchlist(activity, 2);

        shadowOf(activity).clickMenuItem(R.id.deleteAll);
        // Negative first, so both ads must remain; then positive must empty both the list and the
        // table.
        Steps.click(list.getFragmentManager(), "deleteAllDialog", R.id.dialog_button_negative);
        assertEquals(2, titles(list).size());
        shadowOf(activity).clickMenuItem(R.id.deleteAll);
        Steps.click(list.getFragmentManager(), "deleteAllDialog", R.id.dialog_button_positive);
        assertEquals(0, titles(list).size());
        assertEquals(0, WatchListDBWorker.getWatchlistCount());
    }

    @Test
    public void loggedInTheWatchlistIsTheServers() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        Steps.login(activity, "bob@example.com", "bob123");
        Screens.clickDrawer(activity, "Watchlist");
        WatchAdListFragment list = watchlist(activity, 1);
        assertEquals("[Red road bike]", titles(list).toString());

        star(Steps.openAd(activity, "3"));
        assertEquals("[1, 3]", serverWatchlist().toString());
        // Logged in, the star writes to the server only, and the device table stays untouched.
        assertFalse(inLocalWatchlist("3"));
        // The list is awaited again because it must reload to show two ads, and the fragment on
        // top may be a new instance.
        activity.onBackPressed();
        list = watchlist(activity, 2);

        list.getView().findViewById(R.id.topButton).performClick();
        // The row is picked by its title, since this list's order is never asserted.
        deleteMark(list, titles(list).indexOf("Red road bike")).performClick();
        Steps.click(list.getFragmentManager(), WatchListAdapter.class.getName(), R.id.dialog_button_positive);
        list = watchlist(activity, 1);
        assertEquals("[3]", serverWatchlist().toString());

        shadowOf(activity).clickMenuItem(R.id.deleteAll);
        Steps.click(list.getFragmentManager(), "deleteAllDialog", R.id.dialog_button_positive);
        watchlist(activity, 0);
        assertEquals("[]", serverWatchlist().toString());
    }

    @Test
    public void anAdRemovedByItsPosterDropsOutOfTheList() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        star(Steps.openAd(activity, "1"));
        star(Steps.openAd(activity, "2"));
        Steps.deleteAdAs("alice@example.com", "alice123", "1001", "2");

        Screens.clickDrawer(activity, "Watchlist");
        WatchAdListFragment list = watchlist(activity, 1);
        assertEquals("[Red road bike]", titles(list).toString());
        // Opening the list drops the removed ad from the device table as well as from the rows.
        assertFalse(inLocalWatchlist("2"));
        assertTrue(inLocalWatchlist("1"));
    }

    @Test
    public void aFullServerWatchlistTakesNoMoreAds() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        Steps.login(activity, "bob@example.com", "bob123");
        // Fills the logged-in profile with MAX ids; if the limit were 3, these would be 1000, 1001
        // and 1002.
        for (int i = 0; i < AppConfig.getInstance().MAX_SERVER_SIDE_WATCHLIST_SIZE; i++) {
            UserManager.getInstance().getUserProfile().addAdToWatchlist(1000 + i);
        }
        UserManager.getInstance().commitUserProfile();

        AdDetailsFragment details = Steps.openAd(activity, "3");
        star(details);
        StyledGeneralDialogFragment dialog = Steps.dialog(details.getFragmentManager(), "maxAdReachedWarningDialog");
        assertEquals("Your watchlist is full. Remove an ad before adding another.",
                ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
        // The read still lists only ad 1, so ad 3 was not added after the warning.
        assertEquals("[1]", serverWatchlist().toString());
    }

    /** The ids of the logged-in user's watchlist on the server, as the app reads it. */
    private static List<String> serverWatchlist() {
        GetUserWatchlistRequest request = new GetUserWatchlistRequest("0");
        // execute() must report true or the test fails here, before getResult() is read.
        assertTrue(request.execute(RuntimeEnvironment.getApplication()));
        List<String> ids = new ArrayList<>();
        for (Ad ad : request.getResult().getAdList()) {
            ids.add(ad.getId());
        }
        // Sorted so the server's order does not matter; for example, "3", "1" gives "[1, 3]". The
        // sort is on text, so "10" would come before "3".
        java.util.Collections.sort(ids);
        return ids;
    }

    /** Whether the device's watchlist table holds the ad. */
    private static boolean inLocalWatchlist(String adId) {
        WatchListDBWorker db = new WatchListDBWorker();
        try {
            return db.isAdPresent(adId);
        } finally {
            db.close();
        }
    }

    /** Taps the star on the details; logged in, it stays disabled until the server has answered. */
    private static void star(AdDetailsFragment details) throws Exception {
        View star = details.getView().findViewById(R.id.favButton);
        star.performClick();
        Steps.waitUntil(star::isEnabled);
    }

    /** The watchlist shown on the Watchlist host once it lists this many ads. */
    private static WatchAdListFragment watchlist(DrawerActivity activity, int count) throws Exception {
        // The && checks run in order and stop early, so getView() is known to be non-null before
        // titles() reads the view. The count is of rows with titles, so this waits for the adapter
        // to reload, not just for the screen.
        Steps.waitUntil(() -> Steps.top(activity) instanceof WatchAdListFragment && Steps.top(activity).getView() != null
                && titles((WatchAdListFragment) Steps.top(activity)).size() == count);
        // Read again rather than kept, so the caller gets the fragment that is on top now.
        return (WatchAdListFragment) Steps.top(activity);
    }

    private static ListView listView(WatchAdListFragment list) {
        return (ListView) list.getView().findViewById(R.id.adListView);
    }

    /** The ad titles the list shows. */
    private static List<String> titles(WatchAdListFragment list) {
        List<String> titles = new ArrayList<>();
        ListView view = listView(list);
        ListAdapter adapter = view.getAdapter();
        // A null adapter counts as no rows, so watchlist(activity, 0) also matches a list whose
        // adapter is not set yet.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view. Rows without an ad_title are skipped,
            // so the result can be shorter than getCount().
            TextView title = (TextView) adapter.getView(i, null, view).findViewById(R.id.ad_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** The delete mark of a row in edit mode. */
    private static View deleteMark(WatchAdListFragment list, int position) {
        ListView view = listView(list);
        // A freshly built row, so clicking it runs whatever listener getView() set on it, not on a
        // row shown on screen.
        return view.getAdapter().getView(position, null, view).findViewById(R.id.arrow);
    }
}
