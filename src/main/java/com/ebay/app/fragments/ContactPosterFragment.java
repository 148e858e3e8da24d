package com.ebay.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.ReplyMetadata;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetReplyTemplateRequest;
import com.ebay.app.networking.api.ReplyToAdConversationRequest;
import com.ebay.app.networking.api.ReplyToAdRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.widgets.FeedbackLoopView;

import java.util.Hashtable;

/*
    ContactPosterFragment handles contacting the ad poster.
 */
public class ContactPosterFragment extends BaseFragment implements NetworkCallback,
                                                                   BaseDialogFragment.OnClickListener,
                                                                   BaseDialogFragment.OnInflateViewListener {
    private static final String TAG = ContactPosterFragment.class.getSimpleName();

    private EditText emailText,
                     messageText,
                     nameText,
                     phoneText;

    private Button sendButton,
                   prevButton;

    private View rootView;
    private CheckBox sendCopyCheckbox;

    private String adId;
    private String catId;
    private String locId;

    private boolean useReplyTemplate;

    private String replyTemplate;
    /**
     * Static, so a template fetched once is reused by every later instance of this fragment for
     * the life of the process. Entries are not copied: applyReplyTemplate and contactPoster set
     * stringValue on the cached ReplyMetadata objects themselves.
     */
    private static Hashtable<String, Hashtable<String, ReplyMetadata>> templateCache = new Hashtable<String, Hashtable<String, ReplyMetadata>>();

    /**
     * Stays null until a template is applied. The watcher keeps the send button disabled while it
     * is null, and contactPoster relies on that.
     */
    private Hashtable<String, ReplyMetadata> templateData;

    /**
     * Used only by the default form. In template mode the required flags come from templateData
     * instead.
     */
    private boolean namePhoneRequired, replyNameRequired;

    /**
     * Reset in onCreateView and set only in onSuccess. It decides whether leaving the screen is
     * tracked as a cancel.
     */
    private boolean replyEmailSucceeded;

    /**
     * One watcher is shared by all four fields. Any edit in any field recomputes the send button
     * state from scratch.
     */
    private TextWatcher editTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            boolean enable = true;
            String emailStr = emailText.getText().toString();
            if (emailStr != null) {
                emailStr = emailStr.trim();
            }

            // Template mode checks only the fields the template marks as required. Email is
            // validated only when required here, while the default form always validates it.
            if (useReplyTemplate) {
                // The template is still being fetched, or was never applied, so sending stays
                // blocked.
                if (templateData == null) {
                    enable = false;
                } else {
                    ReplyMetadata name = templateData.get("username");
                    ReplyMetadata email = templateData.get("reply-from-email");
                    ReplyMetadata message = templateData.get("reply-message");
                    ReplyMetadata phone = templateData.get("phone");

                    // Plain assignment works only because this is the first check and enable is
                    // still true. Keep it first, or switch it to &= if checks are reordered.
                    if (name != null && name.required) {
                        enable = nameText.getText().length() > 0;
                    }
                    if (email != null && email.required) {
                        enable &= Utils.isValidEmailAddress(emailStr);
                    }
                    if (message != null && message.required) {
                        // The message is trimmed, so whitespace alone does not count. Name and
                        // phone only need a non-zero length.
                        enable &= messageText.getText().toString().trim().length() > 0;
                    }
                    if (phone != null && phone.required) {
                        enable &= phoneText.getText().length() > 0;
                    }
                }
            } else {
               boolean name, phone;

               // replyNameRequired is already true whenever the phone is required, so a required
               // phone always brings a required name with it.
               name = !replyNameRequired || (nameText.getText().length() > 0);
               phone = !namePhoneRequired || (phoneText.getText().length() > 0);
               // The default form always needs a non-blank message and a valid email, whatever the
               // hints show.
               enable = messageText.getText().length() > 0
                        && messageText.getText().toString().trim().length() > 0
                        && name && phone
                        && Utils.isValidEmailAddress(emailStr);
            }

            // Set the enabled state of the send button to true if we have entered text
            if (enable) {
                // Enabled and clickable are always changed together.
                sendButton.setEnabled(true);
                sendButton.setClickable(true);
            } else {
                sendButton.setClickable(false);
                sendButton.setEnabled(false);
            }
        }
    };

    /**
     * Casts to Button, so this listener must only be attached to Button views.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;
            int id = button.getId();
            if (id == R.id.cancel) {
                getActivity().onBackPressed();
                return;
            } else if (id == R.id.sendButton)
                contactPoster();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.reply_ad, container, false);

        Bundle params = getArguments();
        // Argument keys are literal strings, including the "?categoryId=" and "?locationId="
        // forms, and callers must use exactly these. getArguments() must not be null here.
        adId = params.getString("ID");
        catId = params.getString("?categoryId=");
        locId = params.getString("?locationId=");
        replyTemplate = params.getString("ReplyTemplate");

        sendButton = (Button) rootView.findViewById(R.id.sendButton);
        prevButton = (Button) rootView.findViewById(R.id.previousButton);
        emailText = (EditText) rootView.findViewById(R.id.email);
        nameText = (EditText) rootView.findViewById(R.id.name);
        messageText = (EditText) rootView.findViewById(R.id.message);
        phoneText = (EditText) rootView.findViewById(R.id.phone);
        sendButton.setOnClickListener(buttonClickListener);
        // Starts disabled. Only the watcher enables it, and it runs on every text change,
        // including the programmatic prefill of the email.
        sendButton.setEnabled(false);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        emailText.addTextChangedListener(editTextWatcher);
        nameText.addTextChangedListener(editTextWatcher);
        messageText.addTextChangedListener(editTextWatcher);
        phoneText.addTextChangedListener(editTextWatcher);

        // Reset per view, so a fresh form tracks a cancel again until a send succeeds.
        replyEmailSucceeded = false;

        // An empty template name is treated the same as no template.
        useReplyTemplate = (replyTemplate != null && replyTemplate.length() != 0);
        if (useReplyTemplate) {
            // Display the email contact form on the basis of the ReplyTemplate data returned from the back end
            // First, hide the form
            rootView.setVisibility(View.GONE);

            // Check to see if we have retrieved this template already
            Hashtable<String, ReplyMetadata> newTemplateData = templateCache.get(replyTemplate);

            // On a cache hit the form is built synchronously and no spinner is shown.
            if (newTemplateData != null) {
                         applyReplyTemplate(newTemplateData);
            } else {
                // Show spinner while we retrieve the new template
                showBlockingProgressBar();

                // The template arrives in onSuccess or onError under this fragment's network tag.
                // On failure a built-in fallback template is used.
                GetReplyTemplateRequest request = new GetReplyTemplateRequest(replyTemplate);
                request.setTag(getNetworkTag()).sendMessage();
            }
        } else {
            // No reply template is given so we are showing the default email contact form
            namePhoneRequired = params.getBoolean("namePhoneRequired");

            // If the config is set to require it or the phone # is required then name is required
            replyNameRequired = AppConfig.getInstance().REPLY_NAME_REQUIRED || namePhoneRequired;

            // Set form fields to be required or optional
            nameText.setHintTextColor(getResources().getColor((replyNameRequired) ? R.color.red : R.color.default_text_hint));
            // The hint shows Required or Optional to match the validation the watcher applies.
            nameText.setHint((replyNameRequired) ? R.string.Required : R.string.Optional);

            // The phone field is shown only when it is required. Otherwise it stays hidden and
            // empty, so it passes the watcher check.
            rootView.findViewById(R.id.phone_container).setVisibility(namePhoneRequired ? View.VISIBLE : View.GONE);
            phoneText.setHintTextColor(getResources().getColor((namePhoneRequired) ? R.color.red : R.color.default_text_hint));
            phoneText.setHint((namePhoneRequired) ? R.string.Required : R.string.Optional);

            // If a user is logged in default the email field using the logged in username's value
            setEmailFromUserManager();
        }

        View sendCopyContainer = rootView.findViewById(R.id.send_copy_container);
        sendCopyCheckbox = (CheckBox) rootView.findViewById(R.id.send_copy_checkbox);

        // The checkbox state is persisted under "SendCopyToMe". appendSendCopyLabel reads the same
        // key, so tracking labels follow the checkbox.
        if (AppConfig.getInstance().SUPPORTS_SEND_COPY_TO_ME) {
            sendCopyContainer.setVisibility(View.VISIBLE);

            // get the stored state of the checkbox & set it appropriately
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean sendCopy = sharedPrefs.getBoolean("SendCopyToMe", false);
            sendCopyCheckbox.setChecked(sendCopy);

            // save the state of the checkbox when user checks/unchecks it
            sendCopyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // commit() writes synchronously, so the value is stored before any following
                    // tracking call reads it.
                    prefs.edit().putBoolean("SendCopyToMe", isChecked).commit();
                }
            });
        } else {
            // When the feature is off, the box is forced unchecked so ReplyToAdRequest is never
            // asked to send a copy.
            sendCopyContainer.setVisibility(View.GONE);

            // ensure checkbox value is not set
            sendCopyCheckbox.setChecked(false);
        }

        return rootView;
    }

    /**
     * Call this method from any location where a "press" of the contact poster 'back' button can happen, to
     * make sure tracking is fired when contact poster is cancelled/abandoned.
     */
    public void conditionallySendR2SEmailCancelEvent() {
        // Fires only if no send has succeeded since the view was created. After a success, leaving
        // the screen is not tracked as a cancel.
        if (!replyEmailSucceeded) {
            this.googleAnalyticsTrackEvent("R2SEmail", "R2SEmail",
                    "R2SEmailCancel", appendSendCopyLabel(getActivity(), GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, adId)));
        }
    }

    /**
     * If the send copy flag is supported & set to true, append "copytosender=true" to whatever is passed in or
     * append "copytosender=false" if we support it but the flag is set to false.
     *
     * Appends flag data to the end of the given string in the form current-label;copytosender=true;
     *
     * If the "Send Copy to Me" option is not supported by the app, just return the given label.
     */
    public static String appendSendCopyLabel(Context context, String label) {
        // Example: label "a=1" with the preference true gives "a=1;copytosender=true;". A null
        // label with the preference false gives "copytosender=false;". With the feature off, the
        // label is returned unchanged, null included.
        if (AppConfig.getInstance().SUPPORTS_SEND_COPY_TO_ME) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sendCopy = sharedPrefs.getBoolean("SendCopyToMe", false);

            label = (label == null ? "" : label);

            // if label is not empty, make sure there is a ; at the end
            if (!label.isEmpty() && !label.endsWith(";")) {
                label = label + ";";
            }

            // now add the copy to sender info
            label = label + "copytosender=" + (sendCopy ? "true" : "false") + ";";
        }

        return label;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered only while the fragment is resumed and is removed again in
        // onPause.
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
        // Requests are paused here, not cancelled. Cancelling happens only in onDestroy.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());

        // The keyboard may be up. Make sure it's not visible when the user returns to the activity.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(nameText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(phoneText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
    }

    /**
     * Prefills the email field using user manager's username.
     */
    private void setEmailFromUserManager() {
        // If a user is logged in, prefill the email field.
        UserManager um = UserManager.getInstance();
        // setText fires the watcher, so the send button state updates right after the prefill.
        if (um.isLoggedIn()) {
            String email = um.getLoggedInUsername();
            if (email.length() > 0) {
                emailText.setText(email);
            }
        }
    }
    /*
        Contact Poster/Email Seller
    */
    private void contactPoster() {
        // An attempt is tracked on every tap, before any validation or sending.
        googleAnalyticsTrackEvent("R2SEmail", "R2SEmail",
                "R2SEmailAttempt", appendSendCopyLabel(getActivity(), GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, adId)));

        String email = emailText.getText().toString();
        String message = messageText.getText().toString();
        String name = nameText.getText().toString();
        String phone = phoneText.getText().toString();

        // Hide soft keyboard if in view.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(nameText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(phoneText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Show spinner while we send email.
        showBlockingProgressBar();

        // In template mode, templateData is non-null here because the send button stays disabled
        // until a template has been applied.
        ClassifiedsApi<?> request;
        if (useReplyTemplate) {
            ReplyMetadata nameValue = templateData.get("username");
            ReplyMetadata emailValue = templateData.get("reply-from-email");
            ReplyMetadata messageValue = templateData.get("reply-message");
            ReplyMetadata phoneValue = templateData.get("phone");

            // Update our data using entered values
            if (nameValue != null) nameValue.stringValue = name;
            // Entered values are written into the template metadata, which is what the request
            // serialises. Keys the template lacks are simply not sent.
            if (emailValue != null) emailValue.stringValue = email;
            if (messageValue != null) messageValue.stringValue = message;
            if (phoneValue != null) phoneValue.stringValue = phone;

            // Template requests never receive the send-copy checkbox state.
            if (AppConfig.getInstance().USE_REPLY_TO_AD_CONVERSATION) {
                request = new ReplyToAdConversationRequest(adId, templateData);
            } else {
                request = new ReplyToAdRequest(adId, templateData);
            }
        } else {
            // No reply template is used so we are using the default email form
            if (namePhoneRequired) {
                // Append the name/phone to message body
                Resources r = getResources();
                // Example: message "Hi", name "A", phone "123" becomes "Hi\n<Name>:
                // A\n<PhoneNumber>: 123", using the localised labels.
                message = message + "\n" + r.getString(R.string.Name) + ": " + name + "\n" + r.getString(R.string.PhoneNumber) + ": " + phone;
            }

            if (AppConfig.getInstance().USE_REPLY_TO_AD_CONVERSATION) {
                // The conversation request has no send-copy parameter. Only ReplyToAdRequest
                // receives the checkbox state.
                request = new ReplyToAdConversationRequest(adId, email, name, message);
            } else {
                request = new ReplyToAdRequest(adId, email, name, message, sendCopyCheckbox.isChecked());
            }
        }

        request.setTag(getNetworkTag()).sendMessage();
    }

    @Override
    public void onSuccess(CommonApiBase<?> r) {
        if (r instanceof GetReplyTemplateRequest) {
            // The request was for the reply template
            GetReplyTemplateRequest request = (GetReplyTemplateRequest) r;
            // Unchecked cast. GetReplyTemplateRequest must return a map of field key to
            // ReplyMetadata.
            Hashtable<String, ReplyMetadata> newTemplateData = request.getResult();

            // Save our template and use it the next time we are asked to use this template
            templateCache.put(replyTemplate, newTemplateData);

            applyReplyTemplate(newTemplateData);

            hideBlockingProgressBar();
        } else {
            String message = null;

            if (r instanceof ReplyToAdRequest) {
                ReplyToAdRequest replyToAdRequest = (ReplyToAdRequest) r;
                message = replyToAdRequest.getResult();
            } else if (r instanceof ReplyToAdConversationRequest) {
                ReplyToAdConversationRequest replyToAdConversationRequest = (ReplyToAdConversationRequest) r;
                message = replyToAdConversationRequest.getResult();
            }

            // An empty or missing server message falls back to the generic sent text.
            if (message == null || message.length() == 0) {
                message = getString(R.string.MessageSent);
            }

            hideBlockingProgressBar();
            googleAnalyticsTrackEvent("R2SEmail", "R2SEmail",
                    "R2SEmailSuccess", appendSendCopyLabel(getActivity(), GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, adId)));
            // Set before the dialog shows, so leaving through the dialog is not tracked as a
            // cancel.
            replyEmailSucceeded = true;
            showSuccessDialog(message);
        }
    }

    /*
        Apply a reply template to the Email Poster screen.  Template data is stored as metadata describing
        the text field (label, required flag) coupled to the data mappings used to actually send the email
        on completion
     */
    private void applyReplyTemplate(Hashtable<String, ReplyMetadata> newTemplateData) {
        // Apply the data to the templateData member
        templateData = newTemplateData;

        // Automatically fill in the ad id if the template asks for it
        ReplyMetadata adid = templateData.get("ad-id");
        // The ad id is filled in automatically. It has no input field.
        if (adid != null) {
            adid.stringValue = adId;
        }

        // Now go through the fields to add
        ReplyMetadata name = templateData.get("username");
        ReplyMetadata email = templateData.get("reply-from-email");
        ReplyMetadata message = templateData.get("reply-message");
        ReplyMetadata phone = templateData.get("phone");

        // Apply data to each of the fields
        ViewGroup nameContainer = (ViewGroup) rootView.findViewById(R.id.name_container);
        TextView nameViewLabel = (TextView) rootView.findViewById(R.id.name_label);
        setFieldFromMetadata(name, nameContainer, nameViewLabel, nameText);

        ViewGroup emailContainer = (ViewGroup) rootView.findViewById(R.id.email_container);
        TextView emailViewLabel = (TextView) rootView.findViewById(R.id.email_label);
        setFieldFromMetadata(email, emailContainer, emailViewLabel, emailText);

        ViewGroup messageContainer = (ViewGroup) rootView.findViewById(R.id.message_container);
        TextView messageViewLabel = (TextView) rootView.findViewById(R.id.message_label);
        setFieldFromMetadata(message, messageContainer, messageViewLabel, messageText);

        ViewGroup phoneContainer = (ViewGroup) rootView.findViewById(R.id.phone_container);
        TextView phoneViewLabel = (TextView) rootView.findViewById(R.id.phone_label);
        setFieldFromMetadata(phone, phoneContainer, phoneViewLabel, phoneText);

        // If a user is logged in, prefill the email field.
        setEmailFromUserManager();

        // Show the form with all necessary information obtained either from the back end or replaced with defaults
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * A present field is shown with a Required or Optional hint. Its label is replaced only by a
     * non-empty displayString, otherwise the layout's label stays. A missing field hides its whole
     * container.
     */
    private void setFieldFromMetadata(ReplyMetadata field, ViewGroup container, TextView viewLabel, EditText viewText) {
        if (field != null) {
            container.setVisibility(View.VISIBLE);
            boolean required = field.required;
            viewText.setVisibility(View.VISIBLE);
            viewText.setHintTextColor(getResources().getColor((required) ? R.color.red : R.color.default_text_hint));
            viewText.setHint((required) ? R.string.Required : R.string.Optional);

            String label = field.displayString;
            if (label != null && !"".equals(label)) {
                viewLabel.setText(label);
            }
        } else {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * The fallback template has no "phone" key, so the phone field is hidden and no phone value is
     * sent.
     */
    private void showDefaultFields() {
        // We've failed to retrieve the template from the back end so use default values
        Hashtable<String, ReplyMetadata> newTemplateData = new Hashtable<String, ReplyMetadata>();

        Resources r = getResources();
        ReplyMetadata rMetaData = new ReplyMetadata("Ad ID", "LONG", "required");
        newTemplateData.put("ad-id", rMetaData);
           rMetaData = new ReplyMetadata(r.getString(R.string.yourNameRequired), "STRING", "required");
        newTemplateData.put("username", rMetaData);
           rMetaData = new ReplyMetadata(r.getString(R.string.emailRequired), "STRING", "required");
        newTemplateData.put("reply-from-email", rMetaData);
           rMetaData = new ReplyMetadata(r.getString(R.string.YourMessageToAdPoster), "STRING", "required");
        newTemplateData.put("reply-message", rMetaData);

        applyReplyTemplate(newTemplateData);
    }

    private void showSuccessDialog(String message) {
        String tag = "successDialog";
        StyledGeneralDialogFragment dialog = null;
        // The feedback layout variant carries callbackData, which onInflateView reads back to pass
        // tracking data to the feedback view.
        if (FeedbackLoopView.Helper.shouldShow(getActivity())) {
            Bundle callbackData = new Bundle();
            callbackData.putString("action", "ContactPosterSuccessMailSurvey");
            callbackData.putString("category", "R2SEmail");

            dialog = StyledGeneralDialogFragment.newInstance(tag,
                    message, null, getResources().getString(R.string.OK),
                    getClass(), null, null, null, null, false, null, R.layout.feedback_loop_dialog, getClass(), null, callbackData);
        } else {
            dialog = StyledGeneralDialogFragment.newInstance(tag,
                    message, null, getResources().getString(R.string.OK), getClass());
        }

        dialog.hideAndShow(getActivity(), getFragmentManager(), tag);
    }

    @Override
    public void onError(CommonApiBase<?> r) {
        // A failed template fetch shows the fallback form instead of an error dialog.
        if (r instanceof GetReplyTemplateRequest) {
            hideBlockingProgressBar();
            showDefaultFields();
        } else {
            // Interrupted requests only clear the spinner. No failure is tracked and no dialog is
            // shown.
            if (r.isInterrupted()) {
                if (isBlockingProgressBarVisible()) {
                    hideBlockingProgressBar();
                }
            } else {
                // Every non-template request sent here is a ClassifiedsApi, so this cast holds for
                // the reply requests.
                ClassifiedsApi<?> capi = (ClassifiedsApi<?>) r;

                String message = r.getErrorString();
                hideBlockingProgressBar();
                googleAnalyticsTrackEvent("R2SEmail", "R2SEmail",
                        "R2SEmailFail", appendSendCopyLabel(getActivity(), GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, adId)));

                // Network failures offer a retry instead of an error dialog. The failure event has
                // already been tracked either way.
                if (capi.getErrorCode() == ApiErrorCode.NetworkFailureError) {
                    startNetworkRetryDialog(capi);
                } else {
                    if (message == null || message.length() == 0) {
                        // Used when the server gives no error text. The brand name fills the
                        // format placeholder.
                        message = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
                    }

                    String tag = "errorDialog";
                    StyledGeneralDialogFragment dlg = StyledGeneralDialogFragment.newInstance(tag,
                            getString(R.string.Error), message, getString(R.string.OK), null);
                    dlg.hideAndShow(getActivity(), getFragmentManager(), tag);
                }
            }
        }
    }

    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // The same request object is reset and sent again, with the spinner shown until its result
        // arrives.
        if(retryApi != null) {
            showBlockingProgressBar();
            retryApi.resetMessage().sendMessage();
        } else {
            Log.e(TAG, "onNetworkRetrySuccess: no retry API available");
        }
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        hideBlockingProgressBar();
    }

    /*
        BaseDialogFragment listener
    */
    @Override
    public void onClick(String tag, int which, Bundle callbackObject) {
        // Only OK on the success dialog closes the screen. Clicks from the error dialog are
        // ignored.
        if (tag.equals("successDialog")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Dismiss the reply layout after successful message has been sent.
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onInflateView(String tag, View inflatedView, Bundle callbackObject) {
        // we only handle one dialog that needs data inserted into it
        if (tag.equals("successDialog")) {
            FeedbackLoopView feedbackView = (FeedbackLoopView) inflatedView.findViewById(R.id.feedback_loop_view);

            // let the view know the data required for feedback tracking
            String gaAction = callbackObject.getString("action");
            String gaCategory = callbackObject.getString("category");
            // action and category come from the callbackData built in showSuccessDialog.
            feedbackView.setGAData(gaAction, gaCategory, catId, locId, adId);
        }
    }
}
