package com.ebay.app.fragments.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ebay.app.R;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.model.alerts.Alert;
import com.ebay.app.model.alerts.AlertDestination;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.CreateUserAlertRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaSearchCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;

/**
 * Builds the dialog for creating a saved search.
 * <p/>
 * The calling Activity or Fragment must implement the SavedSearchCreationListener interface to receive success/failure results.
 */
public class SavedSearchCreationDialog extends BaseDialogFragment implements NetworkCallback,
        LoginDialogFragment.LoginDialogListener, BaseDialogFragment.OnClickListener,
        BaseDialogFragment.OnInflateViewListener, NetworkRetryDialogFragment.NetworkRetryDialogListener {

    /**
     * Used only as the log tag for the create-request trace in saveSearch().
     */
    private static final String TAG = SavedSearchCreationDialog.class.getSimpleName();

    // the tag of the calling fragment which will implement the SavedSearchCreationListener interface
    private String listener;

    private View rootView;
    private EditText searchName;
    private RadioGroup frequencyGroup;
    private View spinner;
    private Button okButton;
    private Button cancelButton;
    private CheckBox sendEmailAlert;
    private String defaultName;
    private String[] frequencyLengths;
    private String searchUrl;

    private KeyListener defaultKeyListener;

    private static final int MINIMUM_SEARCH_NAME_LENGTH = 1;

    private TextWatcher formInputWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            validateForm();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Create a new instance of the dialog box
     *
     * @param defaultName The default name for the saved search
     * @param searchUrl   The search URL being used for the new saved search
     * @param listener    If included, the tag of a fragment to send the result of the request to. This will be done via the
     *                    SavedSearchCreationListener interface.
     */
    public static SavedSearchCreationDialog newInstance(String defaultName, String searchUrl, String listener) {

        // create the arguments. The default search name is included in the bundle
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateView.
        args.putString("defaultName", defaultName);
        args.putString("searchUrl", searchUrl);
        args.putString("listener", listener);

        // set up the dialog box
        SavedSearchCreationDialog dialog = new SavedSearchCreationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no title bar; the layout provides its own header.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // configure the layout
        rootView = inflater.inflate(R.layout.saved_search_creation_dialog, container, false);

        // extract the default name and search url from our arguments
        Bundle args = getArguments();
        defaultName = args.getString("defaultName");
        searchUrl = args.getString("searchUrl");
        listener = args.getString("listener");

        // Get view objects
        spinner = rootView.findViewById(R.id.progressBar);

        // Configure the OK button
        okButton = (Button) rootView.findViewById(R.id.done);
        okButton.setText(R.string.Save);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveSearch();
            }
        });
        // OK stays disabled until validateForm() finds a non-blank name and, when email is on, a
        // checked frequency.
        okButton.setEnabled(false);

        // Configure the cancel button
        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                googleAnalyticsTrackEvent("SaveSearch", "SaveSearch", "SaveSearchCancel",
                        makeStandardLabelValues(Utils.fixSavedSearchURL(searchUrl, null)));

                // hide the keyboard
                InputMethodManager mgr;
                // The keyboard may still be up from editing the name field, so it is hidden before
                // dismissing.
                mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(cancelButton.getWindowToken(), 0);
                dismiss();
            }
        });

        // Configure the search name and default it to the currently controller's search name
        searchName = (EditText) rootView.findViewById(R.id.saved_search_name);
        searchName.setText(defaultName);
        searchName.setSelection(0);
        // The watcher is added after setText(), so the default name itself does not trigger it.
        // validateForm() runs in onResume instead.
        searchName.addTextChangedListener(formInputWatcher);
        // The hint embeds the minimum length that validateForm() enforces.
        searchName.setHint(getString(R.string.SavedSearchNameHint, MINIMUM_SEARCH_NAME_LENGTH));

        // holds the default key listener so we can restore it after clicking the disabled and clickable edit text
        defaultKeyListener = searchName.getKeyListener();

        // Get the layout object for the alert frequency
        frequencyGroup = (RadioGroup) rootView.findViewById(R.id.saved_search_alert_frequency);
        frequencyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                changeFrequency();
                validateForm();
            }
        });

        // Checking the first radio button fires the group listener while sendEmailAlert and the
        // later fields may still be null. validateForm() tolerates this through its null check.
        setupFrequencyLayout(inflater);

        // setup the Send Email Alerts checkbox
        sendEmailAlert = (CheckBox) rootView.findViewById(R.id.send_email_alert);
        // The listener is attached before setChecked(true) below, so a state change there also
        // updates group visibility and the OK button.
        sendEmailAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                    frequencyGroup.clearCheck();
                frequencyGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                validateForm();
            }
        });
        sendEmailAlert.setChecked(true);

        // These are the same category and location defaults as makeStandardLabelValues(), applied
        // here to the page-view dimensions.
        Uri uri = Uri.parse(Utils.fixSavedSearchURL(searchUrl, null));
        String catID = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
        String locID = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);

        // GA
        googleAnalyticsPageView("SaveSearch",
                new GaSearchCustomDimensions(catID, locID, null, null, null, null, null, null));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the tag and dropping the observer keeps callbacks from reaching a paused dialog.
        // onResume re-registers and resumes the same tag.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // resume any previous network operations and observe the tag in case we restart in the middle of the request
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
        // A pending operation under this tag means a request was in flight across a restart, so
        // the controls stay locked.
        if (AppHelper.getInstance().getGeneralNetworkManager().countAllOperationsForTag(getNetworkTag(), null, true) > 0) {
            showSpinner();
        }
        validateForm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If the dialog is being removed before the request was completed, cancel the request.
        if (isRemoving()) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        }
    }


    /**
     * Configure the radio button set for alert frequencies. Add each frequency as a new RadioButton to the frequency group and configure the
     * first item as the default.
     */
    private void setupFrequencyLayout(LayoutInflater inflater) {

        // Retrieve and inflate the layout for each radio button and add it as a child
        String[] frequencyNames = getResources().getStringArray(R.array.AlertFrequencyNames);
        frequencyLengths = getResources().getStringArray(R.array.AlertFrequencyLengths);
        for (int i = 0; i < frequencyNames.length; i++) {
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.saved_search_frequency_layout, frequencyGroup, false);
            rb.setText(frequencyNames[i]);
            // The radio id is the index into frequencyLengths, which changeFrequency() and
            // saveSearch() rely on. AlertFrequencyNames and AlertFrequencyLengths must therefore
            // have the same length and order. An id of -1 is reserved for "nothing checked".
            rb.setId(i);
            frequencyGroup.addView(rb);

            // the first frequency is checked by default
            if (i == 0) {
                rb.setChecked(true);
            }
        }
    }

    /**
     * Change the alert frequency. This requires that the send email alert be disabled as well if the inactive option is chosen.
     */
    private void changeFrequency() {

        // find the selected value. If it is the inactivated value then disable the send email alert checkbox
        int selectedId = frequencyGroup.getCheckedRadioButtonId();
        if (selectedId != -1) {
            // selectedId is the array index assigned in setupFrequencyLayout(), never a layout id.
            String frequency = frequencyLengths[selectedId];
            // A "0" length means no alerts. Unchecking the box runs its listener, which clears the
            // group and hides it. The clear fires this path again with -1, so it stops there.
            if (frequency != null && frequency.equals("0")) {
                sendEmailAlert.setChecked(false);
            }
        }
    }

    /**
     * Validate input fields and determine if the dialog is ready to submit to the server.
     */
    private void validateForm() {

        // verify that the fragment is fully initialized to prevent crashes from the TextWatcher interface. search name will be configured with
        // a default name
        if (searchName != null && sendEmailAlert != null && frequencyGroup != null && okButton != null) {
            // Trimming makes whitespace-only names fail. With a minimum of 1, "  " gives length 0
            // and disables OK, while " a " gives length 1 and passes.
            boolean nameCheck = searchName.getText().toString().trim().length() >= MINIMUM_SEARCH_NAME_LENGTH;

            // If the send email checkbox is on then a frequency must be selected
            boolean frequencyCheck = !sendEmailAlert.isChecked() || (frequencyGroup.getCheckedRadioButtonId() != -1);
            okButton.setEnabled(nameCheck && frequencyCheck);
        }
    }


    /**
     * Submit the new search and email alerts to the server.
     */
    private void saveSearch() {

        // retrieve user input
        String name = searchName.getText().toString();
        boolean sendEmail = sendEmailAlert.isChecked();
        int frequencyIndex = frequencyGroup.getCheckedRadioButtonId();

        // determine the correct frequency to submit. If they opted not to send an alert then the frequency will always be "0"
        String frequency = "0";
        // -1 means no radio is checked. The index is only used when it points into
        // frequencyLengths.
        if (sendEmail && frequencyIndex != -1) {
            frequency = frequencyLengths[frequencyIndex];
        }

        String finalUrl = Utils.fixSavedSearchURL(searchUrl, null);

        // setup the alert object with an email destination for the logged in user
        Alert alert = new Alert();
        alert.alertType = Alert.AlertType.SAVED_SEARCH;
        alert.description = name;
        alert.url = finalUrl;
        alert.destinations = new ArrayList<>();

        AlertDestination destination = new AlertDestination();
        destination.destinationType = AlertDestination.DestinationType.EMAIL;
        // The alert is addressed to whichever user is logged in when Save is pressed.
        destination.destination = UserManager.getInstance().getLoggedInUsername();
        destination.statusType = frequency.equals("0") ? AlertDestination.StatusType.INACTIVE : AlertDestination.StatusType.ACTIVE;
        destination.frequency = frequency;
        alert.destinations.add(destination);

        // request will be sent async and return through the onSuccess or onError callback
        showSpinner();
        Log.i(TAG, "create search: '" + finalUrl + "'");
        googleAnalyticsTrackEvent("SaveSearch", "SaveSearch", "SaveSearchAttempt", makeStandardLabelValues(finalUrl));
        CreateUserAlertRequest request = new CreateUserAlertRequest(alert);
        // The result arrives through onSuccess or onError of this fragment, matched by the network
        // tag.
        request.setTag(getNetworkTag()).sendMessage();
    }

    /**
     * Add the loading spinner and disable controls
     */
    private void showSpinner() {
        // Back and outside touches cannot dismiss the dialog while the request is running.
        setCancelable(false);
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        enableControls(false);
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Force the loading spinner to be removed and reenable controls
     */
    private void hideSpinner() {
        setCancelable(true);
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
        enableControls(true);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Enable or disable the input controls
     */
    private void enableControls(boolean state) {
        searchName.setEnabled(state);
        searchName.setClickable(state);

        // if enabling set the default key listener so input will work. If the control is non-clickable set it to null. this will disable
        // keyboard input from being entered and will also disable trackball presses from launching the keyboard.
        searchName.setKeyListener(state ? defaultKeyListener : null);
        sendEmailAlert.setEnabled(state);
        frequencyGroup.setEnabled(state);
    }

    /**
     * Get the SavedSearchCreationListener object to receive result callbacks from. The callback could be the calling Activity or, if a tag for a
     * fragment was passed in, that fragment.
     */
    private SavedSearchCreationListener getListener() {

        SavedSearchCreationListener l = null;

        // inspect the parent activity to see if it defines a callback for this fragment
        if (getActivity() instanceof SavedSearchCreationListener)
            l = (SavedSearchCreationListener) getActivity();

        // if the activity is not a listener and the caller defined a fragment tag that identifies the fragment that implements the
        // SavedSearchCreationListener interface, use that fragment
        if (listener != null && l == null) {
            // A tag that finds no fragment, or one that does not implement the interface, leaves l
            // null, and the result is then dropped silently.
            Fragment frag = getFragmentManager().findFragmentByTag(listener);
            if (frag instanceof SavedSearchCreationListener)
                l = (SavedSearchCreationListener) frag;
        }

        return l;
    }

    /**
     * Notify the registered observer that a saved search has been created
     */
    private void savedSearchCreated(Alert newAlert) {

        SavedSearchCreationListener l = getListener();
        if (l != null)
            l.onSavedSearchCreated(newAlert);
    }

    /**
     * Notify the registered observer that saved search creation failed
     */
    private void savedSearchFailed(boolean ignoreFavoritesQueue) {
        // The listener is looked up before dismiss() is requested.
        SavedSearchCreationListener l = getListener();
        dismiss();
        if (l != null)
            l.onSavedSearchFailed(ignoreFavoritesQueue);
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Only CreateUserAlertRequest results are handled; other successes under the tag are
        // ignored.
        if (api instanceof CreateUserAlertRequest) {
            onMessageSuccess((CreateUserAlertRequest) api);
        }

    }

    @Override
    public void onError(CommonApiBase<?> api) {
        googleAnalyticsTrackEvent("SaveSearch", "SaveSearch", "SaveSearchFail",
                makeStandardLabelValues(Utils.fixSavedSearchURL(searchUrl, null)));
        // Every error reaching here is assumed to be a ClassifiedsApi; any other type throws
        // ClassCastException.
        ClassifiedsApi<?> capi = (ClassifiedsApi<?>) api;
        hideSpinner();

        // session timeout errors do not count as actual errors. if we are being logged out then display the log-in dialog which will allow
        // the user to retry the saved search request after entering in their info
        if (capi.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            LoginDialogFragment dialog = LoginDialogFragment.newInstance(getString(R.string.SessionTimeoutMessage), false, true, false, capi,
                    null, this.getClass().getName(), "Other");
            dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
            // transient network problems - show a retry dialog
        } else if (capi.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            NetworkRetryDialogFragment dialog = NetworkRetryDialogFragment
                    .newInstance(String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name)), capi, null,
                            this.getClass().getName());
            dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
            // show a normal error dialog
        } else {
            showErrorDialog((ClassifiedsApi<?>) api);
        }
    }

    /**
     * The retry request succeeded, invoke the API call again because we failed with a NetworkFailureError last time
     */
    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        showSpinner();
        // The stored request is reset and resent as is, so edits made to the form since the first
        // attempt are not included.
        retryApi.resetMessage().sendMessage();
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {

    }

    private void onMessageSuccess(CreateUserAlertRequest api) {
        googleAnalyticsTrackEvent("SaveSearch", "SaveSearch", "SaveSearchSuccess",
                makeStandardLabelValues(Utils.fixSavedSearchURL(searchUrl, null)));
        // hide this dialog and show the final message
        dismiss();
        Alert newAlert = api.getResult();
        savedSearchCreated(newAlert);
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment
                .newInstance("savedSearchComplete", getString(R.string.SavedSearchCompleteDialogTitle), getString(R.string.OK),
                        getClass(), R.layout.saved_search_success_layout, getClass(), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), "savedSearch");

    }

    /**
     * Display an error dialog explaining why saving the search failed
     */
    private void showErrorDialog(ClassifiedsApi<?> api) {

        // check if a custom error message was passed in by the server, fallback to the default error message if not
        String dialogName = "errorDialog";
        String message = api.getErrorString();
        // A null or empty server message falls back to the generic communication error.
        if (message == null || message.length() == 0)
            message = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));

        if (api.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            dismiss();
            LoginDialogFragment dialog = LoginDialogFragment.newInstance(getString(R.string.SessionTimeoutMessage), false, true, false, api,
                    null, this.getClass().getName(), "Other");
            dialog.show(getActivity(), getFragmentManager(), LoginDialogFragment.class.getName());
        } else {
            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment
                    .newInstance(dialogName, getString(R.string.Error), message, getString(R.string.OK), getClass(), null);
            dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
        }
    }

    @Override
    public void onInflateView(String dialogName, View view, Bundle callbackObject) {
    }

    /**
     * Handle the user clicking the button of a result dialog. This dismisses the dialog and reports the failure to the listener.
     */
    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // This reports failure with ignoreFavoritesQueue false, unlike a failed login, which
        // passes true.
        savedSearchFailed(false);
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        retryApi.resetMessage().sendMessage();
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        savedSearchFailed(true);
    }

    public interface SavedSearchCreationListener {

        // The saved search was created.
        void onSavedSearchCreated(Alert result);

        // The saved search creation failed.
        void onSavedSearchFailed(boolean ignoreFavoritesQueue);
    }

    /**
     * A missing categoryId or locationId is reported as the root category or location.
     */
    private String makeStandardLabelValues(String url) {
        Uri uri = Uri.parse(url);
        String catID = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
        String locID = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);

        return GoogleAnalyticsWrapper.makeGAStandardLabelValues(catID, locID, null);

    }
}
