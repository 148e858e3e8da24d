/*
 * Builds a checkout screen for buying promotion features for one ad. Subclasses supply the payment
 * methods, the Place Order button state and per-row customisation, while this class draws the ad
 * preview, feature rows, order total and dialogs. showView runs these pieces in a fixed order. The
 * feature, order and payment fields are saved to and restored from the instance-state bundle, so
 * they survive recreation. Requests carry getNetworkTag, so onResume can observe and resume them
 * and onPause can pause them; failures go through onError to a retry, session-timeout or error
 * dialog, and dismissing most dialogs in onClick clears the back stack.
 */
package com.ebay.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.adapters.AdListAdapter;
import com.ebay.app.adapters.MyAdListAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.postad.PostAdCompleteFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.model.purchases.CreditCardPaymentMethod;
import com.ebay.app.model.purchases.Order;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.model.purchases.SupportedFeature;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.PayFlowRequest;
import com.ebay.app.networking.api.SubmitFeatureOrderRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;

/**
 * Concrete subclasses must implement addPaymentMethods, setNextButtonState and
 * customizeAdFeatureView; it also receives the dialog clicks and inflate callbacks for the dialogs
 * it opens.
 */
public abstract class PromoteFragment extends BaseFragment
        implements NetworkCallback, BaseDialogFragment.OnClickListener,
        BaseDialogFragment.OnInflateViewListener {

    /**
     * Holds the fragment arguments read in onCreateView; it must contain the ad parcelable or the
     * cast and later ad calls fail.
     */
    protected Bundle args;
    protected View rootView;
    protected LinearLayout featureLayout;
    protected LinearLayout buttonBarLayout;
    protected TextView orderTotal;
    protected Button prevButton;
    protected Button nextButton;
    protected FrameLayout adLayout;
    protected Ad ad;
    /**
     * When true, the screen is part of the post/edit flow, so exits go back to
     * PostAdCompleteFragment instead of clearing the whole stack.
     */
    protected boolean fromPostOrEdit;
    /**
     * When true, the bump-up feature is left out of the feature rows.
     */
    protected boolean isNewAd;
    /**
     * Read by the no-argument displayTotal; this class never assigns it, so it stays 0 unless
     * another class sets it.
     */
    protected float totalOrderAmount;
    protected ArrayList<PaymentMethodBase> paymentMethods = null;
    protected ArrayList<PurchasableFeature> purchasableFeatures = null;
    /**
     * Starts empty rather than null, so placeOrder can loop over it before anything is restored; a
     * restore in onCreate replaces it with the saved list.
     */
    protected ArrayList<PurchasableFeature> orderedFeatures = new ArrayList<>();
    protected PaymentMethodBase chosenPaymentMethod = null;
    protected Order reconciledOrder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null bundle means a fresh start, so the field defaults above are kept; otherwise each
        // key written in onSaveInstanceState is read back under the same name.
        if (savedInstanceState != null) {
            purchasableFeatures = savedInstanceState.getParcelableArrayList("purchasableFeatures");
            orderedFeatures = savedInstanceState.getParcelableArrayList("orderedFeatures");
            paymentMethods = savedInstanceState.getParcelableArrayList("paymentMethods");
            chosenPaymentMethod = savedInstanceState.getParcelable("chosenPaymentMethod");
            reconciledOrder = savedInstanceState.getParcelable("reconciledOrder");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.promote_layout, container, false);

        featureLayout = (LinearLayout) rootView.findViewById(R.id.feature_layout);
        buttonBarLayout = (LinearLayout) rootView.findViewById(R.id.bottom_button_bar);
        adLayout = (FrameLayout) rootView.findViewById(R.id.ad_container);
        orderTotal = (TextView) rootView.findViewById(R.id.order_total);
        prevButton = (Button) rootView.findViewById(R.id.cancel);
        nextButton = (Button) rootView.findViewById(R.id.place_order);

        // getBoolean returns false for a missing key, so absent flags mean an ad-management,
        // existing-ad flow.
        args = getArguments();
        ad = (Ad) args.getParcelable("ad");
        fromPostOrEdit = args.getBoolean("fromPostOrEdit");
        isNewAd = args.getBoolean("isNewAd");

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList("purchasableFeatures", purchasableFeatures);
        savedInstanceState.putParcelableArrayList("orderedFeatures", orderedFeatures);
        savedInstanceState.putParcelableArrayList("paymentMethods", paymentMethods);
        savedInstanceState.putParcelable("chosenPaymentMethod", chosenPaymentMethod);
        savedInstanceState.putParcelable("reconciledOrder", reconciledOrder);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume: the observer is removed and the tag paused here, then re-added and
        // resumed there, so no callbacks reach a paused fragment.
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Continue when the user is logged in with no logout pending, or when the screen was not
        // opened from post/edit; otherwise the post/edit flow has lost its user, so pending
        // requests are cancelled and the stack unwinds to the post-complete screen.
        if ((UserManager.getInstance().isLoggedIn() && !isLogoutPending()) || !fromPostOrEdit) {
            // If the user's ad list is dirty, then we need to clear it and go back to the top
            if (isUserAdListDirty() && !fromPostOrEdit) {
                clearStack();
            } else {
                AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
                AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
            }
        } else {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
            clearStackToFragment(PostAdCompleteFragment.class.getName());
        }
    }

    @Override
    public void onDestroy() {
        // isRemoving is false for a destroy caused by recreation, so requests are cancelled only
        // when the fragment leaves for good and can otherwise be resumed after restore.
        if (isRemoving()) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        }

        super.onDestroy();
    }

    @Override
    public String getNetworkTag() {
        // Example: with fromPostOrEdit true and a base tag of T the result is post_T, otherwise
        // managed_ad_T, keeping the two flows' requests apart.
        return (fromPostOrEdit ? "post" : "managed_ad") + "_" + super.getNetworkTag();
    }

    /**
     * Nothing is done with successful responses at this level.
     */
    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // do nothing
    }

    @Override
    public void onError(CommonApiBase<?> api) {
        // Both spinners are hidden because the failed request may have shown either one.
        hideProgressBar();
        hideBlockingProgressBar();

        // The analytics label needs the feature list, so nothing is tracked before features are
        // loaded; only a failed order submission logs the FeatureAdFail event.
        if (purchasableFeatures != null) {
            // The features label needs to get set regardless of the request type
            String label = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad);
            label += GoogleAnalyticsWrapper.makeFeaturesLabelFromOrder(purchasableFeatures, orderedFeatures);

            if (api instanceof SubmitFeatureOrderRequest) {
                googleAnalyticsTrackEvent("OrderReview", new GaAdCustomDimensions(ad), "OrderReview", "FeatureAdFail", label);
            }
        }

        // Interrupted requests show nothing. The cast assumes every request reported here is a
        // ClassifiedsApi; network failures offer a retry and all other errors go to
        // showErrorDialog.
        if (!api.isInterrupted()) {
            ClassifiedsApi<?> capi = (ClassifiedsApi<?>) api;
            if (capi.getErrorCode() == ApiErrorCode.NetworkFailureError) {
                startNetworkRetryDialog(capi);
            } else {
                showErrorDialog((ClassifiedsApi<?>) api);
            }
        }
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // An order submission being retried after login gets the blocking spinner so the user
        // cannot act during payment; other retries get the ordinary one. The spinner is shown
        // before super re-sends the request.
        if (retryApi instanceof SubmitFeatureOrderRequest) {
            showBlockingProgressBar();
        } else {
            showProgressBar();
        }
        super.onLoginSuccess(retryApi, callbackObject);
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        // In the post/edit flow a failed login logs the user out and returns to the post-complete
        // screen instead of the default handling.
        if (fromPostOrEdit) {
            basicLogoutUser();
            clearStackToFragment(PostAdCompleteFragment.class.getName());
        } else {
            super.onLoginFailure(callbackObject);
        }
    }

    @Override
    public void onNetworkRetryFailure(final ClassifiedsApi<?> retryApi, final Bundle callbackObject) {
        // Only the spinners are cleared; no further dialog is shown here.
        hideProgressBar();
        hideBlockingProgressBar();
    }

    /**
     * Payment methods and the total are added before setNextButtonState so the button state can
     * depend on them. addAdFeatures empties featureLayout when given a list, which also removes
     * the separator addAdDetail adds there.
     */
    protected void showView(ArrayList<PurchasableFeature> features) {
        // Show the ad being promoted
        addAdDetail();

        // Show the features for promotion
        addAdFeatures(features);

        // Show the payment methods
        addPaymentMethods();

        // Show the order total
        displayTotal();

        // Show the button bar
        buttonBarLayout.setVisibility(View.VISIBLE);

        // Enable/disable the "Place Order" button
        setNextButtonState();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void addAdDetail() {
        // The ad is drawn with the same adapter row as the ad list, built as position 0 of a
        // one-item list with no recycled view and no parent.
        ArrayList<Ad> ads = new ArrayList<Ad>();
        ads.add(ad);
        AdListAdapter adapter = new MyAdListAdapter(getActivity(), ads, false, false, false, false);
        adapter.setExplicitlyShowArrowIndicator(true);
        View v = adapter.getView(0, null, null);
        // The arrow indicator is hidden on the returned row before it is placed in adLayout.
        v.findViewById(R.id.arrow).setVisibility(View.GONE);
        adLayout.addView(v);
        addSeparator(featureLayout);
    }

    @SuppressWarnings("deprecation")
    protected void addAdFeatures(ArrayList<PurchasableFeature> features) {
        // A null list leaves the layout untouched and shows no dialog.
        if (features != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            featureLayout.removeAllViews();

            for (PurchasableFeature feature : features) {
                // Features with no matching SupportedFeature in the app config are skipped without
                // a row.
                final SupportedFeature featureData = getFeatureName(feature);

                if (featureData != null) {
                    // Skip Bump-Up feature for new ads
                    if (isNewAd && feature.getName().equals(AppConfig.getInstance().BUMP_UP_FEATURE)) {
                        Log.i(this.getClass().getSimpleName(), "new ad: skipping feature '" + feature.getName() + "'");
                        continue;
                    }

                    // The amount format takes the currency symbol, the formatted amount and the
                    // currency code, all from the feature itself.
                    String priceStr = getString(R.string.AdapterAmountFormat, SupportedCurrency.convertCurrencyCodeToSymbol(feature.getCurrencyCode()), Utils.getCurrency(feature.getAmount()), feature.getCurrencyCode());
                    View v = inflater.inflate(R.layout.promote_feature_item_view, null);
                    // -1 marks a feature with no graphic or name resource; the graphic view is
                    // then hidden, and the name view keeps its layout default.
                    if (featureData.featureGraphic != -1) {
                        ((ImageView) v.findViewById(R.id.feature_graphic)).setImageResource(featureData.featureGraphic);
                    } else {
                        v.findViewById(R.id.feature_graphic).setVisibility(View.GONE);
                    }
                    if (featureData.shortFeatureName != -1) {
                        String featureName = getString(featureData.shortFeatureName);
                        // When the same feature name is offered more than once, the duration is
                        // appended so rows can be told apart; for example two entries with
                        // durations 7 and 30 both get a suffix, and the unit string is used as the
                        // name of a string resource.
                        if (AppConfig.getInstance().ADD_DURATION_TO_REDUNDANT_FEATURES && !isUniqueFeature(feature)) {
                            featureName += " (" + feature.getDuration() + " " +
                                    getString(getResources().getIdentifier(feature.getDurationUnit(), "string", getActivity().getApplicationContext().getPackageName())) + ")";
                        }
                        ((TextView) v.findViewById(R.id.feature_name)).setText(featureName);
                    }
                    ((TextView) v.findViewById(R.id.feature_price)).setText(priceStr);
                    ((TextView) v.findViewById(R.id.feature_description)).setText(feature.getDescription());
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFeatureInfoDialog(featureData);
                        }
                    });

                    // The feature is stored on the row view, and the subclass hook runs only after
                    // the row is in the layout.
                    v.setTag(feature);
                    featureLayout.addView(v);
                    customizeAdFeatureView(v, feature);
                    addSeparator(featureLayout);
                }
            }

            // Rows and separators are added together, so zero children means every feature was
            // skipped or the list was empty.
            if (featureLayout.getChildCount() == 0) {
                showNoPromotionsDialog();
            }
        }
    }

    protected abstract void addPaymentMethods();

    protected abstract void setNextButtonState();

    protected void displayTotal() {
        displayTotal(totalOrderAmount);
    }

    protected void displayTotal(float amount) {
        String totalStr = displayTotalString(amount);
        orderTotal.setText(String.format(getString(R.string.TotalOrder), totalStr));
    }

    /**
     * The total always uses the ad's currency; for example 12.5f is passed on as the string 12.5
     * for formatting.
     */
    protected String displayTotalString(float amount) {
        return getString(R.string.AdapterAmountFormat, SupportedCurrency.convertCurrencyCodeToSymbol(ad.getCurrencyCode()), Utils.getCurrency(Float.toString(amount)), ad.getCurrencyCode());
    }

    /**
     * Returns null when the feature has no name or the config has no feature data.
     */
    protected SupportedFeature getFeatureName(PurchasableFeature feature) {
        SupportedFeature supportedFeature = null;
        ArrayList<SupportedFeature> supportedFeatures = AppConfig.getInstance().getPromoteFeatureData();

        if (feature.getName() != null && supportedFeatures != null) {
            // A config entry matches by API name; if it defines both duration and unit, those must
            // also equal the feature's. The loop never breaks, so when several entries match, the
            // last one wins.
            for (SupportedFeature sf : supportedFeatures) {
                if (sf.apiName.equals(feature.getName())) {
                    if (sf.featureDuration != null && sf.featureDurationUnit != null) {
                        if (sf.featureDuration.equals(feature.getDuration()) &&
                                sf.featureDurationUnit.equals(feature.getDurationUnit())) {
                            supportedFeature = sf;
                        }
                    } else {
                        supportedFeature = sf;
                    }
                }
            }

            // The server's long description is copied onto the matched SupportedFeature so the
            // info dialog can show it.
            if (supportedFeature != null && feature.getLongDescription() != null) {
                supportedFeature.setLongDescription(feature.getLongDescription());
            }
        }

        return supportedFeature;
    }

    protected void addSeparator(ViewGroup container) {
        // The separator is a full-width image whose height comes from the rowseparator drawable.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView iv = new ImageView(getActivity());
        iv.setLayoutParams(lp);
        iv.setBackgroundResource(R.drawable.rowseparator);
        container.addView(iv);
    }

    private void showFeatureInfoDialog(SupportedFeature featureData) {
        // These keys are read back in onInflateView under the featureInfo dialog name; -1 in
        // either id means that resource is absent.
        Bundle args = new Bundle();
        args.putInt("textId", featureData.featureDescription);
        args.putInt("graphicId", featureData.featureGraphic);

        if (featureData.getLongDescription() != null) {
            args.putString("textValue", featureData.getLongDescription());
        }

        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance("featureInfo", getString(featureData.shortFeatureName), getString(R.string.OK), getClass(), true, null, R.layout.promote_feature_info_view, getClass(), args);
        dialog.hideAndShow(getActivity(), getFragmentManager(), "featureInfoDialog");
    }

    protected void cancelOperation() {
        getActivity().onBackPressed();
    }

    /**
     * Example: features named A and B give ftr1=A;ftr2=B; and an empty list gives an empty string.
     */
    protected String makeFeaturesLabel(ArrayList<PurchasableFeature> features) {
        String label = "";
        int index = 1;
        for (PurchasableFeature feature : features) {
            label += "ftr" + (index++) + "=" + feature.getName() + ";";
        }
        return label;
    }

    protected void placeOrder(Order order) {
        // With PayFlow enabled, chosenPaymentMethod must be a CreditCardPaymentMethod or the cast
        // fails; otherwise the order argument is ignored and the order is submitted directly.
        if (AppConfig.getInstance().SUPPORTS_PAYFLOW_PAYPAL_PAYMENT) {
            sendAnalyticsAttemptOrder();
            PayFlowRequest request = new PayFlowRequest((CreditCardPaymentMethod) chosenPaymentMethod, order);
            request.setTag(getNetworkTag())
                    .sendMessage();
        } else {
            placeOrder();
        }
    }

    protected void placeOrder() {
        sendAnalyticsAttemptOrder();
        // Each ordered feature is pointed at this ad before it is sent; the list itself is
        // changed.
        for (PurchasableFeature feature : orderedFeatures) {
            feature.setTarget("ad");
            feature.setTargetId(ad.getId());
        }

        SubmitFeatureOrderRequest<PaymentMethodBase> request;
        // With PayFlow enabled the request also carries the configured redirect URL.
        if (AppConfig.getInstance().SUPPORTS_PAYFLOW_PAYPAL_PAYMENT) {
            request = new SubmitFeatureOrderRequest<>(orderedFeatures, chosenPaymentMethod,
                    AppConfig.getInstance().PAYFLOW_REDIRECT_URL);
        } else {
            request = new SubmitFeatureOrderRequest<>(orderedFeatures, chosenPaymentMethod);
        }
        request.setTag(getNetworkTag())
                .sendMessage();
    }

    /**
     * The dialog name is used both as its callback name and as its fragment tag, so onClick sees
     * it unchanged.
     */
    protected void showErrorDialog(String dialogName, String message) {
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), message, getString(R.string.OK), getClass());
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    protected void showErrorDialog(ClassifiedsApi<?> api) {
        String dialogName = "errorDialog";
        String message = api.getErrorString();

        // An empty or missing server message is replaced by a generic communication error naming
        // the brand.
        if (message == null || message.length() == 0) {
            message = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
        }

        // Session timeouts get their own dialog under the OrderReview page name instead of the
        // error dialog.
        if (api.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            startSessionTimeoutDialog("OrderReview", api);
        } else {
            Bundle callbackObject = new Bundle();
            // The error code travels as its enum ordinal so onClick can rebuild it from the
            // callback bundle.
            callbackObject.putInt("errorCode", api.getErrorCode().ordinal());
            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), message, getString(R.string.OK), getClass(), callbackObject);
            dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
        }
    }

    protected void showNoPromotionsDialog() {
        String dialogName = "noPromotionsDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), getString(R.string.NoPromotionsAvailable), getString(R.string.OK), getClass());
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    protected void showNoPaymentMethodsDialog() {
        String dialogName = "noPaymentMethodsDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), getString(R.string.NoPaymentMethodsAvailable), getString(R.string.OK), getClass());
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    protected void showNotPromotableDialog() {
        String dialogName = "notPromotableDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Attention), getString(R.string.NotPromotable), getString(R.string.OK), getClass());
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // A missing errorCode falls back to NoError. A network failure marks a logout as pending
        // and clears the whole stack even in the post/edit flow.
        if (dialogName.equals("errorDialog")) {
            int val = callbackObject.getInt("errorCode", ApiErrorCode.NoError.ordinal());
            ApiErrorCode errorCode = ApiErrorCode.values()[val];

            // If we had a network failure, the user may be logged out.
            if (errorCode == ApiErrorCode.NetworkFailureError) {
                setLogoutPending(true);
                clearStack();
                return;
            }
        } else if ("featureInfo".equals(dialogName)) {
            return;
        }

        // Clear the stack to get rid of the error message or feature promotion page.
        if (fromPostOrEdit) {
            clearStackToFragment(PostAdCompleteFragment.class.getName());
        } else {
            clearStack();
        }
    }

    @Override
    public void onInflateView(String dialogName, View view, Bundle callbackObject) {
        if (dialogName.equals("featureInfo")) {
            int textId = callbackObject.getInt("textId");
            int graphicId = callbackObject.getInt("graphicId");
            String textValue = callbackObject.getString("textValue");

            // A text resource id takes priority over the server's long description; the text is
            // set only when one of them is present.
            if (textId != -1) {
                ((TextView) view.findViewById(R.id.feature_text)).setText(textId);
            } else if (textValue != null) {
                ((TextView) view.findViewById(R.id.feature_text)).setText(textValue);
            }
            if (graphicId != -1) {
                ((ImageView) view.findViewById(R.id.feature_image)).setImageResource(graphicId);
            }
        }
    }


    /**
     * Called once per feature row, after the row and its tag are in featureLayout.
     */
    protected abstract void customizeAdFeatureView(View v, PurchasableFeature f);

    /**
     * Placeholder page name returned unless a subclass overrides it.
     */
    protected String GaPageName() {
        return "Override Me";
    }

    // Returns true if the passed in feature isn't found in the purchasableFeatures list
    // (that we are processing here) more than once.
    protected boolean isUniqueFeature(final PurchasableFeature f) {
        // Null input or no loaded features counts as unique. Example: for names A, A, B in
        // purchasableFeatures, A counts 2 and is not unique, while B and any absent name count as
        // unique.
        boolean isUnique = true;

        if ((f != null) && (purchasableFeatures != null)) {
            int featureCount = 0;
            for (PurchasableFeature feature : purchasableFeatures) {
                if (feature.getName().equals(f.getName())) {
                    ++featureCount;
                }
            }

            if (featureCount > 1) {
                isUnique = false;
            }
        }

        return isUnique;
    }

    private void sendAnalyticsAttemptOrder() {
        // The page name depends on the concrete subclass: the create-order screen reports
        // OrderOptions and any other reports OrderReview.
        String orderPage;
        if (this instanceof PromoteCreateOrderFragment) {
            orderPage = "OrderOptions";
        } else {
            orderPage = "OrderReview";
        }
        String label = GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad);
        label += GoogleAnalyticsWrapper.makeFeaturesLabelFromOrder(purchasableFeatures, orderedFeatures);
        googleAnalyticsTrackEvent(orderPage, new GaAdCustomDimensions(ad), orderPage, "FeatureAdAttempt", label);
    }
}
