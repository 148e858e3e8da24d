/*
 * Drives a DrawerActivity through Robolectric lifecycle steps and checks which tracking reaches
 * three recorders: events parsed by Mts from incoming requests, hits in Tracker.HITS, and calls in
 * comScore.CALLS. Each test stores its activity in the shared controller field, and leave tears it
 * down afterwards. Requests may finish asynchronously, so awaitMtsEvents polls Mts while pumping
 * the main looper. away advances the looper clock so delayed work and auto-scheduled alarms fire
 * without real waiting.
 */
package com.ebay.app.tracking;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.comscore.analytics.comScore;
import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.google.analytics.tracking.android.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubserver.Mts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TrackingTest extends AppTestCase {

    /**
     * Matches what sorted() produces: 'R' sorts before 'o' and DCS before MTS, so the three names
     * compare equal whatever order they arrived in.
     */
    private static final String FOREGROUND = "[FRLibInitDCS, FRLibInitMTS, Foreground]";

    /**
     * Set by each test and read by leave; it stays null if a test never builds the activity.
     */
    private ActivityController<DrawerActivity> controller;

    /** Its screens close their cursors and databases. */
    @After
    public void leave() {
        if (controller != null) {
            // Teardown follows Android's lifecycle order; the idle then runs callbacks posted
            // during teardown.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String sorted(List<String> names) {
        // Sorts a copy so the caller's list keeps arrival order, e.g. [Foreground, FRLibInitMTS,
        // FRLibInitDCS] becomes "[FRLibInitDCS, FRLibInitMTS, Foreground]".
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy.toString();
    }

    private static List<String> mtsEventNames() {
        List<String> names = new ArrayList<>();
        // Mts.events() returns a copy taken under a lock, so this loop is unaffected by events
        // added meanwhile.
        for (Mts.Event e : Mts.events()) {
            names.add(e.name);
        }
        return names;
    }

    /** Runs the main looper until the MTS stand-in has this many events (at most 10 s). */
    private static List<String> awaitMtsEvents(int count) throws InterruptedException {
        // 500 rounds of 20 ms bound the wait to about 10 s; on timeout it returns whatever
        // arrived, so the caller's assertion reports the shortfall.
        for (int i = 0; i < 500 && Mts.events().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs any work posted while handling the last event.
        shadowOf(Looper.getMainLooper()).idle();
        return mtsEventNames();
    }

    /** Alarms go off when their time comes, as on a phone. */
    @Before
    public void alarmsGoOff() {
        ShadowAlarmManager.setAutoSchedule(true);
    }

    /** The app stays away this long. */
    private static void away(int seconds) {
        // Moves the looper clock forward, running every task scheduled within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void foregroundAndBackgroundReachTheMtsService() throws Exception {
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        // Each event goes in its own request, so they may arrive in any order.
        assertEquals(FOREGROUND, sorted(awaitMtsEvents(3)));
        // Checks only whichever event arrived first.
        assertEquals("p", Mts.events().get(0).tags.get("ort"));

        controller.pause();
        away(5);
        // Three foreground events came first, so Background must be the fourth, at index 3.
        assertEquals("Background", awaitMtsEvents(4).get(3));

        controller.resume();
        // Indexes 4 to 6 hold the second foreground set, sorted to ignore their arrival order.
        assertEquals(FOREGROUND, sorted(awaitMtsEvents(7).subList(4, 7)));
    }

    @Test
    public void aHalfHourTimeZoneReachesTheMtsServiceWhole() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30, so the expected offset is 5.5 hours, not a truncated 5; finally
        // restores the default so other tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            controller = Robolectric.buildActivity(DrawerActivity.class).setup();
            awaitMtsEvents(3);
            assertEquals("5.5", Mts.events().get(0).session.get("tz"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aShortPauseSendsNothing() throws Exception {
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        awaitMtsEvents(3);
        controller.pause();
        away(2);
        controller.resume();
        away(5);
        // A long pause next: its Background is the only one.
        controller.pause();
        away(5);
        List<String> names = awaitMtsEvents(4);
        // Three foreground events plus one Background: the 2 s pause added neither a Background
        // nor a new foreground set.
        assertEquals(4, names.size());
        assertEquals(1, Collections.frequency(names, "Background"));
    }

    private static Map<String, String> lastHit(String type, String key, String value) {
        Map<String, String> found = null;
        synchronized (Tracker.HITS) {
            for (Map<String, String> hit : Tracker.HITS) {
                // Later matches overwrite earlier ones, so the newest match is returned, or null
                // when none matches.
                if (type.equals(hit.get("type")) && value.equals(hit.get(key))) {
                    found = hit;
                }
            }
        }
        return found;
    }

    @Test
    public void pageViewsAndEventsReachTheAnalyticsTracker() {
        // Cleared first so hits from earlier tests cannot match.
        Tracker.HITS.clear();
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        DrawerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        // Idling lets the fragment transaction for About commit before hits are read.
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, String> view = lastHit("appview", "page", "About");
        assertEquals("UA-00000000-1", view.get("trackingId"));
        assertEquals("About", view.get("cd1"));
        assertEquals("No", view.get("cd23"));

        // The About screen sits in BrowseHostFragment's child container, not the activity's own
        // fragment manager.
        Fragment about = activity.getSupportFragmentManager().findFragmentByTag(BrowseHostFragment.class.getName())
                .getChildFragmentManager().findFragmentById(R.id.host_fragment_container);
        about.getView().findViewById(R.id.survey).performClick();
        Map<String, String> event = lastHit("event", "action", "FeedbackBegin");
        assertEquals("About", event.get("category"));
        assertEquals("About", event.get("cd1"));
    }

    @Test
    public void comScoreFollowsForegroundAndBackground() {
        comScore.CALLS.clear();
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        // Read straight after setup with no looper idle, so these calls happen during the
        // lifecycle steps themselves.
        assertEquals("[onEnterForeground]", comScore.CALLS.toString());
        controller.pause();
        assertEquals("[onEnterForeground, onExitForeground]", comScore.CALLS.toString());
    }
}
