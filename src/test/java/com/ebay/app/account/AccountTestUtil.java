package com.ebay.app.account;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.networking.api.GetLocationsRequest;
import com.ebay.app.util.AppHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers of the account and saved search tests. */
public final class AccountTestUtil {

    private AccountTestUtil() {
    }

    /** DrawerActivity built directly (behind the kill date), its terms agreed in its EULA dialog if shown. */
    public static DrawerActivity startDrawer() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        idle();
        Fragment eula = activity.getSupportFragmentManager().findFragmentByTag(DrawerActivity.EULA_DIALOG);
        if (eula != null) {
            eula.getView().findViewById(R.id.dialog_button_positive).performClick();
            idle();
        }
        return activity;
    }

    /** Downloads the categories and locations, as the splash screen does, and chooses the whole country. */
    public static void loadCategoriesAndLocations() {
        CacheDBWorker cache = new CacheDBWorker();
        cache.updateValue("category", "0");
        cache.updateValue("location", "0");
        cache.close();
        assertTrue(new GetCategoriesRequest().execute(RuntimeEnvironment.getApplication()));
        assertTrue(new GetLocationsRequest().execute(RuntimeEnvironment.getApplication()));
        LocationDBWorker.saveCurrentLocationId("0");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on with the time waited (drawer animations, delayed
     * posts), until the condition holds, for at most 10 s.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the drawer and taps the entry with this title; the drawer closes and switches host. */
    public static void clickDrawer(DrawerActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        activity.getDrawerLayout().openDrawer(list);
        frames(activity);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                list.performItemClick(row, i, i);
                frames(activity);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Taps the row of the list that shows this text. */
    public static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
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
            if (text != null && title.equals(text.getText().toString())) {
                TextView count = (TextView) row.findViewById(R.id.countText);
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /**
     * Runs a second of frames: the drawer slides in computeScroll, which only a draw pass calls,
     * and Robolectric's window does not draw by itself.
     */
    private static void frames(DrawerActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        idle();
    }

    /** No request of that fragment's network tag (its class name) is waiting or running. */
    public static boolean idleNetwork(Fragment fragment) {
        return AppHelper.getInstance().getGeneralNetworkManager()
                .countAllOperationsForTag(fragment.getClass().getName(), null, true) == 0;
    }

    /** The host shows the saved search list, its loading done (list or "no searches" shown). */
    public static boolean savedSearchesShown(Fragment host) {
        Fragment list = shown(host);
        return list instanceof SavedSearchFragment && list.isResumed() && idleNetwork(list)
                && (list.getView().findViewById(R.id.searchListLayout).getVisibility() == View.VISIBLE
                || list.getView().findViewById(R.id.noSearchesView).getVisibility() == View.VISIBLE);
    }

    /** The number of rows of the saved search list shown by the host. */
    public static int savedSearchCount(Fragment host) {
        ListView list = (ListView) shown(host).getView().findViewById(R.id.searchListView);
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
        return cls.cast(fm.findFragmentByTag(cls.getName()));
    }
}
