/*
 * Drives the location chooser dialog that follows the start-up downloads by clicking its list rows
 * and buttons. It checks the saved location id, the activity started next and the GPS prompts.
 * chooser() runs the full start-up and then shows the dialog. rows() and clickRow() read and press
 * the list through its adapter. locationManager() declares the location feature and returns
 * Robolectric's location shadow. Tests that need a last fix or disabled providers set them up
 * before the chooser opens.
 */
package com.ebay.app.startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.SplashScreenActivity;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.fragments.dialogs.CountryFilterDialog;
import com.ebay.app.fragments.dialogs.LocationFilterDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * S3 (choose the location; the country where the config offers several) and S6 (the step that
 * starts DrawerActivity once a location is chosen).
 */
public class LocationChoiceTest extends StartupTestCase {

    /**
     * The dialog is looked up by this tag, so it must match the tag given to show() in chooser().
     */
    private static final String DIALOG_TAG = LocationFilterDialog.class.getName();

    /**
     * The start-up with its data downloaded, then the location chooser as the splash's
     * showLocationChooser step shows it.
     */
    private static SplashScreenActivity chooser() throws Exception {
        SplashScreenActivity splash = startUp();
        LocationFilterDialog.newInstance(LocationDBWorker.getCurrentLocationId(), false, SplashScreenActivity.class.getName())
                .show(splash, splash.getSupportFragmentManager(), DIALOG_TAG);
        // Runs the pending fragment transaction so the dialog is added and has a view before
        // dialogView looks it up.
        idle();
        return splash;
    }

    private static List<String> rows(View dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view, so titles are
            // read even for rows that would be off screen.
            rows.add(text(adapter.getView(i, null, list), R.id.title));
        }
        return rows;
    }

    private static void clickRow(View dialog, String title) {
        ListView list = (ListView) dialog.findViewById(R.id.list);
        int position = rows(dialog).indexOf(title);
        // Passes the same view, position and id a real tap would report, so the list's own item
        // click listener handles it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static ShadowLocationManager locationManager() {
        Context app = RuntimeEnvironment.getApplication();
        // Declares the location feature on the package manager, so code that checks for it finds
        // location hardware.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void choosingALocationSavesItAndStartsTheApp() throws Exception {
        SplashScreenActivity splash = chooser();
        // The US site offers one country, so no country chooser came up.
        assertNull(splash.getSupportFragmentManager().findFragmentByTag(CountryFilterDialog.class.getName()));

        View dialog = dialogView(splash, DIALOG_TAG);
        assertEquals(splash.getString(R.string.SelectLocation), text(dialog, R.id.title));
        // Only the two states are listed at first; clicking a state replaces the rows with its
        // cities.
        assertEquals("[California, New York]", rows(dialog).toString());
        clickRow(dialog, "California");
        assertEquals("[Los Angeles, San Francisco]", rows(dialog).toString());
        clickRow(dialog, "San Francisco");
        assertTrue(dialog.findViewById(R.id.done).isEnabled());
        dialog.findViewById(R.id.done).performClick();
        idle();

        // 101 is San Francisco's id in the downloaded data, whose parent is 100.
        assertEquals("101", LocationDBWorker.getCurrentLocationId());
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(DrawerActivity.class.getName(), next.intent.getComponent().getClassName());
        assertNull(dialogView(splash, DIALOG_TAG));
        // The splash starts the drawer for a result and stays alive rather than finishing.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void cancellingTheChooserClosesTheSplash() throws Exception {
        SplashScreenActivity splash = chooser();
        dialogView(splash, DIALOG_TAG).findViewById(R.id.cancel).performClick();
        idle();

        assertNull(dialogView(splash, DIALOG_TAG));
        // Cancelling finishes the splash and starts no further activity.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
    }

    private static Location fixNearLosAngeles() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates put Los Angeles and then California at the top of the nearest list.
        fix.setLatitude(34.0);
        fix.setLongitude(-118.3);
        // Stamped with the current time, as a fresh fix would be.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void findClosestAreaListsTheAreasNearestTheLastFix() throws Exception {
        // Set before the chooser opens, so the closest-area search finds the fix without waiting.
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fixNearLosAngeles());
        SplashScreenActivity splash = chooser();

        View dialog = dialogView(splash, DIALOG_TAG);
        TextView button = (TextView) dialog.findViewById(R.id.title_button);
        assertEquals(splash.getString(R.string.FindClosestArea), button.getText().toString());
        button.performClick();
        idle();

        assertEquals(splash.getString(R.string.GPSLocationFoundMessage), ShadowToast.getTextOfLatestToast());
        List<String> nearest = rows(dialog);
        // The nearest list mixes levels: the city comes first, then its state.
        assertEquals("Los Angeles", nearest.get(0));
        assertEquals("California", nearest.get(1));
        clickRow(dialog, "Los Angeles");
        dialog.findViewById(R.id.done).performClick();
        idle();
        // 102 is Los Angeles' id in the downloaded data.
        assertEquals("102", LocationDBWorker.getCurrentLocationId());
    }

    @Test
    public void aFixArrivingDuringTheSearchListsTheNearestAreas() throws Exception {
        // The feature is declared but no last fix is set, so the search starts and waits, and the
        // Searching toast shows.
        ShadowLocationManager location = locationManager();
        SplashScreenActivity splash = chooser();
        View dialog = dialogView(splash, DIALOG_TAG);
        dialog.findViewById(R.id.title_button).performClick();
        idle();
        assertEquals(splash.getString(R.string.GPSSearching), ShadowToast.getTextOfLatestToast());

        // Delivers a fix to the listeners that the search registered while waiting.
        location.simulateLocation(fixNearLosAngeles());
        idle();
        assertEquals(splash.getString(R.string.GPSLocationFoundMessage), ShadowToast.getTextOfLatestToast());
        assertEquals("Los Angeles", rows(dialog).get(0));
    }

    @Test
    public void locationTurnedOffOffersTheSettings() throws Exception {
        ShadowLocationManager location = locationManager();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the search cannot run, so the disabled prompt is shown instead.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SplashScreenActivity splash = chooser();

        dialogView(splash, DIALOG_TAG).findViewById(R.id.title_button).performClick();
        idle();
        View prompt = dialogView(splash, "gpsDisabledDialog");
        assertNotNull(prompt);
        assertEquals(splash.getString(R.string.GPSDisabled), text(prompt, R.id.title));
        assertEquals(splash.getString(R.string.GPSDisabledMessage), text(prompt, R.id.message));

        prompt.findViewById(R.id.dialog_button_positive).performClick();
        idle();
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void noFixSearchesThenOffersTheSettings() throws Exception {
        // Only the feature is declared and no fix ever arrives, so the search runs into its time
        // limit.
        locationManager();
        SplashScreenActivity splash = chooser();

        dialogView(splash, DIALOG_TAG).findViewById(R.id.title_button).performClick();
        idle();
        assertEquals(splash.getString(R.string.GPSSearching), ShadowToast.getTextOfLatestToast());
        assertNull(dialogView(splash, "gpsTooSlowDialog"));

        // Advances the main looper's clock by two minutes without real waiting; the prompt is
        // absent before and present after, so the search's limit falls inside that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        View prompt = dialogView(splash, "gpsTooSlowDialog");
        assertNotNull(prompt);
        assertEquals(splash.getString(R.string.GPSTooSlowMessage), text(prompt, R.id.message));

        prompt.findViewById(R.id.dialog_button_negative).performClick();
        idle();
        assertNull(dialogView(splash, "gpsTooSlowDialog"));
        // The negative button only closes the prompt and opens no settings screen.
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
    }
}
