/*
 * Tests logging in from the drawer's saved searches entry. openSavedSearches clicks the entry and
 * waits until the host and its shown child exist. logIn fills the form and clicks Log in. The
 * tests then wait on savedSearchesShown or on the error dialog, and read UserManager and the
 * drawer's Watchlist count. The last test starts DrawerActivity three times to show that the
 * remember-me box decides whether the next start is still logged in.
 */
package com.ebay.app.account;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.LoginFragment;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.fragments.SavedSearchLoginFragment;
import com.ebay.app.fragments.dialogs.LoginDialogFragment;
import com.ebay.app.fragments.hosts.SavedSearchHostFragment;
import com.ebay.app.networking.api.UserManager;

import org.junit.Test;

import static com.ebay.app.Screens.startDrawerAndAgreeToTerms;
import static com.ebay.app.Screens.clickDrawer;
import static com.ebay.app.account.AccountTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestCase {

    /** The saved search host of a started DrawerActivity, opened from the drawer. */
    static Fragment openSavedSearches(DrawerActivity activity) throws InterruptedException {
        clickDrawer(activity, "Saved searches");
        // The host is tested for null before shown is called on it, since shown would otherwise
        // fail on a null host.
        waitUntil(() -> host(activity, SavedSearchHostFragment.class) != null
                && shown(host(activity, SavedSearchHostFragment.class)) != null);
        return host(activity, SavedSearchHostFragment.class);
    }

    /** Types into the login form and presses Log in. */
    static void logIn(Fragment login, String email, String password, boolean rememberMe) {
        View view = login.getView();
        ((EditText) view.findViewById(R.id.usernameCtl)).setText(email);
        ((EditText) view.findViewById(R.id.passwordCtl)).setText(password);
        ((CheckBox) view.findViewById(R.id.rememberMe)).setChecked(rememberMe);
        // The click starts the login but does not wait for it, so callers follow it with
        // waitUntil.
        view.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void logInFromSavedSearchesShowsTheLoggedInStateInHostAndDrawer() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        Fragment host = openSavedSearches(activity);
        // Logged out, the host shows the login form, and the Watchlist count is hidden, which
        // reads as "".
        assertTrue(shown(host) instanceof SavedSearchLoginFragment);
        assertEquals("", drawerCount(activity, "Watchlist"));

        logIn(shown(host), "bob@example.com", "bob123", true);
        // Both the filled list and the "no searches" view count as shown, but only after the
        // network is idle, so this waits for the whole login.
        waitUntil(() -> savedSearchesShown(host));

        UserManager users = UserManager.getInstance();
        assertTrue(users.isLoggedIn());
        assertEquals("bob@example.com", users.getLoggedInUsername());
        assertEquals("bob@example.com", users.getLoggedInUserId());
        // Logging in must have stored a token, not just a user name.
        assertFalse(users.getLoggedInUserToken().isEmpty());
        // the token got bob's server-side data: his watchlist of one ad shows in the drawer
        waitUntil(() -> "1".equals(drawerCount(activity, "Watchlist")));
    }

    @Test
    public void loginNeedsAValidEmailAndAPasswordOfSixCharacters() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        View form = shown(openSavedSearches(activity)).getView();
        EditText email = (EditText) form.findViewById(R.id.usernameCtl);
        EditText password = (EditText) form.findViewById(R.id.passwordCtl);
        Button login = (Button) form.findViewById(R.id.btnLogin);

        // The email lacks a top-level domain, so the button stays disabled even with an
        // eight-character password.
        email.setText("alice@example");
        password.setText("alice123");
        assertFalse(login.isEnabled());
        email.setText("alice@example.com");
        // Five characters is too short.
        password.setText("alice");
        assertFalse(login.isEnabled());
        // Six characters is the first length that enables the button.
        password.setText("alice1");
        assertTrue(login.isEnabled());

        // the session-timeout dialog follows the same rule
        LoginDialogFragment dialog = LoginDialogFragment.newInstance("", true, true, false, null, null, null, "Other");
        // Shown in the activity's fragment manager and idled so that its view exists before the
        // fields are set.
        dialog.show(activity, activity.getSupportFragmentManager(), "login");
        idle();
        ((EditText) dialog.getView().findViewById(R.id.login_username)).setText("alice@example.com");
        EditText dialogPassword = (EditText) dialog.getView().findViewById(R.id.login_password);
        dialogPassword.setText("alice");
        assertFalse(dialog.getView().findViewById(R.id.done).isEnabled());
        dialogPassword.setText("alice1");
        assertTrue(dialog.getView().findViewById(R.id.done).isEnabled());
        // Cancel closes the dialog before the test ends.
        dialog.getView().findViewById(R.id.cancel).performClick();
        idle();
    }

    @Test
    public void wrongPasswordShowsTheFailureDialog() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        Fragment host = openSavedSearches(activity);
        Fragment login = shown(host);
        logIn(login, "alice@example.com", "wrong-password", true);
        // The failure dialog is added to the login fragment's own manager under the tag
        // "errorDialog".
        waitUntil(() -> login.getFragmentManager().findFragmentByTag("errorDialog") != null);

        View dialog = login.getFragmentManager().findFragmentByTag("errorDialog").getView();
        assertEquals("Log in failed", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Log in failed. Please check your email and password.",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertFalse(UserManager.getInstance().isLoggedIn());
        // The form stays shown with Log in enabled, so the user can try again.
        assertTrue(shown(host) instanceof LoginFragment);
        assertTrue(login.getView().findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void rememberMeDecidesWhetherTheNextStartKeepsTheLogin() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        Fragment host = openSavedSearches(activity);
        // Remember me is off for this login.
        logIn(shown(host), "alice@example.com", "alice123", false);
        waitUntil(() -> savedSearchesShown(host));
        assertTrue(UserManager.getInstance().isLoggedIn());

        // A new start drops a login made without remember me.
        DrawerActivity next = startDrawerAndAgreeToTerms();
        assertFalse(UserManager.getInstance().isLoggedIn());
        Fragment nextHost = openSavedSearches(next);
        assertTrue(shown(nextHost) instanceof SavedSearchLoginFragment);
        // This time remember me is on.
        logIn(shown(nextHost), "bob@example.com", "bob123", true);
        waitUntil(() -> savedSearchesShown(nextHost));

        DrawerActivity third = startDrawerAndAgreeToTerms();
        assertTrue(UserManager.getInstance().isLoggedIn());
        // The kept login's data is loaded by the third start: the count already shows before saved
        // searches is opened.
        assertEquals("1", drawerCount(third, "Watchlist"));
        Fragment thirdHost = openSavedSearches(third);
        waitUntil(() -> savedSearchesShown(thirdHost));
    }
}
