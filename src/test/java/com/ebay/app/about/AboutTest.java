package com.ebay.app.about;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.Screens;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.AboutFragment;
import com.ebay.app.fragments.CopyrightFragment;
import com.ebay.app.fragments.PolicyFragment;
import com.ebay.app.fragments.SurveyFragment;
import com.ebay.app.fragments.dialogs.ShareDialogFragment;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.ebay.app.util.StateUtils;
import com.google.analytics.tracking.android.Tracker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTestCase {

    /**
     * Set by openAbout; while it is null, leave does nothing.
     */
    private ActivityController<DrawerActivity> controller;
    private DrawerActivity activity;

    /** Its screens close their cursors and databases. */
    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // The idle runs whatever destroy posted, so nothing from this activity is left over
            // for the next test.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idle() {
        // Unlike Screens.idle, this runs the looper once, with no pauses for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment top() {
        // Throws NullPointerException if the browse host has not been added.
        FragmentManager cfm = activity.getSupportFragmentManager().findFragmentByTag(BrowseHostFragment.class.getName()).getChildFragmentManager();
        // The container id is used here directly, where Screens.top asks
        // HostFragment.getFragmentContainer for it.
        return cfm.findFragmentById(R.id.host_fragment_container);
    }

    /** DrawerActivity's overflow menu, About entry. */
    private AboutFragment openAbout() {
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
        idle();
        // The menu item is built by hand, so onOptionsItemSelected receives only its id, as if the
        // About entry had been tapped.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        idle();
        // The cast throws ClassCastException if the menu did not put AboutFragment on top.
        return (AboutFragment) top();
    }

    private void click(AboutFragment about, int row) {
        // Unlike Screens.click, this checks neither that the row is enabled nor that a listener
        // ran.
        about.getView().findViewById(row).performClick();
        idle();
    }

    @Test
    public void aboutShowsTheVersionAndNoCountryChoiceForOneCountry() throws Exception {
        AboutFragment about = openAbout();
        // The expected version is read from the package info, so the test follows version changes.
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        TextView version = (TextView) about.getView().findViewById(R.id.version).findViewById(R.id.aboutversion);
        // startsWith allows more text to follow the version name.
        assertTrue(version.getText().toString().startsWith(versionName));
        assertEquals("About", activity.getSupportActionBar().getTitle().toString());
        // The US config offers one country, so the change-country row is hidden.
        assertEquals(View.GONE, about.getView().findViewById(R.id.change_country).getVisibility());
    }

    @Test
    public void termsOpenThePolicyPageFromTheServer() {
        click(openAbout(), R.id.termcondition);
        PolicyFragment policy = (PolicyFragment) top();
        WebView web = (WebView) policy.getView();
        // getLastLoadedUrl returns the URL the fragment passed to loadUrl; the page itself is not
        // fetched.
        assertEquals(AppConfig.getInstance().EULA_LINK, shadowOf(web).getLastLoadedUrl());
        // The config's link points at the loopback address, where the local server answers.
        assertTrue(AppConfig.getInstance().EULA_LINK.startsWith("http://127.0.0.1:"));
        assertEquals("Terms of use", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void copyrightShowsTheNotice() {
        click(openAbout(), R.id.copyright);
        CopyrightFragment copyright = (CopyrightFragment) top();
        TextView text = (TextView) copyright.getView().findViewById(R.id.copyrightText);
        // The shown text doubles as the failure message, so a failing run prints what the screen
        // said.
        assertTrue(text.getText().toString(), text.getText().toString().contains(activity.getString(R.string.brand_name)));
    }

    @Test
    public void finishedSurveyIsStoredAndItsRowHidden() throws Exception {
        AboutFragment about = openAbout();
        click(about, R.id.survey);
        SurveyFragment survey = (SurveyFragment) top();
        WebView web = (WebView) survey.getView().findViewById(R.id.SurveyWebView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(AppConfig.getInstance().SURVEY_URL, page);

        // Sends the survey's form as the page would and hands the page it leads to to the
        // fragment's WebViewClient, as the WebView reports a new page.
        String next = submitForm(page);
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        idle();

        // The finished survey is recorded as the surveyDone flag in the EbayPrefs preferences;
        // mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = activity.getSharedPreferences("EbayPrefs", 0);
        assertTrue(prefs.getBoolean("surveyDone", false));
        assertTrue(top() instanceof AboutFragment);
        // Back on About, the survey row is gone.
        assertEquals(View.GONE, top().getView().findViewById(R.id.survey).getVisibility());
    }

    @Test
    public void surveyPageErrorGoesBackUndoneAndCountsAsCancelled() {
        AboutFragment about = openAbout();
        click(about, R.id.survey);
        SurveyFragment survey = (SurveyFragment) top();
        WebView web = (WebView) survey.getView().findViewById(R.id.SurveyWebView);
        // Clearing the tracker's hit list first leaves only the hits caused by this error.
        Tracker.HITS.clear();
        // The error is reported for the survey URL itself, so the case tested is the survey page
        // failing to load.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host unreachable", AppConfig.getInstance().SURVEY_URL);
        idle();

        // The toast text is the WebPageLoadError string formatted with the error's description.
        assertEquals(activity.getString(R.string.WebPageLoadError, "host unreachable"), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof AboutFragment);
        assertFalse(activity.getSharedPreferences("EbayPrefs", 0).getBoolean("surveyDone", false));
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.survey).getVisibility());
        boolean cancelled = false;
        // Iterating a copy means a hit added from another thread during the loop cannot cause a
        // ConcurrentModificationException.
        for (Map<String, String> hit : new ArrayList<>(Tracker.HITS)) {
            // The |= keeps the flag true once any hit's action is FeedbackCancel.
            cancelled |= "FeedbackCancel".equals(hit.get("action"));
        }
        assertTrue(cancelled);
    }

    @Test
    public void contactUsWritesAMailWithTheDeviceLocationAndCategories() {
        // The start-up's downloads, which fill the category and location tables.
        Screens.loadCategoriesAndLocations("101");
        // The saved search category 11 and the location 101 have to be in the downloaded tables
        // for the mail to name them as Bikes and San Francisco.
        StateUtils.saveSearchCategoryId("11");
        click(openAbout(), R.id.contactus);

        // getNextStartedActivity takes the first intent the activity started, here the chooser
        // that wraps the mail intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri uri = mail.getData();
        assertEquals("mailto", uri.getScheme());
        // Decoding turns percent escapes back into text, so the substring checks can use plain
        // words; the subject has to follow the address directly.
        String text = Uri.decode(uri.toString());
        assertTrue(text, text.startsWith("mailto:" + AppConfig.getInstance().SUPPORT_EMAIL_ADDRESS + "?subject=" + AppConfig.getInstance().SUPPORT_SUBJECT));
        assertTrue(text, text.contains("Device: Android"));
        assertTrue(text, text.contains("San Francisco"));
        assertTrue(text, text.contains("Search Category: Bikes"));
        // This test saves only a search category, and the post category is expected as the AllAds
        // string.
        assertTrue(text, text.contains("Post Category: " + activity.getString(R.string.AllAds)));
    }

    @Test
    public void recommendSharesTheAppThroughTheChosenApp() {
        // Exactly one app is registered for plain-text sends, which is why the share dialog must
        // show a single row.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mailer = new ResolveInfo();
        mailer.activityInfo = new ActivityInfo();
        mailer.activityInfo.packageName = "com.example.mail";
        mailer.activityInfo.name = "com.example.mail.Compose";
        mailer.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mailer.activityInfo.applicationInfo.packageName = "com.example.mail";
        mailer.nonLocalizedLabel = "Mail";
        // addResolveInfoForIntent makes the package manager return this app for matching send
        // intents.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mailer);

        click(openAbout(), R.id.recommend);
        // The dialog is found in the About screen's fragment manager under its class name as tag.
        ShareDialogFragment dialog = (ShareDialogFragment) top().getFragmentManager().findFragmentByTag(ShareDialogFragment.class.getName());
        ListView list = (ListView) dialog.getView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the adapter's row at position 0 picks the registered app.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("com.example.mail.Compose", started.getComponent().getClassName());
        // The shared text must contain the config's hosting URL.
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains(AppConfig.getInstance().APP_HOSTING_URL));
    }

    /** Reads the page's form and sends it with its first choices; returns where the answer leads. */
    private static String submitForm(String page) throws Exception {
        String html = read(new URL(page));
        // The regular expressions match only this exact markup, with double-quoted attributes and
        // the name first.
        Matcher form = Pattern.compile("<form action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, form.find());
        Matcher select = Pattern.compile("<select name=\"([^\"]+)\"><option>([^<]+)<").matcher(html);
        // Only the first select is sent, with spaces turned into +: a select "q1" whose first
        // option is "Very good" gives "?q1=Very+good". With no select the query is empty.
        String query = select.find() ? "?" + select.group(1) + "=" + select.group(2).replace(' ', '+') : "";
        // The form's action may be relative, so it is resolved against the page URL.
        HttpURLConnection c = (HttpURLConnection) new URL(new URL(page), form.group(1) + query).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // The Location header is also resolved against the page, since it may be relative.
        String next = new URL(new URL(page), c.getHeaderField("Location")).toString();
        c.disconnect();
        // The next page is fetched only to assert that it answers 200.
        read(new URL(next));
        return next;
    }

    private static String read(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The body is decoded as UTF-8, whatever charset the server declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
