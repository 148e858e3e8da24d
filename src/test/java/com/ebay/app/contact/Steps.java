/*
 * Shared helpers that drive the app inside Robolectric: they run the main looper, poll for
 * conditions, navigate the drawer's hosts and their fragment stacks, open ads, log in, delete ads
 * over HTTP on the test server, and find and tap styled dialogs. Network answers come back on
 * other threads and are delivered through the main looper, so nearly every helper idles the looper
 * before reading the UI. waitUntil and settle are the two ways to let time pass: the first stops
 * on a condition and the second after a fixed number of passes. The class holds no state and
 * cannot be instantiated.
 */
package com.ebay.app.contact;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.Screens;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.AdDetailsFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PairList;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes in the app, shared by the contact, watchlist and recent search tests. */
public final class Steps {

    private Steps() {
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads), 10 s at most. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so a condition made true by work already
            // queued on the main thread is seen on the first pass.
            idle();
            if (condition.call()) {
                return;
            }
            // Fails the test once the deadline has passed; the deadline is checked only after a
            // false result, so a true condition always returns.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to post their replies before the next
            // idle.
            Thread.sleep(20);
        }
    }

    public static void idle() {
        // Runs the tasks currently queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets queued network replies land: a few looper passes over half a second. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Logs in through the app's login screen (drawer Saved searches, logged out). */
    public static void login(DrawerActivity activity, String email, String password) throws Exception {
        Screens.clickDrawer(activity, "Saved searches");
        // The login button's presence shows that the saved-searches screen has its logged-out form
        // ready to fill.
        waitUntil(() -> top(activity) != null && top(activity).getView() != null
                && top(activity).getView().findViewById(R.id.btnLogin) != null);
        View login = top(activity).getView();
        ((TextView) login.findViewById(R.id.usernameCtl)).setText(email);
        ((TextView) login.findViewById(R.id.passwordCtl)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> UserManager.getInstance().isLoggedIn());
        // Lets any replies that follow the login land before the caller continues.
        settle();
    }

    /** The host fragment shown for the current drawer entry. */
    public static HostFragment host(DrawerActivity activity) {
        return (HostFragment) activity.lastAddedHost();
    }

    /** The fragment on top of the current host's stack. */
    public static Fragment top(DrawerActivity activity) {
        // Looks up the fragment in the host's container through its child fragment manager, so
        // only that host's top fragment is returned, or null when none is there.
        return host(activity).getChildFragmentManager().findFragmentById(HostFragment.getFragmentContainer());
    }

    /** Opens an ad's details on the current host as a tap in an ad list does, and waits for it to load. */
    public static AdDetailsFragment openAd(DrawerActivity activity, String adId) throws Exception {
        // Builds the arguments an ad list passes: a one-ad list with position 0 and count 1. Only
        // the id is set, so every other detail must come from the server.
        Ad ad = new Ad();
        ad.setId(adId);
        PairList<Ad> list = new PairList<Ad>();
        list.add(ad);
        Bundle args = new Bundle();
        args.putInt("position", 0);
        args.putParcelable("adlist", list);
        args.putInt("adcount", 1);
        final AdDetailsFragment details = new AdDetailsFragment();
        details.setArguments(args);
        host(activity).pushToStack(details);
        // Waiting for a visible bottom bar rather than just a view lets callers use its buttons at
        // once.
        waitUntil(() -> details.getView() != null && details.getView().findViewById(R.id.bottom_bar).getVisibility() == View.VISIBLE);
        return details;
    }

    /** The poster removes an ad through the API (log in, then delete it). */
    public static void deleteAdAs(String email, String password, String userId, String adId) throws Exception {
        String base = "http://" + AppHelper.getServerAddress() + "/api/";
        HttpURLConnection login = (HttpURLConnection) new URL(base + "users/login").openConnection();
        login.setDoOutput(true);
        // Setting doOutput makes the connection a POST, and the credentials are sent as a form
        // body.
        login.getOutputStream().write(("username=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        String reply = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The token is cut out of the XML answer; the assertion fails the test if the login answer
        // has none.
        Matcher token = Pattern.compile("<user:token>([^<]+)<").matcher(reply);
        assertTrue(token.find());
        HttpURLConnection delete = (HttpURLConnection) new URL(base + "users/" + userId + "/ads/" + adId).openConnection();
        delete.setRequestMethod("DELETE");
        // The delete authenticates with the user id and token in this header, and a 204 answer
        // confirms the ad was removed.
        delete.setRequestProperty("X-ECG-Authorization-User", "id=\"" + userId + "\", token=\"" + token.group(1) + "\"");
        assertEquals(204, delete.getResponseCode());
    }

    /** The StyledGeneralDialogFragment shown under this tag, or null. */
    public static StyledGeneralDialogFragment dialog(FragmentManager fm, String tag) {
        // Idles first so that a dialog committed by queued work is already in the fragment
        // manager.
        idle();
        Fragment f = fm.findFragmentByTag(tag);
        // A fragment only counts when its dialog exists and is showing, so a dismissed dialog
        // still held by the manager gives null.
        return f instanceof StyledGeneralDialogFragment && ((StyledGeneralDialogFragment) f).getDialog() != null
                && ((StyledGeneralDialogFragment) f).getDialog().isShowing() ? (StyledGeneralDialogFragment) f : null;
    }

    /** Taps a button of the dialog shown under this tag. */
    public static void click(FragmentManager fm, String tag, int button) {
        idle();
        StyledGeneralDialogFragment dialog = dialog(fm, tag);
        assertTrue("no dialog " + tag, dialog != null);
        // Idles afterwards so the button's effects, such as a dismissal, are applied before the
        // caller checks them.
        dialog.getDialog().findViewById(button).performClick();
        idle();
    }
}
