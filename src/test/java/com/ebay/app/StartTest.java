/*
 * Checks two start-up paths on top of AppTestCase's server. First, the manifest's launcher
 * resolves to SplashScreenActivity, which shows a shut-down notice. Second, DrawerActivity built
 * directly comes up with a fixed list of drawer entries and with the browse host holding
 * BrowseFragment.
 */
package com.ebay.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.BrowseFragment;
import com.ebay.app.fragments.hosts.BrowseHostFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsTheShutDownNotice() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ebay.app");
        // Checking the launcher class first makes a manifest change fail here instead of surfacing
        // later as a missing dialog.
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        // Idling lets the splash screen's posted work show the dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestAlertDialog gives the last alert dialog Robolectric saw, so another alert that
        // came after the notice would be checked instead.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) notice.findViewById(android.R.id.message);
        // Only part of the message is matched, so the rest of its wording can change.
        assertTrue(message.getText().toString().contains("has shut down"));
    }

    @Test
    public void drawerActivityComesUpWithItsDrawerAndTheBrowseHost() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        ListAdapter drawer = list.getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            View row = drawer.getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.header);
            // A row's label is its header text if it has one and its title otherwise, so headers
            // and entries go into one list in adapter order.
            entries.add(((TextView) (header != null ? header : row.findViewById(R.id.title))).getText().toString());
        }
        // The list is compared through its toString, so both the order and the count of entries
        // matter.
        assertEquals("[Find ads, Browse, Search, Saved searches, Recent searches, Watchlist]", entries.toString());

        Fragment host = activity.getSupportFragmentManager().findFragmentByTag(BrowseHostFragment.class.getName());
        assertTrue(host instanceof BrowseHostFragment);
        // Only the host's first child fragment is checked.
        assertTrue(host.getChildFragmentManager().getFragments().get(0) instanceof BrowseFragment);
    }
}
