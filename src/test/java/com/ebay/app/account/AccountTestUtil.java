/*
 * Static helpers for the account tests, built on Robolectric's main looper and on walking view
 * trees. waitUntil advances the looper clock and real time in small steps until a condition holds.
 * The other helpers find rows, texts, drawer counts, fragments and dialogs for the condition
 * lambdas and assertions to read. Fragments are looked up by a tag equal to their class name, or
 * by the host's container id. savedSearchesShown combines these lookups with idleNetwork to tell
 * when a saved search list has finished loading.
 */
package com.ebay.app.account;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.util.AppHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers of the account and saved search tests. */
public final class AccountTestUtil {

    /**
     * No instances; every member is static.
     */
    private AccountTestUtil() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on with the time waited (drawer animations, delayed
     * posts), until the condition holds, for at most 10 s.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 steps of 20 ms cap the wait at 10 s. The condition is tested before each step, so a
        // condition that already holds returns at once. The sleep gives work on other threads real
        // time to finish.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that turned true on the last step still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Taps the row of the list that shows this text. */
    public static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each pass builds a fresh row view from the adapter, with no recycled view.
            View row = list.getAdapter().getView(i, null, list);
            // The row matches only when one of its TextViews has exactly this text. contains is an
            // equality test on the list elements, not a substring search.
            if (texts(row).contains(text)) {
                // Only the first matching row is clicked.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The texts of the TextViews in this view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Buttons and check boxes are TextViews, so their labels are included. Other leaf views
        // add nothing. Groups are walked depth first, in child order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The count the drawer shows beside the entry with this title ("" when hidden). */
    public static String drawerCount(DrawerActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.title);
            // Rows without a title view are skipped.
            if (text != null && title.equals(text.getText().toString())) {
                TextView count = (TextView) row.findViewById(R.id.countText);
                // A hidden count reads as "", so "no count shown" and "count shown" can be
                // compared as strings.
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** No request of that fragment's network tag (its class name) is waiting or running. */
    public static boolean idleNetwork(Fragment fragment) {
        // The tag is the fragment's class name, so this covers only requests started under that
        // fragment's tag.
        return AppHelper.getInstance().getGeneralNetworkManager()
                .countAllOperationsForTag(fragment.getClass().getName(), null, true) == 0;
    }

    /** The host shows the saved search list, its loading done (list or "no searches" shown). */
    public static boolean savedSearchesShown(Fragment host) {
        Fragment list = shown(host);
        // All four must hold: it is the saved search fragment, it is resumed, its requests are
        // done, and either the list or the empty view is visible. Together they mean loading has
        // ended.
        return list instanceof SavedSearchFragment && list.isResumed() && idleNetwork(list)
                && (list.getView().findViewById(R.id.searchListLayout).getVisibility() == View.VISIBLE
                || list.getView().findViewById(R.id.noSearchesView).getVisibility() == View.VISIBLE);
    }

    /** The number of rows of the saved search list shown by the host. */
    public static int savedSearchCount(Fragment host) {
        ListView list = (ListView) shown(host).getView().findViewById(R.id.searchListView);
        // The adapter count includes footer views, such as a loading row, so these are subtracted.
        // Headers are not subtracted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The host fragment of that drawer entry. */
    public static Fragment host(DrawerActivity activity, Class<?> hostClass) {
        return activity.getSupportFragmentManager().findFragmentByTag(hostClass.getName());
    }

    /** The fragment shown in the host's container. */
    public static Fragment shown(Fragment host) {
        return host.getChildFragmentManager().findFragmentById(R.id.host_fragment_container);
    }

    /** A dialog fragment shown in that manager under its class name, or null. */
    public static <T extends Fragment> T dialog(FragmentManager fm, Class<T> cls) {
        // A missing tag gives null, because cast passes null through. A fragment of another class
        // under that tag throws ClassCastException.
        return cls.cast(fm.findFragmentByTag(cls.getName()));
    }
}
