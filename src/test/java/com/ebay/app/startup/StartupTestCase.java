/*
 * Base for the start-up tests. It resets static singletons between tests through reflection and
 * builds the splash with its network observers. It also sends the categories request that starts
 * the splash's chain of steps, and it pumps Robolectric's paused main looper until that chain
 * settles. Tests call splash() or startUp() first, because that sets the current splash
 * waitUntilSettled inspects, and then drive the rest with sendCategoriesRequest and
 * waitUntilSettled. dropProcessState runs both before and after every test.
 */
package com.ebay.app.startup;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.ebay.android.frlib.dcs.DCSManager;
import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.SplashScreenActivity;
import com.ebay.app.networking.NetworkManager;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.ImageCache;
import com.ebay.app.util.dcs.DcsHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the start-up job tests. Robolectric keeps static state between tests where a phone
 * would start a new process: the device configuration singletons, the image disk cache and the
 * observers on the shared network queue are dropped before and after each test.
 */
public abstract class StartupTestCase extends AppTestCase {

    /**
     * Request tag of the splash; its progress tag is this tag with the "progress_" prefix.
     */
    static final String SPLASH_TAG = SplashScreenActivity.class.getName();

    /** The splash of the running test, whose DCS step waitUntilSettled also waits for. */
    private static SplashScreenActivity current;

    @Before
    public void freshProcess() throws Exception {
        // Runs the same reset as the @After method, so a test starts clean even if state was left
        // by a test class without this base.
        dropProcessState();
    }

    @After
    public void dropProcessState() throws Exception {
        // Cleared so the settle check of a later test never reads the views of an old activity.
        current = null;
        NetworkManager network = AppHelper.getInstance().getGeneralNetworkManager();
        network.removeAllObservers();
        network.cancelAllRequestsForTag(SPLASH_TAG);
        // Removes every observer, including the splash and any recording callbacks, then cancels
        // whatever is still queued under both splash tags.
        network.cancelAllRequestsForTag("progress_" + SPLASH_TAG);
        // The DCS singleton is read through its private static field; null means no code has built
        // it since the last reset.
        DCSManager dcs = (DCSManager) staticField(DCSManager.class, "mSingleton").get(null);
        if (dcs != null) {
            dcs.stop();
            Field queue = DCSManager.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(dcs)).stop();
            staticField(DCSManager.class, "mSingleton").set(null, null);
        }
        staticField(DcsHelper.class, "mSingleton").set(null, null);
        staticField(DcsHelper.class, "dialog").set(null, null);
        // Clearing the fetch handler's static disk cache makes the next start-up set the cache up
        // anew.
        staticField(Class.forName(ImageCache.class.getName() + "$ImageFetchHandler"), "sDiskCache").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets get and set reach private fields, and a null instance addresses the
        // static one.
        field.setAccessible(true);
        return field;
    }

    /**
     * The splash screen as the launcher starts it. Its onCreate and onResume stop at the kill
     * date; it is joined to the network here as its onResume does after that check: observer of
     * its request tag and of its progress tag.
     */
    static SplashScreenActivity splash() {
        // setup takes the activity through create, start and resume, as a launch would.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        current = splash;
        // Runs work posted during those lifecycle calls before the observers are added.
        idle();
        NetworkManager network = AppHelper.getInstance().getGeneralNetworkManager();
        network.addTagObserver(SPLASH_TAG, splash);
        network.addTagObserver("progress_" + SPLASH_TAG, splash);
        return splash;
    }

    /**
     * Sends the categories request as the splash's updateCategories step does; the splash's own
     * follow-up logic takes the start-up on from its reply (disk cache, Play Services, country,
     * DCS, locations).
     */
    static void sendCategoriesRequest() {
        GetCategoriesRequest request = new GetCategoriesRequest();
        // The progress tag routes progress messages to the splash's second observer registration.
        request.setProgressTag("progress_" + SPLASH_TAG);
        request.setTag(SPLASH_TAG).sendMessage();
    }

    /** Sends the splash's categories request and waits until its follow-ups are all done. */
    static SplashScreenActivity startUp() throws Exception {
        SplashScreenActivity splash = splash();
        sendCategoriesRequest();
        waitUntilSettled();
        return splash;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        // The deadline uses the wall clock, since the looper only runs when idle() is called.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The sleep gives background threads such as network replies time to post their
            // results before the next pump.
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Runs the main looper until no request of the splash is in flight (its DCS step shows its
     * progress text while it waits for the service) and the looper is idle.
     */
    static void waitUntilSettled() throws Exception {
        NetworkManager network = AppHelper.getInstance().getGeneralNetworkManager();
        int[] quiet = {0};
        waitUntil("the start-up to settle", () -> {
            boolean busy = network.countAllOperationsForTag(SPLASH_TAG, null, true) > 0
                    || network.countAllOperationsForTag("progress_" + SPLASH_TAG, null, true) > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle()
                    || current != null && current.findViewById(R.id.splash_progress).getVisibility() == View.VISIBLE
                    && progressText(current).equals(current.getString(R.string.SplashGetStartupFile));
            quiet[0] = busy ? 0 : quiet[0] + 1;
            // Any busy check resets the count, so ten quiet checks in a row with 20 ms sleeps
            // between are needed; a reply landing just after one quiet check is still caught.
            return quiet[0] >= 10;
        });
    }

    static String progressText(SplashScreenActivity splash) {
        return ((TextView) splash.findViewById(R.id.progress_text)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The view of a dialog fragment shown under this tag, or null when none is shown. */
    static View dialogView(android.support.v4.app.FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is found by tag but is not added, such as one being removed, counts as
        // not shown.
        return fragment == null || !fragment.isAdded() ? null : fragment.getView();
    }
}
