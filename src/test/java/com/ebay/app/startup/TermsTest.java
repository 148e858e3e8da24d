/*
 * Tests the terms agreement on the drawer activity in three steps. The EULA dialog keeps the
 * drawer locked until the user agrees. View Terms opens a terms screen whose web page must load
 * before Agree is enabled. A failed load leads back to the dialog. Robolectric's WebView fetches
 * nothing, so load() fetches the last loaded URL over HTTP and calls the WebViewClient's finished
 * or error callbacks in order. The agreed state is read back through AppHelper.
 */
package com.ebay.app.startup;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.InitialTermsAndConditionsFragment;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.ebay.app.fragments.hosts.InitialTermsAndConditionsHostFragment;
import com.ebay.app.util.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * S4: the terms (EULA) the user agrees to before the drawer opens.
 */
public class TermsTest extends StartupTestCase {

    private static DrawerActivity drawerActivity() throws Exception {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // current is unset in these tests, so this waits only for the splash tags and an idle
        // looper.
        waitUntilSettled();
        return activity;
    }

    private static int lockMode(DrawerActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The left drawer's lock mode: locked closed before agreement and unlocked after.
        return drawer.getDrawerLockMode(activity.findViewById(R.id.left_drawer));
    }

    private static Fragment host(DrawerActivity activity, Class<?> type) {
        // Host fragments are registered under their class name as tag.
        return activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** View Terms on the EULA dialog: the terms screen with its page. */
    private static View termsScreen(DrawerActivity activity) {
        // View Terms is the dialog's negative button.
        dialogView(activity, DrawerActivity.EULA_DIALOG).findViewById(R.id.dialog_button_negative).performClick();
        idle();
        // The terms screen is the first child fragment of the terms host.
        Fragment terms = host(activity, InitialTermsAndConditionsHostFragment.class).getChildFragmentManager().getFragments().get(0);
        assertTrue(terms instanceof InitialTermsAndConditionsFragment);
        return terms.getView();
    }

    /** What the phone's browser engine does with the page: fetch it, then report how it went. */
    private static String load(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only a 200 reply counts as a loaded page.
            assertEquals(200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // onPageFinished is called only after the whole body has been read, and it is what
                // turns Agree on.
                client.onPageFinished(webView, url);
                return page;
            }
        } catch (java.net.ConnectException e) {
            // A refused connection is reported first as a connect error and then as finished, so
            // the page code sees both calls and must keep Agree off.
            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.getMessage(), url);
            client.onPageFinished(webView, url);
            return null;
        }
    }

    @Test
    public void agreeingUnlocksTheDrawerAndStoresTheVersion() throws Exception {
        DrawerActivity activity = drawerActivity();

        View eula = dialogView(activity, DrawerActivity.EULA_DIALOG);
        assertNotNull(eula);
        assertEquals(activity.getString(R.string.EULAHeader), text(eula, R.id.title));
        assertEquals(activity.getString(R.string.Agree), text(eula, R.id.dialog_button_positive));
        assertEquals(activity.getString(R.string.ViewTerms), text(eula, R.id.dialog_button_negative));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode(activity));
        assertFalse(AppHelper.isEulaAgreed());

        eula.findViewById(R.id.dialog_button_positive).performClick();
        idle();
        assertNull(dialogView(activity, DrawerActivity.EULA_DIALOG));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode(activity));
        // Agreeing stores the current app version code as the latest accepted one.
        assertEquals(AppHelper.APP_VERSION_CODE, AppHelper.getLatestAcceptedEulaVersionCode());
        assertTrue(AppHelper.isEulaAgreed());
        // Agreeing leads on to the browse host.
        assertNotNull(host(activity, BrowseHostFragment.class));

        // A later start asks no more.
        DrawerActivity again = drawerActivity();
        // The second activity reads the stored version code and so shows no dialog.
        assertNull(dialogView(again, DrawerActivity.EULA_DIALOG));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode(again));
    }

    @Test
    public void theTermsPageLoadsBeforeAgreeIsOffered() throws Exception {
        DrawerActivity activity = drawerActivity();
        View terms = termsScreen(activity);
        View agree = terms.findViewById(R.id.agreeButton);
        WebView webView = (WebView) terms.findViewById(R.id.webView);

        // The page comes from the configured server's web path, which the stub server serves.
        assertEquals("http://" + AppHelper.getServerAddress() + "/web/eula.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(agree.isEnabled());
        // The action bar is hidden and the drawer locked while the terms screen is up.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode(activity));

        assertTrue(load(webView).contains("Terms of use"));
        assertTrue(agree.isEnabled());

        agree.performClick();
        idle();
        assertTrue(AppHelper.isEulaAgreed());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode(activity));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(host(activity, BrowseHostFragment.class));
    }

    @Test
    public void aTermsPageThatFailsToLoadLeavesAgreeDisabledAndBackAsksAgain() throws Exception {
        DrawerActivity activity = drawerActivity();
        View terms = termsScreen(activity);
        // The server is stopped after the screen opens, so load's connection is refused.
        StubServer.stop();

        assertNull(load((WebView) terms.findViewById(R.id.webView)));
        assertFalse(terms.findViewById(R.id.agreeButton).isEnabled());

        activity.onBackPressed();
        idle();
        assertNotNull(host(activity, BrowseHostFragment.class));
        // Back from the failed terms screen returns to browse with the EULA dialog up again, still
        // not agreed.
        assertNotNull(dialogView(activity, DrawerActivity.EULA_DIALOG));
        assertFalse(AppHelper.isEulaAgreed());
    }
}
