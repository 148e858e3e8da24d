package com.ebay.app.postad;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.networking.api.GetLocationsRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small helpers for the post and my ads tests: the drawer activity built behind the kill date, the
 * host fragments' top screens, waiting for network results and picking from the app's dialogs.
 */
public final class Screens {

    private static ActivityController<DrawerActivity> started;

    private Screens() {
    }

    /** The controller of the activity startDrawer started. */
    public static ActivityController<DrawerActivity> started() {
        return started;
    }

    /**
     * Ends the activity started by startDrawer, as leaving the app does, so its screens stop
     * listening for the app-wide network and login events before the next test.
     */
    public static void finish() {
        if (started != null) {
            started.pause().stop().destroy();
            started = null;
            idle();
        }
    }

    /**
     * The category and location databases as the splash screen loads them, then DrawerActivity.
     */
    public static ActivityController<DrawerActivity> startDrawer() {
        assertTrue(new GetCategoriesRequest().execute(RuntimeEnvironment.getApplication()));
        assertTrue(new GetLocationsRequest().execute(RuntimeEnvironment.getApplication()));
        started = Robolectric.buildActivity(DrawerActivity.class).setup();
        idle();
        return started;
    }

    /** Runs the main looper a few times, letting background requests answer in between. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Idles until the condition holds, for up to 10 s. */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    idle();
                    return;
                }
                sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static HostFragment host(DrawerActivity activity, Class<? extends HostFragment> cls) {
        return (HostFragment) activity.getSupportFragmentManager().findFragmentByTag(cls.getName());
    }

    /** The screen shown in a host fragment. */
    public static Fragment top(Fragment host) {
        return host.getChildFragmentManager().findFragmentById(HostFragment.getFragmentContainer());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForTop(final Fragment host, final Class<T> cls) {
        waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                return cls.isInstance(top(host)) && top(host).isResumed();
            }
        });
        return (T) top(host);
    }

    public static <T extends DialogFragment> T dialog(Fragment host, Class<T> cls) {
        return cls.cast(host.getChildFragmentManager().findFragmentByTag(cls.getName()));
    }

    public static DialogFragment dialog(Fragment host, String tag) {
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }

    public static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    public static void type(Fragment f, int id, String text) {
        ((TextView) view(f, id)).setText(text);
        idle();
    }

    /** Clicks an enabled view (performClick alone would run the listener of a disabled one). */
    public static void click(Fragment f, int id) {
        assertTrue(view(f, id) + " enabled", view(f, id).isEnabled());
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
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Clicks the list row showing that text. */
    public static void clickRow(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Whether a row of the list, shown or not, shows that text. */
    public static boolean hasRow(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            if (texts(list.getAdapter().getView(position, null, list)).contains(text + " | ")) {
                return true;
            }
        }
        return false;
    }

    /** The laid out row of the list that shows that text, scrolled into view. */
    public static View row(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            if (texts(list.getAdapter().getView(position, null, list)).contains(text + " | ")) {
                list.setSelection(position);
                idle();
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row '" + text + "' in " + texts(list));
    }

    /** Drills down a category or location filter dialog and presses Done. */
    public static void pick(Fragment host, Class<? extends DialogFragment> dialog, String... names) {
        DialogFragment d = dialog(host, dialog);
        for (String name : names) {
            clickRow((ListView) d.getView().findViewById(R.id.list), name);
        }
        click(d, R.id.done);
    }

    /** Logs in through the My Ads entry with the app's login screen; returns the My Ads list. */
    public static MyAdListFragment login(DrawerActivity activity, String email, String password) {
        activity.gotoLoginTab(false);
        idle();
        Fragment host = host(activity, LoginHostFragment.class);
        Fragment login = top(host);
        type(login, R.id.usernameCtl, email);
        type(login, R.id.passwordCtl, password);
        click(login, R.id.btnLogin);
        return waitForTop(host, MyAdListFragment.class);
    }
}
