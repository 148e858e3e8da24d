/*
 * Browses the drawer activity to ad lists and the watchlist. It checks which sponsored ad units
 * each slot requests and how much room a slot takes when nothing fills it. The requests are read
 * from the static LOADS lists on PublisherAdView and PublisherInterstitialAd, which the @Before
 * step clears. Navigation goes through the browse host's child fragment manager. browse() clicks
 * category rows by name, and results() waits for the leaf's ad list or its zero-results view.
 */
package com.ebay.app.tracking;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.Screens;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.data.workers.WatchListDBWorker;
import com.ebay.app.fragments.AdDetailsFragment;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.ebay.app.fragments.hosts.WatchListHostFragment;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sponsored ads the config and DCS turn on, drawn from the ad stand-in, which fills none: the
 * app's own no-fill path is the result.
 */
public class SponsoredAdsTest extends AppTestCase {

    private ActivityController<DrawerActivity> controller;
    private DrawerActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done (at most 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms cap the wait at about 10 s; when time runs out it returns without
        // failing, and the caller's asserts decide.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // One more pump after the condition holds, so work posted by the last round runs.
        idle();
    }

    /** The start-up's part: categories and locations downloaded, the country chosen. */
    @Before
    public void startUp() {
        // Category and location data are loaded before the activity is built, since the browse
        // list reads them.
        Screens.loadCategoriesAndLocations("0");
        PublisherAdView.LOADS.clear();
        PublisherInterstitialAd.LOADS.clear();
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Its screens close their cursors and databases. */
    @After
    public void leave() {
        controller.pause().stop().destroy();
        idle();
    }

    private Fragment top() {
        FragmentManager cfm = activity.getSupportFragmentManager().findFragmentByTag(BrowseHostFragment.class.getName()).getChildFragmentManager();
        // The current screen is the fragment in the browse host's container, so top() changes with
        // each click.
        return cfm.findFragmentById(R.id.host_fragment_container);
    }

    private static void click(ListView list, int i) {
        ListAdapter rows = list.getAdapter();
        list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
        idle();
    }

    private void browse(String... names) {
        for (String name : names) {
            ListView list = (ListView) top().getView().findViewById(R.id.browseList);
            int row = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                if (name.equals(c.getString(c.getColumnIndex("category_name")))) {
                    // Rows are database cursor rows matched on category_name; when several rows
                    // match, the last one is used.
                    row = i;
                }
            }
            click(list, row);
        }
    }

    private static int adRows(ListView list) {
        // The list's count includes header and footer views, so these are taken off to leave only
        // ad rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Browse to a leaf and wait for its ads, or its zero results screen. */
    private SearchAdListFragment results(String... names) throws InterruptedException {
        browse(names);
        // Done once the top fragment is the result list with a view, and that view shows either ad
        // rows or the zero-results view.
        await(() -> top() instanceof SearchAdListFragment && top().getView() != null
                && (adRows((ListView) top().getView().findViewById(R.id.adListView)) > 0
                || top().getView().findViewById(R.id.noAdsScrollView).getVisibility() == View.VISIBLE));
        return (SearchAdListFragment) top();
    }

    @Test
    public void zeroResultsSlotAsksTheStandInAndTakesNoRoomWithoutFill() throws Exception {
        SearchAdListFragment list = results("Services", "Trades");
        ViewGroup noAds = (ViewGroup) list.getView().findViewById(R.id.noAdsLayout);
        // The slot is the last child of the zero-results layout.
        View slot = noAds.getChildAt(noAds.getChildCount() - 1);
        assertTrue(slot instanceof PublisherAdView);
        assertTrue(PublisherAdView.LOADS.toString(), PublisherAdView.LOADS.contains("/0000000/classifieds_us_android/zsrp"));
        idle();
        // The load's outcome is handled by the pump above; without fill the slot ends at height 0.
        assertEquals(0, slot.getHeight());
    }

    @Test
    public void interstitialIsAskedForOnceItsIntervalHasPassedAndWithoutFillAnAdOpensAtOnce() throws Exception {
        // The first list only starts the interval.
        results("For Sale", "Bikes");
        // After the first list no interstitial has been requested.
        assertTrue(PublisherInterstitialAd.LOADS.isEmpty());
        activity.onBackPressed();
        // Two backs leave the list and then the subcategory, back to the top of browse.
        activity.onBackPressed();
        idle();

        // As when that list was seen 11 minutes ago (the interval is 600 s).
        SharedPreferences prefs = activity.getSharedPreferences("EbayPrefs", 0);
        long then = prefs.getLong("RecentInterstitialTime", 0);
        assertTrue(then > 0);
        // Taking 660 000 ms off the stored start puts it beyond the 600 000 ms interval, so the
        // next list finds the interval over.
        prefs.edit().putLong("RecentInterstitialTime", then - 11 * 60 * 1000).commit();
        SearchAdListFragment list = results("For Sale", "Bikes");
        assertEquals("[/0000000/classifieds_us_android/interstitial]", PublisherInterstitialAd.LOADS.toString());
        idle();

        ListView ads = (ListView) list.getView().findViewById(R.id.adListView);
        // The first ad row comes after the header views; without interstitial fill, the click
        // opens the ad details at once.
        click(ads, ads.getHeaderViewsCount());
        assertTrue(String.valueOf(top()), top() instanceof AdDetailsFragment);
    }

    @Test
    public void watchlistFooterAsksTheStandInAndKeepsItsEmptyPlaceWithoutFill() throws Exception {
        // An ad starred earlier, kept on the device while logged out.
        ContentValues starred = new ContentValues();
        starred.put("ad_id", "1");
        starred.put("title", "Red road bike");
        starred.put("priority", 1);
        WatchListDBWorker watchlist = new WatchListDBWorker();
        watchlist.insertAd(starred);
        watchlist.close();

        // Opens the watchlist tab.
        activity.gotoTab(WatchListHostFragment.class, true);
        idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentByTag(WatchListHostFragment.class.getName());
        // Waits for the watchlist ad unit request; the next assert shows it was the only ad
        // request made.
        await(() -> PublisherAdView.LOADS.contains("/0000000/classifieds_us_android/watchlist"));
        assertEquals("[/0000000/classifieds_us_android/watchlist]", PublisherAdView.LOADS.toString());
        ListView ads = (ListView) host.getChildFragmentManager().findFragmentById(R.id.host_fragment_container).getView().findViewById(R.id.adListView);
        idle();
        // One watched ad and the footer's place, which stays empty without fill.
        assertEquals(2, ads.getCount());
        View footer = ads.getAdapter().getView(1, null, ads);
        assertFalse(footer instanceof PublisherAdView);
        // A height of 0 in the footer's layout params keeps its place in the list but shows
        // nothing.
        assertEquals(0, footer.getLayoutParams().height);
    }
}
