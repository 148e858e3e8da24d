/*
 * Checks that when the server rejects a logged-in request because the session has expired, the app
 * shows a login dialog for the same user and, once the password is entered again, repeats the
 * failed request with a new token. The test logs in through saved searches and then creates a
 * saved-search alert directly through the request class, so the server holds an alert the list has
 * not loaded yet. It then expires every session on the server and triggers a reload. The dialog,
 * the changed token and a list count of one together show that the retry happened and that no
 * error dialog replaced it.
 */
package com.ebay.app.account;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.fragments.dialogs.LoginDialogFragment;
import com.ebay.app.model.alerts.Alert;
import com.ebay.app.model.alerts.AlertDestination;
import com.ebay.app.networking.api.CreateUserAlertRequest;
import com.ebay.app.networking.api.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.Api;

import static com.ebay.app.Screens.startDrawerAndAgreeToTerms;
import static com.ebay.app.account.AccountTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTimeoutTest extends AppTestCase {

    @Test
    public void aRequestAnswered401AsksForTheLoginAndIsRetried() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        Fragment host = LoginTest.openSavedSearches(activity);
        LoginTest.logIn(shown(host), "alice@example.com", "alice123", true);
        waitUntil(() -> savedSearchesShown(host));
        // Kept so the end of the test can prove that logging in again issued a different token.
        String oldToken = UserManager.getInstance().getLoggedInUserToken();
        // Zero before the alert is created, so a count of one after the retry can only come from
        // the repeated request.
        assertEquals(0, savedSearchCount(host));

        // Meanwhile alice saves a search on another device; then her session here times out
        Alert alert = new Alert();
        alert.alertType = Alert.AlertType.SAVED_SEARCH;
        alert.description = "Bikes";
        alert.url = "http://127.0.0.1:18080/api/ads?categoryId=11";
        alert.destinations = new ArrayList<>();
        AlertDestination email = new AlertDestination();
        email.destinationType = AlertDestination.DestinationType.EMAIL;
        email.statusType = AlertDestination.StatusType.INACTIVE;
        email.frequency = "0";
        email.destination = "alice@example.com";
        alert.destinations.add(email);
        // The alert is created straight through the request class, not the UI, so the screen still
        // shows the old, empty list.
        assertTrue(new CreateUserAlertRequest(alert).execute(RuntimeEnvironment.getApplication()));

        // From here every token the server has issued is rejected, so the next alerts request is
        // answered with 401.
        Api.expireSessions();
        // the list's "load new results" asks the server for the user's alerts again
        shadowOf(activity).clickMenuItem(R.id.loadnewresults);
        Fragment list = shown(host);
        waitUntil(() -> dialog(list.getFragmentManager(), LoginDialogFragment.class) != null);

        LoginDialogFragment login = dialog(list.getFragmentManager(), LoginDialogFragment.class);
        assertEquals("Your session has timed out. Please log in again.",
                ((TextView) login.getView().findViewById(R.id.login_message)).getText().toString());
        EditText username = (EditText) login.getView().findViewById(R.id.login_username);
        assertEquals("alice@example.com", username.getText().toString());
        // The username is prefilled and disabled, so the dialog can only log the same account back
        // in.
        assertFalse(username.isEnabled());
        ((EditText) login.getView().findViewById(R.id.login_password)).setText("alice123");
        login.getView().findViewById(R.id.done).performClick();

        // the login gets a new token, and the alerts request is sent again with it
        waitUntil(() -> !login.isAdded() && savedSearchCount(host) == 1);
        assertNotEquals(oldToken, UserManager.getInstance().getLoggedInUserToken());
        assertTrue(UserManager.getInstance().isLoggedIn());
        // No error dialog means the 401 led to the login and retry instead of a failure message.
        assertEquals(null, list.getFragmentManager().findFragmentByTag("errorDialog"));
    }
}
