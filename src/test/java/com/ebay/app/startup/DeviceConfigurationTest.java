/*
 * Checks the device configuration step of start-up and the drawer's periodic refresh. Each test
 * sets properties or a failure on Dcs, then calls startUp from StartupTestCase. It then reads the
 * requests the server received, the values DcsHelper reports, the stored preferences, and whether
 * the location database was filled. A filled database shows that start-up went past the
 * configuration step. The kill switch, forced upgrade and optional upgrade are told apart by the
 * alert dialog Robolectric recorded last.
 */
package com.ebay.app.startup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ebay.app.R;
import com.ebay.app.SplashScreenActivity;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.util.dcs.DcsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import stubserver.Dcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * S1: the device configuration (DCS) step of the start-up, and HostActivity's auto-refresh.
 */
public class DeviceConfigurationTest extends StartupTestCase {

    private static SharedPreferences prefs() {
        // Fetched values are stored in these preferences. A stored dcs_polling_interval is the
        // sign that an answer was processed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
    }

    private static boolean locationsLoaded() {
        LocationDBWorker locations = new LocationDBWorker();
        try {
            // A database that exists but has no en_US rows counts as not loaded. The worker is
            // closed even if the count throws.
            return LocationDBWorker.databaseExists() && locations.getAllLocationsByLocaleCount("en_US") > 0;
        } finally {
            locations.close();
        }
    }

    @Test
    public void configurationIsFetchedStoredAndTheStartUpGoesOn() throws Exception {
        Dcs.setProperty("dcs_polling_interval", "600");
        Dcs.setProperty("dcs_show_dfp_srp_ads", "false");
        DcsHelper settings = DcsHelper.GetDcsHelperInstance();
        // Before start-up DcsHelper reports its defaults, so the asserts after startUp show that
        // the fetched values replaced them.
        assertEquals(900, settings.getDCS_POLLING_INTERVAL());
        assertTrue(settings.isSHOW_DFP_SRP_ADS());
        startUp();

        assertEquals(1, Dcs.requests().size());
        // Exactly one configuration request goes out, and its body names getConfigurationRequest.
        assertTrue(Dcs.requests().get(0).contains("getConfigurationRequest"));
        assertEquals(600, settings.getDCS_POLLING_INTERVAL());
        assertFalse(settings.isSHOW_DFP_SRP_ADS());
        assertTrue(locationsLoaded());
    }

    @Test
    public void killSwitchShowsItsMessageAndExits() throws Exception {
        Dcs.setProperty("dcs_killswitch", "true");
        Dcs.setProperty("dcs_kill_or_update_title", "Closed");
        Dcs.setProperty("dcs_kill_or_update_message", "Closed for good.");
        // Two messages are set, and the dialog shows this _en one rather than
        // dcs_kill_or_update_message.
        Dcs.setProperty("dcs_kill_or_update_message_en", "This version no longer works.");
        SplashScreenActivity splash = startUp();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Closed", shadowOf(dialog).getTitle().toString());
        assertEquals("This version no longer works.", message(dialog));
        // No locations load, so start-up has stopped at the dialog.
        assertFalse(locationsLoaded());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing the positive button finishes the splash activity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void forcedUpgradeOffersOnlyUpdateWhichOpensTheStore() throws Exception {
        Dcs.setProperty("dcs_force_upgrade_app", "true");
        Dcs.setProperty("dcs_kill_or_update_message", "Please update the app.");
        Dcs.setProperty("dcs_update_button", "Get it");
        SplashScreenActivity splash = startUp();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please update the app.", message(dialog));
        assertEquals("Get it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button is not shown, which leaves update as the only choice.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The store is opened with startActivityForResult, so the test reads it from the
        // for-result queue.
        ShadowActivity.IntentForResult store = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("market://details?id=com.ebay.app", store.intent.getDataString());
        assertFalse(locationsLoaded());
    }

    @Test
    public void dismissingTheOptionalUpgradeLetsTheStartUpGoOn() throws Exception {
        Dcs.setProperty("dcs_upgrade_app", "true");
        Dcs.setProperty("dcs_kill_or_update_message", "A new version is out.");
        SplashScreenActivity splash = startUp();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A new version is out.", message(dialog));
        assertEquals(splash.getString(R.string.dcs_application_update_ok_button),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(locationsLoaded());

        // The negative button dismisses the dialog, and waitUntilSettled lets the start-up held
        // behind the dialog go on to load locations.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntilSettled();
        assertFalse(dialog.isShowing());
        assertTrue(locationsLoaded());
    }

    @Test
    public void aFailureReplyLetsTheStartUpGoOn() throws Exception {
        // A failing reply still counts as one request and stores nothing, and start-up goes on.
        Dcs.setFailing(true);
        startUp();

        assertEquals(1, Dcs.requests().size());
        assertNull(prefs().getString("dcs_polling_interval", null));
        assertTrue(locationsLoaded());
    }

    @Test
    public void aNetworkStillConnectingLetsTheStartUpGoOn() throws Exception {
        // DCSManager wants a connected network; the API requests also go out while connecting.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        startUp();

        // Zero requests shows the step was skipped, not failed, and locations still load.
        assertEquals(0, Dcs.requests().size());
        assertTrue(locationsLoaded());
    }

    @Test
    public void hostActivityRefreshesWhileResumedAndStopsOnPause() throws Exception {
        Dcs.setProperty("dcs_polling_interval", "60");
        // setup runs the activity through create, start and resume, so it is resumed and its first
        // fetch starts.
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
        waitUntil("the first fetch", () -> Dcs.requests().size() == 1);
        waitUntilSettled();
        // The first answer on start only subscribes; refreshes are processed.
        assertNull(prefs().getString("dcs_polling_interval", null));

        Dcs.setProperty("dcs_show_dfp_srp_ads", "false");
        // Moves the main looper's clock 900 seconds ahead, the default interval the first test
        // asserts, so one refresh comes due. Its answer is stored, including the new interval of
        // 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900));
        waitUntil("the refresh", () -> "false".equals(prefs().getString("dcs_show_dfp_srp_ads", null)));
        assertEquals(2, Dcs.requests().size());
        assertEquals("60", prefs().getString("dcs_polling_interval", null));

        drawer.pause();
        // After pause, twice that time passes with no third request, so the refresh has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1800));
        waitUntilSettled();
        assertEquals(2, Dcs.requests().size());
    }
}
