/*
 * Drives the app's screens from tests on Robolectric's paused main looper. Each action is followed
 * by idle or frames, so that posted work, fragment transactions and network answers land before
 * the next assertion. startDrawer records its activity in a static field that finish tears down,
 * so the two belong together; startDrawerAndAgreeToTerms does not record its activity. host, top
 * and waitForTop find a screen by the host fragment's tag and container, and login chains type,
 * click and waitForTop.
 */
package com.ebay.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.networking.api.GetLocationsRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small helpers shared by the tests of several areas: the drawer activity built behind the kill
 * date, the start-up's downloads, the drawer, the host fragments' top screens, waiting for network
 * results and logging in through the app's login screen. The post, my ads and promote tests' own
 * Screens classes extend it.
 */
public class Screens {

    /**
     * Static, so it outlives a single test; finish resets it to null, and finish does nothing
     * while it is null.
     */
    private static ActivityController<DrawerActivity> started;

    /**
     * With a protected constructor, subclasses can exist but other classes cannot create an
     * instance.
     */
    protected Screens() {
    }

    /** The controller of the activity startDrawer started. */
    public static ActivityController<DrawerActivity> started() {
        return started;
    }

    /**
     * Ends the activity started by startDrawer, as leaving the app does, so its screens stop
     * listening for the app-wide network and login events before the next test. The user leaves
     * a second later, after the drawer's delayed home icon refresh has run.
     */
    public static void finish() {
        if (started != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The controller is taken through pause, stop and destroy, as for a leaving activity.
            // Clearing started before the idle keeps a later finish from touching the destroyed
            // controller.
            started.pause().stop().destroy();
            started = null;
            idle();
        }
    }

    /**
     * The category and location databases as the splash screen loads them, then DrawerActivity.
     */
    public static ActivityController<DrawerActivity> startDrawer() {
        // Each request's execute must return true, and the activity is built only after both have,
        // so a failed download stops the test at this line.
        assertTrue(new GetCategoriesRequest().execute(RuntimeEnvironment.getApplication()));
        assertTrue(new GetLocationsRequest().execute(RuntimeEnvironment.getApplication()));
        started = Robolectric.buildActivity(DrawerActivity.class).setup();
        idle();
        return started;
    }

    /** DrawerActivity built directly (behind the kill date), its terms agreed in its EULA dialog if shown. */
    public static DrawerActivity startDrawerAndAgreeToTerms() {
        // Unlike startDrawer, this leaves started unset, so finish will not tear this activity
        // down.
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment eula = activity.getSupportFragmentManager().findFragmentByTag(DrawerActivity.EULA_DIALOG);
        // When no dialog carries the tag, nothing is clicked and the activity is returned as it
        // is.
        if (eula != null) {
            eula.getView().findViewById(R.id.dialog_button_positive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /**
     * What the start-up leaves: the categories and locations downloaded as the splash screen does
     * them, and this location chosen.
     */
    public static void loadCategoriesAndLocations(String locationId) {
        CacheDBWorker cache = new CacheDBWorker();
        cache.updateValue("category", "0");
        cache.updateValue("location", "0");
        cache.close();
        assertTrue(new GetCategoriesRequest().execute(RuntimeEnvironment.getApplication()));
        assertTrue(new GetLocationsRequest().execute(RuntimeEnvironment.getApplication()));
        // The location id is saved only after both downloads have succeeded.
        LocationDBWorker.saveCurrentLocationId(locationId);
    }

    /** Runs the main looper a few times, letting background requests answer in between. */
    public static void idle() {
        // Five passes with 10 ms sleeps give other threads only about 50 ms to post answers;
        // anything slower needs waitUntil.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Idles until the condition holds, for up to 10 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        try {
            // 500 tries with a 20 ms sleep each make the 10 s bound, not counting the time spent
            // idling or evaluating the condition.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    // Once the condition holds, idle runs five more passes, so whatever the change
                    // posted also settles before the caller looks.
                    idle();
                    return;
                }
                sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition becomes an AssertionError labelled with what.
            throw new AssertionError(what, e);
        }
        // Reached only after all 500 tries have failed.
        fail("timed out waiting for " + what);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure, so no helper has to declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }

    /** Opens the drawer and taps the entry with this title; the drawer closes and switches host. */
    public static void clickDrawer(DrawerActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        activity.getDrawerLayout().openDrawer(list);
        frames(activity);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh from the adapter rather than taken from the list's children, so
            // entries outside the visible area are found too. Rows with no title view are skipped
            // by the null check.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                // The row passed here was built by the adapter and is not attached to the list;
                // the position serves as both position and id.
                list.performItemClick(row, i, i);
                frames(activity);
                return;
            }
        }
        // Reached when no row's title equals the text exactly.
        throw new AssertionError("no drawer entry " + title);
    }

    /**
     * Runs a second of frames: the drawer slides in computeScroll, which only a draw pass calls,
     * and Robolectric's window does not draw by itself.
     */
    private static void frames(DrawerActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height, as the decor has before layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms advance the looper's clock by 960 ms, roughly one second at sixty
        // frames, with a draw after each step so computeScroll can move the drawer.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        // A final idle runs whatever the last draw posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HostFragment host(DrawerActivity activity, Class<? extends HostFragment> cls) {
        // Host fragments are tagged with their class name, and the result is null if that host was
        // never added.
        return (HostFragment) activity.getSupportFragmentManager().findFragmentByTag(cls.getName());
    }

    /** The screen shown in a host fragment. */
    public static Fragment top(Fragment host) {
        // HostFragment.getFragmentContainer gives the id of the container that holds the host's
        // child screens; the result is null until one is added there.
        return host.getChildFragmentManager().findFragmentById(HostFragment.getFragmentContainer());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForTop(final Fragment host, final Class<T> cls) {
        waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // Besides being the right type, the screen must be resumed, so a screen still
                // being brought up does not count.
                return cls.isInstance(top(host)) && top(host).isResumed();
            }
        });
        // waitUntil returned only after top was an instance of cls, which is what this cast relies
        // on.
        return (T) top(host);
    }

    public static View view(Fragment f, int id) {
        // Throws NullPointerException if the fragment has no view yet, and returns null for an id
        // that is not in its layout.
        return f.getView().findViewById(id);
    }

    /**
     * setText fills the field in one step rather than key by key; the idle then runs whatever the
     * change posted.
     */
    public static void type(Fragment f, int id, String text) {
        ((TextView) view(f, id)).setText(text);
        idle();
    }

    /** Clicks an enabled view (performClick alone would run the listener of a disabled one). */
    public static void click(Fragment f, int id) {
        assertTrue(view(f, id) + " enabled", view(f, id).isEnabled());
        // performClick must also return true, which it does only when a click listener ran.
        assertTrue(view(f, id).performClick());
        idle();
    }

    /** All visible texts under the view, joined by " | ". */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Every text is followed by the separator, so "A" and "B" give "A | B | " with a
            // trailing separator, and no texts give an empty string.
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Logs in through the My Ads entry with the app's login screen; returns the My Ads list. */
    public static MyAdListFragment login(DrawerActivity activity, String email, String password) {
        activity.gotoLoginTab(false);
        idle();
        // The login host is looked up only after the idle, once the switch's transaction has run.
        Fragment host = host(activity, LoginHostFragment.class);
        Fragment login = top(host);
        type(login, R.id.usernameCtl, email);
        type(login, R.id.passwordCtl, password);
        click(login, R.id.btnLogin);
        // Waits up to 10 s for the login to answer and for My Ads to be resumed on the same host.
        return waitForTop(host, MyAdListFragment.class);
    }
}
