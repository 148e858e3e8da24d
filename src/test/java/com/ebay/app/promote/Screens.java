/*
 * Gives the promote and payment tests blocking helpers on top of the shared com.ebay.app.Screens.
 * They wait until a host's child dialog is showing, click only enabled views and then call idle,
 * find a My Ads row by ad id through the list's adapter, read an ad back from the server and
 * return the newest billing order id. The WebView helpers replace page loading by hand and are
 * used in order to walk a payment flow: open fetches the URL the shadow last recorded, link pulls
 * the first href out of a page, and follow offers a URL to the WebViewClient first.
 */
package com.ebay.app.promote;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.networking.api.ReadUserAdRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Billing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small helpers for the promote and payment tests: DrawerActivity built behind the kill date, the
 * host fragments' top screens and dialogs, waiting for network answers, and the WebView's part in
 * the stand-in's PayPal pages (Robolectric's WebView loads nothing).
 */
final class Screens extends com.ebay.app.Screens {

    private Screens() {
    }

    /** The dialog shown in the host under that tag, once it is up. */
    static DialogFragment waitForDialog(final Fragment host, final String tag) {
        // Polls with the same check that dialog uses, then looks the dialog up once more to return
        // it; the label carries the tag.
        waitUntil("dialog " + tag, new Callable<Boolean>() {
            public Boolean call() {
                return dialog(host, tag) != null;
            }
        });
        return dialog(host, tag);
    }

    /**
     * Returns the child fragment under the tag only while its Dialog exists and is showing. A
     * fragment that is added but dismissed, or whose dialog is not built yet, gives null, so
     * waitForDialog keeps polling. The cast fails if a fragment that is not a dialog holds the
     * tag.
     */
    static DialogFragment dialog(Fragment host, String tag) {
        DialogFragment d = (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        // The text is set directly, with no key events; idle then lets work posted in reaction run
        // before the caller goes on.
        idle();
    }

    /** Clicks an enabled view (performClick alone would run the listener of a disabled one). */
    static void click(View v) {
        assertTrue(v + " enabled", v.isEnabled());
        // performClick returns true only when a click listener ran, so a view with no listener
        // also fails here.
        assertTrue(v.performClick());
        idle();
    }

    /** Clicks the dialog's button with that text. */
    static void press(DialogFragment dialog, String text) {
        List<View> buttons = new ArrayList<>();
        // findViewsWithText matches case-insensitively and on substrings, so the loop keeps only a
        // Button whose text equals the label exactly. The cast is needed because the method takes
        // an ArrayList.
        dialog.getView().findViewsWithText((ArrayList<View>) buttons, text, View.FIND_VIEWS_WITH_TEXT);
        for (View b : buttons) {
            if (b instanceof Button && ((Button) b).getText().toString().equals(text)) {
                click(b);
                return;
            }
        }
        // The failure message lists the texts the dialog does show, from the inherited texts
        // helper.
        fail("no button '" + text + "' in " + texts(dialog.getView()));
    }

    /** The My Ads row of that ad, as the list's adapter draws it. */
    static View myAdRow(MyAdListFragment myAds, String adId) {
        ListView list = (ListView) myAds.getView().findViewById(R.id.adListView);
        // Walks the adapter rather than the ListView's children, so rows that are off screen are
        // found too. getView with a null convertView builds a fresh row.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Ad && ((Ad) item).getId().equals(adId)) {
                return list.getAdapter().getView(position, null, list);
            }
        }
        throw new AssertionError("no ad " + adId + " in My Ads");
    }

    /** Taps the My Ads row of that ad (the list's own item click). */
    static void openMyAd(MyAdListFragment myAds, String adId) {
        ListView list = (ListView) myAds.getView().findViewById(R.id.adListView);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Ad && ((Ad) item).getId().equals(adId)) {
                // performItemClick takes a ListView position, which counts header views, so the
                // adapter index is shifted by the header count. For example, one header and the ad
                // at adapter index 2 give position 3.
                list.performItemClick(list.getAdapter().getView(position, null, list), position + list.getHeaderViewsCount(), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no ad " + adId + " in My Ads");
    }

    /** The ad as the server now has it (read with the logged-in user's request). */
    static Ad readAd(String adId) {
        Ad ad = new Ad();
        ad.setId(adId);
        ReadUserAdRequest read = new ReadUserAdRequest(ad);
        // execute must report success. The result is then the server's current ad, not the local
        // object above, which carries only the id.
        assertTrue(read.execute(RuntimeEnvironment.getApplication()));
        return read.getResult();
    }

    /** The id of the newest order the billing stand-in holds. */
    static String lastOrder() {
        List<String> ids = new ArrayList<>(Billing.orderIds());
        // Takes the last id, so this relies on orderIds keeping insertion order; with no orders,
        // get(-1) throws.
        return ids.get(ids.size() - 1);
    }

    /** Plays the WebView: loads the URL it was last asked to load; returns the page's URL after redirects. */
    static String open(WebView webView) throws Exception {
        // Robolectric's WebView records the URL without fetching it, so the request is made over
        // HTTP here. HttpURLConnection follows same-protocol redirects by default.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        try {
            // The body is read in full so the request and its redirects have completed before
            // getURL gives the final address.
            connection.getInputStream().readAllBytes();
            return connection.getURL().toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The one link on the page at that URL (loaded afresh), which the user follows. */
    static String link(String pageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        String page;
        try {
            page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
        // Only the first href is used, and the assert prints the whole page if there is none. The
        // &amp; entity is turned back into & so the query parameters arrive intact.
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(page, link.find());
        return link.group(1).replace("&amp;", "&");
    }

    /** The user follows a link in the WebView: its client decides what happens. */
    static void follow(WebView webView, String url) {
        // Works like a real WebView: the client may handle the URL itself and return true. Only
        // when it returns false is the URL loaded into the view, which becomes the last loaded URL
        // that open reads.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        idle();
    }
}
