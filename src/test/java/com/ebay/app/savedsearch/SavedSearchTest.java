/*
 * Walks the saved-search flow against the local API server. A test browses to a category's results
 * and saves the search, which asks for a login first, and names it in the creation dialog. A
 * second drawer start then lists, runs and deletes the saved search. Fragment, dialog and
 * drawer-count lookups come from AccountTestUtil, and each step after a click polls with waitUntil
 * until the screen or the server catches up. The second test checks the creation dialog's OK rule
 * on its own, with no saved search sent.
 */
package com.ebay.app.savedsearch;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.adapters.SavedSearchAdapter;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.dialogs.LoginDialogFragment;
import com.ebay.app.fragments.dialogs.SavedSearchCreationDialog;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.ebay.app.fragments.hosts.SavedSearchHostFragment;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.fragments.SavedSearchAdListFragment;

import com.ebay.app.networking.api.UserManager;

import org.junit.Test;

import stubserver.Api;

import static com.ebay.app.Screens.startDrawerAndAgreeToTerms;
import static com.ebay.app.Screens.clickDrawer;
import static com.ebay.app.Screens.loadCategoriesAndLocations;
import static com.ebay.app.account.AccountTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedSearchTest extends AppTestCase {

    @Test
    public void saveSearchFromResultsLogsInFirstThenStoresTheAlert() throws Exception {
        // Location id "0" matches the locationId=0 in the alert URL asserted below.
        loadCategoriesAndLocations("0");
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        Fragment host = host(activity, BrowseHostFragment.class);
        clickRow((ListView) shown(host).getView().findViewById(R.id.browseList), "For Sale");
        waitUntil(() -> shown(host).getView() != null);
        clickRow((ListView) shown(host).getView().findViewById(R.id.browseList), "Bikes");
        // Waits for two ads and an idle network, so the save menu acts on a search that has fully
        // loaded.
        waitUntil(() -> shown(host) instanceof SearchAdListFragment && shown(host).getView() != null
                && adCount(shown(host)) == 2 && idleNetwork(shown(host)));

        // The user is not logged in yet, so saving shows the login dialog before the creation
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.save_search);
        idle();
        FragmentManager fm = shown(host).getFragmentManager();
        LoginDialogFragment login = dialog(fm, LoginDialogFragment.class);
        ((EditText) login.getView().findViewById(R.id.login_username)).setText("alice@example.com");
        ((EditText) login.getView().findViewById(R.id.login_password)).setText("alice123");
        ((CheckBox) login.getView().findViewById(R.id.rememberMe)).setChecked(true);
        // rememberMe is checked before done, so the second drawer start below finds the user still
        // logged in.
        login.getView().findViewById(R.id.done).performClick();
        waitUntil(() -> dialog(fm, SavedSearchCreationDialog.class) != null);
        assertTrue(UserManager.getInstance().isLoggedIn());

        SavedSearchCreationDialog create = dialog(fm, SavedSearchCreationDialog.class);
        idle();
        EditText name = (EditText) create.getView().findViewById(R.id.saved_search_name);
        // The default name joins the category with the location's name.
        assertEquals("Bikes in All of United States", name.getText().toString());
        name.setText("Bikes");
        Button ok = (Button) create.getView().findViewById(R.id.done);
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitUntil(() -> fm.findFragmentByTag("savedSearch") != null); // the success dialog
        // Each alert the server holds is printed as id|name|search URL. The URL is the results'
        // query: sort, location and category.
        assertEquals("[1001|Bikes|http://127.0.0.1:18080/api/ads?sortType=DATE_DESCENDING&locationId=0&includeTopAds=true&categoryId=11]",
                Api.alerts().toString());

        // After a new start with the remembered login, the drawer's Saved searches entry loads the
        // list with the new search
        DrawerActivity next = startDrawerAndAgreeToTerms();
        // The drawer shows the count as text, and after the delete it is the empty string, not
        // "0".
        assertEquals("1", drawerCount(next, "Saved searches"));
        clickDrawer(next, "Saved searches");
        waitUntil(() -> host(next, SavedSearchHostFragment.class) != null);
        Fragment saved = host(next, SavedSearchHostFragment.class);
        waitUntil(() -> savedSearchesShown(saved));
        ListView list = (ListView) shown(saved).getView().findViewById(R.id.searchListView);
        assertEquals(1, savedSearchCount(saved));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bikes", ((TextView) row.findViewById(R.id.search_description)).getText().toString());

        // Tapping it runs the search
        list.performItemClick(row, 0, 0);
        waitUntil(() -> shown(saved) instanceof SavedSearchAdListFragment && shown(saved).getView() != null);
        // The saved search runs through the server again and must return the same two ads as the
        // browse did.
        waitUntil(() -> adCount(shown(saved)) == 2);

        // Back on the list, edit mode deletes it
        next.onBackPressed();
        // Waits for isResumed, not only for the fragment type, so the list is back in front before
        // edit mode is turned on.
        waitUntil(() -> shown(saved) instanceof SavedSearchFragment && shown(saved).isResumed());
        shown(saved).getView().findViewById(R.id.topButton).performClick();
        list = (ListView) shown(saved).getView().findViewById(R.id.searchListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteIcon).performClick();
        idle();
        // The confirmation is found by the adapter's class name as its tag, as on the
        // recent-search list.
        Fragment confirm = shown(saved).getFragmentManager().findFragmentByTag(SavedSearchAdapter.class.getName());
        confirm.getView().findViewById(R.id.dialog_button_positive).performClick();
        // The server's alert list, the screen and the count are polled together, since the delete
        // and the reload finish at different times.
        waitUntil(() -> Api.alerts().isEmpty() && savedSearchesShown(saved) && savedSearchCount(saved) == 0);
        assertEquals("", drawerCount(next, "Saved searches"));
    }

    /** The number of ads the results list of the fragment shows. */
    private static int adCount(Fragment results) {
        ListView ads = (ListView) results.getView().findViewById(R.id.adListView);
        // The results list wraps its adapter to add header or footer views, so ads are counted on
        // the wrapped adapter. Any other adapter type makes the cast fail.
        return ((HeaderViewListAdapter) ads.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void okNeedsANameAndAFrequencyWhileEmailAlertsAreOn() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        // The dialog is built and shown directly, with no login and null as the third argument.
        SavedSearchCreationDialog create = SavedSearchCreationDialog.newInstance("Bikes in United States",
                "http://127.0.0.1:18080/api/ads?categoryId=11", null);
        create.show(activity, activity.getSupportFragmentManager(), "create");
        idle();
        View view = create.getView();
        EditText name = (EditText) view.findViewById(R.id.saved_search_name);
        RadioGroup frequency = (RadioGroup) view.findViewById(R.id.saved_search_alert_frequency);
        CheckBox email = (CheckBox) view.findViewById(R.id.send_email_alert);
        Button ok = (Button) view.findViewById(R.id.done);
        assertTrue(ok.isEnabled()); // the default name, e-mail alerts on, the first frequency

        // A name of only spaces counts as no name. Trace: "  " disables OK and "B" enables it.
        // Clearing the frequency disables it again, and turning e-mail alerts off enables it and
        // hides the frequency group, so a frequency is needed only while e-mail is on.
        name.setText("  ");
        assertFalse(ok.isEnabled());
        name.setText("B");
        assertTrue(ok.isEnabled());
        frequency.clearCheck();
        assertFalse(ok.isEnabled());
        email.setChecked(false);
        assertTrue(ok.isEnabled());
        assertEquals(View.GONE, frequency.getVisibility());
        view.findViewById(R.id.cancel).performClick();
        idle();
    }
}
