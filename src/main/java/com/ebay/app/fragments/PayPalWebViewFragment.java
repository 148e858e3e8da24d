/*
 * Runs a hosted payment page for ad features inside a WebView and completes the order once the
 * page reaches a configured confirmation URL. onCreate builds the start URL either from the
 * order's redirect URL or from the feature list, and initWebView installs a client that checks
 * every navigation against the confirmation and cancel patterns. Detected events are posted to a
 * pause-aware handler, so feature application, the background confirmation call, dialogs and
 * cancellation run only while the fragment is resumed. Request results arrive through the
 * NetworkCallback methods and dialog buttons through onClick, and both then move the fragment
 * stack according to the from* flags that started the payment.
 */
package com.ebay.app.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.PostAdHost;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.postad.PostAdCompleteFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.fragments.postad.PostAdSuperFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.NetworkUtils;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ApplyPurchasedFeaturesRequest;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.DeleteUserAdRequest;
import com.ebay.app.networking.api.ReadUserAdRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PauseHandler;
import com.ebay.app.util.PayPalJSONStatus;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as its own dialog inflate and click listener and as the network callback for every request
 * it tags with getNetworkTag(), so all results and button presses come back to the methods below.
 */
public class PayPalWebViewFragment extends WebViewFragment implements
        BaseDialogFragment.OnInflateViewListener, BaseDialogFragment.OnClickListener, NetworkCallback {
    private static final String TAG = "PayPalWebViewFragment";

    /**
     * True from API level 19 upward; on those versions onPageStarted skips confirmation handling
     * and only shouldOverrideUrlLoading reacts to the confirmation URL.
     */
    public static final boolean KITKAT = Build.VERSION.SDK_INT >= 19;

    /**
     * Substrings looked for in a matched confirmation URL to tell a PayPal confirmation from a
     * card confirmation; CC_SUCCESS is the marker that isPaymentSuccessful requires for a card
     * payment to count as successful.
     */
    private static final String PAYPAL_CONFIRM = "ec-confirm";
    private static final String CC_CONFIRM = "cc-confirm";
    private static final String CC_SUCCESS = "RESULT=0";

    /**
     * Message codes for pauseHandler, dispatched in WebViewPauseHandler.processMessage;
     * APPLY_PURCHASED_FEATURES is 0, the default value of Message.what.
     */
    private static final int APPLY_PURCHASED_FEATURES = 0;
    private static final int ORDER_COMPLETED = 1;
    private static final int COMPLETE_ORDER_PROGRESS = 2;
    private static final int CALL_CONFIRMATION_URL = 3;
    private static final int CANCEL_PAYMENT_FROM_WEBVIEW = 4;
    /**
     * Dialog tags; onClick and onInflateView use them to tell apart the dialogs this fragment
     * shows.
     */
    private static final String ERROR_TAG = "error";
    private static final String ORDER_COMPLETED_TAG = "orderCompleted";
    private static final String ORDER_PROGRESS_TAG = "orderProgress";
    /**
     * Holds the most recently shown "completing order" dialog so that later result paths can
     * force-dismiss it before showing a result.
     */
    private StyledGeneralDialogFragment completeOrderProgressDialog;
    /**
     * Every WebView event that changes the screen goes through this handler instead of acting
     * directly inside the WebViewClient callback, so that the work waits for a resumed fragment.
     */
    private WebViewPauseHandler pauseHandler = new WebViewPauseHandler();
    /**
     * Built once per instance from configuration; shouldOverrideUrlLoading and onPageStarted
     * require a full match with matches(), and the confirm value is also used as a plain prefix.
     */
    private Pattern confirmURLPattern = Pattern.compile(AppConfig.getInstance().PAYPAL_WEBVIEW_CONFIRM_URL);
    private Pattern cancelURLPattern = Pattern.compile(AppConfig.getInstance().PAYPAL_WEBVIEW_CANCEL_URL);

    /**
     * Payment context restored in onCreate from arguments or saved state and written back in
     * onSaveInstanceState; applyPurchasedFeatures needs all four of these to be non-null.
     */
    private Ad ad = null;
    private ArrayList<PurchasableFeature> features = null;
    private Order order = null;
    private PaymentMethodBase paymentMethod = null;
    /**
     * Entry-point flags that choose analytics events and navigation in onClick, cancelPayment,
     * onNetworkRetryFailure and finishHostedPayment; when none is set, the flows fall back to the
     * promote-ad order screen or the completed-order dialog.
     */
    private boolean fromPostOrEdit = false;
    private boolean fromPayToPost = false;
    private boolean fromActivatePayable = false;
    private boolean fromPayToEdit = false;
    private boolean fromPromoteAd = false;

    /**
     * Set once a confirmation URL has been acted on; both WebViewClient callbacks check it, so a
     * second load of the confirmation URL posts no further messages.
     */
    private boolean confirmationSent = false;
    /**
     * Set by cancelPayToPost; it blocks a repeat pay-to-post cancel and makes a successful retry
     * show the blocking progress bar instead of the completing-order dialog.
     */
    private boolean paymentCanceled = false;

    /**
     * Static so that it holds no implicit reference to a fragment instance; the current fragment
     * is supplied through setFragment on every onResume.
     */
    static class WebViewPauseHandler extends PauseHandler {
        protected PayPalWebViewFragment hpf;
        protected void setFragment(Fragment f) { hpf = (PayPalWebViewFragment) f; }
        /**
         * Answers true for every message, so no message code is treated differently from another
         * by this check.
         */
        protected boolean storeMessage(Message message) { return true; }

        @Override
        protected void processMessage(Message msg) {
            // hpf stays null until the first onResume, so a message processed before then does
            // nothing.
            if (hpf != null) {
                switch(msg.what) {
                    case APPLY_PURCHASED_FEATURES:
                        hpf.applyPurchasedFeatures();
                        break;
                    case ORDER_COMPLETED:
                        //hide the progress dialog in case it's still showing
                        if(hpf.completeOrderProgressDialog != null){
                            hpf.completeOrderProgressDialog.forceDismiss();
                        }

                        String text = null;
                        Bundle b = msg.getData();
                        // The bundle carries string resource ids, and -1 is the "absent" default;
                        // an errorMsg id takes priority over a successMsg id, and if neither is
                        // present finishHostedPayment receives null and shows no detail text.
                        if (b.getInt("errorMsg", -1) != -1) {
                            text = hpf.getString(b.getInt("errorMsg"));
                            hpf.showErrorDialog(text);
                        } else {
                            if (b.getInt("successMsg", -1) != -1) {
                                text = hpf.getString(b.getInt("successMsg"));
                            }
                            hpf.finishHostedPayment(text);
                        }
                        break;
                    case COMPLETE_ORDER_PROGRESS:
                        hpf.showCompletingOrderProgressDialog();
                        break;
                    case CALL_CONFIRMATION_URL:
                        hpf.callConfirmationUrl(msg.getData().getString("url"));
                        break;
                    case CANCEL_PAYMENT_FROM_WEBVIEW:
                        hpf.cancelPayment();
                        break;
                }
            }
        }
    }

    /**
     * Restores the payment context, records the page view, and fixes the URL the base
     * WebViewFragment will load, in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(KITKAT) Log.d(TAG, "onCreate: KitKat OS detected.");

        // Retrieve persisted data previously retrieved from arguments bundle
        Bundle args = getArguments();
        if (args != null) {
            // Arguments are read first and saved state then overwrites them, so after recreation
            // the values saved by onSaveInstanceState win over the original arguments.
            url = args.getString("WebViewFragment.url");
            ad = args.getParcelable("ad");
            features = args.getParcelableArrayList("features");
            order = args.getParcelable("order");
            paymentMethod = args.getParcelable("paymentMethod");
            fromPostOrEdit = args.getBoolean("fromPostOrEdit");
            fromPayToPost = args.getBoolean("fromPayToPost");
            fromPayToEdit = args.getBoolean(("fromPayToEdit"));
            fromActivatePayable = args.getBoolean("fromActivatePayable");
            fromPromoteAd = args.getBoolean("fromPromoteAd");
        }

        // Retrieve persisted data from saved instance state as a priority
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("WebViewFragment.url");
            ad = savedInstanceState.getParcelable("ad");
            features = savedInstanceState.getParcelableArrayList("features");
            order = savedInstanceState.getParcelable("order");
            paymentMethod = savedInstanceState.getParcelable("paymentMethod");
            fromPayToPost = savedInstanceState.getBoolean("fromPayToPost");
            fromPayToEdit = savedInstanceState.getBoolean("fromPayToEdit");
            fromPostOrEdit = savedInstanceState.getBoolean("fromPostOrEdit");
            fromActivatePayable = savedInstanceState.getBoolean("fromActivatePayable");
            fromPromoteAd = savedInstanceState.getBoolean("fromPromoteAd");
        }

        // The page view is recorded only when an ad is present; on recreation it is recorded again
        // because onCreate runs again.
        if (ad != null) {
            googleAnalyticsPageView("OrderPayment", new GaAdCustomDimensions(ad));
        }
        
        // An order takes precedence: its redirect URL replaces url whenever order is non-null. The
        // feature path needs an existing base url and no order, and on recreation it sees a url
        // that already carries the query, which setUrlFromFeatures detects.
        if (url != null && order == null && features != null) {
            setUrlFromFeatures(features);
        } else if (order != null)
            setUrlFromOrder(order);
    }

    @Override
    public void onPause() {
        // The handler is paused before the network observer is removed, so results that arrive
        // while paused are not acted on until onResume.
        super.onPause();

        // Stop receiving broadcast messages and pause outstanding requests
        pauseHandler.pause();
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start processing broadcast messages and resend outstanding requests
        pauseHandler.setFragment(this);
        pauseHandler.resume();
        // Re-registering as the observer for the network tag and resuming it lets requests sent
        // before a pause report back to this fragment.
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
    }

    @Override
    public void onDestroy() {
        // The WebView is removed from its parent before destroy() so the view hierarchy does not
        // keep a destroyed WebView; the super call comes last so base cleanup runs afterwards.
        if (webView != null) {
            ViewGroup vg = (ViewGroup)webView.getParent();
            if (vg != null) {
                vg.removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate; the saved url may already include the feature
        // query string or come from the order redirect.
        super.onSaveInstanceState(outState);
        outState.putString("WebViewFragment.url", url);
        outState.putParcelable("ad", ad);
        outState.putParcelableArrayList("features", features);
        outState.putParcelable("order", order);
        outState.putParcelable("paymentMethod", paymentMethod);
        outState.putBoolean("fromPayToPost", fromPayToPost);
        outState.putBoolean("fromPayToEdit", fromPayToEdit);
        outState.putBoolean("fromPostOrEdit", fromPostOrEdit);
        outState.putBoolean("fromActivatePayable", fromActivatePayable);
        outState.putBoolean("fromPromoteAd", fromPromoteAd);
    }

    /**
     * Replaces the base WebView setup: enables JavaScript and a zoomable wide viewport, blocks
     * long presses, clears stored form data, and installs the client that detects confirmation and
     * cancellation.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    protected void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // Returning true consumes every long press, so the page gets no long-click handling such
        // as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }
        });
        webView.setLongClickable(false);

        // Clears form data stored by WebViews for the whole application, not only for this view.
        WebViewDatabase.getInstance(AppHelper.getInstance()).clearFormData();

        // Taps request focus for the WebView if it lacks it; returning false leaves the touch
        // event to the WebView's normal handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if(!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                // A URL counts as a confirmation when it starts with the configured value or fully
                // matches it as a regular expression.
                if (url.startsWith(AppConfig.getInstance().PAYPAL_WEBVIEW_CONFIRM_URL) || confirmURLPattern.matcher(url).matches()) {
                    Log.d(TAG, "shouldOverrideUrlLoading: URL matches confirmationURLPattern: " + url);
                    if (confirmationSent) {
                        Log.d(TAG, "shouldOverrideUrlLoading: confirmationURL previously processed, returning.");
                    } else {
                        // When the configuration supports applying features, the confirmation URL
                        // itself is ignored and the app applies the purchased features through its
                        // own request.
                        if (AppConfig.getInstance().SUPPORTS_APPLY_PURCHASED_FEATURES) {
                            pauseHandler.sendEmptyMessage(APPLY_PURCHASED_FEATURES);
                            confirmationSent = true;
                        } else {
                            // If the PayPal confirmation succeeded, there will be RESULT=0 in the URL
                            // If it didn't then the payment was denied.

                            // Append m=1 to the confirmation URL
                            url += "&m=1";
                            Log.d(TAG, "shouldOverrideUrlLoading: Appending m=1: " + url);
                            // The page is hidden and a progress dialog queued before deciding the
                            // result, so the user sees progress rather than the confirmation page.
                            webView.setVisibility(View.INVISIBLE);
                            pauseHandler.sendEmptyMessage(COMPLETE_ORDER_PROGRESS);
                            // Card confirmations carry their result in the URL and are decided
                            // here; PayPal confirmations need a background call whose JSON reply
                            // decides the result.
                            if (url.contains(CC_CONFIRM)) {
                                Log.d(TAG, "shouldOverrideUrlLoading: URL is CC confirmation URL: " + url);
                                if (url.contains("RESULT")) {
                                    Log.d(TAG, "shouldOverrideUrlLoading: CC URL confirmation contains RESULT");
                                    Bundle b = new Bundle();
                                    Message m = new Message();
                                    m.what = ORDER_COMPLETED;
                                    // For example, a cc-confirm URL containing "RESULT=0" queues
                                    // ORDER_COMPLETED with the WaitForAppliedFeatures text, while
                                    // one containing only "RESULT=5" queues it with
                                    // ConfirmationURLfailure.
                                    if (isPaymentSuccessful(url)) {
                                        Log.d(TAG, "shouldOverrideUrlLoading: RESULT is Successful CC payment.");
                                        b.putInt("successMsg", R.string.WaitForAppliedFeatures);
                                    } else {
                                        Log.d(TAG, "shouldOverrideUrlLoading: RESULT is Failed CC payment.");
                                        b.putInt("errorMsg", R.string.ConfirmationURLfailure);
                                    }
                                    m.setData(b);
                                    pauseHandler.sendMessage(m);
                                    Log.d(TAG, "shouldOverrideUrlLoading: Now loading: " + url);
                                    confirmationSent = true;
                                    // The URL loaded here already has "&m=1" appended;
                                    // confirmationSent, set just before, stops it being processed
                                    // again when it comes back through the callbacks.
                                    webView.loadUrl(url);
                                } else {
                                    Log.d(TAG, "shouldOverrideUrlLoading: URL does NOT contain RESULT... Now loading: " + url);
                                    webView.loadUrl(url);
                                    confirmationSent = true;
                                }
                            } else if (url.contains(PAYPAL_CONFIRM)) {
                                // Call the confirmation URL in the background
                                Log.d(TAG, "shouldOverrideUrlLoading: URL is a PAYPAL confirmation: " + url);
                                // The URL with "&m=1" appended is passed in the bundle and fetched
                                // later by CallConfirmationURLTask, once the handler delivers
                                // CALL_CONFIRMATION_URL.
                                Bundle b = new Bundle();
                                Message m = new Message();
                                m.what = CALL_CONFIRMATION_URL;
                                b.putString("url", url);
                                m.setData(b);
                                // Set the flag so the confirmation URL is processed only once
                                confirmationSent = true;
                                pauseHandler.sendMessage(m);
                            }
                        }
                    }

                    // We don't need to load the URL again ..
                    return true;
                } else if(cancelURLPattern.matcher(url).matches()) {
                    // Cancellation is queued and not acted on immediately, so cancelPayment runs
                    // only while the fragment is resumed.
                    Log.d(TAG, "shouldOverrideUrlLoading: URL matches CANCELATION: " + url);
                    //cancel order, restart ad posting
                    pauseHandler.sendEmptyMessage(CANCEL_PAYMENT_FROM_WEBVIEW);
                } else {
                    Log.d(TAG, "shouldOverrideUrlLoading: Now loading: " + url);
                    // Ordinary pages of the payment flow are loaded in this same WebView.
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar is shown for every page start and hidden again in
                // onPageFinished.
                showProgressBar();
                Log.d(TAG, "onPageStarted: " + url);
                // On KitKat the confirmation URL is handled in shouldOverrideUrlLoading only
                if (!KITKAT && (url.startsWith(AppConfig.getInstance().PAYPAL_WEBVIEW_CONFIRM_URL) || confirmURLPattern.matcher(url).matches())) {
                    Log.d(TAG, "onPageStarted: URL matches confirmationURLPattern: " + url);
                    if (confirmationSent) {
                        Log.d(TAG, "onPageStarted: confirmationURL previously processed, returning.");
                        return;
                    } else {
                        if (AppConfig.getInstance().SUPPORTS_APPLY_PURCHASED_FEATURES) {
                            pauseHandler.sendEmptyMessage(APPLY_PURCHASED_FEATURES);
                            confirmationSent = true;
                            return;
                        } else {
                            // If the PayPal confirmation succeeded, there will be RESULT=0 in the URL
                            // If it didn't then the payment was denied.

                            // Append m=1 to the confirmation URL
                            url += "&m=1";
                            Log.d(TAG, "onPageStarted: Appending m=1: " + url);
                            Bundle b = new Bundle();
                            Message m = new Message();
                            webView.setVisibility(View.INVISIBLE);
                            pauseHandler.sendEmptyMessage(COMPLETE_ORDER_PROGRESS);
                            // This chain mirrors shouldOverrideUrlLoading for versions below
                            // KitKat: a card URL with a result queues ORDER_COMPLETED via the
                            // shared send below, a card URL without a result is reloaded, and a
                            // PayPal confirmation is fetched in the background.
                            if (url.contains(CC_CONFIRM) && url.contains("RESULT")) {
                                Log.d(TAG, "onPageStarted: CC Confirmation URL contains RESULT: " + url);
                                m.what = ORDER_COMPLETED;
                                if (isPaymentSuccessful(url)) {
                                    Log.d(TAG, "onPageStarted: RESULT is Successful CC payment.");
                                    b.putInt("successMsg", R.string.WaitForAppliedFeatures);
                                } else {
                                    Log.d(TAG, "onPageStarted: RESULT is Failed CC payment.");
                                    b.putInt("errorMsg", R.string.ConfirmationURLfailure);
                                }
                                m.setData(b);
                            } else if (url.contains(CC_CONFIRM)) {
                                // The modified URL is loaded and the method returns early, so
                                // super.onPageStarted is skipped for this start.
                                Log.d(TAG, "onPageStarted: URL does NOT contain RESULT... Now loading: " + url);
                                confirmationSent = true;
                                webView.loadUrl(url);
                                return;
                            } else if (url.contains(PAYPAL_CONFIRM)) {
                                // Call the confirmation URL in the background
                                Log.d(TAG, "onPageStarted: URL is a PAYPAL confirmation: " + url);
                                // This branch sends its own message and returns, so it does not
                                // reach the shared send below.
                                m.what = CALL_CONFIRMATION_URL;
                                b.putString("url", url);
                                m.setData(b);
                                // Set the flag so the confirmation URL is processed only once
                                confirmationSent = true;
                                pauseHandler.sendMessage(m);
                                return;
                            }

                            // Reached by the card-with-result branch, which has filled m with
                            // ORDER_COMPLETED and its bundle.
                            confirmationSent = true;
                            pauseHandler.sendMessage(m);
                        }
                    }
                }

                Log.d(TAG, "onPageStarted: Calling super() on: " + url);
                // Reached for non-confirmation URLs, for all URLs on KitKat and later, and after
                // the card-with-result branch.
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress bar only when it is visible, since some result paths have
                // already hidden it.
                if (isProgressBarVisible()) {
                    hideProgressBar();
                }
                Log.d(TAG, "onPageFinished: " + url);
                super.onPageFinished(view, url);
            }

            @Override 
            public void onLoadResource(WebView view, String url) {
                // Check connectivity
                if (!NetworkUtils.networkAvailable(AppHelper.getInstance())) {
                    // Connectivity is checked on every resource the page loads; with no network
                    // the retry dialog is shown, and its buttons are handled in onClick under the
                    // "webViewRetry" tag.
                    Log.d(TAG, "Network not available when attempting to connect to " + url);
                    showWebviewRetryDialog();
                }
                Log.v(TAG, "onLoadResource: " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL certificate error cancels that load instead of proceeding.
                handler.cancel();
            }
        });
    }

    /*
     * NetworkCallback implementations
     */
    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Routes each successful request to the matching onMessageSuccess overload; results of any
        // other type are ignored.
        if (api instanceof ApplyPurchasedFeaturesRequest)
            onMessageSuccess((ApplyPurchasedFeaturesRequest) api);
        else if (api instanceof DeleteUserAdRequest) {
            onMessageSuccess((DeleteUserAdRequest) api);
        } else if (api instanceof ReadUserAdRequest) {
            onMessageSuccess((ReadUserAdRequest) api);
        }
    }

    /**
     * Clears both kinds of progress first so that the error or retry dialog is not covered by a
     * spinner.
     */
    @Override
    public void onError(CommonApiBase<?> api) {
        //stop progress
        if(isProgressBarVisible()){
            hideProgressBar();
        }

        //hide the progress dialog in case it's still showing
        if(completeOrderProgressDialog != null){
            completeOrderProgressDialog.forceDismiss();
        }

        // Interrupted requests produce no dialog; the cast assumes every request this fragment
        // sends is a ClassifiedsApi.
        if (!api.isInterrupted()) {
            ClassifiedsApi<?> capi = (ClassifiedsApi<?>) api;
            // Network failures offer a retry, whose outcome comes back through
            // onNetworkRetrySuccess or onNetworkRetryFailure; other errors show the server's
            // message.
            if (capi.getErrorCode() == ApiErrorCode.NetworkFailureError) {
                startNetworkRetryDialog(capi, getString(R.string.io_error));
            } else {
                String msg = api.getErrorString();
                // Falls back to a generic communication message formatted with the brand name when
                // the server sends no text or an empty one.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
                }
                showErrorDialog(msg);
            }
        }
    }

    /*
     * OnClickListener implementations
     */
    @Override
    public void onClick(String tag, int which, Bundle callbackObject) {
        //any dialog dimissal requires hiding progress
        hideProgressBar();
        // The hideProgressBar call above runs for every dialog button, whichever tag it belongs
        // to.
        if (tag.equals(ORDER_COMPLETED_TAG)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Marks the user's ad list as stale before clearing the stack so the list reloads
                // with the newly featured ad.
                setUserAdListDirty(true);
                PostAdSuperFragment.temporarilySupressPostFlowGaActivity = true;
                clearStack();
                // Only post or edit flows by a logged-in user switch to the login tab afterwards;
                // other flows stay on the cleared stack.
                if (fromPostOrEdit && UserManager.getInstance().isLoggedIn()) {
                    gotoLoginTab(false);
                }
            }
        } else if (tag.equals(ERROR_TAG)) {
            // Error routing depends on the entry point: pay-to-edit returns to the preview,
            // pay-to-post goes to the completion screen that asks for paid activation, activation
            // clears the stack, and anything else returns to the promote-ad order screen.
            if (fromPayToEdit) {
                googleAnalyticsTrackEvent("PostAdSummary", new GaAdCustomDimensions(ad), "OrderPayment", "EditAdPaidFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
                clearStackToFragment(PostAdPreviewFragment.class.getName());
            } else if (fromPayToPost) {
                googleAnalyticsTrackEvent("PostAdSummary", new GaAdCustomDimensions(ad), "OrderPayment", "PostAdPaidFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
                startPostAdCompleteFragment("PostAdSuccessNeedPaidActivation");
            } else if (fromActivatePayable) {
                googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "ActivateAdFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
                clearStack();
            } else {
                String labelValue = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad) + GoogleAnalyticsWrapper.makeFeaturesLabelFromFeaturesInOrder(features);
                googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "FeatureAdFail", labelValue);
                clearStackToFragment(PromoteCreateOrderFragment.class.getName());
            }
        } else if (tag.equals("webViewRetry")) {
            // The positive button reloads the current url, which for the feature path includes the
            // query string added in setUrlFromFeatures.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                webView.loadUrl(url);
            } else {
                // Declining a retry pops the stack only for activation or promote flows that are
                // not also post or edit flows; for example fromPromoteAd alone pops the stack,
                // while fromActivatePayable together with fromPayToPost, or no flag at all, opens
                // the completion screen.
                if (!(fromActivatePayable || fromPromoteAd) || fromPostOrEdit || fromPayToPost || fromPayToEdit) {
                    startPostAdCompleteFragment("PostAdSuccessNeedPaidActivation");
                } else {
                    popStack();
                }
            }
        }
        // Reset for every tag, including the order-completed and error dialogs.
        isRetryDialogShowing = false;
    }

    /*
     * Overrides of WebViewFragment
     */
    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // After a cancel, the retried request belongs to the ad check or deletion, so the blocking
        // bar is used; otherwise the retry continues completing the order.
        if (paymentCanceled) {
            showBlockingProgressBar();
        } else {
            showCompletingOrderProgressDialog();
        }

        super.onNetworkRetrySuccess(retryApi, callbackObject);
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // Only pay-to-post moves on to the completion screen that asks for paid activation; every
        // other flow simply clears the stack.
        if (fromPayToPost) {
            startPostAdCompleteFragment("PostAdSuccessNeedPaidActivation");
        } else {
            clearStack();
        }
    }

    /*
     * OnInflateViewListener implementations
     */
    @Override
    public void onInflateView(String tag, View v, Bundle callbackObject) {
        // Fills the optional detail text of the completed-order dialog from the bundle built in
        // showCompletedOrderDialog; when no detail was given, the layout's text view is left as
        // inflated.
        if (tag.equals(ORDER_COMPLETED_TAG)) {
            if (callbackObject != null) {
                String text = callbackObject.getString("promoteDetail");
                if(text != null){
                    TextView detailText = (TextView) v.findViewById(R.id.PromoteDetailText);
                    detailText.setText(text);
                }
            }
        }
    }

    @Override
    public boolean ignoreClearStackOnReselect() {
        return true;
    }

    /**
     * Runs on the main thread through CANCEL_PAYMENT_FROM_WEBVIEW; the first matching branch wins,
     * and the final branch also covers any flow whose ad is null.
     */
    public void cancelPayment() {
        Log.d(TAG, "Canceling payment in WebView");
        if(fromPayToEdit && ad != null){
            googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "EditAdPaidCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
            popStack();
        }else if(fromPayToPost && ad != null && !paymentCanceled){
            googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "PostAdPaidCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
            cancelPayToPost();
        } else if(fromActivatePayable && ad != null) {
            googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "ActivateAdCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
            popStack();
        }else{
            clearStackToFragment(PromoteCreateOrderFragment.class.getName());
        }
    }

    /**
     * The flag is set before any request so that a retry after a network failure shows the
     * blocking progress bar rather than the completing-order dialog.
     */
    private void cancelPayToPost(){
        paymentCanceled = true;

        //Show as blocking progress while the ad state is checked
        showBlockingProgressBar();

        // A logged-in user's ad is read from the server first, and
        // onMessageSuccess(ReadUserAdRequest) decides whether to keep or delete it; without a
        // login the flow goes straight to the completion screen that asks for paid activation.
        if (UserManager.getInstance().isLoggedIn()) {
            ClassifiedsApi<Ad> api = new ReadUserAdRequest(ad);
            api.setTag(getNetworkTag()).sendMessage();
        } else {
            startPostAdCompleteFragment("PostAdSuccessNeedPaidActivation");
        }
    }

    private void onMessageSuccess(ReadUserAdRequest request) {
        // check current state of ad before trying to delete
        ad = request.getResult();
        // The fresh server copy replaces the local ad; an already active ad is kept and the post
        // data cleared, while an ad still waiting for payment is deleted, and that deletion's
        // success returns the user to the preview.
        if (ad.isActive()) {
            // Simply clear the stack rather than deleting purchased ad
            clearStack();
            clearPostData();

        } else if (ad.isPayable()) {
            //Ad not live, so delete
            ClassifiedsApi<?> api = new DeleteUserAdRequest(ad);
            // Tagged with the fragment's network tag so its success arrives in onSuccess and its
            // failure in onError.
            api.setTag(getNetworkTag()).sendMessage();
        }
    }

    private void setUrlFromFeatures(ArrayList<PurchasableFeature> feats) {
        ArrayList<String> queries = new ArrayList<>();
        // "action=edit" is added only for a pure edit payment; a pay-to-post flow never gets it,
        // even when fromPayToEdit is also set.
        if (fromPayToEdit && !fromPayToPost) {
            queries.add("action=edit");
        }
        for (PurchasableFeature feature : features) {
            // URLEncoder.encode(String) uses the platform default charset, and only the feature
            // name is encoded; the colon and ad id are appended as they are.
            queries.add("featureIdentifier=" + URLEncoder.encode(feature.getName()) + ":" + ad.getId());
        }
        queries.add("m=1");
        String queryString = TextUtils.join("&", queries);
        // On recreation the saved url already carries this query, so the check keeps it from being
        // appended a second time.
        if (!url.contains(queryString)) {
            url = url + "?" + queryString;
        }

        Log.d(TAG, "setUrlFromFeatures: Starting webView with URL: " + url);
    }

    /**
     * Replaces url entirely with the order's redirect URL; it ignores the features and the from*
     * flags.
     */
    private void setUrlFromOrder(Order o) {
        url = o.getRedirectURL();
        Log.d(TAG, "setUrlFromOrder: Starting webView with URL: " + url);
    }

    /**
     * Check if the url contains CC_CONFIRM and RESULT = 0.
     * RESULT = 0 signifies a success.
     *
     * @param url to check for success
     * @return boolean of transaction, true if transaction was successful, else false.
     */
    private boolean isPaymentSuccessful(String url) {
        Log.d(TAG, "isPaymentSuccessful: " + url);
        boolean isSuccess = false;
        // Both substrings are checked independently of their position in the URL.
        if(url.contains(CC_CONFIRM) && url.contains(CC_SUCCESS)){
            Log.d(TAG, "isPaymentSuccessful: CC payment is successful.");
            isSuccess = true;
        }else{
            Log.d(TAG, "isPaymentSuccessful: CC payment is failed.");
        }

        return isSuccess;
    }

    /**
     * Reached only after a pay-to-post cancel deleted the unpaid ad; it removes the blocking
     * progress bar shown by cancelPayToPost.
     */
    private void onMessageSuccess(DeleteUserAdRequest request) {
        hideBlockingProgressBar();
        clearStackToFragment(PostAdPreviewFragment.class.getName());
    }

    /**
     * Dismisses the completing-order dialog shown by applyPurchasedFeatures, then finishes with no
     * detail text, so a promote flow's completed-order dialog has no extra message.
     */
    private void onMessageSuccess(ApplyPurchasedFeaturesRequest request) {

        //hide the progress dialog in case it's still showing
        if(completeOrderProgressDialog != null){
            completeOrderProgressDialog.forceDismiss();
        }

        finishHostedPayment(null);
    }

    /**
     * Shared end point for every successful payment, reached from ORDER_COMPLETED without an error
     * and from the apply-features request.
     */
    private void finishHostedPayment(String message) {
        if (progressBarVisible) {
            hideProgressBar();
        }

        // The feature success event and the OrderSuccess page view are recorded for every flow,
        // then the flow-specific events follow.
        String labelValue = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad) + GoogleAnalyticsWrapper.makeFeaturesLabelFromFeaturesInOrder(features);
        googleAnalyticsPageView("OrderSuccess", new GaAdCustomDimensions(ad));
        googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "FeatureAdSuccess", labelValue);
        if (fromActivatePayable) {
            googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "ActivateAdSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
        }
        // Edit and post payments go to the completion screen, and only they skip the
        // completed-order dialog; every other flow shows that dialog with the optional message.
        if (fromPayToEdit) {
            googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "EditAdPaidSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
            googleAnalyticsPageView("EditAdSuccess", new GaAdCustomDimensions(ad));
            startPostAdCompleteFragment("EditAdSuccess");
        } else if (fromPayToPost) {
            googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment", "PostAdPaidSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
            googleAnalyticsPageView("PostAdSuccess", new GaAdCustomDimensions(ad));
            startPostAdCompleteFragment("PostAdSuccessActive");
        } else {
            showCompletedOrderDialog(message);
        }
    }

    /**
     * Clears the post data and the stack before pushing the completion screen, so back navigation
     * cannot return to the payment page.
     */
    private void startPostAdCompleteFragment(String type) {
        clearPostData();
        clearStack();
        // Only logged-in users on a success type update the My Ads state; the need-activation type
        // leaves the profile untouched.
        if (UserManager.getInstance().isLoggedIn() &&
                (type.equals("PostAdSuccessActive") || type.equals("EditAdSuccess"))) {
            // increase ad count (by one if it's a success active ad)
            int count = UserManager.getInstance().getUserProfile().getUserAdCount();
            // For example, with a stored count of 4, PostAdSuccessActive saves and commits 5 and
            // refreshes with 5, while EditAdSuccess refreshes with the unchanged 4.
            if (type.equals("PostAdSuccessActive")) {
                count++;
                UserManager.getInstance().getUserProfile().setUserAdCount(count);
                UserManager.getInstance().commitUserProfile();
            }
            refreshMyAdsTab(true, count);
            setUserAdListDirty(true);
            skipWatchListUpdate(true);
            makeTabsReflectState(true);
        }
        // PostAdCompleteFragment receives the type string and the current ad, which after a cancel
        // is the copy read from the server.
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putParcelable("ad", ad);

        PostAdCompleteFragment completeFragment = new PostAdCompleteFragment();
        completeFragment.setArguments(b);

        pushToStack(completeFragment);
    }

    /**
     * The post host is the activity in one layout and the parent fragment in another; the activity
     * is checked first, and with neither being a host nothing is cleared.
     */
    private void clearPostData() {
        // Get reference to PostAdHost, if applicable (will vary depending on phone/tablet UI)
        PostAdHost postAdHostFrag = null;
        if (getActivity() instanceof PostAdHost) {
            postAdHostFrag = (PostAdHost) getActivity();
        } else if (getParentFragment() instanceof PostAdHost) {
            postAdHostFrag = (PostAdHost) getParentFragment();
        }

        if (postAdHostFrag != null) {
            postAdHostFrag.clearPostData();
        }
    }

    /**
     * Before showing the dialog, marks the ad list dirty, skips the watch-list update and
     * refreshes the last-login timestamp.
     */
    private void showCompletedOrderDialog(String promoteDetails) {
        Bundle callbackObject = null;
        setUserAdListDirty(true);
        skipWatchListUpdate(true);
        UserManager.getInstance().updateLastLoginTimestamp();
        // The bundle is created only when there is detail text; a null bundle makes onInflateView
        // leave the detail view as inflated.
        if(promoteDetails != null){
            callbackObject = new Bundle();
            callbackObject.putString("promoteDetail", promoteDetails);
        }

        // show order confirmation dialog
        StyledGeneralDialogFragment completedOrderDialog = StyledGeneralDialogFragment.newInstance(ORDER_COMPLETED_TAG,
                getString(R.string.OrderConfirmation), getString(R.string.MyAds), this.getClass(), R.layout.promote_order_complete_view, this.getClass(), callbackObject);
        // The OK button press comes back to onClick under ORDER_COMPLETED_TAG and the layout
        // inflation to onInflateView.
        completedOrderDialog.hideAndShow(getActivity(), getFragmentManager(), ORDER_COMPLETED_TAG);
    }

    /**
     * Replaces the stored dialog reference on every call, so later force-dismiss calls act on the
     * most recent dialog.
     */
    private void showCompletingOrderProgressDialog() {
        // this can get called as the webview is loading url for order success, do not block (progress may already be showing)
        if (isProgressBarVisible()) {
            hideProgressBar();
        }
        completeOrderProgressDialog = StyledGeneralDialogFragment.newInstance(ORDER_PROGRESS_TAG, R.layout.completing_order, this.getClass(), null);
        completeOrderProgressDialog.hideAndShow(getActivity(), getFragmentManager(), ORDER_PROGRESS_TAG);
    }

    /**
     * The OK press comes back to onClick under ERROR_TAG, which routes the user according to the
     * entry-point flags.
     */
    private void showErrorDialog(String msg) {
        if (isProgressBarVisible()) {
            hideProgressBar();
        }
        StyledGeneralDialogFragment errorDialog = StyledGeneralDialogFragment.newInstance(ERROR_TAG, getString(R.string.Error), msg, getString(R.string.OK), this.getClass());
        errorDialog.hideAndShow(getActivity(), getFragmentManager(), ERROR_TAG);
    }

    /**
     * Runs from APPLY_PURCHASED_FEATURES after a confirmation URL when the configuration supports
     * applying features.
     */
    private void applyPurchasedFeatures() {
        // If any of the four values is missing, nothing is sent and the page stays visible with no
        // dialog.
        if (features == null || order == null || ad == null || paymentMethod == null)
            return;
        ApplyPurchasedFeaturesRequest applyPurchasedFeatures = new ApplyPurchasedFeaturesRequest(ad, order, paymentMethod, features);
        applyPurchasedFeatures.setTag(getNetworkTag()).sendMessage();
        // The page is hidden and the progress dialog shown after the request is sent; the result
        // arrives in onSuccess or onError.
        webView.setVisibility(View.INVISIBLE);
        showCompletingOrderProgressDialog();
    }

    /**
     * Runs from CALL_CONFIRMATION_URL with the confirmation URL that already has "&m=1" appended;
     * a new task is created per call, since an AsyncTask instance can execute only once.
     */
    private void callConfirmationUrl(String url) {
        Log.d(TAG, "callConfirmationUrl: now calling PAYPAL confirmation: " + url);
        new CallConfirmationURLTask().execute(url);
    }

    /**
     * Fetches the confirmation URL off the main thread and turns the JSON reply into an
     * ORDER_COMPLETED message; sending that through pauseHandler means a reply arriving while
     * paused waits for onResume.
     */
    private class CallConfirmationURLTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Created in doInBackground and read again in onPostExecute, so the same parser that
         * fetched the reply judges it.
         */
        private PayPalJSONStatus ppStatus;
        @Override
        protected JSONObject doInBackground(String... url) {
            ppStatus = new PayPalJSONStatus();
            JSONObject jobj = ppStatus.getJSONFromUrl(url[0]);

            return jobj;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            Log.d(TAG, "CallConfirmationURLTask.onPostExecute: Processing response...");
            Bundle b = new Bundle();
            Message m = new Message();
            m.what = ORDER_COMPLETED;
            // Success queues the WaitForAppliedFeatures text and anything else queues
            // ConfirmationURLfailure; the handler then either finishes the payment or shows the
            // error dialog.
            if (ppStatus.isSuccessful(result)) {
                b.putInt("successMsg", R.string.WaitForAppliedFeatures);
            } else {
                b.putInt("errorMsg", R.string.ConfirmationURLfailure);
            }
            m.setData(b);
            pauseHandler.sendMessage(m);
        }
    }
}
