/*
 * Drives the contact-the-poster flows end to end against the test server: the reply form opened
 * from an ad's details, its validation rules, a reply the server refuses, a server-supplied reply
 * template, and the call and SMS buttons that first pass a rate-limit request. Each test starts
 * the drawer, opens an ad through Steps.openAd and then acts on the views. Results are checked
 * both in the UI, through dialogs found by tag and started intents, and on the server through
 * Api.replies(). The private helpers open the form, fill fields, pick bottom-bar buttons and
 * register dialer and messaging activities, without which the call and SMS intents would have no
 * receiver.
 */
package com.ebay.app.contact;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ebay.app.AppTestCase;
import com.ebay.app.R;
import com.ebay.app.Screens;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.fragments.AdDetailsFragment;
import com.ebay.app.fragments.ContactPosterFragment;
import com.ebay.app.networking.NetworkManager;
import com.ebay.app.networking.api.RateLimitRequest;
import com.ebay.app.util.AppHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import stubserver.Api;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact the poster: from an ad's details, the reply form, and the call and SMS buttons. */
public class ContactPosterTest extends AppTestCase {

    @Test
    public void replyFromTheDetailsReachesTheServerAndIsConfirmed() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        AdDetailsFragment details = Steps.openAd(activity, "1");
        View form = openForm(activity, details);
        // With an empty form the send button starts disabled; it is enabled only once every
        // required field passes validation.
        assertFalse(form.findViewById(R.id.sendButton).isEnabled());

        fill(form, R.id.name, "Carol");
        fill(form, R.id.email, "carol@example.com");
        fill(form, R.id.message, "Is it still for sale?");
        ((CheckBox) form.findViewById(R.id.send_copy_checkbox)).setChecked(true);
        assertTrue(form.findViewById(R.id.sendButton).isEnabled());
        form.findViewById(R.id.sendButton).performClick();

        // The form fragment is read after the click because the success dialog is added to its
        // fragment manager.
        final Fragment contact = Steps.top(activity);
        Steps.waitUntil(() -> Steps.dialog(contact.getFragmentManager(), "successDialog") != null);
        // Exactly one reply reached the server, and it carries every field entered, including the
        // copy flag.
        List<Store.AdReply> replies = Api.replies();
        assertEquals(1, replies.size());
        Store.AdReply reply = replies.get(0);
        assertEquals("1", reply.adId);
        assertEquals("Carol", reply.name);
        assertEquals("carol@example.com", reply.email);
        assertEquals("Is it still for sale?", reply.message);
        assertTrue(reply.copyMe);
        TextView title = (TextView) Steps.dialog(contact.getFragmentManager(), "successDialog").getDialog().findViewById(R.id.title);
        assertEquals("Your message has been sent.", title.getText().toString());

        // OK closes the form; the next form remembers "send me a copy".
        Steps.click(contact.getFragmentManager(), "successDialog", R.id.dialog_button_positive);
        Steps.idle();
        assertTrue(Steps.top(activity) instanceof AdDetailsFragment);
        // A fresh form opened from the same details must show the checkbox still ticked.
        form = openForm(activity, (AdDetailsFragment) Steps.top(activity));
        assertTrue(((CheckBox) form.findViewById(R.id.send_copy_checkbox)).isChecked());
    }

    @Test
    public void sendNeedsANameAValidEmailAndANonBlankMessage() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        View form = openForm(activity, Steps.openAd(activity, "1"));
        View send = form.findViewById(R.id.sendButton);

        // The name is filled last, so each assertion below isolates a single missing or invalid
        // field.
        fill(form, R.id.email, "carol@example.com");
        fill(form, R.id.message, "Hello");
        assertFalse("name is required by the config", send.isEnabled());
        fill(form, R.id.name, "Carol");
        assertTrue(send.isEnabled());
        // A message of only spaces counts as blank and keeps the button disabled.
        fill(form, R.id.message, "   ");
        assertFalse("a blank message", send.isEnabled());
        fill(form, R.id.message, "Hello");
        // The message is restored first, so only this address, which the form's email check
        // rejects, can disable the button.
        fill(form, R.id.email, "carol@example");
        assertFalse("an invalid email", send.isEnabled());
    }

    @Test
    public void aReplyTheServerRefusesShowsItsMessage() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        View form = openForm(activity, Steps.openAd(activity, "2"));
        fill(form, R.id.name, "Carol");
        fill(form, R.id.email, "carol@example.com");
        fill(form, R.id.message, "Still there?");
        // The ad is deleted on the server after the form is filled but before sending, so the app
        // still offers the form while the server refuses the reply.
        Steps.deleteAdAs("alice@example.com", "alice123", "1001", "2");
        form.findViewById(R.id.sendButton).performClick();

        final Fragment contact = Steps.top(activity);
        Steps.waitUntil(() -> Steps.dialog(contact.getFragmentManager(), "errorDialog") != null);
        TextView message = (TextView) Steps.dialog(contact.getFragmentManager(), "errorDialog").getDialog().findViewById(R.id.message);
        // The error dialog shows the server's own message text, and the next check shows nothing
        // was stored as a reply.
        assertEquals("This ad is no longer available", message.getText().toString());
        assertTrue(Api.replies().isEmpty());
    }

    @Test
    public void anAdWithAReplyTemplateUsesTheServersTemplate() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        // For ad 5 the server supplies a reply template, and the test waits for the form to become
        // visible before checking the template's phone field.
        final View form = openForm(activity, Steps.openAd(activity, "5"));
        Steps.waitUntil(() -> form.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.phone_container).getVisibility());
        assertEquals("Phone", ((TextView) form.findViewById(R.id.phone_label)).getText().toString());

        fill(form, R.id.name, "Carol");
        fill(form, R.id.email, "carol@example.com");
        fill(form, R.id.message, "When are you free?");
        // Every field of the plain form is filled, so the disabled button is due to the template's
        // extra phone field alone.
        assertFalse("the template requires the phone", form.findViewById(R.id.sendButton).isEnabled());
        fill(form, R.id.phone, "415-555-0199");
        form.findViewById(R.id.sendButton).performClick();

        // No dialog is awaited after this send, so the test polls the server's replies instead.
        Steps.waitUntil(() -> Api.replies().size() == 1);
        Store.AdReply reply = Api.replies().get(0);
        assertEquals("5", reply.adId);
        assertEquals("415-555-0199", reply.phone);
        assertEquals("When are you free?", reply.message);
    }

    @Test
    public void callAndSmsStartAfterTheRateLimitAllowsThem() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        // Registered before any tap so that the dial and sendto intents resolve to an activity.
        installDialerAndMessages(activity);
        AdDetailsFragment details = Steps.openAd(activity, "1");
        ShadowActivity shadow = shadowOf(activity);

        // The first tap sends the rate-limit request, and the dial intent is started only after it
        // is answered, hence the wait.
        button(details, R.id.call).performClick();
        Steps.waitUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:415-555-0101", dial.getDataString());

        // Once allowed, SMS goes straight on.
        button(details, R.id.text).performClick();
        // There is no wait before this read, which shows the earlier allowed answer was reused
        // without a new request.
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:415-555-0101", sms.getDataString());
        // The SMS body is prefilled with "Re: " followed by the ad's title.
        assertEquals("Re: Red road bike", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aBlockedDeviceGetsNoCallOrSms() throws Exception {
        DrawerActivity activity = Screens.startDrawerAndAgreeToTerms();
        installDialerAndMessages(activity);
        AdDetailsFragment details = Steps.openAd(activity, "1");
        NetworkManager network = AppHelper.getInstance().getGeneralNetworkManager();
        // The details' requests are answered, so the machine id the server gave is kept.
        Steps.waitUntil(() -> network.countAllOperationsForTag(details.getNetworkTag(), null, true) == 0);
        String machineId = AppHelper.getInstance().getMachineId();
        // A non-empty id is needed so that blocking it on the server affects this device.
        assertFalse(machineId.isEmpty());
        Api.blockMachineId(machineId);

        button(details, R.id.call).performClick();
        Class<?>[] rateLimit = {RateLimitRequest.class};
        // The tap sends exactly one rate-limit request under the details' network tag; it is
        // counted before its answer arrives.
        assertEquals(1, network.countAllOperationsForTag(details.getNetworkTag(), rateLimit, true));
        Steps.waitUntil(() -> network.countAllOperationsForTag(details.getNetworkTag(), rateLimit, true) == 0);
        // The answer is kept: later taps send nothing and start nothing.
        button(details, R.id.text).performClick();
        button(details, R.id.call).performClick();
        assertEquals(0, network.countAllOperationsForTag(details.getNetworkTag(), rateLimit, true));
        // settle lets any late reply land before checking that no dial or SMS activity was
        // started.
        Steps.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Taps "respond" on the details and returns the contact form's view. */
    private static View openForm(DrawerActivity activity, AdDetailsFragment details) throws Exception {
        // The form replaces the details on top of the host's stack; waiting for its view avoids
        // reading a fragment that has not been created yet.
        details.getView().findViewById(R.id.respond).performClick();
        Steps.waitUntil(() -> Steps.top(activity) instanceof ContactPosterFragment && Steps.top(activity).getView() != null);
        View form = Steps.top(activity).getView();
        assertNotNull(form);
        return form;
    }

    /** A button of the details' bottom bar (the attribute rows above also use the id "text"). */
    private static View button(AdDetailsFragment details, int id) {
        // Searching inside the bottom bar first avoids matching an attribute row's view with the
        // same id.
        return details.getView().findViewById(R.id.bottom_bar).findViewById(id);
    }

    private static void fill(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** A phone's dialer and messaging apps, which the call and SMS buttons need. */
    private static void installDialerAndMessages(DrawerActivity activity) {
        // Both activities get a DEFAULT-category filter, since implicit intents started from an
        // activity only match activities that declare that category.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        pm.addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(dialer, dial);
        ComponentName messages = new ComponentName("com.android.messaging", "com.android.messaging.ui.conversation.LaunchConversationActivity");
        pm.addActivityIfNotPresent(messages);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        // The SMS filter also needs the smsto scheme because the sendto intent carries an smsto:
        // URI.
        sendTo.addDataScheme("smsto");
        pm.addIntentFilterForActivity(messages, sendTo);
    }
}
