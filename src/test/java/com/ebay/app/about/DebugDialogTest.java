/*
 * Drives the debug dialog of DrawerActivity under Robolectric and checks what pressing Done
 * writes. Each dialog test builds the activity with the debuggable flag set, opens the dialog
 * through the menu's Debug entry, and changes its spinners, check boxes and fields. The checks
 * then read AppHelper, ClassifiedsApiConstants, the default shared preferences, whether the
 * fragment tagged "tag" is gone, and the activity's result code. The controller field carries the
 * built activity to leave, which tears it down after every test. The main looper is idled after
 * each step so posted work has run before anything is asserted.
 */
package com.ebay.app.about;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.Constants;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.fragments.dialogs.DebugDialogFragment;
import com.ebay.app.networking.api.ClassifiedsApiConstants;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.util.AppHelper;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DebugDialogTest extends AppTestCase {

    /**
     * Stays null in any test that never builds an activity, so leave then does nothing.
     */
    private ActivityController<DrawerActivity> controller;
    private DrawerActivity activity;

    /** Its screens close their cursors and databases. */
    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Idling after destroy runs the teardown work the screens posted, before the next test
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the tasks posted to the main looper so far, such as fragment commits and listener
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overflow menu as the activity makes it. */
    private static Menu optionsMenu(DrawerActivity activity) {
        // The activity's own onCreateOptionsMenu fills the fake menu, so the visibility of an item
        // is decided by the activity's code.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** A debug build's DrawerActivity (the manifest's debuggable flag), its menu's Debug entry. */
    private View openDebugDialog() {
        // Set before the activity is built because the menu's Debug entry depends on this flag.
        // releaseBuildHidesTheDebugMenu builds the activity without setting it.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
        idle();
        Menu menu = optionsMenu(activity);
        // Fails here, rather than later with a null dialog, if the Debug entry is hidden.
        assertTrue(menu.findItem(R.id.debug).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.debug));
        idle();
        // dialog() is null if the click showed nothing, and getView would then throw.
        return dialog().getView();
    }

    private DebugDialogFragment dialog() {
        // The dialog is shown under the tag "tag". It returns null once Done has dismissed it,
        // which doneApplies… relies on.
        return (DebugDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
    }

    /**
     * Selects by matching the item with equals, so the adapter items must be strings. If no item
     * matches, the selection is left as it was. If several match, the last one wins.
     */
    private static void select(View root, int spinnerId, String name) {
        Spinner spinner = (Spinner) root.findViewById(spinnerId);
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (name.equals(adapter.getItem(i))) {
                spinner.setSelection(i);
            }
        }
        // Lets the spinner's selection listeners run before the next step reads or changes the
        // dialog.
        idle();
    }

    private static void done(View root) {
        root.findViewById(R.id.done).performClick();
        // Idling lets the dismissal and the activity's result settle before the assertions.
        idle();
    }

    @Test
    public void doneAppliesTheChoicesAndRestartsTheStartOnANewDcsServer() {
        View root = openDebugDialog();
        // Production is the default choice, so picking QA is a real server change, and a server
        // change is what leads to the restart result below.
        assertEquals("Production", ((Spinner) root.findViewById(R.id.dcs_server)).getSelectedItem());
        select(root, R.id.dcs_server, "QA");
        select(root, R.id.ga_choice, "Debug");
        ((CheckBox) root.findViewById(R.id.proxy_cb)).setChecked(true);
        ((EditText) root.findViewById(R.id.proxy_host)).setText("127.0.0.1");
        ((EditText) root.findViewById(R.id.proxy_port)).setText("3128");
        ((CheckBox) root.findViewById(R.id.show_internal_names)).setChecked(true);
        ((EditText) root.findViewById(R.id.disk_cache_size)).setText("8388608");
        done(root);

        assertEquals("QA", AppHelper.getInstance().getDcsServerKey());
        assertFalse(AppHelper.getInstance().getEbayPlatformServerParam());
        assertEquals("UA-00000000-2", AppHelper.getInstance().getGA());
        assertTrue(ClassifiedsApiConstants.getInstance().useProxy);
        assertEquals("127.0.0.1", ClassifiedsApiConstants.getInstance().proxyHost);
        // The port is stored twice: parsed to an int here, and kept as the typed text in
        // AppHelper.
        assertEquals(3128, ClassifiedsApiConstants.getInstance().proxyPort);
        assertEquals("3128", AppHelper.getInstance().getProxyPort());
        assertTrue(AppHelper.getInstance().getShowInternalNames());
        // A default of 0 makes a missing key fail instead of passing.
        assertEquals(8388608, PreferenceManager.getDefaultSharedPreferences(activity).getInt("DiskCacheSize", 0));
        assertNull(dialog());
        // SplashScreenActivity runs the start-up again on this result.
        assertEquals(Constants.RESTART_LOCALE_CHANGE, shadowOf(activity).getResultCode());
    }

    @Test
    public void badProxyPortKeepsTheDialogOpenAndAppliesNothing() {
        View root = openDebugDialog();
        ((CheckBox) root.findViewById(R.id.proxy_cb)).setChecked(true);
        ((EditText) root.findViewById(R.id.proxy_port)).setText("proxy");
        ((CheckBox) root.findViewById(R.id.show_internal_names)).setChecked(true);
        done(root);

        // The port text "proxy" does not parse as a number. The check happens before anything is
        // written: the show-internal-names choice, which is valid, is not applied either.
        assertEquals("Invalid port number", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog());
        assertFalse(AppHelper.getInstance().getUseProxy());
        assertFalse(AppHelper.getInstance().getShowInternalNames());
    }

    @Test
    public void aServerTheConfigNoLongerOffersIsReplacedAndItsDataDropped() {
        // A server saved by an earlier configuration; the start-up's category download.
        AppHelper.getInstance().setServerKey("Staging");
        // The worker is closed right after the write so that no open database handle is carried
        // into the download below.
        CacheDBWorker cache = new CacheDBWorker();
        cache.updateValue("category", "0");
        cache.close();
        // execute returns true on success and fills the category table, so the later count of 0
        // shows that data was dropped.
        assertTrue(new GetCategoriesRequest().execute(RuntimeEnvironment.getApplication()));
        assertTrue(categoryCount() > 0);

        View root = openDebugDialog();
        // The saved "Staging" key is not among the offered servers, so the dialog preselects
        // "Local" and Done stores it.
        assertEquals("Local", ((Spinner) root.findViewById(R.id.server_choice)).getSelectedItem());
        done(root);

        assertEquals("Local", AppHelper.getInstance().getServerKey());
        assertEquals(0, categoryCount());
        assertEquals(Constants.RESTART_LOCALE_CHANGE, shadowOf(activity).getResultCode());
    }

    private static int categoryCount() {
        CategoryDBWorker categories = new CategoryDBWorker();
        try {
            // Counts only the categories of the default locale. finally closes the worker even
            // when the count throws.
            return categories.getAllCategoriesByLocaleCount(Locale.getDefault().toString());
        } finally {
            categories.close();
        }
    }

    @Test
    public void releaseBuildHidesTheDebugMenu() {
        // No debuggable flag is set here, so this is the release case.
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
        idle();
        assertFalse(optionsMenu(activity).findItem(R.id.debug).isVisible());
    }
}
