/*
 * Lets the user pick promotion features for one of their ads, keeps a running order and total, and
 * then sends the order on to review or payment. On creation it either reads the ad again, fetches
 * the supported features, or redisplays features it already holds. A successful ad read leads to
 * the feature fetch, which may be followed by a payment-type fetch before the features are drawn.
 * Ticking rows updates the shared orderedFeatures list and totalOrderAmount, which are inherited
 * together with ad, purchasableFeatures and the payment fields. Every request carries the same
 * network tag, so a refresh or cancel can drop all pending calls at once.
 */
package com.ebay.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.purchases.PayPalExpressCheckout;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.model.purchases.SupportedFeature;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetSupportedFeaturesRequest;
import com.ebay.app.networking.api.GetSupportedPaymentTypesRequest;
import com.ebay.app.networking.api.ReadUserAdRequest;
import com.ebay.app.networking.api.SubmitFeatureOrderRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each request started here reports back to this class through NetworkCallback, and onSuccess
 * routes the result by its request type.
 */
public class PromoteCreateOrderFragment extends com.ebay.app.fragments.PromoteFragment implements NetworkCallback {
    /**
     * Milliseconds of the last ad reload or feature fetch. It is never set on the redisplay path
     * in onCreateView, so it stays 0 there and the first onResume sees a gap far above 60000 and
     * reloads.
     */
    private long lastRefreshTimestamp;
    private View rootView;
    /**
     * Set only when reading the ad returns 404; it changes what closing the error dialog does.
     */
    private boolean adDeleted = false;

    /**
     * ---------------------------------------------------------------------------------
     * -------------------------Overridden Fragment methods-----------------------------
     * ---------------------------------------------------------------------------------
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // GA page view
        googleAnalyticsPageView("OrderOptions", new GaAdCustomDimensions(ad));

        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(R.string.Promote);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelOperation();
            }
        });
        // The config flag decides whether the next button places the order at once or opens a
        // review screen first.
        if (AppConfig.getInstance().SUPPORTS_WEBVIEW_PAYPAL_PAYMENT) {
            nextButton.setText(R.string.PlaceOrder);
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    placeOrder();
                }
            });
        } else {
            nextButton.setText(R.string.ReviewOrder);
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    reviewOrder();
                }
            });
        }
        // The button stays disabled until setNextButtonState finds at least one ordered feature.
        nextButton.setEnabled(false);
        buttonBarLayout.setVisibility(View.INVISIBLE);
        // Three start paths: re-read the ad after posting or editing, fetch features when none are
        // held, or reuse the features already loaded.
        if (fromPostOrEdit && AppConfig.getInstance().READ_AD_IN_PROMOTE_CREATE) {
            loadAdDetails();
        } else if (purchasableFeatures == null) {
            lastRefreshTimestamp = System.currentTimeMillis();
            getFeatures();
        } else {
            // The held features are shown again without a request, so the total is zeroed first to
            // avoid adding onto an old sum.
            totalOrderAmount = 0f;
            showView(purchasableFeatures);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Math.abs makes a clock set backwards count as elapsed time too. Example: a refresh at 0
        // and a resume at 90000 gives 90000, above 60000, so the rows are cleared, pending tagged
        // requests are cancelled and the ad is read again whatever the start flags were.
        if (Math.abs(System.currentTimeMillis() - lastRefreshTimestamp) > 60000) {
            featureLayout.removeAllViews();
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
            loadAdDetails();
        } else {
            // Within a minute no request is made; the existing rows are only re-synced with
            // orderedFeatures and the total.
            initFeatureLayout();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The current order list is stored under the key "order".
        savedInstanceState.putParcelableArrayList("order", orderedFeatures);
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Responses of any other request type are ignored.
        if (api instanceof ReadUserAdRequest) {
            onMessageSuccess((ReadUserAdRequest) api);
        } else if (api instanceof GetSupportedFeaturesRequest) {
            onMessageSuccess((GetSupportedFeaturesRequest) api);
        } else if (api instanceof GetSupportedPaymentTypesRequest) {
            onMessageSuccess((GetSupportedPaymentTypesRequest) api);
        } else if (api instanceof SubmitFeatureOrderRequest) {
            onMessageSuccess((SubmitFeatureOrderRequest) api);
        }
    }

    @Override
    public void onError(CommonApiBase<?> api) {
        // Only a 404 from the ad read marks the ad as deleted; a 404 from any other request, and
        // every other error, goes straight to the parent handler.
        if (api instanceof ReadUserAdRequest && api.httpStatus == 404) {
            adDeleted = true;
        }
        super.onError(api);
    }

    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // After a deleted ad, closing the error dialog marks the user's ad list for reload and
        // leaves this screen instead of using the parent's handling.
        if (dialogName.equals("errorDialog") && adDeleted) {
            setUserAdListDirty(true);
            clearStack();
        } else {
            super.onClick(dialogName, which, callbackObject);
        }
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // A retry that fails again hides the spinner and clears the stack, leaving this screen.
        hideProgressBar();
        clearStack();
    }

    /**
     * ---------------------------------------------------------------------------------
     * --------------------------Callbacks for server responses-------------------------
     * ---------------------------------------------------------------------------------
     */
    private void loadAdDetails() {
        // The timestamp is taken when the request is sent, not when it answers.
        lastRefreshTimestamp = System.currentTimeMillis();
        showProgressBar();
        ReadUserAdRequest request = new ReadUserAdRequest(ad);
        request.setTag(getNetworkTag()).sendMessage();
    }

    private void onMessageSuccess(ReadUserAdRequest api) {
        ad = api.getResult();
        // An inactive ad stops the flow here with a dialog, and features are never requested.
        if (!ad.isActive()) {
            showNotPromotableDialog();
        } else {
            getFeatures();
        }
    }

    private void getFeatures() {
        showProgressBar();
        GetSupportedFeaturesRequest request;
        // The config chooses whether the server finds features by ad id or by the ad's location
        // and category.
        if (AppConfig.getInstance().USE_AD_ID_FOR_GET_SUPPORTED_FEATURES) {
            request = new GetSupportedFeaturesRequest("ad", null, null, ad.getId());
        } else {
            request = new GetSupportedFeaturesRequest("ad", ad.getLocationId(), ad.getCategoryId(), null);
        }
        request.setTag(getNetworkTag()).sendMessage();
    }

    private void onMessageSuccess(GetSupportedFeaturesRequest api) {
        // There are new purchasableFeatures. Filter and display them
        purchasableFeatures = api.getResult();

        // Features for which getFeatureName returns null are removed through the iterator, which
        // avoids a ConcurrentModificationException; this edits the list taken from the response.
        Iterator<PurchasableFeature> iter = purchasableFeatures.iterator();
        while (iter.hasNext()) {
            PurchasableFeature feature = iter.next();

            if (getFeatureName(feature) == null) {
                iter.remove();
            }
        }
        // With nothing left a dialog is shown; when both flags are on, the payment types are
        // loaded first and their handler draws the features; otherwise the features are drawn now.
        if (purchasableFeatures.size() == 0) {
            showNoPromotionsDialog();
        } else if (AppConfig.getInstance().SUPPORTS_WEBVIEW_PAYPAL_PAYMENT &&
                AppConfig.getInstance().SUPPORTS_GET_PAYMENT_TYPES) {
            // Load the payment methods before showing the features
            loadPaymentMethods();
        } else {
            // Hide the spinner
            hideProgressBar();
            showView(purchasableFeatures);
            initFeatureLayout();
        }
    }

    /**
     * Runs after an order is submitted. Only when the chosen method is PayPal Express Checkout and
     * the response holds both an order and a method does it open the web view; otherwise it just
     * hides the blocking spinner.
     */
    public void onMessageSuccess(SubmitFeatureOrderRequest api) {
        hideBlockingProgressBar();
        // PayPal was selected as the payment method
        if (chosenPaymentMethod instanceof PayPalExpressCheckout && api.getOrder() != null && api.getMethod() != null) {
            BaseFragment fragment = new PayPalWebViewFragment();
            // Any arguments the new fragment already has are kept and extended.
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("fromPostOrEdit", fromPostOrEdit);

            args.putBoolean("fromPromoteAd", true);
            args.putParcelable("order", api.getOrder());
            args.putParcelable("ad", ad);
            args.putParcelable("paymentMethod", api.getMethod());
            args.putParcelableArrayList("features", orderedFeatures);
            fragment.setArguments(args);

            pushToStack(fragment);
        }
    }

    /**
     * Stores the payment methods, then draws the features the same way as the path without payment
     * types.
     */
    public void onMessageSuccess(GetSupportedPaymentTypesRequest api) {
        hideProgressBar();
        paymentMethods = api.getResult();
        showView(purchasableFeatures);
        initFeatureLayout();
    }

    /**
     * ---------------------------------------------------------------------------------
     * ----------------------Methods to support the parent fragment---------------------
     * ---------------------------------------------------------------------------------
     */

    // Uses PayPal Express Checkout when it is the only payment method offered.
    @Override
    protected void addPaymentMethods() {
        // PayPal is chosen only when exactly one method comes back and its type equals
        // FEATURE_NAME; with none, several, or another type, chosenPaymentMethod is left as it
        // was.
        if (paymentMethods != null && paymentMethods.size() == 1) {
            PaymentMethodBase paymentMethod = paymentMethods.get(0);
            if (paymentMethod.getType().equals(PayPalExpressCheckout.FEATURE_NAME)) {
                chosenPaymentMethod = new PayPalExpressCheckout(paymentMethod);
            }
        }
    }

    @Override
    protected void customizeAdFeatureView(View v, final PurchasableFeature feature) {
        // The feature is stored as the checkbox tag so both click listeners and initFeatureLayout
        // can recover it.
        final CheckBox cb = (CheckBox) v.findViewById(R.id.feature_checkbox);
        cb.setTag(feature);
        cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A checkbox has already flipped its state when onClick runs, so isChecked is the
                // new state.
                CheckBox cb = (CheckBox) v;
                PurchasableFeature feature = (PurchasableFeature) v.getTag();

                modifyOrder(feature, cb.isChecked());
            }
        });
        LinearLayout cbll = (LinearLayout) v.findViewById(R.id.check_box_and_feature_layout);
        cbll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on the row itself flips the checkbox by hand and then updates the order
                // with the new state.
                CheckBox cb = (CheckBox) v.findViewById(R.id.feature_checkbox);
                PurchasableFeature feature = (PurchasableFeature) cb.getTag();

                cb.setChecked(!cb.isChecked());
                modifyOrder(feature, cb.isChecked());
            }
        });
        // A feature already bought and not alwaysEnabled is shown ticked, disabled and removed
        // from the order so it is not bought again. One neither bought nor available is shown
        // unticked and disabled. A null purchased list disables nothing.
        SupportedFeature featureInfo = getFeatureName(feature);
        if (featureInfo != null && ad.getPurchasedFeatures() != null) {
            if (ad.getPurchasedFeatures().contains(feature.getName()) && !featureInfo.alwaysEnabled) {
                Log.d("PromoteCreateOrderFragment", "ad feature name equals " + feature.getName());
                cb.setChecked(true);
                setEnabledAdFeatureView(v, false);
                orderedFeatures.remove(feature);
            } else if (!ad.getPurchasedFeatures().contains(feature.getName()) && !feature.isAvailable()) {
                cb.setChecked(false);
                setEnabledAdFeatureView(v, false);
            }
        }
    }

    @Override
    protected void setNextButtonState() {
        // The next button is enabled only while at least one feature is ordered.
        nextButton.setEnabled(orderedFeatures.size() != 0);
    }

    /**
     * ---------------------------------------------------------------------------------
     * ----------------------------Methods for Data Display-----------------------------
     * ---------------------------------------------------------------------------------
     */
    private void loadPaymentMethods() {
        // Payment types are always looked up by location and category, whatever the ad-id flag
        // says.
        GetSupportedPaymentTypesRequest request = new GetSupportedPaymentTypesRequest(ad.getLocationId(), ad.getCategoryId());
        request.setTag(getNetworkTag()).sendMessage();
    }

    /**
     * Rebuilds the total from zero by walking the rows. Example: A at "5.00" ordered and not
     * bought, and B at "3.50" bought and not alwaysEnabled: A is ticked and counted, B is ticked
     * but not counted, so the total is 5.0.
     */
    private void initFeatureLayout() {
        totalOrderAmount = 0f;
        for (int i = 0; i < featureLayout.getChildCount(); i++) {
            View v = featureLayout.getChildAt(i);
            CheckBox cb = (CheckBox) v.findViewById(R.id.feature_checkbox);
            // Rows without a feature checkbox are skipped.
            if (cb != null) {
                PurchasableFeature feature = (PurchasableFeature) cb.getTag();
                SupportedFeature featureInfo = getFeatureName(feature);
                if (orderedFeatures.contains(feature) && (ad.getPurchasedFeatures() == null
                        || !ad.getPurchasedFeatures().contains(feature.getName()) || featureInfo.alwaysEnabled)) {
                    cb.setChecked(true);
                    toggleSimilarFeatures(feature, true);
                    // Float.parseFloat throws NumberFormatException if the amount string is not a
                    // number.
                    totalOrderAmount += Float.parseFloat(feature.getAmount());
                } else if (ad.getPurchasedFeatures() != null && ad.getPurchasedFeatures().contains(feature.getName()) && !featureInfo.alwaysEnabled) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }
            }
        }
        // The magnitude of the total is shown, and the button state follows the rebuilt order.
        displayTotal(Math.abs(totalOrderAmount));
        setNextButtonState();
    }

    /**
     * Updates the order and total by one step instead of a full rebuild. Example: a total of 5.0
     * with A at "5.00" unticked gives 0.0; ticking B at "2.50" then gives 2.5.
     */
    private void modifyOrder(PurchasableFeature feature, boolean addToOrder) {
        if (addToOrder) {
            orderedFeatures.add(feature);
            totalOrderAmount += Float.parseFloat(feature.getAmount());
        } else {
            orderedFeatures.remove(feature);
            totalOrderAmount -= Float.parseFloat(feature.getAmount());
        }
        // Same-named rows are locked or freed to match this choice before the total is shown.
        toggleSimilarFeatures(feature, addToOrder);
        displayTotal(Math.abs(totalOrderAmount));
        setNextButtonState();
    }

    /**
     * Toggles similar features to the one that was just clicked, so that similar features must be disabled for mutually exclusive selection.
     */
    private void toggleSimilarFeatures(PurchasableFeature feature, boolean enabled) {
        // Only for features that isUniqueFeature rejects: each other row whose own tag is a
        // different object with the same name is disabled when this one is chosen and enabled
        // again when it is dropped.
        if (!isUniqueFeature(feature)) {
            for (int i = 0; i < featureLayout.getChildCount(); i++) {
                View v = featureLayout.getChildAt(i);
                PurchasableFeature p = (PurchasableFeature) v.getTag();
                if (p != null && p.getName().equals(feature.getName()) && p != feature) {
                    setEnabledAdFeatureView(v, !enabled);
                }
            }
        }
    }

    /**
     * A null view is ignored. Disabled rows use one color for both name and price; enabled rows
     * use black for the name and the price color for the price.
     */
    private void setEnabledAdFeatureView(View v, boolean enabled) {
        if (v != null) {
            int featureNameColor;
            int featurePriceColor;
            if (enabled) {
                featureNameColor = getResources().getColor(R.color.black);
                featurePriceColor = getResources().getColor(R.color.priceText);
            } else {
                featurePriceColor = getResources().getColor(R.color.disabledFeatureText);
                featureNameColor = featurePriceColor;
            }

            CheckBox cb = (CheckBox) v.findViewById(R.id.feature_checkbox);
            cb.setEnabled(enabled);
            ViewGroup vg = (ViewGroup) v.findViewById(R.id.check_box_and_feature_layout);
            vg.setEnabled(enabled);
            TextView tv = (TextView) v.findViewById(R.id.feature_name);
            tv.setTextColor(featureNameColor);
            TextView tv1 = (TextView) v.findViewById(R.id.feature_price);
            tv1.setTextColor(featurePriceColor);
        }
    }

    /**
     * ---------------------------------------------------------------------------------
     * ------------------------User Interaction Callbacks---------------------------
     * ---------------------------------------------------------------------------------
     */
    @Override
    protected void placeOrder() {
        // With the web-view flag on, no order is submitted here: an attempt event is tracked and
        // the PayPal web view opens at the configured URL with the ad and chosen features.
        if (AppConfig.getInstance().USE_PAYPAL_WEBVIEW_TO_PROCESS_ORDER) {
            // Send the GA attempt event before navigating to the PayPal web view.
            String screenName = "OrderOptions";
            String label = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
                    + GoogleAnalyticsWrapper.makeFeaturesLabelFromOrder(purchasableFeatures, orderedFeatures);
            googleAnalyticsTrackEvent(screenName,
                    new GaAdCustomDimensions(ad),
                    screenName,
                    "FeatureAdAttempt",
                    label);

            BaseFragment fragment = new PayPalWebViewFragment();
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("fromPostOrEdit", fromPostOrEdit);
            args.putBoolean("fromPromoteAd", true);
            args.putString("WebViewFragment.url", AppConfig.getInstance().PAYPAL_WEBVIEW_PAYMENT_URL);
            args.putParcelable("ad", ad);
            args.putParcelableArrayList("features", orderedFeatures);
            fragment.setArguments(args);

            pushToStack(fragment);
        } else {
            // The blocking spinner shown here is hidden again by the SubmitFeatureOrderRequest
            // success handler.
            showBlockingProgressBar();
            super.placeOrder();
        }
    }

    private void reviewOrder() {
        // Nothing happens with an empty order; both the ordered and all purchasable features are
        // passed to the review screen.
        if (orderedFeatures.size() != 0) {
            Bundle args = new Bundle();

            args.putParcelable("ad", ad);
            args.putBoolean("fromPostOrEdit", fromPostOrEdit);
            args.putBoolean("fromPromoteAd", true);
            args.putParcelableArrayList("orderedFeatures", orderedFeatures);
            args.putParcelableArrayList("purchasableFeatures", purchasableFeatures);

            BaseFragment fragment = new PromoteReviewOrderFragment();
            fragment.setArguments(args);

            pushToStack(fragment);
        }
    }

    // Used for Google Analytics screen view and event tracking
    @Override
    protected String GaPageName() {
        // The same name as the page view sent in onCreateView.
        return "OrderOptions";
    }

    @Override
    protected void cancelOperation() {
        // Pending tagged requests are cancelled before going back, so their answers are not
        // handled for a screen that is leaving.
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        getActivity().onBackPressed();
    }

    public void sendCancelAnalytics() {
        // Tracking is skipped when features were never loaded, since the label is built from both
        // the purchasable and the ordered features.
        if (purchasableFeatures != null) {
            String pageName = GaPageName();

            String label = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
                    + GoogleAnalyticsWrapper.makeFeaturesLabelFromOrder(purchasableFeatures, orderedFeatures);

            googleAnalyticsTrackEvent(pageName,
                    new GaAdCustomDimensions(ad),
                    pageName,
                    "FeatureAdCancel",
                    label);
        }
    }

}
