/*
 * Shared base for the find tests: the @Before method sets up the state that app start-up would
 * leave. It clears a static count field by reflection, runs the category and location requests,
 * saves a current location, accepts the EULA and marks the drawer as seen. Tests then call
 * startDrawer or openSearch before any other helper, because clickDrawer, top and waitForTop all
 * read the activity field that startDrawer sets. The helpers open drawer entries and dialogs and
 * tap list rows. Every wait goes through waitUntil, which moves the main looper's clock on in 20
 * ms steps until a condition holds or 10 real seconds pass.
 */
package com.ebay.app.find;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.fragments.SearchFragment;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.networking.api.GetLocationsRequest;
import com.ebay.app.util.AppHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Find-ads tests start where the start-up leaves a phone: categories and locations downloaded,
 * a location chosen and the terms agreed; then DrawerActivity is launched directly (behind the
 * kill date) and driven through its drawer and screens.
 */
public abstract class FindTestCase extends AppTestCase {

    /**
     * Null until startDrawer runs; each call to startDrawer replaces this field and controller
     * together.
     */
    protected DrawerActivity activity;
    protected ActivityController<DrawerActivity> controller;

    @Before
    public void startUpDone() throws Exception {
        // A new process on a phone: the ad counts of the last run are gone.
        java.lang.reflect.Field counted = com.ebay.app.fragments.BrowseFragment.class.getDeclaredField("histogramLocationId");
        // The field is private and static, so it must be made accessible, and set takes null as
        // its receiver; otherwise a value left by an earlier test in the same JVM would carry
        // over.
        counted.setAccessible(true);
        counted.set(null, null);
        // Both requests run synchronously here and report success as a boolean, so a failed
        // download stops setup at once instead of causing a later timeout.
        assertTrue(new GetCategoriesRequest().execute(RuntimeEnvironment.getApplication()));
        assertTrue(new GetLocationsRequest().execute(RuntimeEnvironment.getApplication()));
        LocationDBWorker.saveCurrentLocationId("0");
        AppHelper.setLatestAcceptedEulaVersionCode();
        // commit writes synchronously, so the flag is stored before startDrawer builds the
        // activity that reads these preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("EbayPrefs", 0).edit().putBoolean("DrawerSeen", true).commit();
    }

    protected DrawerActivity startDrawer() {
        // setup() drives the activity through create, start, postCreate, resume and visible in one
        // call.
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
        // Runs the tasks that those lifecycle callbacks posted to the main looper.
        idle();
        // Behind the kill date: the activity runs on as on a phone before that date.
        shadowOf(activity).resetIsFinishing();
        return activity;
    }

    /** Starts the drawer and opens Search, its search metadata loaded. */
    protected SearchFragment openSearch() {
        startDrawer();
        clickDrawer("Search");
        final SearchFragment search = waitForTop(SearchFragment.class);
        waitUntil("search metadata", () -> search.getView().findViewById(R.id.sortTab).isShown());
        return search;
    }

    protected static void idle() {
        // Runs only the tasks that are already due; unlike waitUntil it does not move the looper
        // clock forward, so delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time while idleFor moves only the looper clock, so the 10 s
        // limit is real time. With 20 ms of sleep per pass, that is at most about 500 passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is stepped before the first check, so even a condition that already holds
            // gets one 20 ms step of posted work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The real sleep gives background threads such as network workers time to finish
                // and post their results back to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the drawer and taps the entry with this title; the drawer closes and switches host. */
    protected void clickDrawer(String title) {
        // Opening the drawer only starts the slide; frames() then draws until it is open.
        activity.getDrawerLayout().openDrawer(activity.findViewById(R.id.left_drawer));
        frames();
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            // With a null convert view the adapter builds a fresh row for every position, so the
            // search also covers entries beyond the laid-out ones.
            View row = list.getAdapter().getView(i, null, list);
            View text = row.findViewById(R.id.title);
            if (text != null && title.equals(((android.widget.TextView) text).getText().toString())) {
                // The position is passed as the id as well; the row is only handed to the click
                // listener.
                list.performItemClick(row, i, i);
                frames();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /**
     * Runs a second of frames: the drawer slides in computeScroll, which only a draw pass calls,
     * and Robolectric's window does not draw by itself.
     */
    private void frames() {
        // Each bitmap side is at least 1, because createBitmap rejects a zero size, which an
        // unlaid-out decor view would give.
        View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                        android.graphics.Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms move the looper clock on by 960 ms, with a draw pass after each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        idle();
    }

    /** The fragment shown on top of the current drawer entry's stack. */
    protected Fragment top() {
        // The fragment at this container in the host's child manager is the top of that entry's
        // stack; it is null while nothing is there.
        Fragment host = activity.lastAddedHost();
        FragmentManager cfm = host.getChildFragmentManager();
        return cfm.findFragmentById(R.id.host_fragment_container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForTop(final Class<T> type) {
        // isInstance(null) is false and && short-circuits, so an empty container never reaches
        // isResumed(). Requiring isResumed means the view and its listeners are ready before the
        // test touches them.
        waitUntil(type.getSimpleName() + " on top", () -> type.isInstance(top()) && top().isResumed());
        return (T) top();
    }

    /** The dialog fragment of this class shown by a fragment (in the same fragment manager). */
    @SuppressWarnings("unchecked")
    protected static <T extends android.support.v4.app.DialogFragment> T dialog(Fragment owner, Class<T> type) {
        // Runs pending transactions first, so a dialog whose show() has not yet been committed can
        // be found. Only a dialog shown under its full class name as the tag is found.
        idle();
        T dialog = (T) owner.getFragmentManager().findFragmentByTag(type.getName());
        if (dialog == null) {
            throw new AssertionError("no " + type.getSimpleName() + " shown");
        }
        return dialog;
    }

    /** Picks a location through the location tab of a search screen (e.g. "California", "San Francisco"). */
    protected static void chooseLocation(Fragment search, String... path) {
        // Each name in path is tapped in order in the same dialog list, so every later name must
        // appear in that list after the previous tap. path needs at least one name, because its
        // last element is read below.
        search.getView().findViewById(R.id.locationTab).performClick();
        com.ebay.app.fragments.dialogs.LocationFilterDialog locations =
                dialog(search, com.ebay.app.fragments.dialogs.LocationFilterDialog.class);
        for (String name : path) {
            clickRow((ListView) locations.getDialog().findViewById(R.id.list), name);
        }
        locations.getDialog().findViewById(R.id.done).performClick();
        final String last = path[path.length - 1];
        // Done only counts once the location tab's texts include the last name of the path.
        waitUntil("location " + last, () -> Views.texts(search.getView().findViewById(R.id.locationTab)).toString().contains(last));
    }

    /** Picks the category Bikes and its condition (e.g. "Used") on a search screen. */
    protected static void chooseBikes(Fragment search, String condition) {
        search.getView().findViewById(R.id.categoryTab).performClick();
        com.ebay.app.fragments.dialogs.CategoryFilterDialog categories =
                dialog(search, com.ebay.app.fragments.dialogs.CategoryFilterDialog.class);
        // Both category rows are tapped in the same list, so "Bikes" must be listed after "For
        // Sale" is tapped.
        ListView tree = (ListView) categories.getDialog().findViewById(R.id.list);
        clickRow(tree, "For Sale");
        clickRow(tree, "Bikes");
        categories.getDialog().findViewById(R.id.done).performClick();
        final android.widget.LinearLayout attributes = (android.widget.LinearLayout) search.getView().findViewById(R.id.attributeBlock);
        // The attribute rows of the chosen category are filled in later, so the wait comes before
        // taking the first child as the Condition row.
        waitUntil("Bikes attributes", () -> Views.texts(attributes).contains("Condition"));
        attributes.getChildAt(0).performClick();
        com.ebay.app.fragments.dialogs.EnumAttributeDialogFragment values =
                dialog(search, com.ebay.app.fragments.dialogs.EnumAttributeDialogFragment.class);
        // No done button is pressed on this dialog; the tap on the value is the last step.
        clickRow((ListView) values.getView().findViewById(R.id.attrList), condition);
    }

    /** Taps the row of the list whose view contains this text. */
    protected static void clickRow(AdapterView<?> list, String text) {
        // Laid-out rows are searched first. A child index maps to an adapter position via the
        // first visible position; for example, child 2 with first visible position 11 is position
        // 13.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Views.texts(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        // Rows below the laid-out part of the list
        for (int i = 0; i < list.getCount(); i++) {
            // Fresh views are built for every adapter position, so a row that is not laid out can
            // still be matched and clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (Views.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Fails with every text in the list, so the message shows what was actually there.
        throw new AssertionError("no row with " + text + " in " + Views.texts(list));
    }
}
