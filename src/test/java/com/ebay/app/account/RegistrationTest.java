/*
 * Tests registering from the saved searches login screen. RegistrationFragment is a WebView, and
 * the shadow only records the URL it was asked to load. The test therefore does the page fetch and
 * form submit itself with HttpURLConnection. It then passes the redirect target to the
 * WebViewClient's onPageStarted, where the fragment reacts. The fragment shows a success dialog,
 * confirming it returns to the login form, and the new account then logs in.
 */
package com.ebay.app.account;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.RegistrationFragment;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.fragments.SavedSearchLoginFragment;
import com.ebay.app.networking.api.UserManager;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.ebay.app.Screens.startDrawerAndAgreeToTerms;
import static com.ebay.app.account.AccountTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTestCase {

    @Test
    public void registeringOnTheWebPageShowsTheSuccessDialogAndTheAccountLogsIn() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        Fragment host = LoginTest.openSavedSearches(activity);
        shown(host).getView().findViewById(R.id.createAccount).performClick();
        idle();
        assertTrue(shown(host) instanceof RegistrationFragment);
        WebView web = (WebView) shown(host).getView();
        // The last loaded URL is what the fragment asked the WebView to open.
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/web/registration.html", page);

        // The part of the WebView engine: fetch the page, submit its form, follow the redirect
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        try (InputStream in = get.getInputStream()) {
            // Checks that the form posts to "register", which is the relative path submitted
            // below.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<form action=\"register\""));
        }
        // Resolved against the page URL, "register" replaces the file name in the same directory.
        // The query carries the form's fields, with the @ percent-encoded.
        HttpURLConnection submit = (HttpURLConnection) new URL(new URL(page),
                "register?email=dave%40example.com&name=Dave&password=dave1234").openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read.
        submit.setInstanceFollowRedirects(false);
        assertEquals(302, submit.getResponseCode());
        String next = submit.getHeaderField("Location");
        // The fragment learns of the finished registration from the page the browser starts to
        // load next. Idling runs the dialog commit this triggers.
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        idle();

        Fragment success = shown(host).getFragmentManager().findFragmentByTag(RegistrationFragment.SUCCESS_DIALOG);
        assertEquals("Your account has been created. We sent an email to dave@example.com to confirm it.",
                ((TextView) success.getView().findViewById(R.id.message)).getText().toString());
        success.getView().findViewById(R.id.dialog_button_positive).performClick();
        // Pressing OK closes the registration page and brings back the login form.
        waitUntil(() -> shown(host) instanceof SavedSearchLoginFragment);

        LoginTest.logIn(shown(host), "dave@example.com", "dave1234", true);
        waitUntil(() -> savedSearchesShown(host));
        // The user id of a logged-in account equals its email.
        assertEquals("dave@example.com", UserManager.getInstance().getLoggedInUserId());
    }
}
