/*
 * Abstract login screen that collects an email and password, checks them as they are typed and
 * signs the user in, leaving subclasses to supply the screen shown afterwards through
 * getLoggedInFragment. Tapping login disables the button and calls doLogin, which either sends a
 * UserAuthenticationRequest under this fragment's network tag or, when the API has no
 * authentication support, logs in directly with an empty UserAuthentication. onResume registers
 * this fragment as the tag's observer and onPause removes it and pauses the tag, so request
 * results reach onSuccess and onError through NetworkCallback. Success stores the credentials in
 * UserManager, marks dependent lists dirty and replaces the back stack; failure shows a retry
 * dialog or an error dialog.
 */
package com.ebay.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.model.UserAuthentication;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.NetworkManager;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.ClassifiedsApiConstants;
import com.ebay.app.networking.api.UserAuthenticationRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.widgets.NonClickableLinkSpan;

import java.util.Locale;

/**
 * A fragment that prompts the user for email and password to log in.
 */
public abstract class LoginFragment extends BaseFragment implements NetworkCallback, View.OnClickListener {

    private EditText    usernameEdit;
    private EditText    passwordEdit;
    private Button      loginButton;
    private TextView    createAccount;
    private TextView    forgotPassword;
    private CheckBox    rememberMe;
    private View        rootView;

    /**
     * Hold the last submitted credentials; they are saved in onSaveInstanceState, written back
     * into the fields by showErrorDialog and passed to UserManager on login.
     */
    private String      username = "";
    private String      password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // After recreation both values come from the bundle; on a fresh start only the
            // username is prefilled from the logged-in user name and the password stays "".
            username = savedInstanceState.getString("username");
            password = savedInstanceState.getString("password");
        } else {
            username = UserManager.getInstance().getLoggedInUsername();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login, container, false);

        loginButton = (Button) rootView.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled here so repeated taps cannot send overlapping requests;
                // validateLoginValues after an error, or onNetworkRetryFailure, enables it again.
                loginButton.setEnabled(false);
                googleAnalyticsTrackEvent("Login", "Login", "LoginBegin", GoogleAnalyticsWrapper.makeGAStandardLabelValues());
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // removes keyboard
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                username = usernameEdit.getText().toString().trim();
                password = passwordEdit.getText().toString().trim();

                doLogin(username, password);
            }
        });
        // Stays disabled until the text watcher finds valid input in both fields.
        loginButton.setEnabled(false);

        usernameEdit = (EditText) rootView.findViewById(R.id.usernameCtl);
        usernameEdit.addTextChangedListener(inputFieldTextWatcher);
        // IME_FLAG_NO_EXTRACT_UI keeps the soft keyboard from replacing the screen with a
        // full-screen editor, for example in landscape.
        usernameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordEdit = (EditText) rootView.findViewById(R.id.passwordCtl);
        passwordEdit.addTextChangedListener(inputFieldTextWatcher);
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        String forgotPasswordHtml, createAccountHtml;

        // forgot password link
        forgotPassword = (TextView) rootView.findViewById(R.id.forgotPassword);
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());

        // create account link
        createAccount = (TextView) rootView.findViewById(R.id.createAccount);
        createAccount.setMovementMethod(LinkMovementMethod.getInstance());

        // Only a Canadian app locale with a device locale such as "fr_CA" uses the French links; a
        // bare "fr" locale has no underscore and falls to the else branch.
        if (AppConfig.getInstance().getAppLocale() == Constants.AppLocale.LocaleCA && Locale.getDefault().toString().startsWith("fr_")) {
            forgotPasswordHtml = getString(R.string.htmlLinkText, AppConfig.getInstance().FORGOT_PASSWORD_LINK_FR,
                    getString(R.string.ForgotPassword));
            createAccountHtml = getString(R.string.htmlLinkText, AppConfig.getInstance().REGISTER_USER_LINK_FR,
                    getString(R.string.CreateAccount));
            forgotPassword.setText(Html.fromHtml(forgotPasswordHtml));
            createAccount.setText(Html.fromHtml(createAccountHtml));
        } else {
            String onClickURL;

            // Forgot password link
            forgotPasswordHtml = getString(R.string.htmlLinkText, AppConfig.getInstance().FORGOT_PASSWORD_LINK,
                    getString(R.string.ForgotPassword));
            forgotPassword.setText(Html.fromHtml(forgotPasswordHtml));

            onClickURL = AppConfig.getInstance().REGISTRATION_URL;
            // With no registration URL the text becomes a plain HTML link; otherwise it is only
            // styled as a link and a tap goes to onClick, which opens RegistrationFragment inside
            // the app.
            if (onClickURL == null || "".equals(onClickURL)) {
                // Register user link
                createAccountHtml = getString(R.string.htmlLinkText, AppConfig.getInstance().REGISTER_USER_LINK,
                        getString(R.string.CreateAccount));
                createAccount.setText(Html.fromHtml(createAccountHtml));
            } else {
                createAccount.setText(R.string.CreateAccount);
                applyLinkStyle(createAccount);
                createAccount.setOnClickListener(this);
            }
        }

        rememberMe = (CheckBox) rootView.findViewById(R.id.rememberMe);
        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserManager.getInstance().setRememberMe(isChecked);
            }
        });
        // The listener is attached first, so if this call changes the box it writes the same
        // stored value back to UserManager.
        rememberMe.setChecked(UserManager.getInstance().getRememberMe());

        // Skips prefilling when the restored or logged-in username is null or empty.
        if (username != null && username.length() > 0) {
            usernameEdit.setText(username);
        }
        return rootView;
    }

    /**
     * Method to apply link styling but render the textview non-clickable.
     * This prevents the link activity from launching, which will leave the textview styled like a link, correct color and underlined
     * 
     */
    public static void applyLinkStyle(TextView tv) { 
        SpannableStringBuilder ssb = new SpannableStringBuilder(); 
        ssb.append(tv.getText());
        // The span covers the whole text from 0 to its length; EXCLUSIVE_EXCLUSIVE leaves text
        // inserted later at either edge unstyled.
        ssb.setSpan(new NonClickableLinkSpan(), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
        tv.setText(ssb, TextView.BufferType.SPANNABLE);
    }    

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference lets onMessageSuccess see that no view exists and log in directly
        // instead of posting to a detached view.
        rootView = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        super.googleAnalyticsPageView("Login");

        NetworkManager netMgr = AppHelper.getInstance().getGeneralNetworkManager();
        // Paired with onPause, which removes this observer and pauses the same tag.
        netMgr.addTagObserver(getNetworkTag(), this);
        netMgr.resumeNetwork(getNetworkTag(), true, true, null);

        // If a request under this tag is still running or queued, for instance when the screen was
        // left mid-login, the blocking progress bar is shown again.
        if (netMgr.activeOperationsForTag(getNetworkTag(), null, true).size() > 0
                || netMgr.waitingOperationsForTag(getNetworkTag(), null).size() > 0) {
            showBlockingProgressBar();
        }

        // add a check here, if your already logged in we should bypass this. Move to user dashboard instead
        if (UserManager.getInstance().isLoggedIn()) {
            LoginHostFragment.notifyLoginStateListeners(true);
            setUserAdListDirty(true);
            updateManagedAdTab(true);
            setLogoutPending(false);
            setWatchListDirty(true);
            setSavedSearchListDirty(true);
            
            replaceStack(getLoggedInFragment());
        }

        String username = usernameEdit.getText().toString();
        if (username != null && username.length() > 0) {
            // if username area was already filled out, bring the focus
            // directly into password area
            passwordEdit.requestFocus();
        } else {
            usernameEdit.requestFocus();
        }
    }

    public void onPause() {
        super.onPause();

        // The observer is removed without a tag, while the network is paused only for this
        // fragment's tag.
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // removes keyboard on exit
        imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The password is saved too, as it stood at the last login tap, so an error dialog after
        // recreation can still refill it.
        savedInstanceState.putString("username", username);
        savedInstanceState.putString("password", password);
    }

    private void doLogin(final String username, final String password) {
        showBlockingProgressBar();
        googleAnalyticsTrackEvent("Login", "Login", "LoginAttempt",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues());
        if (ClassifiedsApiConstants.getInstance().supportsUserAuthenticationAPI) {
            UserAuthenticationRequest request = new UserAuthenticationRequest(username, password);

            request.setTag(getNetworkTag()).sendMessage();
        } else {
            // no auth api so simply try to login the user.
            loginUserAndStartNextFragment(new UserAuthentication());
        }
    }

    @Override
    public void onSuccess(CommonApiBase<?> activeMessage) {
        // Messages of any other type are ignored.
        if (activeMessage instanceof UserAuthenticationRequest) {
            onMessageSuccess((UserAuthenticationRequest) activeMessage);
        }
    }

    @Override
    public void onError(CommonApiBase<?> activeMessage) {
        if (activeMessage instanceof UserAuthenticationRequest) {
            // The cast selects the onError(UserAuthenticationRequest) overload below instead of
            // calling this method again.
            onError((UserAuthenticationRequest) activeMessage);
        }
    }

    public void onMessageSuccess(final UserAuthenticationRequest api) {
        final UserAuthentication result = api.getResult();

        hideBlockingProgressBar();
        
        googleAnalyticsTrackEvent("Login", "Login", "LoginSuccess",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues());
        
        // Run the login on the view's message queue when a view exists,
        // otherwise run it directly.
        if (rootView != null) {
            // LoginRunnable keeps the result so the login runs later on the view's queue with the
            // same authentication data.
            rootView.post(new LoginRunnable(result));
        } else {
            loginUserAndStartNextFragment(result);
        }
    }

    @Override
    public void onClick(View v) {
        // Only createAccount is handled, and its listener is set only when a registration URL is
        // configured.
        switch (v.getId()) {
        case R.id.createAccount:
            pushToStack(RegistrationFragment.newInstance(AppConfig.getInstance().REGISTRATION_URL));
            break;
        }
    }

    public void onError(final UserAuthenticationRequest api) {
        hideBlockingProgressBar();
        googleAnalyticsTrackEvent("Login", "Login", "LoginFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues());

        // A network failure offers a retry, answered in onNetworkRetrySuccess or
        // onNetworkRetryFailure; any other error shows the server text or default messages and
        // then revalidates the fields so the login button can be enabled again.
        if (api.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            startNetworkRetryDialog(api);
        } else {
            if (api.getErrorString() != null) {
                showErrorDialog(null, api.getErrorString());
            } else {
                showErrorDialog(null, null);
            }
            validateLoginValues();
        }
    }

    @Override
    public void onNetworkRetrySuccess(final ClassifiedsApi<?> retryApi, Bundle dialogExtras) {
        // Just retry the same api again.
        showBlockingProgressBar();
        // The same request object is reset and sent again, with the progress bar shown until it
        // answers.
        retryApi.resetMessage().sendMessage();
    }

    @Override
    public void onNetworkRetryFailure(final ClassifiedsApi<?> retryApi, Bundle dialogExtras) {
        /*
         * The retry failed. Since the login button was disabled when the
         * login was started, just enable the button so the user can
         * try again.
         */
        loginButton.setEnabled(true);
    }

    public void showErrorDialog(final String errorTitle, final String errorMsg) {
        // Refilling the fields with the stored credentials also fires the text watcher on each
        // field.
        usernameEdit.setText(username);
        passwordEdit.setText(password);

        // dialog box to inform the login failure status
        String title = errorTitle;
        // A null or empty title or message falls back to the string resources, so
        // showErrorDialog(null, null) shows the default failure text.
        if (title == null || title.length() == 0) {
            title = getString(R.string.loginFailureDialogTitle);
        }

        String msg = errorMsg;
        if (msg == null || msg.length() == 0) {
            msg = getString(R.string.loginFailureDialogMessage);
        }

        // The same key is passed to both newInstance and hideAndShow.
        String key = "errorDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(key, title, msg, getString(R.string.OK), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), key);
    }

    private void loginUserAndStartNextFragment(UserAuthentication auth) {
        // Uses the fields rather than doLogin's parameters; these hold the trimmed values from the
        // last tap or the restored state.
        UserManager.getInstance().loginUser(username, password, auth);
        CacheDBWorker dbWorker = new CacheDBWorker();
        // The username is cached under "StepFiveAttributeEmail", and the worker is closed right
        // after the single update.
        dbWorker.updateValue("StepFiveAttributeEmail", username);
        dbWorker.close();
        // When the fragment is not visible the user is still logged in and cached but nothing
        // navigates; the next onResume sees isLoggedIn and moves on.
        if (isVisible()) {
            LoginHostFragment.notifyLoginStateListeners(true);
            setUserAdListDirty(true);
            updateManagedAdTab(true);
            setLogoutPending(false);
            setWatchListDirty(true);
            setSavedSearchListDirty(true);
            BaseFragment frag = getLoggedInFragment();
            Bundle b = new Bundle();
            // The "freshLogin" flag lets the next screen tell a new login from the onResume path,
            // which sets no arguments.
            b.putBoolean("freshLogin", true);
            frag.setArguments(b);
            replaceStack(frag);
        }
    }

    private void validateLoginValues() {
        String email = usernameEdit.getText().toString();
        String pass = passwordEdit.getText().toString();

        if (email.length() > 0 && Utils.isValidEmailAddress(email) && pass.length() > 5) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }

    /**
     * Called from onResume and from loginUserAndStartNextFragment to get the screen that replaces
     * the stack after login.
     */
    protected abstract BaseFragment getLoggedInFragment();

    /**
     * Attached to both fields, so every edit in either one rechecks the login button's state.
     */
    private TextWatcher inputFieldTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            validateLoginValues();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Holds the authentication result so the login can run later from the view's message queue.
     */
    private class LoginRunnable implements Runnable {
        UserAuthentication auth;

        public LoginRunnable(UserAuthentication a) {
            auth = a;
        }

        @Override
        public void run() {
            loginUserAndStartNextFragment(auth);
        }
    }

}
