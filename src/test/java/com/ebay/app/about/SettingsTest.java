package com.ebay.app.about;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.activity.SettingsActivity;
import com.ebay.app.config.Constants;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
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

    /** DrawerActivity, open for a few seconds (the clock here starts near zero, a phone's does not). */
    private static DrawerActivity drawer() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return drawer;
    }

    @Test
    public void turningOffConfirmExitLetsOneBackPressLeave() {
        DrawerActivity drawer = drawer();
        drawer.onOptionsItemSelected(new RoboMenuItem(R.id.settings_activity));
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference confirmExit = (CheckBoxPreference) fragment.findPreference(Constants.CONFIRM_BACK_BUTTON_EXIT);
        assertTrue(confirmExit.isChecked());
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == confirmExit) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        assertFalse(confirmExit.isChecked());
        settings.finish();
        idle();

        // Leaves at once, without asking for a second press. (The activity is finishing anyway
        // behind the kill date, so the ask is what tells the two apart.)
        drawer.onBackPressed();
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
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
