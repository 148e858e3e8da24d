/*
 * Shows a login form, sends a UserAuthenticationRequest tagged with this fragment's network tag,
 * and on success records the credentials and result in UserManager. If updateCounts is set and no
 * user was logged in before, success starts a chain of requests: user ads, then the watchlist if
 * the server supports it, then saved searches if supported. Each success handler updates the user
 * profile and starts the next step until finishLogin dismisses the dialog and notifies the
 * listener. Results arrive through onSuccess and onError, which branch on the request type.
 * onResume and onPause attach and detach this fragment as the observer of its tag, and onDestroy
 * cancels pending requests when the dialog is being removed.
 */
package com.ebay.app.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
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
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.model.UserAuthentication;
import com.ebay.app.model.alerts.AlertList;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetUserAdsRequest;
import com.ebay.app.networking.api.GetUserWatchlistRequest;
import com.ebay.app.networking.api.ReadUserAlertsRequest;
import com.ebay.app.networking.api.UserAuthenticationRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

/**
 * Acts as its own click handler for the two buttons, its own network callback for every request in
 * the login chain, and the text watcher on the password field that decides whether login is
 * allowed.
 */
public class LoginDialogFragment extends BaseDialogFragment implements View.OnClickListener, NetworkCallback, TextWatcher {
    /**
     * Interface that must be implemented by the caller in order to handle the response of this dialog.
     */
    public interface LoginDialogListener {
        /**
         * Called when a successful login has occurred.
         * 
         * @param retryApi the API that should be retried as a result of the login
         * @param callbackObject any callback object that was passed in to the dialog
         */
        void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject);
        
        /**
         * Called when a login has been canceled.
         * 
         * @param callbackObject any callback object that was passed in to the dialog
         */
        void onLoginFailure(Bundle callbackObject);
    }
    
    /**
     * Static, so it is set by newInstance rather than stored in the arguments Bundle, and a later
     * newInstance call replaces it for all instances; finishLogin hands it unchanged to
     * onLoginSuccess.
     */
    private static ClassifiedsApi<?> retryApi;
    
    private View rootView;
    private View spinner; 
    private Button cancelButton;
    private Button loginButton;
    private TextView errorMessage;
    private EditText username;
    private EditText password;
    private CheckBox rememberMe;

    private Bundle callbackObject;
    private boolean updateCounts;
    private boolean showRememberMe;
    private boolean editUsername;
    private String message;
    private String listener;

    private String screenName;

    /**
     * Captured from the password field in onCreateView; enableControls reinstalls it to allow
     * typing again after setting a null key listener to block input, for both username and
     * password.
     */
    private KeyListener defaultKeyListener;

    /**
     * Copy of the password taken when the request is sent, because the field is cleared straight
     * afterwards; the auth success handler passes it to UserManager.loginUser.
     */
    private String sentPassword;

    /**
     * Create a new instance of a LoginDialogFragment using passed in parameters.
     * 
     * @param message a message to show on the dialog
     * @param editUsername whether or not to show the username for editing; if not then default username will be shown
     * @param showRememberMe whether or not to show the remember-me checkbox
     * @param updateCounts whether or not to update the user counts after a login (check watchlist, saved searches,
     *            etc.)
     * @param retryApi the API that should be retried after login
     * @param callbackObject optional bundle of data to return to the caller
     * @param listener the name/tag of the class that is to be notified to the success of the login operation
     * @param screenName name of the screen from which the dialog is being presented
     * @return returns a new instance of the dialog fragment
     */
    public static LoginDialogFragment newInstance(String message, boolean editUsername, boolean showRememberMe,
            boolean updateCounts, ClassifiedsApi<?> retryApi, Bundle callbackObject, String listener, String screenName) {
        LoginDialogFragment dialog = new LoginDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("editUsername", editUsername);
        args.putBoolean("showRememberMe", showRememberMe);
        args.putBoolean("updateCounts", updateCounts);
        args.putBundle("callbackObject", callbackObject);
        args.putString("listener", listener);
        args.putString("screenName", screenName);
        dialog.setArguments(args);

        // Kept outside the Bundle, so unlike the other parameters it is not restored from the
        // arguments when the fragment is recreated.
        LoginDialogFragment.retryApi = retryApi;

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);

        message = getArguments().getString("message");
        editUsername = getArguments().getBoolean("editUsername", false);
        showRememberMe = getArguments().getBoolean("showRememberMe", false);
        updateCounts = getArguments().getBoolean("updateCounts", false);
        callbackObject = getArguments().getBundle("callbackObject");
        listener = getArguments().getString("listener");
        screenName = getArguments().getString("screenName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_dialog_fragment, container, false);
        // Back presses and outside touches do not close the dialog, so the only ways out are the
        // cancel button (performCancel) and a completed login (finishLogin).
        setCancelable(false);

        spinner = rootView.findViewById(R.id.progressBar);

        TextView tv = (TextView)rootView.findViewById(R.id.login_message);
        if (message != null && message.length() > 0) {
            tv.setText(message);
            tv.setVisibility(View.VISIBLE);
        }

        loginButton = (Button)rootView.findViewById(R.id.done);
        loginButton.setText(R.string.Login);
        loginButton.setOnClickListener(this);
        // Starts disabled; afterTextChanged enables it once the input passes the email and
        // password-length checks.
        loginButton.setEnabled(false);
        
        cancelButton = (Button)rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        username = (EditText)rootView.findViewById(R.id.login_username);
        username.setText(UserManager.getInstance().getLoggedInUsername());
        username.setEnabled(editUsername);
        // A read-only username still shows the logged-in name, and removing its key listener
        // blocks typing; enableControls keeps it blocked while editUsername is false.
        if (!editUsername) {
            username.setClickable(false);
            username.setCursorVisible(false);
            username.setKeyListener(null);
        }

        password = (EditText)rootView.findViewById(R.id.login_password);
        password.setText("");
        // Only password edits run afterTextChanged, so the login button is re-evaluated when the
        // password changes, using whatever username is present at that moment.
        password.addTextChangedListener(this);
        defaultKeyListener = password.getKeyListener();

        rememberMe = (CheckBox)rootView.findViewById(R.id.rememberMe);
        // Writes straight to UserManager on every toggle, so the choice takes effect even if the
        // user later cancels.
        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserManager.getInstance().setRememberMe(isChecked);
            }
        });

        if (!showRememberMe) {
            rootView.findViewById(R.id.remember_me_layout).setVisibility(View.GONE);
            // Registered after the listener above, so if this changes the checked state, the
            // listener also stores false in UserManager.
            rememberMe.setChecked(false);
        } else {
            rememberMe.setChecked(UserManager.getInstance().getRememberMe());
        }

        errorMessage = (TextView)rootView.findViewById(R.id.error_message);
        
        // Focuses the password when a username is already known from UserManager, otherwise the
        // username field.
        if (UserManager.getInstance().getLoggedInUsername().length() > 0) {
            password.requestFocus();
        } else {
            username.requestFocus();
        }
        
        return rootView;
    }
    
    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.BaseDialogFragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Pauses this dialog's tagged requests and stops observing them, so results are not
        // delivered while the fragment is paused.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
    }
    
    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.BaseDialogFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // The observer is re-registered before resuming the tag. Delivery then reaches this
        // instance, including one recreated while a request was in flight.
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
        
        // If requests for the tag are still outstanding, the spinner is shown again so the
        // controls stay locked until onSuccess or onError arrives.
        if (AppHelper.getInstance().getGeneralNetworkManager().countAllOperationsForTag(getNetworkTag(), null, true) > 0) {
            showSpinner();
        }
    }
    
    /**
     * Handle dialog destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // If the dialog is being removed and not recreated, cancel any pending network operations
        if (isRemoving()) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done) {
            performLogin();
        } else if (v.getId() == R.id.cancel) {
            performCancel();
        }
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Dispatches to the overloaded onMessageSuccess by runtime type; the chain order comes
        // from each handler sending the next request. Other request types are ignored.
        if (api instanceof UserAuthenticationRequest) {
            onMessageSuccess((UserAuthenticationRequest)api);
        }
        else if (api instanceof GetUserAdsRequest) {
            onMessageSuccess((GetUserAdsRequest)api);
        }
        else if (api instanceof GetUserWatchlistRequest) {
            onMessageSuccess((GetUserWatchlistRequest)api);
        }
        else if (api instanceof ReadUserAlertsRequest) {
            onMessageSuccess((ReadUserAlertsRequest)api);
        }
    }
    
    @Override
    public void onError(CommonApiBase<?> api) {
        // Handles a failure at any step of the chain, not just authentication. The spinner is
        // hidden and the error shown, falling back to a generic message when the request gives
        // none. Only authentication failures are reported to analytics.
        String error = api.getErrorString();
        
        hideSpinner();

        if (api instanceof UserAuthenticationRequest) {

            googleAnalyticsTrackEvent(screenName, screenName, "LoginFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues());
        }

        if (error == null) {
            error = getString(R.string.loginFailureDialogMessage);
        }
        errorMessage.setText(error);
        errorMessage.setVisibility(View.VISIBLE);
    }
    
    private void onMessageSuccess(UserAuthenticationRequest api) {
        googleAnalyticsTrackEvent(screenName, screenName, "LoginSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues());
        UserAuthentication result = api.getResult();
        // Read before loginUser is called, so it reflects the state before this login. A user who
        // was already logged in skips the count refresh and finishes at once.
        boolean wasLoggedIn = UserManager.getInstance().isLoggedIn();
        UserManager.getInstance().loginUser(username.getText().toString(), sentPassword, result);
        if (updateCounts && !wasLoggedIn) {
            getUserAds();
        } else {
            finishLogin();
        }
    }

    private void onMessageSuccess(GetUserAdsRequest api) {
        // Stores the ad total, then moves on. Example: watchlist supported and saved searches not
        // gives the order ads, then watchlist, then finishLogin. With neither supported, the chain
        // finishes here.
        int totalAds = api.getResult().getTotalAds();
        UserManager.getInstance().getUserProfile().setUserAdCount(totalAds);
        UserManager.getInstance().commitUserProfile();
        
        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST) {
            getUserWatchlist();
        } else if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
            getSavedSearches();
        } else {
            finishLogin();
        }
    }
    
    private void onMessageSuccess(GetUserWatchlistRequest api) {
        AdList ads = api.getResult();
        // The local watchlist is cleared and rebuilt from the server list, with each ad id parsed
        // as an int. A null result or null list leaves it empty.
        UserManager.getInstance().getUserProfile().clearWatchlist();
        if (ads != null && ads.getAdList() != null) {
            for (Ad ad : ads.getAdList()) {
                int adId = Integer.parseInt(ad.getId());
                UserManager.getInstance().getUserProfile().addAdToWatchlist(adId);
            }
        }
        UserManager.getInstance().commitUserProfile();
        
        if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
            getSavedSearches();
        } else {
            finishLogin();
        }
    }
    
    private void onMessageSuccess(ReadUserAlertsRequest api) {
        AlertList savedSearches = api.getResult();
        // Stores the saved-search total from the alert list. This is always the last step of the
        // chain.
        UserManager.getInstance().getUserProfile().setSavedSearchCount(savedSearches.totalAlerts);
        UserManager.getInstance().commitUserProfile();
        
        finishLogin();
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        String uname = username.getText().toString();
        String pw = password.getText().toString();
        boolean enableDone = false;
        
        // Requires a non-empty, valid email address and a password of at least six characters. For
        // example, a valid address with "secret" (6 chars) enables login, while "12345" (5 chars)
        // does not.
        if (uname.length() > 0 && Utils.isValidEmailAddress(uname) && pw.length() > 5) {
            enableDone = true;
        }
        
        loginButton.setEnabled(enableDone);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Locks both buttons and all inputs while a request is pending, so a second login or a cancel
     * cannot start mid-chain.
     */
    private void showSpinner() {
        loginButton.setEnabled(false);
        cancelButton.setEnabled(false);
        spinner.setVisibility(View.VISIBLE);
        enableControls(false);
    }
    
    private void hideSpinner() {
        loginButton.setEnabled(true);
        cancelButton.setEnabled(true);
        spinner.setVisibility(View.GONE);
        enableControls(true);
    }
    
    private void enableControls(boolean enable) {
        // The username is re-enabled only when editUsername allows it, so a read-only username
        // stays read-only after the spinner hides.
        username.setEnabled(enable && editUsername);
        username.setClickable(enable && editUsername);
        username.setKeyListener(enable && editUsername ? defaultKeyListener : null);
        
        password.setEnabled(enable);
        password.setClickable(enable);
        password.setKeyListener(enable ? defaultKeyListener : null);
        
        rememberMe.setEnabled(enable);
        rememberMe.setClickable(enable);
    }
    
    /**
     * Any earlier error is hidden and the controls are locked before sending. The keyboard is
     * dismissed using the password field's window token.
     */
    private void performLogin() {

        googleAnalyticsTrackEvent(screenName, screenName, "LoginAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues());

        errorMessage.setVisibility(View.GONE);
        showSpinner();
        
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        
        // The password must be copied before the field is cleared below. Clearing it also fires
        // afterTextChanged, which disables the login button.
        sentPassword = password.getText().toString();
        UserAuthenticationRequest request = new UserAuthenticationRequest(username.getText().toString(),
                sentPassword);
        request.setTag(getNetworkTag()).sendMessage();
        
        password.setText(""); // Clear for security
    }
    
    private void performCancel() {
        // Dismisses first, then reports to analytics and looks up the listener. A host activity
        // implementing LoginDialogListener takes precedence over the fragment found by the
        // listener tag.
        dismiss();
        googleAnalyticsTrackEvent(screenName, screenName, "LoginCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues());
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

        LoginDialogListener l = null;
        if (getActivity() instanceof LoginDialogListener) {
            l = (LoginDialogListener)getActivity();
        }
        if (listener != null && l == null) {
            Fragment frag = getFragmentManager().findFragmentByTag(listener);
            if (frag instanceof LoginDialogListener) {
                l = (LoginDialogListener)frag;
            }
        }
        // If neither the activity nor the tagged fragment implements the interface, the cancel is
        // not reported to anyone.
        if (l != null) {
            l.onLoginFailure(callbackObject);
        }
    }
    
    /**
     * Uses the same listener lookup as performCancel: the activity first, then the fragment with
     * the listener tag. The retry API and callback bundle are passed back.
     */
    private void finishLogin() {
        dismiss();
        LoginDialogListener l = null;
        if (getActivity() instanceof LoginDialogListener) {
            l = (LoginDialogListener)getActivity();
        }
        if (listener != null && l == null) {
            Fragment frag = getFragmentManager().findFragmentByTag(listener);
            if (frag instanceof LoginDialogListener) {
                l = (LoginDialogListener)frag;
            }
        }
        if (l != null) {
            l.onLoginSuccess(retryApi, callbackObject);
        }
    }
    
    /**
     * Gets the user ads to perform user ad count operation.
     */
    private void getUserAds() {
        // Sent under this dialog's tag, so the response reaches onSuccess or onError here like the
        // authentication request.
        GetUserAdsRequest request = new GetUserAdsRequest();
        request.setTag(getNetworkTag()).sendMessage();
    }
    
    /**
     * Gets the user's watchlist for operation.
     */
    private void getUserWatchlist() {
        GetUserWatchlistRequest request = new GetUserWatchlistRequest(true);
        request.setTag(getNetworkTag()).sendMessage();
    }
    
    /**
     * Gets the user's saved searches for operation.
     */
    private void getSavedSearches() {
        ReadUserAlertsRequest request = new ReadUserAlertsRequest(0);
        request.setTag(getNetworkTag()).sendMessage();
    }
}
