/*
 * Checks the confirm-exit preference from both ends. One test opens SettingsActivity from
 * DrawerActivity's settings menu item and unticks the CONFIRM_BACK_BUTTON_EXIT box by clicking its
 * list row; a back press in the drawer then shows no toast. The other test keeps the default,
 * where the first back press shows ConfirmExitToast and the second shows nothing new. drawer()
 * builds the activity and keeps its controller so leave can tear it down after each test.
 */
package com.ebay.app.about;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.activity.SettingsActivity;
import com.ebay.app.config.Constants;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<DrawerActivity> controller;

    /**
     * Stores the controller in the field so that leave can destroy this activity.
     */
    private DrawerActivity drawer() {
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Its screens close their cursors and databases. */
    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void turningOffConfirmExitLetsOneBackPressLeave() {
        DrawerActivity drawer = drawer();
        drawer.onOptionsItemSelected(new RoboMenuItem(R.id.settings_activity));
        // The shadow only records the started intent. The test builds SettingsActivity from that
        // intent itself, so the extras are the ones the drawer sent.
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = settingsScreen.get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference confirmExit = (CheckBoxPreference) fragment.findPreference(Constants.CONFIRM_BACK_BUTTON_EXIT);
        assertTrue(confirmExit.isChecked());
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Matches the row by identity with the preference object. Clicking the row goes
            // through the preference's own click handling, which toggles and stores the value,
            // unlike calling setChecked.
            if (rows.getItem(i) == confirmExit) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        assertFalse(confirmExit.isChecked());
        // The settings screen is torn down before the drawer is tested again.
        settingsScreen.pause().stop().destroy();
        idle();

        // Leaves at once, without asking for a second press. (The activity is finishing anyway
        // behind the kill date, so the ask is what tells the two apart.)
        drawer.onBackPressed();
        // No toast at all means the back press left directly instead of asking for confirmation.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void confirmExitAsksForASecondBackPress() {
        DrawerActivity drawer = drawer();
        drawer.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(drawer.getString(R.string.ConfirmExitToast), ShadowToast.getTextOfLatestToast());
        // The second press within the toast's time leaves.
        drawer.onBackPressed();
        // The count stays at 1, so the second press showed no new toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
