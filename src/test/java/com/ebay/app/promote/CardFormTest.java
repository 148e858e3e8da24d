/*
 * Checks when the card form's Done button turns on, starting each test from the form opened on the
 * promote review screen. A test first chooses a card type, which also enables the number field,
 * then types the fields and reads Done's enabled state after each change.
 */
package com.ebay.app.promote;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.PromoteReviewOrderFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

import static com.ebay.app.promote.PromoteTest.cardForm;
import static com.ebay.app.promote.PromoteTest.chooseCard;
import static com.ebay.app.promote.PromoteTest.reviewOrder;
import static com.ebay.app.promote.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The card form of the review screen (PromotePaymentChoiceDialog): Done is offered only for a chosen
 * card type with a holder name, a number valid for that card class, an expiry MM/YYYY not past and a
 * security code of the card's length.
 */
public class CardFormTest extends AppTestCase {

    /**
     * Set afresh by openCardForm before every test; host is the login host in which the form's
     * dialogs are looked up.
     */
    private Fragment host;
    private DialogFragment form;
    private View done;

    @Before
    public void openCardForm() {
        DrawerActivity activity = startDrawer().get();
        PromoteReviewOrderFragment review = reviewOrder(activity);
        host = host(activity, LoginHostFragment.class);
        form = cardForm(review, host);
        done = form.getView().findViewById(R.id.done);
    }

    @Test
    public void doneNeedsACardTypeAndEveryField() {
        assertFalse(form.getView().findViewById(R.id.card_number).isEnabled());
        assertFalse(done.isEnabled());

        chooseCard(form, host, "Visa");
        fill("Alice Example", "4111 1111 1111 1111", "12/2030", "123");
        assertTrue(done.isEnabled());
        type(form.getView(), R.id.card_holders_name, "");
        assertFalse(done.isEnabled());
        type(form.getView(), R.id.card_holders_name, "Alice Example");
        // Two digits are too short a security code for Visa, while three suffice.
        type(form.getView(), R.id.security_code, "12");
        assertFalse(done.isEnabled());
        type(form.getView(), R.id.security_code, "123");
        assertTrue(done.isEnabled());
    }

    @Test
    public void numberAndCodeMustSuitTheChosenCardClass() {
        chooseCard(form, host, "Visa");
        // A 15-digit number in the American Express format is refused while Visa is chosen;
        // switching the type rechecks the number, yet Done stays off until the code has four
        // digits.
        fill("Alice Example", "378282246310005", "12/2030", "123");
        assertFalse(done.isEnabled());

        chooseCard(form, host, "American Express");
        assertFalse(done.isEnabled());
        type(form.getView(), R.id.security_code, "1234");
        assertTrue(done.isEnabled());
    }

    @Test
    public void expiryMustBeMonthAndYearNotPast() {
        chooseCard(form, host, "MasterCard");
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1; %02d pads the month, so month 3 is typed as
        // "03/" followed by the year.
        int month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);
        fill("Alice Example", "5105 1051 0510 5100", String.format("%02d/%d", month, year), "123");
        assertTrue(done.isEnabled());

        // The month before the current one must count as past; month 1 wraps to 12 of the year
        // before.
        type(form.getView(), R.id.expiration_date, month == 1 ? "12/" + (year - 1) : String.format("%02d/%d", month - 1, year));
        assertFalse(done.isEnabled());
        // A month of 13 is refused even with a year far ahead.
        type(form.getView(), R.id.expiration_date, "13/2030");
        assertFalse(done.isEnabled());

        // Two-digit years are taken once the field is left.
        type(form.getView(), R.id.expiration_date, "12/30");
        assertFalse(done.isEnabled());
        View expiry = form.getView().findViewById(R.id.expiration_date);
        // Calling the listener directly stands in for leaving the field; it rewrites 12/30 as
        // 12/2030, after which Done turns on.
        expiry.getOnFocusChangeListener().onFocusChange(expiry, false);
        idle();
        assertEquals("12/2030", texts(expiry).replace(" | ", ""));
        assertTrue(done.isEnabled());
    }

    /**
     * Types the fields in the form's order; callers choose the card type first, since the number
     * field stays disabled until then.
     */
    private void fill(String holder, String number, String expiry, String code) {
        type(form.getView(), R.id.card_holders_name, holder);
        type(form.getView(), R.id.card_number, number);
        type(form.getView(), R.id.expiration_date, expiry);
        type(form.getView(), R.id.security_code, code);
    }
}
