/*
 * Drives the last step of buying ad features. It loads the payment types allowed for the ad's
 * location and category, lists the ordered features with their total and a tappable payment row,
 * and places the order once the user confirms. Every network reply comes through onSuccess, which
 * dispatches by request type to one onMessageSuccess overload each. For a card when the config
 * supports it, the order-submit reply leads to a PayFlow request and then a reconcile request;
 * other methods finish at the submit reply. Dialog results return through onClick keyed by tag,
 * and the fields chosenPaymentMethod, paymentMethods, totalOrderAmount and reconciledOrder carry
 * state between these steps.
 */
package com.ebay.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.LoginDialogFragment;
import com.ebay.app.fragments.dialogs.PromotePaymentChoiceDialog;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.purchases.CreditCardDisplayInfo;
import com.ebay.app.model.purchases.CreditCardPaymentMethod;
import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PayFlowOrder;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.model.purchases.SavedCreditCardPaymentMethod;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetSupportedPaymentTypesRequest;
import com.ebay.app.networking.api.PayFlowRequest;
import com.ebay.app.networking.api.ReconcilePayFlowOrderRequest;
import com.ebay.app.networking.api.SubmitFeatureOrderRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;

/**
 * This is the final screen of the ad buying process. The user has chosen one or more features to
 * buy, and here they pick a payment method, review and complete the purchase.
 */
public class PromoteReviewOrderFragment extends PromoteFragment implements NetworkCallback, PromotePaymentChoiceDialog.PromotePaymentChoiceDialogListener,
                                                                           BaseDialogFragment.OnClickListener, LoginDialogFragment.LoginDialogListener {

    /**
     * Builds the review screen: back cancels, Place Order goes through the login-window check, and
     * the order button starts disabled until setNextButtonState sees both the features and a
     * chosen payment method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        googleAnalyticsPageView("OrderReview", new GaAdCustomDimensions(ad));
        
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(R.string.ReviewOrder);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOperation();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                checkLoginWindowAndConfirm(getActivity());
            }
        });

        nextButton.setText(R.string.PlaceOrder);
        nextButton.setEnabled(false);
        
        Bundle args = getArguments();
        // The fragment must be created with arguments holding both lists under these keys, or
        // these calls fail on a null bundle.
        orderedFeatures = args.getParcelableArrayList("orderedFeatures");
        purchasableFeatures = args.getParcelableArrayList("purchasableFeatures");
        
        // Skipped while hasRequests() reports pending requests, so a recreated view does not start
        // a second load; when paymentMethods is still set from an earlier load, the list is
        // redrawn without a network call.
        if (!hasRequests()) {
            if (paymentMethods == null) {
                // show indeterminate progress until the payment methods arrive
                showProgressBar();
                loadPaymentMethods();
            } else {
                // The total is accumulated feature by feature in customizeAdFeatureView, so it is
                // cleared before the features are drawn again; otherwise a redraw would double it.
                totalOrderAmount = 0;
                showView(orderedFeatures);
            }
        }

        
        return rootView;
    }

    /**
     * Request types not listed here are ignored.
     */
    @Override
    public void onSuccess(CommonApiBase<?> api) {
        if (api instanceof GetSupportedPaymentTypesRequest) {
            onMessageSuccess((GetSupportedPaymentTypesRequest) api);
        } else if (api instanceof SubmitFeatureOrderRequest) {
            onMessageSuccess((SubmitFeatureOrderRequest) api);
        } else if (api instanceof PayFlowRequest) {
            onMessageSuccess((PayFlowRequest) api);
        } else if (api instanceof ReconcilePayFlowOrderRequest) {
            onMessageSuccess((ReconcilePayFlowOrderRequest) api);
        }
    }
    
    /**
     * Resends a request after a successful retry; an order submit gets the blocking progress bar
     * so the screen stays blocked while the order is in progress, other requests get the plain
     * one.
     */
    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle stateObject) {
        if (retryApi instanceof SubmitFeatureOrderRequest) {
            showBlockingProgressBar();
        } else {
            showProgressBar();
        }
        retryApi.resetMessage().sendMessage();
    }

    /**
     * When retry gives up on a loading request the screen is left through back, as it cannot work
     * without payment types; a failed order submit keeps the user here with the blocking bar
     * removed so they can try again.
     */
    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle stateObject) {
        hideProgressBar();
        if (!(retryApi instanceof SubmitFeatureOrderRequest)) {
            getActivity().onBackPressed();
        } else {
            hideBlockingProgressBar();
        }
    }

    /**
     * Second step of a card order. It needs both the PayFlow result and the server id of the order
     * just submitted; with both it sends a reconcile request tying them together, keeping the
     * blocking bar up, otherwise it stops here with an error dialog.
     */
    public void onMessageSuccess(PayFlowRequest api) {
        PayFlowOrder payFlowOrder = api.getResult();
        Order capiOrder = api.getOrder();
        String capiOrderId = null;
        if (capiOrder != null) {
            capiOrderId = capiOrder.getId();
        }

        if (payFlowOrder != null && capiOrderId != null) {
            Log.d(this.getClass().getSimpleName(), "PayFlow order success status: " + payFlowOrder.isSuccessful());
            ReconcilePayFlowOrderRequest request = new ReconcilePayFlowOrderRequest(
                    (CreditCardPaymentMethod) chosenPaymentMethod, payFlowOrder, capiOrderId);
            request.setTag(getNetworkTag()).sendMessage();
        } else {
            hideBlockingProgressBar();
            showErrorDialog("payFlowError", getString(R.string.ConfirmationURLfailure));
        }
    }

    /**
     * HTTP 400 is the failure case: the returned order is kept in reconciledOrder, only when it
     * carries an id, so the next confirm resubmits it through placeOrder(reconciledOrder), and the
     * server's message is shown when present, else a generic communication error. Any other status
     * runs the same completion steps as a non-card order.
     */
    public void onMessageSuccess(ReconcilePayFlowOrderRequest api) {
        hideBlockingProgressBar();
        if (api.httpStatus == 400) {
            sendAnalyticsFailedOrder();

            reconciledOrder = (api).getResult();

            if (reconciledOrder != null) {

                if (reconciledOrder.getId() == null) {
                    Log.e(this.getClass().getSimpleName(), "ReconcilePayFlowOrder response 400, but did not include new " +
                            "Order information.");
                    reconciledOrder = null;
                }

                if (reconciledOrder != null && reconciledOrder.getMessage() != null
                        && !reconciledOrder.getMessage().equals("")) {
                    showErrorDialog("payFlowError", reconciledOrder.getMessage());
                } else {
                    showErrorDialog("payFlowError", String.format(getString(R.string.CommunicationErrorMessage),
                            getString(R.string.brand_name)));
                }

            } else {
                Log.e(this.getClass().getSimpleName(), "ReconcilePayFlowOrder should have returned a new Order.");
                showErrorDialog("payFlowError", String.format(getString(R.string.CommunicationErrorMessage),
                        getString(R.string.brand_name)));
            }

        } else {
            // Cleared so a later order starts from a fresh submit.
            reconciledOrder = null;
            setUserAdListDirty(true);
            skipWatchListUpdate(true);
            sendAnalyticsSuccessfulOrder();
            // Refreshing the timestamp restarts the window checked in checkLoginWindowAndConfirm,
            // so an immediate second order does not ask for a login.
            UserManager.getInstance().updateLastLoginTimestamp();
            showOrderConfirmationDiaglog();
        }
    }

    /**
     * Card payments with PayFlow support continue to a PayFlow request built from the order just
     * returned. Every other case completes here: marks the user's ad list stale, skips the
     * watch-list update, logs success, refreshes the login timestamp and shows the confirmation.
     */
    public void onMessageSuccess(SubmitFeatureOrderRequest api) {
        if (AppConfig.getInstance().SUPPORTS_PAYFLOW_PAYPAL_PAYMENT &&
                chosenPaymentMethod instanceof CreditCardPaymentMethod) {
            PayFlowRequest request = new PayFlowRequest((CreditCardPaymentMethod) chosenPaymentMethod, api.getOrder());
            request.setTag(getNetworkTag()).sendMessage();
        } else {
            hideBlockingProgressBar();
            setUserAdListDirty(true);
            skipWatchListUpdate(true);
            sendAnalyticsSuccessfulOrder();
            UserManager.getInstance().updateLastLoginTimestamp();
            showOrderConfirmationDiaglog();
        }
    }

    /**
     * An empty list shows a dialog whose result clears the stack in onClick. Otherwise a saved
     * card, if any, is preselected before the features are drawn, so the payment row and order
     * button already reflect it.
     */
    public void onMessageSuccess(GetSupportedPaymentTypesRequest api) {
        hideProgressBar();
        paymentMethods = api.getResult();
        if (paymentMethods.size() == 0) {
            showNoPaymentMethodsDialog();
        } else {
            // preselect a saved card if there is one
            PaymentMethodBase savedCard = getSavedCard();
            if (savedCard != null) {
                chosenPaymentMethod = savedCard;
            }
            totalOrderAmount = 0;
            showView(orderedFeatures);
        }
    }

    private void loadPaymentMethods() {
        // Payment types depend on the ad's location and category.
        GetSupportedPaymentTypesRequest request = new GetSupportedPaymentTypesRequest(ad.getLocationId(), ad.getCategoryId());
        request.setTag(getNetworkTag()).sendMessage();
    }
    
    /**
     * Adds the payment row under the features. Tapping it opens the chooser only when both the
     * server's payment list and the configured card list are non-empty; with either empty the row
     * does nothing.
     */
    @Override
    protected void addPaymentMethods() {
        // add in an empty item that can be customized
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater
                .inflate(R.layout.promote_payment_methods_view, featureLayout, false);
        
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<CreditCardDisplayInfo> cardInfo = AppConfig.getInstance().getAvailableCreditCards();
                if (paymentMethods != null && paymentMethods.size() > 0 && cardInfo != null && cardInfo.size() > 0) {
                        showPaymentChoiceDialog();
                }
            }
        });
        featureLayout.addView(v);

        // Filled at once when a method is already chosen, such as a preselected saved card.
        if (chosenPaymentMethod != null) {
            displayPaymentMethod();
        }
        addSeparator(featureLayout);
    }

    /**
     * Hides the selection controls, since the features are already chosen, and adds each feature's
     * parsed amount to the total, e.g. "4.99" and "2.00" give about 6.99, which the confirm dialog
     * later shows.
     */
    @Override
    protected void customizeAdFeatureView(View v, PurchasableFeature feature) {
        // don't show the check box and expand layout
        v.findViewById(R.id.check_box_and_feature_layout).setVisibility(View.GONE);
        // tally up the order amount
        totalOrderAmount += Float.parseFloat(feature.getAmount());
    }

    /**
     * A payment type shown as unknown in displayPaymentMethod never reaches this call, so the
     * button keeps its earlier state.
     */
    @Override
    protected void setNextButtonState() {
        boolean enabled = purchasableFeatures != null && chosenPaymentMethod != null;
        nextButton.setEnabled(enabled);
    }
    
    /**
     * Saved cards show their name as is. Other cards show the name with the "PayPal PayFlow"
     * length cut from the front plus the masked number, e.g. "PayPal PayFlow Visa" becomes "
     * Visa", a space and the masked number. Any other type shows a generic label.
     */
    private void displayPaymentMethod() {
        if (chosenPaymentMethod.getType().equals("saved credit card")) {
            
            setPaymentMethodText(chosenPaymentMethod.getName());
            setNextButtonState();
        } else if (CreditCardPaymentMethod.class.isInstance(chosenPaymentMethod)) {
            String cardName = null; 
            CreditCardPaymentMethod cardInfo = (CreditCardPaymentMethod) chosenPaymentMethod;
            // remove PayPal PayFlow prefix if one exists
            String paypalPayflow = "PayPal PayFlow";
            if (cardInfo.getName().contains(paypalPayflow)) {
                cardName = cardInfo.getName().substring(paypalPayflow.length());
            }
            String maskedCard = (cardName == null ? cardInfo.getName() : cardName) +
                    " " + cardInfo.getMaskedCardNumber();
            setPaymentMethodText(maskedCard);
            setNextButtonState();
            
        } else {
            setPaymentMethodText(getString(R.string.UnknownPaymentMethod));
        }
    }
    
    private void setPaymentMethodText(String text) {
        TextView paymentText = (TextView) rootView.findViewById(R.id.payment_method_text);
        paymentText.setText(text);
        ImageView paymentChevron = (ImageView) rootView.findViewById(R.id.payment_choice_chevron);
        paymentChevron.setImageResource(R.drawable.chevron);
    }
    
    
    /**
     * Logs the payment page view, then opens the chooser with the current choice preselected; the
     * pick comes back through onPaymentChoice.
     */
    private void showPaymentChoiceDialog() {
        googleAnalyticsPageView("OrderPayment", new GaAdCustomDimensions(ad));
        PromotePaymentChoiceDialog dialog =
                PromotePaymentChoiceDialog.newInstance(paymentMethods, chosenPaymentMethod, this.getClass().getName());
        dialog.hideAndShow(getActivity(), getFragmentManager(), "paymentChoiceDialog");
    }

    /**
     * Returns the first method typed "saved credit card", wrapped in a
     * SavedCreditCardPaymentMethod, or null when the list is null or empty, saved cards are off in
     * config, or none matches.
     */
    private PaymentMethodBase getSavedCard() {
        PaymentMethodBase savedCard = null;
        if (paymentMethods != null && paymentMethods.size() != 0 && AppConfig.getInstance().ALLOW_SAVED_CREDIT_CARD)  {
            // if user has previously saved a card, they can use it
            for (PaymentMethodBase paymentMethod : paymentMethods) {
                if (paymentMethod.getType().equals("saved credit card")) {
                    savedCard = new SavedCreditCardPaymentMethod(paymentMethod);
                    break;
                }
            }
        }
        return savedCard;
    }

    /**
     * Asks for a new login when more than FEATURE_LOGIN_WINDOW milliseconds have passed since the
     * last login, e.g. a window of 900000 with a login 1200000 ms ago shows the login dialog. A
     * successful login resumes at onLoginSuccess and a failed one leaves the order unplaced; with
     * the check off, confirmation opens directly.
     */
    private void checkLoginWindowAndConfirm(Activity activity) {
        boolean checkWindow = AppConfig.getInstance().CHECK_LOGIN_WINDOW;
        // ask the user to log in again if the last login is too long ago
        if (checkWindow ) {
            if (System.currentTimeMillis() - UserManager.getInstance().getLastLoginTimestamp() >
                    AppConfig.getInstance().FEATURE_LOGIN_WINDOW) {
                LoginDialogFragment dialog = LoginDialogFragment.newInstance(getString(R.string.SessionTimeoutMessage),
                        false, false, false, null, null, getClass().getName(),"OrderReview");
                dialog.show(getActivity(), getFragmentManager(), LoginDialogFragment.class.getName());
            } else {
                confirmPlaceOrder(activity);
            }
        } else {
            confirmPlaceOrder(activity);
        }
    }

    /**
     * The message includes the formatted total; both buttons report back to onClick under the tag
     * "confirmPlaceOrder".
     */
    private void confirmPlaceOrder(Activity activity) {
        StyledGeneralDialogFragment dialog =
                StyledGeneralDialogFragment.newInstance("confirmPlaceOrder", getString(R.string.PlaceOrder),
                        getString(R.string.ConfirmPlaceOrder, displayTotalString(totalOrderAmount)),
                        getString(R.string.OK), this.getClass(), getString(R.string.Cancel), this.getClass());
        dialog.hideAndShow(activity, getFragmentManager(), "confirmPlaceOrder");
    }
   
    @Override
    public void onPaymentChoice(PaymentMethodBase paymentChoice) {
        
        // Called by the payment chooser; updates the row and, for card types, the order button.
        chosenPaymentMethod = paymentChoice;
        displayPaymentMethod();
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle stateObject) {
        confirmPlaceOrder(getActivity());
    }

    @Override
    public void onLoginFailure(Bundle stateObject) {
        // do nothing
    }
    
    /**
     * Routes dialog results by tag; unmatched tags go to the parent class.
     */
    @Override
    public void onClick(String tag, int which, Bundle state) {
        if (tag.equals("noPromotionsDialog") || tag.equals("noPaymentMethodsDialog")) {
            clearStack();
        } else if (tag.equals("confirmPlaceOrder")) {
            // if ok, send the order
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showBlockingProgressBar();
                // A fresh submit is used unless a reconcile returned an order after a 400; saved
                // cards always submit fresh even then.
                if (reconciledOrder == null || (chosenPaymentMethod instanceof SavedCreditCardPaymentMethod)) {
                    placeOrder();
                } else {
                    placeOrder(reconciledOrder);
                }
            }
        } else if (tag.equals("errorDialog")) {
            // The error code travels in the dialog state as an enum ordinal, defaulting to
            // NoError; a network failure marks a pending logout and leaves the flow.
            ApiErrorCode errorCode = ApiErrorCode.values()[state.getInt("errorCode", ApiErrorCode.NoError.ordinal())];
            if (errorCode == ApiErrorCode.NetworkFailureError) {
                setLogoutPending(true);
                clearStack();
            }
        } else if (tag.equals("payFlowError")) {
            //do nothing
        } else if (tag.equals("orderComplete")) {
            // Positive closes the flow; when it began from posting or editing an ad and the user
            // is logged in, it also goes to the login tab.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // close
                setUserAdListDirty(true);
                clearStack();
                if (fromPostOrEdit && UserManager.getInstance().isLoggedIn()) {
                    gotoLoginTab(false);
                }
            }
        } else {
            super.onClick(tag, which, state);
        }
    }

    /**
     * Not cancelable, so the flow ends only through its button, handled under "orderComplete" in
     * onClick.
     */
    private void showOrderConfirmationDiaglog() {
        StyledGeneralDialogFragment dialog =
                StyledGeneralDialogFragment.newInstance("orderComplete", getString(R.string.OrderConfirmation),
                        getString(R.string.MyAds), this.getClass(), R.layout.promote_order_complete_view, null, null);
        dialog.setCancelable(false);
        dialog.hideAndShow(getActivity(), getFragmentManager(), "orderConfirmation");
    }
    
    /**
     * The event label is the ad's standard label values followed by a label built from the offered
     * and ordered features; a success page view follows.
     */
    private void sendAnalyticsSuccessfulOrder() {
        String deviceStatus = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad);

        String featuresLabel = deviceStatus + GoogleAnalyticsWrapper.makeFeaturesLabelFromOrder(purchasableFeatures, orderedFeatures);
        googleAnalyticsTrackEvent("OrderReview", new GaAdCustomDimensions(ad), "OrderReview",
                "FeatureAdSuccess", featuresLabel);
        googleAnalyticsPageView("OrderSuccess", new GaAdCustomDimensions(ad));
    }

    /**
     * Failure counterpart, recorded under the payment category and without a page view.
     */
    private void sendAnalyticsFailedOrder() {
        String deviceStatus = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad);

        String featuresLabel = deviceStatus + GoogleAnalyticsWrapper.makeFeaturesLabelFromOrder(purchasableFeatures, orderedFeatures);
        googleAnalyticsTrackEvent("OrderPayment", new GaAdCustomDimensions(ad), "OrderPayment",
                "FeatureAdFail", featuresLabel);
    }

    @Override
    protected String GaPageName() {
        return "OrderReview";
    }
    
    /**
     * Back leaves through the activity's back handling rather than clearing the stack.
     */
    @Override
    protected void cancelOperation() {
        getActivity().onBackPressed();
    }
}
