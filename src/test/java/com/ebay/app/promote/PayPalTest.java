/*
 * Sets paid-posting flags on the shared AppConfig before each test, then drives the app as a
 * logged-in user until PayPalWebViewFragment is on top. Each test reads the URL or page the web
 * view loaded and follows the link found on it, with the order either left unpaid or first marked
 * paid in Billing. The outcome is then checked on screen and read back from the server with ad
 * read requests.
 */
package com.ebay.app.promote;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.MyAdDetailsFragment;
import com.ebay.app.fragments.PayPalWebViewFragment;
import com.ebay.app.fragments.dialogs.CategoryFilterDialog;
import com.ebay.app.fragments.dialogs.LocationFilterDialog;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.fragments.hosts.PostAdHostFragment;
import com.ebay.app.fragments.postad.PostAdDescriptionAndPicturesFragment;
import com.ebay.app.fragments.postad.PostAdPosterInfoFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.fragments.postad.PostAdPriceAndTypeFragment;
import com.ebay.app.fragments.postad.PostAdStepOneFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.networking.api.ReadUserAdRequest;

import org.junit.Before;
import org.junit.Test;

import stubserver.Billing;

import static com.ebay.app.promote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The hosted PayPal page (PayPalWebViewFragment) of paid posting: pay to activate from My Ads and
 * the post preview's fee check. The site's own config pays by card on the review screen and offers
 * no paid posting, so nothing in the app reaches these screens; each test switches on, for itself,
 * the config of a site that posts for a fee and lets the hosted page process the order (with no
 * order of the app's own, there is no purchase for the app to apply afterwards).
 */
public class PayPalTest extends AppTestCase {

    @Before
    public void paidPostingSite() {
        // AppConfig is read by the screens through one shared instance, so these fields change
        // what they offer.
        AppConfig config = AppConfig.getInstance();
        config.SUPPORTS_PAID_POST = true;
        config.SUPPORTS_WEBVIEW_PAYPAL_PAYMENT = true;
        config.USE_PAYPAL_WEBVIEW_TO_PROCESS_ORDER = true;
        config.SUPPORTS_APPLY_PURCHASED_FEATURES = false;
    }

    @Test
    public void payToActivateShowsTheUnpaidPageAndCancelReturnsToTheAd() throws Exception {
        DrawerActivity activity = startDrawer().get();
        openMyAd(login(activity, "alice@example.com", "alice123"), "7");
        Fragment host = host(activity, LoginHostFragment.class);
        Fragment details = waitForTop(host, MyAdDetailsFragment.class);
        // Ad 7 of the first account awaits payment, which is why its status button offers to pay.
        assertEquals("Pay to activate", ((TextView) view(details, R.id.change_ad_status)).getText().toString());
        click(view(details, R.id.change_ad_status));

        WebView page = (WebView) waitForTop(host, PayPalWebViewFragment.class).getView();
        // While the order is unpaid the page's link is not the confirm one; following it must
        // bring the ad details back with the ad still awaiting payment.
        String link = link(open(page));
        assertFalse(link, link.contains("confirm"));
        follow(page, link);
        waitForTop(host, MyAdDetailsFragment.class);
        assertTrue(readAd("7").isPayable());
    }

    @Test
    public void payToActivateConfirmedAfterPaymentActivatesTheAd() throws Exception {
        DrawerActivity activity = startDrawer().get();
        openMyAd(login(activity, "alice@example.com", "alice123"), "7");
        Fragment host = host(activity, LoginHostFragment.class);
        click(view(waitForTop(host, MyAdDetailsFragment.class), R.id.change_ad_status));

        WebView page = (WebView) waitForTop(host, PayPalWebViewFragment.class).getView();
        // The page is fetched before the order is marked paid and its link is followed only
        // afterwards; this time the app shows the completion dialog and the server reports the ad
        // active.
        String paymentPage = open(page);
        Billing.markPaid(lastOrder());
        follow(page, link(paymentPage));
        assertTrue(texts(waitForDialog(host, "orderCompleted").getView()).contains("Payment received. Your features will be applied shortly."));
        assertTrue(readAd("7").isActive());
    }

    @Test
    public void postInAPaidCategoryChecksOutAndCancelledPaymentDeletesTheAd() throws Exception {
        DrawerActivity activity = startDrawer().get();
        login(activity, "alice@example.com", "alice123");
        activity.gotoTab(PostAdHostFragment.class, false);
        idle();
        Fragment host = host(activity, PostAdHostFragment.class);

        Fragment step = waitForTop(host, PostAdStepOneFragment.class);
        click(step.getView().findViewWithTag(R.string.Category));
        // Services then Trades is a category that charges a listing fee under this config, shown
        // on the preview as $2.00.
        pick(host, CategoryFilterDialog.class, "Services", "Trades");
        click(step.getView().findViewWithTag(R.string.Location));
        pick(host, LocationFilterDialog.class, "California", "San Francisco");
        click(view(step, R.id.Next_Bottom_Button));
        step = waitForTop(host, PostAdPriceAndTypeFragment.class);
        click(view(step, R.id.adTypeOffer));
        // Swap/trade is chosen as price type, so no amount is typed.
        click(view(step, R.id.priceTypeSwapTrade));
        click(view(step, R.id.nextButton));
        step = waitForTop(host, PostAdDescriptionAndPicturesFragment.class);
        type(step.getView(), R.id.titleEditbox, "Roofer for small repairs");
        type(step.getView(), R.id.descriptionEditbox, "Roof and gutter repairs, free quotes.");
        click(view(step, R.id.nextButton));
        step = waitForTop(host, PostAdPosterInfoFragment.class);
        type(step.getView(), R.id.phoneEditbox, "415-555-0101");
        type(step.getView(), R.id.zipcodeEditbox, "94110");
        click(view(step, R.id.nextButton));

        step = waitForTop(host, PostAdPreviewFragment.class);
        // The screen's text is the failure message, so a failing run shows what the preview held.
        assertTrue(texts(step.getView()), texts(step.getView()).contains("Listing fee: $2.00"));
        assertEquals("Check out $2.00", ((TextView) view(step, R.id.postButton)).getText().toString());
        click(view(step, R.id.postButton));

        WebView page = (WebView) waitForTop(host, PayPalWebViewFragment.class).getView();
        // The loaded URL names the insertion fee with the new ad's id; replaceAll keeps only the
        // captured digits, so "...featureIdentifier=AD_INSERTION_FEE:42&..." gives "42".
        assertTrue(shadowUrl(page).contains("featureIdentifier=AD_INSERTION_FEE:"));
        String adId = shadowUrl(page).replaceAll(".*featureIdentifier=AD_INSERTION_FEE:(\\d+).*", "$1");
        // The ad already exists on the server and awaits payment before the page is left.
        assertTrue(readAd(adId).isPayable());
        // Leaving the page unpaid returns to the preview, and the server must have deleted the ad:
        // reading it as the user's ad fails with status 404.
        follow(page, link(open(page)));
        waitForTop(host, PostAdPreviewFragment.class);
        Ad gone = new Ad();
        gone.setId(adId);
        ReadUserAdRequest read = new ReadUserAdRequest(gone);
        assertFalse(read.execute(activity));
        assertEquals(404, read.httpStatus);
    }

    /**
     * Robolectric records the last URL passed to the WebView's loadUrl; this returns it.
     */
    private static String shadowUrl(WebView page) {
        return org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl();
    }

    /** Drills down a category or location filter dialog and presses Done. */
    private static void pick(Fragment host, Class<?> dialog, String... names) {
        // The dialog is waited for under its class name as tag.
        android.support.v4.app.DialogFragment d = waitForDialog(host, dialog.getName());
        for (String name : names) {
            ListView list = (ListView) d.getView().findViewById(R.id.list);
            boolean found = false;
            // Matches on adapter-built views, so a row need not be on screen, and stops at the
            // first match; the click is handed that built view with its position rather than a
            // laid-out child, and fail reports the list's text when a name is missing.
            for (int position = 0; position < list.getCount() && !found; position++) {
                if (texts(list.getAdapter().getView(position, null, list)).contains(name + " | ")) {
                    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
                    idle();
                    found = true;
                }
            }
            if (!found) {
                fail("no row '" + name + "' in " + texts(list));
            }
        }
        click(d.getView().findViewById(R.id.done));
    }
}
