/*
 * Robolectric tests of a logged-in user's My Ads list, its per-row popup menu, the ad details
 * screen, and editing an ad through the post flow. loginAs must run first in each test: it starts
 * the drawer activity, logs in, and stores the activity, the login host, the list fragment and its
 * ListView in fields that the helpers read. Each change made in the UI is checked on screen and
 * also against the server through serverAd, which reads the ad again. The @After hook finishes the
 * activity, so each test starts from a new one.
 */
package com.ebay.app.myads;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.MyAdDetailsFragment;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.fragments.hosts.PostAdHostFragment;
import com.ebay.app.fragments.postad.PostAdCompleteFragment;
import com.ebay.app.fragments.postad.PostAdDescriptionAndPicturesFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.fragments.postad.PostAdStepOneFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.networking.api.ReadAdRequest;
import com.ebay.app.networking.api.UserManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static com.ebay.app.postad.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAdsTest extends AppTestCase {

    /**
     * All four fields are set by loginAs and then used by popup, waitForAds and the tests. They
     * stay null until loginAs has run.
     */
    private DrawerActivity activity;
    private Fragment host;
    private MyAdListFragment myAds;
    private ListView list;

    /**
     * login returns the My Ads list fragment. The host is looked up afterwards as the
     * LoginHostFragment, because the confirm dialogs are found under it.
     */
    private void loginAs(String email, String password) {
        activity = startDrawer().get();
        myAds = login(activity, email, password);
        host = host(activity, LoginHostFragment.class);
        list = (ListView) view(myAds, R.id.adListView);
    }

    /**
     * Waits for the count line to read, for example, "4 ads" when count is 4, so the number must
     * match exactly.
     */
    private void waitForAds(final int count) {
        waitUntil(count + " ads", () -> texts(myAds.getView()).contains(count + " ads"));
    }

    /** Opens the row's popup menu and picks the item. */
    private void popup(String title, String item) {
        // performClick returns true only when a click listener ran, so a row whose arrow has no
        // menu fails here.
        assertTrue(row(list, title).findViewById(R.id.arrow).performClick());
        idle();
        // The application's latest popup window is taken to be this row's menu, and its content
        // view is a ListView of the items. idle runs first so that the click has shown the window.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickRow((ListView) menu.getContentView(), item);
    }

    /** The ad as the server has it now, or null when it is gone. */
    private static Ad serverAd(String id) {
        ReadAdRequest read = new ReadAdRequest(id);
        // execute returning false is treated as the ad being gone. A successful read yields the
        // parsed Ad.
        return read.execute(RuntimeEnvironment.getApplication()) ? read.getResult() : null;
    }

    @After
    public void leaveApp() {
        finish();
    }

    @Test
    public void myAdsListTheUsersAdsWithTheirStats() {
        loginAs("alice@example.com", "alice123");
        waitForAds(4);
        // Watching comes from the stats: bob watches the bike.
        assertTrue(texts(row(list, "Red road bike")).contains("Active | Views | 12 | Replies | 0 | Watching | 1 | "));
        assertTrue(texts(row(list, "Leather sofa")).contains("Active | Views | 4 | "));
        assertTrue(texts(row(list, "Plumber will swap work")).contains("Paused"));
        assertTrue(texts(row(list, "Electrician for hire")).contains("Payment required"));
        // The count the drawer's My Ads item shows (the item itself is left out after isPostDead()).
        assertEquals(4, UserManager.getInstance().getUserProfile().getUserAdCount());
    }

    @Test
    public void deactivateAndActivateFromThePopupMenu() {
        loginAs("alice@example.com", "alice123");
        waitForAds(4);
        popup("Red road bike", "Deactivate");
        waitUntil("paused", () -> texts(row(list, "Red road bike")).contains("Paused"));
        // The tests take server id 1 to be Red road bike and id 6 to be the plumber ad, matching
        // the rows they click.
        assertEquals(Ad.AdStatus.PAUSED, serverAd("1").getStatus());

        popup("Plumber will swap work", "Activate");
        waitUntil("active", () -> texts(row(list, "Plumber will swap work")).contains("Active"));
        assertEquals(Ad.AdStatus.ACTIVE, serverAd("6").getStatus());
    }

    @Test
    public void deleteOnlyAfterConfirming() {
        loginAs("alice@example.com", "alice123");
        waitForAds(4);
        popup("Leather sofa", "Delete");
        // The negative button leaves the ad on the server. The same confirm dialog is then opened
        // again to test the positive path.
        click(dialog(host, "confirmUserAdDelete"), R.id.dialog_button_negative);
        assertTrue(serverAd("2") != null);

        popup("Leather sofa", "Delete");
        click(dialog(host, "confirmUserAdDelete"), R.id.dialog_button_positive);
        // After confirming, the count drops from 4 to 3, the server read returns null, the row
        // disappears, and the profile's ad count follows.
        waitForAds(3);
        assertEquals(null, serverAd("2"));
        assertFalse(hasRow(list, "Leather sofa"));
        assertEquals(3, UserManager.getInstance().getUserProfile().getUserAdCount());
    }

    @Test
    public void emptyListLeadsToPost() {
        loginAs("erin@example.com", "erin123");
        // A user with no ads sees the splash view instead of rows. Clicking it must open the post
        // flow at step one under the PostAdHostFragment.
        waitUntil("no ads", () -> view(myAds, R.id.myads_splash).isShown());
        click(myAds, R.id.myads_splash);
        waitForTop(host(activity, PostAdHostFragment.class), PostAdStepOneFragment.class);
    }

    @Test
    public void detailsShowTheStatsAndChangeTheStatus() {
        loginAs("alice@example.com", "alice123");
        waitForAds(4);
        clickRow(list, "Red road bike");
        final MyAdDetailsFragment details = waitForTop(host, MyAdDetailsFragment.class);
        waitUntil("details", () -> texts(details.getView()).contains("Views:  | 12 | Replies:  | 0 | Watching:  | 1"));
        assertEquals("Deactivate", ((TextView) view(details, R.id.change_ad_status)).getText().toString());

        // One click flips the ad's status. Both the server status (PAUSED) and the button label
        // (Activate) are polled, because neither changes at once.
        click(details, R.id.change_ad_status);
        waitUntil("paused", () -> serverAd("1").getStatus() == Ad.AdStatus.PAUSED);
        waitUntil("activate", () -> "Activate".equals(((TextView) view(details, R.id.change_ad_status)).getText().toString()));
    }

    @Test
    public void editFromMyAdsChangesTheAdOnTheServer() {
        loginAs("alice@example.com", "alice123");
        waitForAds(4);
        popup("Red road bike", "Edit");

        // ReadUserAdRequest fills the draft; the preview shows it in edit mode (no Back).
        Fragment step = waitForTop(host, PostAdPreviewFragment.class);
        String preview = texts(step.getView());
        assertTrue(preview, preview.contains("Bikes | Location | San Francisco | Ad type | Offering | Price | $250 | Condition | Used | Frame size (cm) | 56 | Title | Red road bike | "));
        assertTrue(preview, preview.contains("Zip code | 94110 | "));
        assertFalse(view(step, R.id.previousButton).isShown());

        // Tapping the preview's title row goes back to the description step. Next then returns
        // straight to the preview with the new title.
        assertTrue(view(step, R.id.title_message).performClick());
        step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        type(step, R.id.titleEditbox, "Red road bike, 56 cm");
        click(step, R.id.nextButton);

        step = waitForTop(host, PostAdPreviewFragment.class);
        assertTrue(texts(step.getView()).contains("Title | Red road bike, 56 cm | "));
        click(step, R.id.postButton);
        step = waitForTop(host, PostAdCompleteFragment.class);
        assertTrue(texts(step.getView()).contains("Your ad has been updated"));

        // Fields that were not edited must survive the update, so the price, condition, zip code
        // and both pictures are checked alongside the new title.
        Ad ad = serverAd("1");
        assertEquals("Red road bike, 56 cm", ad.getTitle());
        assertEquals("250", ad.getPriceValue());
        assertEquals("USED", ad.getAttributesContent().get("Condition"));
        assertEquals("94110", ad.getAddressZipCode());
        assertEquals(2, ad.getPictureCount());

        // Its button leads back to My Ads, which shows the change.
        click(step, R.id.postAnotherAd);
        // Both conditions are polled together because the list fragment can be on top before its
        // rows reload with the new title.
        waitUntil("my ads", () -> top(host) instanceof MyAdListFragment
                && hasRow((ListView) view(top(host), R.id.adListView), "Red road bike, 56 cm"));
    }
}
