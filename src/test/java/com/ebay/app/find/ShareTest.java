/*
 * Robolectric tests that open the share dialog from an ad's details and from About, then check
 * which apps its chooser lists and what the chosen app is sent. Before each test, apps are
 * installed through DetailsTest.installAppFor, so the chooser's rows depend on which installed
 * apps accept a plain-text ACTION_SEND. Each test clicks one row and reads back the intent the
 * activity started, checking its action, component and extras. Both tests rely on the activity
 * field and the helpers they inherit from FindTestCase (startDrawer, waitForTop, dialog,
 * clickRow).
 */
package com.ebay.app.find;

import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.ebay.app.R;
import com.ebay.app.fragments.AboutFragment;
import com.ebay.app.fragments.AdDetailsFragment;
import com.ebay.app.fragments.BrowseFragment;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.dialogs.ShareDialogFragment;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share an ad, and recommend the app, through the share chooser. */
public class ShareTest extends FindTestCase {

    /**
     * Runs before every test, so both chooser checks see the same apps. Mail and Messages each get
     * an ACTION_SEND filter with the text/plain type, which is why the chooser lists exactly those
     * two.
     */
    @Before
    public void installSendApps() {
        for (String app : new String[] {"Mail", "Messages"}) {
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            try {
                // addDataType throws a checked exception for a malformed MIME type. Rethrowing it
                // as an AssertionError makes a bad type fail the setup rather than be ignored.
                send.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
            DetailsTest.installAppFor(app, send);
        }
        // An app that takes no text is not offered.
        DetailsTest.installAppFor("Dialer", new IntentFilter(Intent.ACTION_DIAL));
    }

    /**
     * The chooser's rows are in the dialog fragment's own view under R.id.list, so the dialog must
     * already be shown when this is called.
     */
    private static ListView chooser(ShareDialogFragment share) {
        return (ListView) share.getView().findViewById(R.id.list);
    }

    @Test
    public void theChooserListsTheAppsThatTakeTextAndSendsTheAdWithTheChosenOne() {
        // Walks from the browse top level to For Sale, then Bikes, then the ad. Waiting for a row
        // reading 4 makes sure the category counts have loaded before the first click.
        startDrawer();
        final ListView top = (ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList);
        waitUntil("counts", () -> Views.texts(top).contains("4"));
        clickRow(top, "For Sale");
        clickRow((ListView) waitForTop(BrowseFragment.class).getView().findViewById(R.id.browseList), "Bikes");
        SearchAdListFragment ads = waitForTop(SearchAdListFragment.class);
        SearchTest.results(ads);
        clickRow((ListView) ads.getView().findViewById(R.id.adListView), "Red road bike");
        final AdDetailsFragment details = waitForTop(AdDetailsFragment.class);
        // The share button is clicked only once it is shown, since the details may still be
        // loading.
        waitUntil("share button", () -> details.getView().findViewById(R.id.shareButton).isShown());

        details.getView().findViewById(R.id.shareButton).performClick();
        ShareDialogFragment share = dialog(details, ShareDialogFragment.class);
        assertEquals("Share this ad", share.getDialog().getWindow().getAttributes().getTitle().toString());
        // Dialer is absent because its filter is for ACTION_DIAL. The order Mail, Messages is the
        // order in which Views.texts reads the list's rows.
        assertEquals("[Mail, Messages]", Views.texts(chooser(share)).toString());

        clickRow(chooser(share), "Messages");
        // Choosing a row dismisses the dialog, so the fragment is no longer added.
        assertFalse(share.isAdded());
        // getNextStartedActivity returns the intent the activity launched. Its component class is
        // the chosen app's activity as installAppFor registered it.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.Messages.Main", sent.getComponent().getClassName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The body must hold the title, a comma and a newline, then the ad's web link. Price and
        // subject are checked separately, so their position within the text is not fixed.
        assertTrue(text, text.contains("Red road bike,\nhttp://127.0.0.1:18080/web/ad/1.html"));
        assertTrue(text, text.contains("$ 250"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Red road bike"));
    }

    @Test
    public void aboutRecommendsTheAppThroughTheSameChooser() {
        // About is reached through the drawer's about menu item and uses the same
        // ShareDialogFragment, so the same two apps are expected.
        startDrawer();
        shadowOf(activity).clickMenuItem(R.id.about);
        AboutFragment about = waitForTop(AboutFragment.class);
        about.getView().findViewById(R.id.recommend).performClick();
        ShareDialogFragment share = dialog(about, ShareDialogFragment.class);
        assertEquals("[Mail, Messages]", Views.texts(chooser(share)).toString());

        clickRow(chooser(share), "Mail");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.Mail.Main", sent.getComponent().getClassName());
        // Only the ending of the text is fixed: it must finish with the app's store link.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("app: https://play.google.com/store/apps/details?id=com.ebay.app"));
    }
}
