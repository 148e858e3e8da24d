/*
 * Tests promoting an ad from My Ads and paying for it by card. The helpers walk the screens in
 * order: promote opens the promote screen for an ad, reviewOrder checks the first feature and
 * reaches the review screen, cardForm opens the card form from the payment row, chooseCard picks
 * the card type and reviewWithVisa fills and submits the form. CardFormTest reuses these helpers,
 * so a change to their steps affects both classes.
 */
package com.ebay.app.promote;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.MyAdListFragment;
import com.ebay.app.fragments.PromoteCreateOrderFragment;
import com.ebay.app.fragments.PromoteReviewOrderFragment;
import com.ebay.app.fragments.dialogs.LoginDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.networking.api.UserManager;

import org.junit.Test;

import java.util.concurrent.Callable;

import stubserver.Billing;

import static com.ebay.app.promote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Promoting an ad from My Ads and paying by card (the site's flow: review order, card form, PayFlow,
 * reconcile). The billing stand-in declines every payment until the test marks it paid.
 */
public class PromoteTest extends AppTestCase {

    @Test
    public void promoteScreenListsTheFeaturesOfferedForTheAd() {
        DrawerActivity activity = startDrawer().get();
        PromoteCreateOrderFragment promote = promote(activity, login(activity, "alice@example.com", "alice123"), "1");
        Fragment host = host(activity, LoginHostFragment.class);

        String screen = texts(promote.getView());
        // Two features are listed with their prices and the total starts at $0.00 with nothing
        // checked, so Place order is off.
        assertTrue(screen, screen.contains("Top ad | Top ad | $4.99 | Highlight | Highlight | $1.99 | Total: $0.00"));
        assertFalse(view(promote, R.id.place_order).isEnabled());
        // The first feature_checkbox found belongs to Top ad, so checking it brings the total to
        // $4.99.
        click(view(promote, R.id.feature_checkbox));
        assertTrue(texts(promote.getView()).contains("Total: $4.99"));
        click(view(promote, R.id.place_order));
        assertTrue(texts(waitForTop(host, PromoteReviewOrderFragment.class).getView()).contains("Top ad | $4.99"));
    }

    @Test
    public void adWithNoFeaturesOfferedShowsTheNoPromotionsMessage() {
        DrawerActivity activity = startDrawer().get();
        MyAdListFragment myAds = login(activity, "bob@example.com", "bob123");
        Fragment host = host(activity, LoginHostFragment.class);
        // Ad 5 of the second account is offered no features, so a dialog shows instead of the
        // promote screen, and OK returns to My Ads.
        click(myAdRow(myAds, "5").findViewById(R.id.promote_ad_button));

        DialogFragment none = waitForDialog(host, "noPromotionsDialog");
        assertTrue(texts(none.getView()).contains("No promotions are available for this ad."));
        press(none, "OK");
        waitForTop(host, MyAdListFragment.class);
    }

    @Test
    public void declinedCardPaymentShowsTheErrorAndAPaidRetryBooksTheFeature() {
        DrawerActivity activity = startDrawer().get();
        PromoteReviewOrderFragment review = reviewWithVisa(activity);
        Fragment host = host(activity, LoginHostFragment.class);

        click(view(review, R.id.place_order));
        DialogFragment confirm = waitForDialog(host, "confirmPlaceOrder");
        // Placing asks for confirmation with the order total before any payment is tried.
        assertTrue(texts(confirm.getView()).contains("Place your order for $4.99?"));
        press(confirm, "OK");
        DialogFragment declined = waitForDialog(host, "payFlowError");
        assertTrue(texts(declined.getView()).contains("Your payment was declined."));
        // A declined payment books nothing: the ad has no purchased features at all.
        assertNull(readAd("1").getPurchasedFeatures());

        // The order of the declined try is marked paid before the retry; afterwards Billing still
        // holds a single order id, so the retry paid that same order instead of starting a new
        // one.
        Billing.markPaid(lastOrder());
        press(declined, "OK");
        click(view(review, R.id.place_order));
        press(waitForDialog(host, "confirmPlaceOrder"), "OK");
        assertTrue(texts(waitForDialog(host, "orderConfirmation").getView()).contains("Thank you. Your order is complete."));
        assertEquals(1, Billing.orderIds().size());
        // The purchased features print as a list holding only the Top ad feature.
        assertEquals("[AD_GP_TOP_AD]", String.valueOf(readAd("1").getPurchasedFeatures()));
    }

    @Test
    public void placingTheOrderLongAfterLoginAsksToLogInFirst() {
        DrawerActivity activity = startDrawer().get();
        PromoteReviewOrderFragment review = reviewWithVisa(activity);
        Fragment host = host(activity, LoginHostFragment.class);

        // Resetting the last login time makes the session count as old, so placing the order asks
        // for the password first and confirmation only follows the fresh login.
        UserManager.getInstance().resetLastLoginTimestamp();
        click(view(review, R.id.place_order));
        DialogFragment login = waitForDialog(host, LoginDialogFragment.class.getName());
        assertNull(dialog(host, "confirmPlaceOrder"));
        type(login.getView(), R.id.login_password, "alice123");
        click(login.getView().findViewById(R.id.done));
        assertTrue(texts(waitForDialog(host, "confirmPlaceOrder").getView()).contains("Place your order for $4.99?"));
    }

    /** My Ads, the ad's Promote button, then the promote screen with the features loaded. */
    static PromoteCreateOrderFragment promote(DrawerActivity activity, MyAdListFragment myAds, String adId) {
        // The promote screen and then its features load after the click, so both are waited for.
        click(myAdRow(myAds, adId).findViewById(R.id.promote_ad_button));
        final PromoteCreateOrderFragment promote = waitForTop(host(activity, LoginHostFragment.class), PromoteCreateOrderFragment.class);
        // The first checkbox existing means the features are loaded; the anonymous Callable is why
        // promote must be final.
        waitUntil("features", new Callable<Boolean>() {
            public Boolean call() {
                return view(promote, R.id.feature_checkbox) != null;
            }
        });
        return promote;
    }

    /** Alice's ad 1 with "Top ad" ordered, on the review screen with its payment methods loaded. */
    static PromoteReviewOrderFragment reviewOrder(DrawerActivity activity) {
        PromoteCreateOrderFragment promote = promote(activity, login(activity, "alice@example.com", "alice123"), "1");
        Fragment host = host(activity, LoginHostFragment.class);
        // Checks the first feature, Top ad, so the review holds one item at $4.99.
        click(view(promote, R.id.feature_checkbox));
        click(view(promote, R.id.place_order));
        final PromoteReviewOrderFragment review = waitForTop(host, PromoteReviewOrderFragment.class);
        // The payment method row is waited for, since cardForm opens the form from it.
        waitUntil("payment methods", new Callable<Boolean>() {
            public Boolean call() {
                return view(review, R.id.payment_method_text) != null;
            }
        });
        return review;
    }

    /** The review screen's payment method row, then the card form. */
    static DialogFragment cardForm(PromoteReviewOrderFragment review, Fragment host) {
        // The click goes to the parent row of the payment method text rather than to the text
        // view.
        click((View) view(review, R.id.payment_method_text).getParent());
        return waitForDialog(host, "paymentChoiceDialog");
    }

    /** Picks the card type in the card form's type list. */
    static void chooseCard(DialogFragment form, Fragment host, String type) {
        click(form.getView().findViewById(R.id.card_type_layout));
        DialogFragment types = waitForDialog(host, "cardChoiceDialog");
        View row = null;
        // Looks through the type list's touchable views for one whose text starts with the type
        // and " | ", so "Visa" does not match a row starting "Visa Electron"; when several match,
        // the last one wins.
        for (View each : types.getView().getTouchables()) {
            if (texts(each).startsWith(type + " | ")) {
                row = each;
            }
        }
        click(row);
    }

    static PromoteReviewOrderFragment reviewWithVisa(DrawerActivity activity) {
        PromoteReviewOrderFragment review = reviewOrder(activity);
        Fragment host = host(activity, LoginHostFragment.class);
        DialogFragment form = cardForm(review, host);
        chooseCard(form, host, "Visa");
        type(form.getView(), R.id.card_holders_name, "Alice Example");
        type(form.getView(), R.id.card_number, "4111 1111 1111 1111");
        type(form.getView(), R.id.expiration_date, "12/2030");
        type(form.getView(), R.id.security_code, "123");
        click(form.getView().findViewById(R.id.done));
        // The review shows the chosen card with all but the last four digits of the typed number
        // masked.
        assertTrue(texts(review.getView()).contains("Visa xxxxxxxxxxxx1111"));
        return review;
    }
}
