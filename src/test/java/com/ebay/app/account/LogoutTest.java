/*
 * Tests logging out from My Ads in one flow. It logs in through the login tab, stores a draft
 * email under the post and my-ads preference prefixes, and presses Log out. It ticks "Don't ask me
 * again" and confirms, then checks that UserManager is cleared, the token is empty and both draft
 * emails are gone. Finally it logs in again and shows that the second logout happens without the
 * confirmLogout dialog.
 */
package com.ebay.app.account;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.Constants;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.fragments.UserAdsLoginFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.PrefixPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.ebay.app.Screens.startDrawerAndAgreeToTerms;
import static com.ebay.app.account.AccountTestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends AppTestCase {

    @Test
    public void logoutFromMyAdsConfirmsAndClearsTheLoginAndDrafts() throws Exception {
        DrawerActivity activity = startDrawerAndAgreeToTerms();
        activity.gotoLoginTab(false);
        idle();
        Fragment host = host(activity, LoginHostFragment.class);
        assertTrue(shown(host) instanceof UserAdsLoginFragment);
        LoginTest.logIn(shown(host), "alice@example.com", "alice123", true);
        // Waiting for the network to be idle lets My Ads finish loading before its top button is
        // used.
        waitUntil(() -> shown(host) instanceof MyAdListFragment && idleNetwork(shown(host)));
        assertTrue(UserManager.getInstance().isLoggedIn());

        // the e-mail the post and edit drafts keep for this user
        Context app = RuntimeEnvironment.getApplication();
        // Both prefixes are filled, so the test covers the clearing of the post draft and the edit
        // draft.
        for (String prefix : new String[] {Constants.POST_PREFIX, Constants.MYADS_PREFIX}) {
            PrefixPreferences.Editor draft = PrefixPreferences.getSharedPreferences(app, prefix, 0).edit();
            draft.putString("StepFiveAttributeEmail", "alice@example.com");
            draft.commit();
        }

        TextView logout = (TextView) shown(host).getView().findViewById(R.id.topButton);
        assertEquals("Log out", logout.getText().toString());
        logout.performClick();
        idle();
        // The confirmation is a fragment tagged "confirmLogout" in the shown fragment's manager.
        Fragment confirm = shown(host).getFragmentManager().findFragmentByTag("confirmLogout");
        assertEquals("Do you want to log out of " + app.getString(R.string.brand_name) + "?",
                ((TextView) confirm.getView().findViewById(R.id.message)).getText().toString());
        CheckBox dontAskAgain = (CheckBox) confirm.getView().findViewById(R.id.checkbox);
        assertEquals("Don't ask me again", dontAskAgain.getText().toString());
        dontAskAgain.setChecked(true);
        confirm.getView().findViewById(R.id.dialog_button_positive).performClick();
        // Returning to the login fragment marks the end of the logout.
        waitUntil(() -> shown(host) instanceof UserAdsLoginFragment);

        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("", UserManager.getInstance().getLoggedInUserToken());
        for (String prefix : new String[] {Constants.POST_PREFIX, Constants.MYADS_PREFIX}) {
            // A null default separates a removed key from one kept with another value.
            assertNull(PrefixPreferences.getSharedPreferences(app, prefix, 0).getString("StepFiveAttributeEmail", null));
        }

        // "don't ask again": the next logout goes without the dialog
        LoginTest.logIn(shown(host), "alice@example.com", "alice123", true);
        waitUntil(() -> shown(host) instanceof MyAdListFragment && idleNetwork(shown(host)));
        // The same top button now logs out without a dialog, because the "don't ask" choice was
        // stored.
        shown(host).getView().findViewById(R.id.topButton).performClick();
        waitUntil(() -> shown(host) instanceof UserAdsLoginFragment);
        assertNull(shown(host).getFragmentManager().findFragmentByTag("confirmLogout"));
        assertFalse(UserManager.getInstance().isLoggedIn());
    }
}
