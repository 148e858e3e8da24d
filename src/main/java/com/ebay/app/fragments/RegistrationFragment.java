/*
 * Hosts the sign-up web page in a WebView and turns its redirects into app actions. initWebView
 * configures the view and installs a WebViewClient that inspects each page start. A URL containing
 * the success postfix stops loading and posts a message with the email query parameter to a pause
 * handler; a login URL goes back; anything else shows progress. The handler is given this fragment
 * and resumed in onResume and paused in onPause, so the success dialog appears only while the
 * fragment is active. Any button on that dialog goes back.
 */
package com.ebay.app.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PauseHandler;

/**
 * Registration fragment displayed webview for user registration
 */
public class RegistrationFragment extends WebViewFragment {

    public static final String EMAIL = "email";
    public static final String SUCCESS_DIALOG = "successDialog";

    private static final int REGISTRATION_SUCCESSFULL = 0;
    private static final String TAG = RegistrationFragment.class.getSimpleName();
    /**
     * One handler per fragment instance. Its fragment reference is refreshed on every resume.
     */
    private WebViewPauseHandler mPauseHandler = new WebViewPauseHandler();

    public static RegistrationFragment newInstance(String url) {
        final Bundle bundle = new Bundle();
        // Factory that passes the starting URL in the arguments bundle.
        bundle.putString("WebViewFragment.url", url);
        RegistrationFragment fragment = new RegistrationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPauseHandler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is attached before the handler resumes, so any held message finds it.
        // processMessage does nothing while no fragment is set.
        mPauseHandler.setFragment(this);
        mPauseHandler.resume();
    }

    /**
     * Method responsible to integrate registration web view
     */
    @Override
    protected void initWebView() {
        // enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        // Together with clearing the form database below, this keeps entered values out of WebView
        // storage.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        // Disable long clicks and clear any stored form data
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes every long click on the page.
                return true;
            }
        });
        webView.setLongClickable(false);
        WebViewDatabase.getInstance(AppHelper.getInstance()).clearFormData();
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and up touches give the WebView focus if it lacks it. Returning false lets
                // the WebView still process the touch itself.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                // handle redirect upon succesfull registration
                if (url.contains(AppConfig.getInstance().REGISTRATION_SUCCESS_POSTFIX)) {
                    // Loading stops and the view is blanked, so the redirect page is never shown.
                    // The email is taken from the URL's email query parameter and is null when
                    // that parameter is absent.
                    view.stopLoading();
                    view.loadUrl("about:blank");

                    Message msg = new Message();
                    msg.what = REGISTRATION_SUCCESSFULL;

                    final Uri uri = Uri.parse(url);
                    final String emailString = uri.getQueryParameter(EMAIL);
                    final Bundle bundle = new Bundle();
                    bundle.putString(EMAIL, emailString);
                    msg.setData(bundle);

                    // The message goes through the pause handler rather than opening a dialog
                    // directly, so it is not shown while the fragment is paused.
                    mPauseHandler.sendMessage(msg);
                } else if (url.contains(AppConfig.getInstance().LOGIN_URL)) {
                    // A page start on the login URL stops loading and goes back through the
                    // activity's back handling.
                    view.stopLoading();
                    getActivity().onBackPressed();
                } else {
                    showProgressBar();
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // The progress bar is hidden only when it is showing.
                if (isProgressBarVisible()) {
                    hideProgressBar();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // never load pages with an invalid certificate
                handler.cancel();
            }
        });
    }

    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // Any button on the success dialog goes back. Other dialogs go to the parent's handling.
        if (SUCCESS_DIALOG.equals(dialogName)) {
            getActivity().onBackPressed();
        } else {
            super.onClick(dialogName, which, callbackObject);
        }
    }

    /**
     * Handler that shows the registration success dialog; messages arriving while paused are stored.
     */
    static class WebViewPauseHandler extends PauseHandler {

        protected RegistrationFragment fragment;

        protected void setFragment(final Fragment newFragment) {
            this.fragment = (RegistrationFragment) newFragment;
        }

        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            // No dialog is built until a fragment has been attached in onResume.
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case REGISTRATION_SUCCESSFULL: {
                    final Resources res = fragment.getResources();
                    final Bundle bundle = msg.getData();
                    String emailString = null;
                    if (bundle != null) {
                        emailString = bundle.getString(EMAIL);
                    }
                    String message;
                    // A message whose bundle holds an email gets the success text formatted with
                    // that address. With no bundle or no email, the unknown-email text is used
                    // instead.
                    if (emailString == null) {
                        message = res.getString(R.string.registration_unknown_email);
                    } else {
                        message = res.getString(R.string.registration_success_message, emailString);
                    }
                    final String title = res.getString(R.string.registration_success_title);
                    StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(SUCCESS_DIALOG,
                            title, message, res.getString(R.string.OK), RegistrationFragment.class);
                    dialog.hideAndShow(fragment.getActivity(), fragment.getFragmentManager(), SUCCESS_DIALOG);
                    break;
                }

            }
        }
    }
}
