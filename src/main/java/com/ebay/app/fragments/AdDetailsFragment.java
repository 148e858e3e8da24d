/*
 * Shows an ad's details with a bottom bar of reply, call and text buttons, and turns taps on them
 * into a reply form, a dialer or an SMS composer. The call and text buttons appear only when the
 * ad has a phone number and the device and config allow it. When config enables rate limiting, a
 * tap sends a RateLimitRequest tagged with the ad, and onSuccess/onError record the result on that
 * ad before the dial or SMS starts. The ad's rate-limit status moves from NOT_CHECKED to
 * IN_PROCESS to CHECKED, or back to NOT_CHECKED on error. setupBottomBar relies on the buttons
 * assigned in getBottomBarView.
 */
package com.ebay.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.ShareActionProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.Ad;
import com.ebay.app.model.RateLimitInfo;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.api.RateLimitRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class AdDetailsFragment extends BaseDetailsFragment implements ShareActionProvider.OnShareTargetSelectedListener {

    private ImageButton respondButton;
    private ImageButton callButton;
    private ImageButton textButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view and sets up favoriteButton; this screen always makes
        // favorites visible.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        favoriteButton.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    public void updateContents(Ad ad, boolean isDealerUploadedAd) {
        super.updateContents(ad, isDealerUploadedAd);
    }

    @Override
    protected View getBottomBarView(LayoutInflater inflater) {
        // Inflated without a parent, so the layout root's own layout params are not applied; the
        // base class decides where the bar goes.
        View view = inflater.inflate(R.layout.details_buttons, null);
        respondButton = (ImageButton) view.findViewById(R.id.respond);
        respondButton.setOnClickListener(this);
        callButton = (ImageButton) view.findViewById(R.id.call);
        callButton.setOnClickListener(this);
        textButton = (ImageButton) view.findViewById(R.id.text);
        textButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Rate-limit replies are handled here, and every other API result goes to the base class.
        if (api instanceof RateLimitRequest) {
            onMessageSuccess((RateLimitRequest) api);
        } else {
            super.onSuccess(api);
        }
    }

    @Override
    public void onError(CommonApiBase<?> api) {
        if (api instanceof RateLimitRequest) {
            onError((RateLimitRequest) api);
        } else {
            super.onError(api);
        }
    }

    @Override
    protected void setupBottomBar() {
        // Call and text are hidden first, so an ad without a phone number never shows them. Each
        // one is shown only when both the device check and its config flag pass, while respond is
        // always shown.
        callButton.setVisibility(View.GONE);
        textButton.setVisibility(View.GONE);
        String phoneNumber = currentAd.getPhoneNumber();
        if (!TextUtils.isEmpty(phoneNumber)) {
            if (canMakeCalls() && AppConfig.getInstance().SUPPORTS_CALL_SELLER) {
                callButton.setVisibility(View.VISIBLE);
            }
            if (canSendSMS() && AppConfig.getInstance().SUPPORTS_SMS_SELLER) {
                textButton.setVisibility(View.VISIBLE);
            }
        }
        respondButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates this screen's own menu and does not call super.
        inflater.inflate(R.menu.fancy_ad_details_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Intentionally does not call super
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // The base class handles its own clicks first. Then this dispatches on view id, and ids
        // other than the three bar buttons do nothing here.
        super.onClick(view);

        if (view.getId() == R.id.respond) {
            startReplyEmailFragment();
        } else if(view.getId() == R.id.call){
            callSeller();
        } else if(view.getId() == R.id.text){
            textSeller();
        }
    }

    private String createTelUrl(String number) {
        // Null for a null or empty number; for example "555" becomes "tel:555".
        return TextUtils.isEmpty(number) ? null : "tel:" + number;
    }

    /**
     * Returns whether the device supports making phone calls
     */
    private boolean canMakeCalls() {
        PackageManager pm = getActivity().getPackageManager();
        boolean hasTelephonyFeature = pm
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        TelephonyManager phoneManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        int phoneType = phoneManager.getPhoneType();
        // Names indexed by the TelephonyManager phone-type constant, used only in the log line
        // below.
        String[] mPhoneType = { "None", "GSM", "CDMA", "SIP" };
        boolean hasPhoneFeature = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        // An ACTION_DIAL intent with no data, used only to ask whether any activity can open a
        // dialer.
        final Intent canCall = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> results = pm.queryIntentActivities(canCall, 0);
        boolean hasIntent = (results.size() > 0);

        Log.i(getClass().getSimpleName(), "canMakeCalls: " +
                "hasFeature " + hasTelephonyFeature + " " +
                "hasPhone " + hasPhoneFeature + " " +
                "hasIntent " + hasIntent + " " +
                "phoneType " + mPhoneType[phoneType]);

        // The telephony feature and phone type are only logged. The result is true when a dialer
        // exists or AppHelper's device-features override is on.
        return hasIntent || AppHelper.getInstance().getDeviceFeaturesEnabled();
    }

    /*
     * Create an "smsto:" url
     */
    private String createSMSUrl(String number) {
        // Null for a null or empty number; for example "555" becomes "smsto:555".
        return TextUtils.isEmpty(number) ? null : "smsto:" + number;
    }

    /**
     *  Detect whether the device has the capability to send text messages
     */
    private boolean canSendSMS() {
        PackageManager pm = getActivity().getPackageManager();
        boolean hasTelephonyFeature = pm
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Built from the current ad's number. setupBottomBar calls this only after checking that
        // number is non-empty.
        intent.setData(Uri.parse(createSMSUrl(currentAd.getPhoneNumber())));
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category, which
        // is what startActivity resolves against.
        List<ResolveInfo> results = pm.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasIntent = (results.size() > 0);
        Log.i(getClass().getSimpleName(), "canSendSMS: " +
                "hasFeature " + hasTelephonyFeature + " " +
                "hasIntent " + hasIntent);

        return hasIntent || AppHelper.getInstance().getDeviceFeaturesEnabled();
    }

    private void callSeller() {
        String phoneNumber = currentAd.getPhoneNumber();
        // With rate limiting on, a CHECKED and allowed ad dials at once, and a CHECKED but blocked
        // ad stops here. A NOT_CHECKED ad falls through to checkRateLimit, which sends a request
        // and dials later from onMessageSuccess. An IN_PROCESS ad does nothing, because
        // checkRateLimit sends nothing unless the status is NOT_CHECKED.
        if (AppConfig.getInstance().SUPPORTS_RATE_LIMIT_REQUEST) {
            if (currentAd.getRateLimitStatus() == Ad.RateLimitStatus.CHECKED) {
                if (!currentAd.getRateLimitState()) {
                    return;
                }
                _callSeller(phoneNumber, currentAd);
            }
            checkRateLimit(RateLimitInfo.RateLimitEvent.PHONE_CALL);
        } else {
            _callSeller(phoneNumber, currentAd);
        }
    }

    private void _callSeller(String phoneNumber, Ad ad) {
        // The number may come from the rate-limit reply rather than the ad, so a null or empty
        // value ends the action with no event and no dialer.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }
        // The begin event is recorded before the dialer is started, so it is sent even when no
        // dialer can be launched.
        googleAnalyticsTrackEvent("VIP",
                new GaAdCustomDimensions(ad),
                "VIP",
                "R2SPhoneBegin",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
        try {
            String uri = createTelUrl(phoneNumber);
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            // startActivity throws when no activity handles the intent. The catch turns that into
            // a log line and a toast instead of a crash.
            startActivity(intent);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "unable to start intent ACTION_DIAL");
            Toast.makeText(getActivity(), getString(R.string.NoDialer), Toast.LENGTH_LONG).show();
        }
    }

    private void textSeller() {
        String phoneNumber = currentAd.getPhoneNumber();
        // Same rate-limit gating as callSeller, but it ends in the SMS composer and sends the SMS
        // event.
        if (AppConfig.getInstance().SUPPORTS_RATE_LIMIT_REQUEST) {
            if (currentAd.getRateLimitStatus() == Ad.RateLimitStatus.CHECKED) {
                if (!currentAd.getRateLimitState()) {
                    return;
                }
                _textSeller(phoneNumber, currentAd);
            }
            checkRateLimit(RateLimitInfo.RateLimitEvent.SMS);
        } else {
            _textSeller(phoneNumber, currentAd);
        }
    }

    private void _textSeller(String phoneNumber, Ad ad) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }
        googleAnalyticsTrackEvent("VIP",
                new GaAdCustomDimensions(ad),
                "VIP",
                "R2SSMSBegin",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
        try {
            String uri = createSMSUrl(phoneNumber);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(uri));
            // Prefills the message body, for example "Re: Blue bike" for an ad titled "Blue bike".
            intent.putExtra("sms_body", "Re: " + currentAd.getTitle());
            startActivity(intent);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "unable to start intent ACTION_SENDTO");
            Toast.makeText(getActivity(), getString(R.string.NoSMS), Toast.LENGTH_LONG).show();
        }
    }

    private void checkRateLimit(RateLimitInfo.RateLimitEvent event) {
        if (currentAd.getRateLimitStatus() == Ad.RateLimitStatus.NOT_CHECKED) {
            // The request carries the configured event name, the tapped action, the device's
            // machine id and the ad id.
            RateLimitRequest rateLimitRequest = new RateLimitRequest(AppConfig.getInstance().PHONE_VIEWED_EVENT,
                    event, AppHelper.getInstance().getMachineId(), currentAd.getId());
            // Marking the ad IN_PROCESS and not allowed before sending means repeated taps send no
            // second request while this one is pending.
            currentAd.setRateLimitStatus(Ad.RateLimitStatus.IN_PROCESS);
            currentAd.setRateLimitState(false);
            // The ad is attached as the callback object, so the reply updates that ad even if
            // currentAd changes before it arrives.
            rateLimitRequest.setCallbackObject(currentAd).setTag(getNetworkTag()).sendMessage();
        }
    }

    private void onMessageSuccess(RateLimitRequest api) {
        // get ad reference
        Ad ad = (Ad) api.callbackObject;
        // A null result is replaced by a default RateLimitInfo, so its isAllowed() decides the
        // outcome as for any reply.
        RateLimitInfo rateInfo = api.getResult();
        if (rateInfo == null) {
            Log.e(getClass().getSimpleName(),
                    "no RateLimitInfo returned; assume BLOCKED");
            rateInfo = new RateLimitInfo();
        } else {
            Log.d(getClass().getSimpleName(), "action '" + rateInfo.action + "' message '"
                    + (rateInfo.message != null ? rateInfo.message : "unknown") + "'");
        }
        ad.setRateLimitStatus(Ad.RateLimitStatus.CHECKED);
        // The ad is marked CHECKED either way, so later taps use the stored allowed flag and send
        // no new request.
        ad.setRateLimitState(rateInfo.isAllowed());
        if (rateInfo.isAllowed()) {
            switch (api.getEvent()) {
                case PHONE_CALL:
                    // The number from the reply replaces the ad's number before the dial, and
                    // later CHECKED taps use it.
                    ad.setPhoneNumber(rateInfo.value);
                    _callSeller(rateInfo.value, ad);
                    break;
                case SMS:
                    ad.setPhoneNumber(rateInfo.value);
                    _textSeller(rateInfo.value, ad);
                    break;
                default:
                    break;
            }
        } else {
            Log.d(getClass().getSimpleName(), "checkRateLimit: action = " +
                    api.getEvent().toString() + " = '" +
                    (rateInfo.action != null
                            ? rateInfo.action
                            : "unknown") + "'");
        }

    }

    private void onError(RateLimitRequest api) {
        Ad ad = (Ad) api.callbackObject;
        // Back to NOT_CHECKED, so the next tap sends a fresh request; the allowed flag stays false
        // as set in checkRateLimit.
        ad.setRateLimitStatus(Ad.RateLimitStatus.NOT_CHECKED);
    }



    // *****************************************************************************************
    //  Contact poster section
    //
    // *****************************************************************************************

    private void startReplyEmailFragment() {
        // Records the email-reply start, with the send-copy label appended, plus a page view,
        // before the reply form opens.
        googleAnalyticsTrackEvent("VIP",
                new GaAdCustomDimensions(currentAd),
                "VIP",
                "R2SEmailBegin",
                ContactPosterFragment.appendSendCopyLabel(getActivity(),
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd)));
        googleAnalyticsPageView("R2SEmail",
                new GaAdCustomDimensions(currentAd));
        BaseFragment frag = new ContactPosterFragment();
        Bundle bundle = new Bundle();
        // The bundle keys are literal strings, including the two query-style ones, so any rename
        // must match where they are read.
        bundle.putString("ID", currentAd.getId());
        bundle.putString("?locationId=", currentAd.getLocationId());
        bundle.putString("?categoryId=", currentAd.getCategoryId());
        if (AppConfig.getInstance().SUPPORTS_REPLY_TEMPLATE) {
            // The reply template name is passed only when config supports reply templates.
            bundle.putString("ReplyTemplate", currentAd.getReplyTemplateName());
        }
        boolean isRequired = isNamePhoneRequired();
        bundle.putBoolean("namePhoneRequired", isRequired);
        frag.setArguments(bundle);
        pushToStack(frag);
    }

    /**
     * Returns whether we should show name/phone fields for this ad based on several cascading rules.  This method
     * first checks whether the ad is posted in a category where the toggle is enabled.  Then, it checks if the
     * ad is a dealer ad.  Finally, it checks if the ad has an external ad reference id set.
     *
     * @return true if the fields are shown, false otherwise
     */
    private boolean isNamePhoneRequired() {
        // With the config switch off, the fields are never required, whatever the ad.
        if (!AppConfig.getInstance().REQUIRE_NAME_PHONE_IN_DEALER_AD_REPLY) {
            return false;
        }
        boolean inNamePhoneCategory = AppConfig.getInstance().namePhoneCategories.contains(currentAd.getCategoryId());

        boolean isDealer = false;
        if (inNamePhoneCategory) {
            Hashtable<String, String> nameAttrs = currentAd.getAttributesNames();
            Hashtable<String, String> contentAttrs = currentAd.getAttributesContent();
            String attr = AppConfig.getInstance().listingTypeAttribute;
            String value = AppConfig.getInstance().listingTypeDealer;
            // A quick check that some attribute is named as the listing type before scanning keys.
            if(nameAttrs.containsValue(attr)) {
                // only the first attribute carrying the listing type is checked
                for(String key : currentAd.getAttributes().keySet()) {
                    // For the first key whose name matches the listing-type attribute, the ad
                    // counts as a dealer ad only if that key's content equals the configured
                    // dealer value. The loop stops at that key whether or not it matched.
                    if(attr.equals(nameAttrs.get(key))) {
                        String rhs = contentAttrs.get(key);
                        if(value.equals(rhs)) {
                            isDealer = true;
                        }
                        break;
                    }
                }
            }
        }
        // A null or empty external reference id fails. Because this also requires the category and
        // dealer checks, the return value equals hasExternalRef.
        boolean hasExternalRef = inNamePhoneCategory && isDealer && currentAd.getExternalReferenceId() != null &&
            !"".equals(currentAd.getExternalReferenceId());
        return inNamePhoneCategory && isDealer && hasExternalRef;
    }

    private Intent getDefaultShareIntent() {
        // With no ad loaded there is nothing to share, so the caller gets null.
        if (currentAd == null) {
            return null;
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The subject is the localized template filled with the brand name and then the ad
            // title.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.EmailSubjectTitle), getString(R.string.brand_name), currentAd.getTitle()));
            shareIntent.putExtra(Intent.EXTRA_TEXT, generateShareBody());
            // Carries the analytics label values with the share, under a literal key.
            shareIntent.putExtra("STANDARD_LABEL_KEY", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
            return shareIntent;
        }
    }
}
