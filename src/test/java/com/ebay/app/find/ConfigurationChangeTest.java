/*
 * Checks that the drawer survives configuration changes. A rotation keeps the same activity while
 * rebuilding its fragments and the open dialog, a locale change finishes the activity with a
 * restart result code, and a drawer recreated from a saved-state bundle shows the screen it had.
 * Rotation is simulated by building a turned Configuration and passing it to the activity
 * controller inherited from FindTestCase.
 */
package com.ebay.app.find;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.SearchAdListFragment;
import com.ebay.app.fragments.SearchFragment;
import com.ebay.app.fragments.dialogs.CategoryFilterDialog;
import com.ebay.app.config.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Turning the phone, changing its language and coming back after Android ended the app. */
public class ConfigurationChangeTest extends FindTestCase {

    private void rotate() {
        // Copies the current configuration, flips the orientation and swaps width and height so
        // the new sizes agree with the turn.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        int width = turned.screenWidthDp;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = width;
        controller.configurationChange(turned);
        idle();
    }

    @Test
    public void turningThePhoneKeepsTheScreenItsOpenDialogAndAnEmptyResultsScreen() {
        SearchFragment search = openSearch();
        search.getView().findViewById(R.id.categoryTab).performClick();
        CategoryFilterDialog categories = dialog(search, CategoryFilterDialog.class);
        rotate();
        // The activity object is the same while the dialog is a new, showing instance, so the
        // fragments were rebuilt without recreating the activity.
        assertSame(activity, controller.get());
        CategoryFilterDialog again = dialog(search, CategoryFilterDialog.class);
        assertNotSame(categories, again);
        assertTrue(again.getDialog().isShowing());
        again.dismiss();

        // No bike is new.
        chooseBikes(search, "New");
        search.getView().findViewById(R.id.searchButton).performClick();
        SearchAdListFragment none = waitForTop(SearchAdListFragment.class);
        // The empty results screen must have loaded before the turn so that the rebuilt screen has
        // something to restore.
        SearchTest.results(none);
        rotate();
        SearchAdListFragment rebuilt = waitForTop(SearchAdListFragment.class);
        assertNotSame(none, rebuilt);
        SearchTest.results(rebuilt);
        assertTrue(Views.texts(rebuilt.getView().findViewById(R.id.noAdsView)).contains("No ads found."));
    }

    @Test
    public void aNewLanguageFinishesTheDrawerToRestartTheApp() {
        startDrawer();
        Configuration french = new Configuration(activity.getResources().getConfiguration());
        french.setLocale(Locale.FRANCE);
        controller.configurationChange(french);
        // A locale change finishes the drawer with the restart result code instead of rebuilding
        // it.
        assertTrue(activity.isFinishing());
        assertEquals(Constants.RESTART_LOCALE_CHANGE, shadowOf(activity).getResultCode());
    }

    @Test
    public void aDrawerBroughtBackFromItsSavedStateShowsTheSameScreen() {
        openSearch();
        Bundle saved = new Bundle();
        // Saves the state and then stops and destroys the activity, as when Android ends the app
        // in the background; the bundle then seeds a new drawer.
        controller.pause().saveInstanceState(saved).stop().destroy();
        controller = Robolectric.buildActivity(DrawerActivity.class).setup(saved);
        activity = controller.get();
        shadowOf(activity).resetIsFinishing();
        waitForTop(SearchFragment.class);
        // The action bar title shows that Search was restored from the bundle.
        assertEquals("Search", activity.getSupportActionBar().getTitle().toString());
    }
}
