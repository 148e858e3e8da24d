/*
 * Shows the review step of the ad posting and editing flow. It fills one summary row per step from
 * the shared PostAdData and per-prefix preferences, writes the collected values back into that
 * PostAdData, and sends the ad when the post button is pressed. On resume it may ask the server
 * for fee features. A listing or editing fee it finds relabels the button, and after a successful
 * save it sends the user to the payment web view instead of the completion screen. Network results
 * arrive through onSuccess and onError, which dispatch by request class to typed handlers. Each
 * outcome ends in the payment screen, the completion screen or an error dialog.
 */
package com.ebay.app.fragments.postad;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.UIManager;
import com.ebay.app.fragments.AdListFragment;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.MyAdDetailsFragment;
import com.ebay.app.fragments.PayPalWebViewFragment;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.PostAdProgressDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.fragments.hosts.PostAdStateListener;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdPicture;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.PostAdData;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.ConfirmUserAdRequest;
import com.ebay.app.networking.api.CreateUserAdRequest;
import com.ebay.app.networking.api.GetSupportedFeaturesRequest;
import com.ebay.app.networking.api.PostAdRequest;
import com.ebay.app.networking.api.UpdateUserAdRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.ImageCache;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Acts as the flow's dialog click target, network callback, progress dialog listener and, in edit
 * mode only, as a validity listener registered with LoginHostFragment.
 */
public class PostAdPreviewFragment extends PostAdSuperFragment implements BaseDialogFragment.OnClickListener, NetworkCallback, PostAdProgressDialogFragment.PostAdProgressListener, PostAdStateListener {
    private static final String TAG = PostAdPreviewFragment.class.getSimpleName();
    private LinearLayout adTypeLayout, priceTypeLayout, locationLayout, categoryLayout, attributeBlock;
    private TextView adValue, priceValue, locationValue, categoryValue;
    private LinearLayout photoHolder;
    private Button postButton;
    private ImageCache iCache;
    private View rootView;
    /**
     * Summary state loaded by the add* methods during hookupControls. responseString holds the
     * trimmed server error text that the error dialog shows. savedUserAdCatId holds the category
     * id captured when an edit leaves to change category, and onResume compares it with the
     * current one.
     */
    private String adType = "", priceType = "", priceAmount = "", currencyCode = "", currencySymbol = "", selectedCategoryId, selectedLocationId = "", selectedLocationName = "", responseString="",
            selectedLocationIdName = "", selectedCategoryName,
            savedUserAdCatId = null;
    /**
     * haveCheckedForFees stops a new fee lookup on every resume and is saved across recreation.
     * postButtonEditEnabledState is the last validity pushed by onPostAdStateChange, and every
     * path that re-enables the post button applies it.
     */
    private boolean isPostingFeeRequired = false, isEditingFeeRequired = false, haveCheckedForFees = false, postButtonEditEnabledState = true;
    /**
     * Fee features returned by the supported-features request. They are kept so a resume can
     * relabel the button and a successful save can pay them.
     */
    private PurchasableFeature postingFeeFeature, editingFeeFeature;
    /**
     * Ad returned by the last successful create, update or anonymous post. payFees and the
     * completion screen read it, and the confirm handler reads its id.
     */
    private Ad newAd = null;
    private CategoryDBWorker categoryWorker;
    /**
     * Count of pictures flagged dirty at the last postAd. It is appended to analytics labels and
     * handed to the progress dialog.
     */
    private int dirtyCount;

    /***************************************************************************************************
     * Lifecycle Methods
     ***************************************************************************************************/

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened once per fragment instance and closed in onDestroy, because addCategoryTab reads
        // from it every time the view is rebuilt.
        categoryWorker = new CategoryDBWorker();
        iCache = new ImageCache(getActivity());

        // Registration depends on isEditAd, and onDestroy removes the listener under the same
        // test, so the flag must not change between the two calls.
        if (isEditAd) {
            LoginHostFragment.addPostAdStateListener(this);
        }

        clearRecentPostFlowPageViewName();
    }

    @Override
    public void onDestroy() {
        // Releases the category worker opened in onCreate.
        categoryWorker.close();

        if (isEditAd) {
            LoginHostFragment.removePostAdStateListener(this);
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated afresh each time. hookupControls below fills every row, so nothing
        // from a previous view survives except the restored fields.
        rootView = inflater.inflate(R.layout.postad_preview, container, false);

        postAdTitleHack(rootView, this.getClass(), R.string.postStepReviewTitle);

        // Restoring the fee fields lets onResume reapply the fee label without another lookup,
        // because haveCheckedForFees comes back true. The edit validity state is also restored.
        if (null != savedInstanceState) {
           postingFeeFeature = savedInstanceState.getParcelable("postingFeeFeature");
            isPostingFeeRequired = savedInstanceState.getBoolean("isPostingFeeRequired");
            haveCheckedForFees = savedInstanceState.getBoolean("haveCheckedForFees");
            editingFeeFeature = savedInstanceState.getParcelable("editingFeeFeature");
            isEditingFeeRequired = savedInstanceState.getBoolean("isEditingFeeRequired");
            savedUserAdCatId = savedInstanceState.getString("savedUserAdCatId");
            postButtonEditEnabledState = savedInstanceState.getBoolean("postButtonEditEnabledState");
        }

        // Must run after the restore, because its last step combines the button state with the
        // restored postButtonEditEnabledState.
        hookupControls();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches this fragment from network callbacks while paused and pauses requests under its
        // tag. onResume re-attaches both, so results arriving in between are held rather than
        // delivered to a hidden view.
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide keyboard for this fragment
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The page view name depends on mode: "EditAdSummary" when editing, "PostAdSummary" when
        // posting.
        sendPostFlowPageView(isEditAd ? "EditAdSummary" : "PostAdSummary");

        // While editing, a dirty user ad list clears the whole flow stack instead of showing the
        // review.
        if (isEditAd && isUserAdListDirty()) {
            clearStack();
        } else {
            // If the category changed while editing, reset the fees and continue to the price and type step.
            if (isEditAd) {
                String newCatId = getPostData().getCatId();
                // Example: the user opened the category step with savedUserAdCatId "10" and came
                // back with category "20". The saved id is cleared, fee state is reset and the
                // price and type step is pushed with categoryChanged true. The early return skips
                // observer registration and the fee lookup for this resume.
                if ((savedUserAdCatId != null)&& (!savedUserAdCatId.equals(newCatId))){
                    savedUserAdCatId = null;
                    clearAllFees();
                    startUserAdFragment(new PostAdPriceAndTypeFragment(), true);
                    return;
                }
            }

            // Mirrors onPause: re-attaches this fragment as observer for its tag and resumes those
            // requests.
            AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
            AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);

            // A lookup is skipped when neither paid posting nor paid editing is configured, or
            // when fees were already checked. In that case the stored result is simply reapplied,
            // and a posting fee wins over an editing fee. Otherwise checkForFees runs and its
            // result handler sets the label.
            if ((!AppConfig.getInstance().SUPPORTS_PAID_POST && !AppConfig.getInstance().SUPPORTS_PAID_EDIT) || haveCheckedForFees) {
                if (isPostingFeeRequired) {
                    setupTitleAndButtonForFee(postingFeeFeature);
                } else if (isEditingFeeRequired) {
                    setupTitleAndButtonForFee(editingFeeFeature);
                }
            } else {
                checkForFees();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //save found features
        savedInstanceState.putParcelable("postingFeeFeature", postingFeeFeature);
        savedInstanceState.putBoolean("isPostingFeeRequired", isPostingFeeRequired);
        savedInstanceState.putBoolean("haveCheckedForFees", haveCheckedForFees);
        savedInstanceState.putParcelable("editingFeeFeature", editingFeeFeature);
        savedInstanceState.putBoolean("isEditingFeeRequired", isEditingFeeRequired);
        savedInstanceState.putString("savedUserAdCatId",savedUserAdCatId);
        savedInstanceState.putBoolean("postButtonEditEnabledState",postButtonEditEnabledState);
    }

    /***************************************************************************************************
     * View Setup Methods
     ***************************************************************************************************/

    public void hookupControls() {
        // The location row appears only when this config flag is set. Without it
        // selectedLocationId keeps its empty default, and that empty value is what later goes into
        // the fee request and into "PostAdLocationId".
        if(AppConfig.getInstance().ADD_LOCATION_ELEMENT)
            checkLocationTag();

        postButton = (Button) rootView.findViewById(R.id.postButton);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before sending so a second tap cannot send a duplicate request. Cancel,
                // abort and error paths re-enable it using postButtonEditEnabledState.
                disablePostButton();
                postAd();
            }
        });

        Button prevButton = (Button) rootView.findViewById(R.id.previousButton);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Editing has no previous step to return to, so the previous button is removed and the
        // post button's margins are zeroed so it fills the bar.
        if (isEditAd) {
        	// Can't go back.
        	prevButton.setVisibility(View.GONE);
    		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) postButton.getLayoutParams();
    		lParams.setMargins(0, 0, 0, 0);
    		postButton.setLayoutParams(lParams);
        }

        // Order matters. addCategoryTab sets selectedCategoryId, which analytics and the fee
        // request use. addAdType sets adType, which addPriceType reads through
        // isPriceTypeAvailableForAdType. addAttributeTab sets the button's enabled state that the
        // last line then combines.
        addCategoryTab();
        addAdType();
        addPriceType();
        addAttributeTab();
        addTitleTab();
        addPhotoTab();
        addContactInfoTab();

        // This runs after addAttributes, so the button stays enabled only when addAttributes found
        // the attributes valid and postButtonEditEnabledState is also true.
        postButton.setEnabled(postButton.isEnabled() && postButtonEditEnabledState);
    }

    /***************************************************************************************************
     * Navigation Methods
     ***************************************************************************************************/

    public void backFlow(Class<?> dest) {
      // Pops every back-stack entry above the one named after dest's class and keeps that entry
      // (flag 0). This matches only if the earlier step was added under its class name.
      getFragmentManager().popBackStack(dest.getName(), 0);
    }

    public void showAllClearWarning() {
        // The dialog reports its button back through onClick under this same name, which clears
        // the post data and the stack.
        String dialogName = "clearAllWarningDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.ClearAll_Question), getString(R.string.ClearAllQueryMessage), getString(R.string.OK), PostAdPreviewFragment.class);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    public void showProgressDialog(PostAdRequest api) {
        String title = getString((isEditAd ? R.string.EditAdDialogTitle : R.string.PostAdDialogTitle));
        // The label is the standard category and location values followed by the picture count.
        // For example, three dirty pictures end the label with "imgCnt=3".
        String gaLabels = GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, null) + "imgCnt=" + dirtyCount;

        // The dialog receives the request itself together with the dirty picture count, so it can
        // follow the upload and offer retry or ignore. It is shown under its class name, the same
        // tag postAd sets as the request's progress tag and the tag the retry, ignore and dismiss
        // lookups search for.
        PostAdProgressDialogFragment dialog = PostAdProgressDialogFragment.newInstance(title, api, gaLabels,
                isEditAd, dirtyCount, PostAdPreviewFragment.class.getName());
        dialog.show(getActivity(), getFragmentManager(), PostAdProgressDialogFragment.class.getName());
    }

    @Override
    public void onPostAdCancel() {
        // Cancels every request under this fragment's tag, including any chained confirm request,
        // then restores the button to the edit validity state instead of plainly enabling it.
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        postButton.setEnabled(postButtonEditEnabledState);
    }

    @Override
    public void onPostAdRetry(PostAdRequest api) {
        // Looks the dialog up by the tag used in showProgressDialog and asks it to retry the
        // failed photo upload.
        PostAdProgressDialogFragment dialog = (PostAdProgressDialogFragment) getFragmentManager().findFragmentByTag(
                PostAdProgressDialogFragment.class.getName());
        dialog.performRetryPhotoUpload();
    }

    @Override
    public void onPostAdIgnore(PostAdRequest api) {
        // Same lookup as retry, but tells the dialog to continue without the failed photos.
        PostAdProgressDialogFragment dialog = (PostAdProgressDialogFragment) getFragmentManager().findFragmentByTag(
                PostAdProgressDialogFragment.class.getName());
        dialog.performIgnorePhotoUploadFail();
    }

    @Override
    public void onPostAdAbort(PostAdRequest api) {
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        postButton.setEnabled(postButtonEditEnabledState);
    }

    private void dismissProgressDialog() {
        // Safe to call when no dialog is showing, because a missing tag yields null and nothing is
        // dismissed.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(
                PostAdProgressDialogFragment.class.getName());
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Dialog results are routed by the name each dialog was created with. The empty-name branch
     * does nothing.
     */
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        if (dialogName.equals("clearAllWarningDialog")) {
            this.clearPostData();
            this.clearStack();
        }
        else if (dialogName.equals("postAdErrorDialog")) {
            // The error dialog stored the ApiErrorCode ordinal in its bundle. A missing key falls
            // back to NoError, which matches none of the cases below.
            int val = callbackObject.getInt("errorCode", ApiErrorCode.NoError.ordinal());
            boolean isUserPostRequest = callbackObject.getBoolean("isUserPostRequest");
            ApiErrorCode errorCode = ApiErrorCode.values()[val];

            // Acts only on NetworkFailureError from a create, update or confirm request. An edit
            // clears the stack, while a new post switches the host to tab index 4. Both set logout
            // as pending first.
            if (isUserPostRequest && errorCode == ApiErrorCode.NetworkFailureError) {
                if (isEditAd) {
                    setLogoutPending(true);
                    clearStack();
                } else {
                    setLogoutPending(true);
                    getHelper().getTabHost().setCurrentTab(4);
                    makeTabsReflectState(true);
                }
            }
        }
        else if (dialogName.equals("")) {

        }
    }

    private void clearAllFees() {
        // After this, the next onResume runs checkForFees again, because haveCheckedForFees is
        // false and both fee flags are off.
        haveCheckedForFees = false;
        postingFeeFeature = null;
        editingFeeFeature = null;
        isPostingFeeRequired = false;
        isEditingFeeRequired = false;
    }

    private void payFees(PurchasableFeature f) {
    	// Needs both a fee and the saved ad from a success handler; otherwise no payment screen
    	// opens.
    	if (f != null && newAd != null) {
	        Bundle args = new Bundle();
	        ArrayList<PurchasableFeature> orderedFeatures = new ArrayList<PurchasableFeature>();
	        orderedFeatures.add(f);

	        // Copies the email from the post data when the returned ad has none, so the payment
	        // screen has an address to use.
	        if (newAd.getUserEmail() == null && getPostData().get("Email") != null) {
	            newAd.setUserEmail(getPostData().get("Email"));
	        }

	        // The fee's name picks the payment mode flag. In edit mode "fromPayToEdit" is always
	        // set as well, so a listing fee paid during an edit carries both flags.
	        if (f.getName().equals(AppConfig.getInstance().AD_LISTING_FEE)) {
	            args.putBoolean("fromPayToPost", true);
	        } else if (f.getName().equals(AppConfig.getInstance().AD_EDITING_FEE)) {
	            args.putBoolean("fromPayToEdit", true);
	    	}

	        if (isEditAd) {
	            // Inside post ad user is editing an ad
	            args.putBoolean("fromPayToEdit", true);
	        }

	        // Only the one fee passed in is ordered. The list is stored in the arguments and also
	        // handed to startPayPalWebView.
	        args.putParcelableArrayList("features", orderedFeatures);

        	// Launch the pay fragment.
        	startPayPalWebView(args, orderedFeatures);
    	}
    }

    private void startPayPalWebView(Bundle args, ArrayList<PurchasableFeature> orderedFeatures) {
        BaseFragment fragment = new PayPalWebViewFragment();
        // The payment fragment gets its URL from config and the saved ad from newAd, then is
        // pushed on the stack above the review.
        args.putString("WebViewFragment.url", AppConfig.getInstance().PAYPAL_WEBVIEW_PAYMENT_URL);
        args.putParcelable("ad", newAd);
        fragment.setArguments(args);
        pushToStack(fragment);
    }

    private void checkForFees() {
        // The button stays disabled and the progress bar stays visible until the
        // supported-features request answers. Its success or error handler re-enables the button.
        disablePostButton();
        showProgressBar();
        String postFlowAdId;
        if (isEditAd) {
            postFlowAdId = getPostFlowAdId();
        }
        else {
            // A new ad has no id yet, so the poster's email from getPosterInfo is sent in its
            // place. An edit sends the ad's id.
            postFlowAdId = getPosterInfo().get(PostAdPosterInfoFragment.PosterInfo.EMAIL.name());
        }
        // A null id means no request is sent.
        if (postFlowAdId != null) {
            GetSupportedFeaturesRequest request = new GetSupportedFeaturesRequest("ad", selectedLocationId, selectedCategoryId, postFlowAdId);
            request.setTag(getNetworkTag()).sendMessage();
        }
    }

    private void setupTitleAndButtonForFee(PurchasableFeature f) {
        // Example: currency label "$" and amount "5.00" give "$5.00". The button then reads the
        // CheckOut string, a space and "$5.00".
        String currencyAmt = f.getCurrencyLabel() + f.getAmount();
        postButton.setText(getString(R.string.CheckOut) + " " + currencyAmt);

        // Removes any icon from the button while it shows a checkout price.
        postButton.setCompoundDrawables(null, null, null, null);
        postAdTitleHack(rootView, this.getClass(), R.string.postStepReviewTitleShort);
        TextView feeTitle = (TextView) rootView.findViewById(R.id.FeeTitle);
        feeTitle.setVisibility(View.VISIBLE);

        // Only a listing or editing fee name gets a caption. Any other name leaves the fee title
        // visible with its layout text.
        if (f.getName().equals(AppConfig.getInstance().AD_EDITING_FEE)) {
            feeTitle.setText(getString(R.string.PromoteEditingFee) + " " + currencyAmt);
        } else if (f.getName().equals(AppConfig.getInstance().AD_LISTING_FEE)) {
            feeTitle.setText(getString(R.string.PromoteListingFee) + " " + currencyAmt);
        }
    }

    private void onMessageSuccess(GetSupportedFeaturesRequest api) {
        hideProgressBar();
        // Set before scanning, so even an empty feature list counts as checked and stops later
        // lookups.
        haveCheckedForFees = true;
        postButton.setEnabled(postButtonEditEnabledState);

        ArrayList<PurchasableFeature> features = api.getResult();
        // Stops at the first matching feature. A listing fee matches by name alone; an editing fee
        // must also report isFee(). For example, a list holding a non-fee editing feature and then
        // a listing fee selects the listing fee.
        for (PurchasableFeature f : features) {
            if (f.getName().equals(AppConfig.getInstance().AD_LISTING_FEE)) {
                postingFeeFeature = f;
                isPostingFeeRequired = true;
                setupTitleAndButtonForFee(postingFeeFeature);

                Log.d(TAG, "Posting fee required: " + postingFeeFeature.getAmount());
                break;
            } else if (f.getName().equals(AppConfig.getInstance().AD_EDITING_FEE) && f.isFee()) {
                editingFeeFeature = f;
                isEditingFeeRequired = true;
                setupTitleAndButtonForFee(editingFeeFeature);

                Log.d(TAG, "Editing fee required: " + editingFeeFeature.getAmount());
                break;
            }
        }
    }

    private void onError(GetSupportedFeaturesRequest api) {
        hideProgressBar();
        postButton.setEnabled(postButtonEditEnabledState);
        // The error text is trimmed and kept in responseString, which showPostAdErrorMsg displays
        // in its dialog.
        responseString = api.getErrorString();
        if (responseString != null) {
            responseString = responseString.trim();
        }

        showPostAdErrorMsg(api);
    }

    private void startPostAdCompleteFragment(String type) {
        // The progress dialog belongs to the finished request, so it is dismissed before the flow
        // is torn down.
        dismissProgressDialog();

        if (newAd.getUserEmail() == null && getPostData().get("Email") != null) {
            newAd.setUserEmail(getPostData().get("Email"));
        }

        /**
         * If logged in, ensure the MyAds tab is fully reset for next entry.
         * Add a new ad to the badge, if the user doesn't need to reactivate the new ad.
         */
        postAdComplete();

        if (UserManager.getInstance().isLoggedIn()) {
            // Only "PostAdSuccessActive" and "EditAdSuccess" touch the My Ads state.
            // "PostAdSuccessNeedActivate" skips it, because the ad is not active yet.
            if (type.equals("PostAdSuccessActive") || type.equals("EditAdSuccess")) {
                int count = UserManager.getInstance().getUserProfile().getUserAdCount();

                // Only a new active post raises the stored ad count. An edit refreshes the tab
                // with the count unchanged. Example: count 4 becomes 5 and is committed to the
                // profile.
                if (type.equals("PostAdSuccessActive")) {
                    // Increase the count of ads.
                    count++;
                    UserManager.getInstance().getUserProfile().setUserAdCount(count);
                    UserManager.getInstance().commitUserProfile();
                }

                refreshMyAdsTab(true, count);
                setUserAdListDirty(true);
                skipWatchListUpdate(true);
                makeTabsReflectState(true);
            }
        }

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putParcelable("ad", newAd);
        BaseFragment fragment = new PostAdCompleteFragment();
        fragment.setArguments(args);

        // Set before the stack is cleared so that the post flow analytics triggered by the clear
        // are suppressed.
        temporarilySupressPostFlowGaActivity = true;
        // The stack is cleared again here even though postAdComplete already did, so the
        // completion screen is pushed on an empty flow stack.
        this.clearStack();
        this.pushToStack(fragment);
    }

    private void goBack() {
    	getActivity().onBackPressed();
    }

	/**
	 * Start new post ad flow fragment.
	 * @param fragment
	 * @param categoryChanged
	 */
	private void startUserAdFragment(BaseFragment fragment, boolean categoryChanged) {
        // The next step is told whether this is a user ad edit, which location is selected and
        // whether the category changed. Only the onResume category check passes true.
        Bundle args = new Bundle();
        args.putBoolean("IsUserAd", isEditAd);
        args.putString("UserAdLocation", selectedLocationId);
        args.putBoolean("categoryChanged", categoryChanged);
        fragment.setArguments(args);
        pushToStack(fragment);
	}

    private void showPostAdErrorMsg(ClassifiedsApi<?> api) {
        dismissProgressDialog();
        
		// Network failures get a retry dialog instead of an error message. onNetworkRetrySuccess
		// resends the request when it is a PostAdRequest.
		if (api.getErrorCode() == ApiErrorCode.NetworkFailureError) {
        	startNetworkRetryDialog(api);
        } else {
	        Bundle callbackObject = new Bundle();
	        callbackObject.putInt("errorCode", api.getErrorCode().ordinal());
	        // The flag records whether a create, update or confirm request failed. onClick reads
	        // it to decide whether a logout is pending.
	        callbackObject.putBoolean("isUserPostRequest", 
	        		api instanceof ConfirmUserAdRequest ||
	        		api instanceof CreateUserAdRequest ||
	        		api instanceof UpdateUserAdRequest);

	        // Session timeouts are tracked and handled by the login dialog, which comes back
	        // through onLoginSuccess or onLoginFailure.
	        if (api.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
	            googleAnalyticsTrackEvent("EditAdSummary", gaPostCustomDimensions(), "EditAdSummary", "LoginExpiration", GoogleAnalyticsWrapper.makeGAStandardLabelValues(getPostData()));
	            startSessionTimeoutDialog("EditAdSummary", api);
	        } else {
	            String dialogName = "postAdErrorDialog";
	            // Shows responseString, so callers must set it before calling this method.
	            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.PostingError), responseString, getString(R.string.OK), this.getClass(), callbackObject);
	            dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
	        }
        }
    }

    /***************************************************************************************************
     * Price & Ad Type Methods
     ***************************************************************************************************/

    private void getSelectedAdType() {
        // Reads the ad type chosen earlier in the flow into adType.
        adType = getPostFlowAdType();
    }

    /**
     * Price type and amount come from the post flow. The price type holds a display string, so
     * later tests compare it with localized resources.
     */
    private void getSelectedPriceType() {
        priceType = getPostFlowPriceType();
        priceAmount = getPostFlowPriceAmount();
    }

    public void addAdType() {
        getSelectedAdType();
        adTypeLayout = (LinearLayout) rootView.findViewById(R.id.ad_type_message);
        adTypeLayout.setOnClickListener(priceClickListener);
        adTypeLayout.setVisibility(View.VISIBLE);
        TextView tv = (TextView) adTypeLayout.findViewById(R.id.titleText);
        tv.setText(getResources().getString(R.string.AdType));
        adValue = (TextView) adTypeLayout.findViewById(R.id.valueText);

        // An unsupported ad type hides the row. An unknown value shows a red "required" text when
        // the type is mandatory, and a "none selected" text otherwise.
        if (getPostData().isAdTypeSupported()) {
            String adTypeStr;
            if (adType.equals("OFFERED")) {
                adTypeStr = getString(R.string.IAmOffering);
            } else if (adType.equals("WANTED")) {
                adTypeStr = getString(R.string.Seek);
            } else {
                if (getPostData().isAdTypeRequired()) {
                    adTypeStr = getString(R.string.Required);
                    adValue.setTextColor(getResources().getColor(R.color.red));
                } else {
                    adTypeStr = getString(R.string.NoneSelected);
                }
            }
            adValue.setText(adTypeStr);
        } else {
            adTypeLayout.setVisibility(View.GONE);
        }

        // Written even when the row is hidden, so the request always carries the current ad type.
        getPostData().put("PostAdType", adType);
    }

    private void addPriceType() {
        //add priceType blocks
        String priceTypeStr = null;
        getSelectedPriceType();
        getCurrencyInfo();

        priceTypeLayout = (LinearLayout) rootView.findViewById(R.id.price_type_message);
        priceTypeLayout.setOnClickListener(priceClickListener);
        priceTypeLayout.setVisibility(View.VISIBLE);
        TextView tv = (TextView) priceTypeLayout.findViewById(R.id.titleText);
        tv.setText(getResources().getString(R.string.Price));
        priceValue = (TextView) priceTypeLayout.findViewById(R.id.valueText);

        // The price row is shown only when the post data supports prices and the config allows
        // prices for this ad type.
        if (getPostData().isPriceTypeSupported() && isPriceTypeAvailableForAdType()) {

            // Free and swap/trade show just their label. These checks compare against localized
            // strings, so the stored price type must match the current resources.
            if (priceType.equals(getString(R.string.Free)) || priceType.equals(getString(R.string.SwapTrade))) {

                priceTypeStr = priceType;

            } else if (priceType.equals(getString(R.string.BestOffer))) {
                /**
                 * IF the price type is Contact Seller and "Contact Seller" based prices are turned on in the
                 * configuration, then we want to show the contact seller price entered as well. Otherwise just show
                 * "Contact Seller" without the price
                 */
                if(!AppConfig.getInstance().SUPPORTS_CONTACT_SELLER_PRICE){
                    // Standard flow - Best Offer
                    priceTypeStr = priceType;
                } else {

                    // Example: price type "best offer" with amount "0", blank or null shows only
                    // the label. Amount "25" shows the formatted amount, a space and then the
                    // label.
                    if (priceAmount == null || priceAmount.trim().length() == 0 || priceAmount.equals("0") ) {
                        priceTypeStr = priceType;
                    } else {        					
                        String amount =
                            getString(R.string.AdapterAmountFormat, currencySymbol, Utils.getCurrencyConverted(priceAmount), currencyCode);
                        priceTypeStr = amount + " " + priceType;
                    }
                }
            } else {
                // Any other price type counts as a fixed price. An amount formats through
                // AdapterAmountFormat with symbol, converted amount and ISO code; no amount shows
                // the required or none-selected placeholder.
                if (priceAmount != null && priceAmount.trim().length() != 0  && getPostData().isPriceTypeSupported()) {
                	String amount = getString(R.string.AdapterAmountFormat, currencySymbol, Utils.getCurrencyConverted(priceAmount), currencyCode);
                	priceTypeStr = amount;                	
                } else {
                    if (getPostData().isPriceTypeRequired()) {
                        priceTypeStr = getString(R.string.Required);
                        priceValue.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        priceTypeStr = getString(R.string.NoneSelected);
                    }
                }
            }
        } else {
            priceTypeLayout.setVisibility(View.GONE);
        }

        // Stays null when the row is hidden, so the value view keeps its layout text.
        if (priceTypeStr != null) {
            priceValue.setText(priceTypeStr);
        }

        // These keys feed the request built in postAd, so they are written whether or not the row
        // is visible.
        getPostData().put("Price", priceType);
        getPostData().put("PriceAmount", priceAmount);
        getPostData().put("currency-iso-code", currencyCode);
        getPostData().put("currency-symbol", currencySymbol);
    }

    private boolean isPriceTypeAvailableForAdType() {
        // Returns false only for "OFFERED" when priceTypesOffering is 0, or for "WANTED" when
        // priceTypesWanting is 0. Any other ad type, including an empty one, returns true.
        if ((!"OFFERED".equals(adType) || AppConfig.getInstance().priceTypesOffering != 0)
                && (!"WANTED".equals(adType) || AppConfig.getInstance().priceTypesWanting != 0)) {
            return true;
        } else {
            return false;
    	}	
    }

    private void getCurrencyInfo() {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);

        // Start from the default currency.
        currencyCode = SupportedCurrency.getDefaultCurrencyCode();
        // Defaults first, so free and swap/trade, and any missing preference, fall back to the
        // default currency.
        currencySymbol = SupportedCurrency.getDefaultCurrencySymbol();
    
        if (priceType.equals(getString(R.string.Free)) || priceType.equals(getString(R.string.SwapTrade))) {
            /*
             * Do nothing.
             */
    	}
        else if (priceType.equals(getString(R.string.BestOffer))) {
            // Best offer and fixed price each keep their own currency keys in the prefixed
            // preferences, because the user picks them separately.
            currencyCode = settings.getString("contact-seller-currency-code", currencyCode);
            currencySymbol = settings.getString("contact-seller-currency-symbol", currencySymbol);
        }
        else {

            // Fixed price
            currencyCode = settings.getString("fixed-currency-code", currencyCode);
            currencySymbol = settings.getString("fixed-currency-symbol", currencySymbol);
    	}		  	
    }

    /**
     * An edit pushes a fresh price and type step with its arguments. A new post pops back to the
     * existing step so its earlier input survives.
     */
    private View.OnClickListener priceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditAd) {
                startUserAdFragment(new PostAdPriceAndTypeFragment(), false);
            }
            else {
                backFlow(PostAdPriceAndTypeFragment.class);
            }
        }
    };

    /***************************************************************************************************
     * Category & Location Methods
     ***************************************************************************************************/

    private void getSelectedCategory() {
        selectedCategoryId = getPostFlowCategoryId();
    }

    private void getSelectedLocation() {
        selectedLocationId = getPostFlowLocationId();

        // Both the display name and the internal id name are looked up for the location id.
        LocationDBWorker locationDbWorker = new LocationDBWorker();
        selectedLocationName = locationDbWorker.getLocationName(selectedLocationId);
        selectedLocationIdName = locationDbWorker.getLocationIdName(selectedLocationId);

        // A null name replaces both the display name and the id name with the country name.
        if (selectedLocationName == null) {
            // No location name found, so fall back to the country name.
            selectedLocationName = AppHelper.getInstance().getCountryName();
            selectedLocationIdName = AppHelper.getInstance().getCountryName();
        }
    }

    private void addCategoryTab() {
        getSelectedCategory();

        // Display name and internal id name are both passed to setInternalNameTextView, which
        // decides how the row shows them.
        selectedCategoryName = categoryWorker.getCategoryName(selectedCategoryId);
        String categoryIdName = categoryWorker.getCategoryIdName(selectedCategoryId);

        categoryLayout = (LinearLayout) rootView.findViewById(R.id.category_message);

        // New posts always get a clickable category row. An edit allows it only when config
        // permits category changes, and then also needs either the promoted-ad flag, no active
        // features, or the listing fee as the single active feature.
        if(!isEditAd || AppConfig.getInstance().ALLOW_EDIT_AD_CATEGORY_CHANGE){
        	/* If this is an edit, we may not allow a category change.  Also, we may allow changing categories as long
        	 * as the only promotions against this ad are of the modifiable type.  Otherwise, we may not allow a category change.
        	 */
        	if(AppConfig.getInstance().ALLOW_CHANGE_CATEGORY_ON_PROMOTED_AD || getPostData().getActiveFeatures() == null || getPostData().getActiveFeatures().size() == 0 ){
        		// Promoted ads may change category, or nothing is active
        		categoryLayout.setOnClickListener(locationAndCategoryClickListener);
        	} else if (getPostData().getActiveFeatures() != null && getPostData().getActiveFeatures().size() == 1 && getPostData().getActiveFeatures().contains(AppConfig.getInstance().AD_LISTING_FEE)){
        		// An ad whose only active feature is the listing fee may still change category
        		categoryLayout.setOnClickListener(locationAndCategoryClickListener);
        	}
        }

        TextView tvTitle = (TextView) categoryLayout.findViewById(R.id.titleText);
        tvTitle.setText(getResources().getString(R.string.Category));
        categoryValue = (TextView) categoryLayout.findViewById(R.id.valueText);
        Utils.setInternalNameTextView(categoryValue, selectedCategoryName, categoryIdName);
        // Written back so the request carries the category currently shown.
        getPostData().put("CategoryId", selectedCategoryId);
    }

    private void checkLocationTag() {
        getSelectedLocation();
        locationLayout = (LinearLayout) rootView.findViewById(R.id.location_message);
        locationLayout.setVisibility(View.VISIBLE);
        locationLayout.setOnClickListener(locationAndCategoryClickListener);
        TextView tvTitle = (TextView) locationLayout.findViewById(R.id.titleText);
        tvTitle.setText(getResources().getString(R.string.Location));
        locationValue = (TextView) locationLayout.findViewById(R.id.valueText);
        Utils.setInternalNameTextView(locationValue, selectedLocationName, selectedLocationIdName);
    }

    /**
     * An edit remembers the current category id before leaving, so onResume can detect a change. A
     * new post clears the whole stack back to the flow's start.
     */
    private View.OnClickListener locationAndCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditAd) {
                savedUserAdCatId = getPostData().getCatId();
                startUserAdFragment(new PostAdStepOneFragment(), false);
            }
            else {
                clearStack();
            }
        }
    };

    /***************************************************************************************************
     * Attribute Methods
     ***************************************************************************************************/

    private void addAttributeTab() {
        attributeBlock = (LinearLayout) rootView.findViewById(R.id.attribute_block);
        // Clears any rows already in the block before addAttributes rebuilds it from the post
        // data.
        attributeBlock.removeAllViews();
        addAttributes();
    }

    /**
     * An edit pushes a new attributes step; a new post pops back to the existing one.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditAd) {
                startUserAdFragment(new PostAdAttributesFragment(), false);
            }
            else {
                backFlow(PostAdAttributesFragment.class);
            }
        }
    };

    private void addChildAttribute(AttributeData attr) {
		final String requiredStr = AppHelper.getInstance().getString(R.string.Required);
		// Each attribute gets its own inflated row with a title and a value view.
		LinearLayout child = (LinearLayout) getLayoutInflater(null).inflate(R.layout.postad_step_six_attribute_row, null);
		TextView subChildTitle = (TextView) child.findViewById(R.id.titleText);
		TextView subChildValue = (TextView) child.findViewById(R.id.valueText);
        String value;
        String valueIdName = null;
        switch (attr.getType()) {
        case DATE:
        	String subType = attr.getSubType();
        	// Example: a RANGE date with start and end shows both converted to locale dates,
        	// joined by " - ". Other dates show the single selected date.
        	if ((subType != null) && (subType.equals("RANGE"))) {
        		String startValue = Utils.convertAPIDateToLocaleDate(attr.getRangeStart());
        		String endValue = Utils.convertAPIDateToLocaleDate(attr.getRangeEnd());
        		value = startValue + " - " + endValue;
            }
            else {
                value = Utils.convertAPIDateToLocaleDate(attr.getSelectedDate());
            }
        	break;
        default:
            value = attr.getOptionDisplayFromOption(attr.getSelectedOption());
            valueIdName = attr.getSelectedOption();
            break;
        }

        // The literal string "null" counts as empty. Required attributes then show the required
        // placeholder, others the none-selected text.
        if ((value == null) || value.equals("null") || value.equals("")) {
            if (attr.isRequired()) {
        		value = requiredStr;
        	} else {
        		value = getResources().getString(R.string.NoneSelected);
        	}
        }

        // Colors by comparing text, so the red only applies when the required placeholder was
        // substituted or the value equals it.
        if (requiredStr.equals(value)) {
        	subChildValue.setTextColor(getResources().getColor(R.color.red));
        }

        Utils.setInternalNameTextView(subChildTitle, attr.getDisplayString(), attr.getName());
        // Only ENUM values pass the selected option as internal name. Other types set plain text.
        if (attr.getType() == AttributeData.AttributeType.ENUM) {
        	Utils.setInternalNameTextView(subChildValue, value, valueIdName);
        }
        else {
            subChildValue.setText(value);
        }
        attributeBlock.addView(child);
    }

    private void addAttributes() {
        ArrayList<AttributeData> attributeList = UIManager.removeUnsupportedAttributeTypes(getPostData().getAttributes());
        // Attributes pass two filters before anything is shown: unsupported types are dropped,
        // then attributes filtered for this preference prefix.
        ArrayList<AttributeData> attrs = UIManager.removeFilteredAttributes(getPrefsPrefix(), attributeList);
        boolean allAttributesValid = true;

        if (attrs != null && attrs.size() > 0) {
        	for (AttributeData attr : attrs) {
                // Validity is checked on every filtered attribute, including those not shown
                // because isSupported is false, so a hidden invalid attribute still disables
                // posting.
                if (!attr.hasValidOption()) {
                    allAttributesValid = false;
                }
                if (attr.isSupported()) {
                    addChildAttribute(attr);
                }
        	}
            attributeBlock.setVisibility(View.VISIBLE);
            attributeBlock.setOnClickListener(optionClickListener);
            rootView.findViewById(R.id.seperatorOption).setVisibility(View.VISIBLE);
        } else {
            attributeBlock.setVisibility(View.GONE);
            rootView.findViewById(R.id.seperatorOption).setVisibility(View.GONE);
        }

        // This sets the base state; hookupControls then combines it with
        // postButtonEditEnabledState.
        if (allAttributesValid) {
            enablePostButton();
        }
        else {
            disablePostButton();
        }
    }

    /***************************************************************************************************
     * Title and Description Methods
     ***************************************************************************************************/

    private void addTitleTab() {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);

        // Title and description come from the prefixed preferences written by the earlier step,
        // and default to empty.
        String title = settings.getString("StepFourAttributeTitle", "");
        String description = settings.getString("StepFourAttributeDescription", "");

        LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.title_message);
        TextView tvTitle1 = (TextView) titleLayout.findViewById(R.id.titleText);
        TextView tvValue1 = (TextView) titleLayout.findViewById(R.id.titleValue);

        tvTitle1.setText(getResources().getString(R.string.Title));
        tvValue1.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);

        TextView  tvTitle2 = (TextView) titleLayout.findViewById(R.id.descrText);
        TextView  tvValue2 = (TextView) titleLayout.findViewById(R.id.descrValue);

        tvTitle2.setText(getResources().getString(R.string.Description));
        // Newlines become <br/> because Html.fromHtml collapses plain newlines. Example: "a\nb"
        // shows on two lines.
        tvValue2.setText(Html.fromHtml(description.replace("\n", "<br/>")), TextView.BufferType.SPANNABLE);

        titleLayout.setOnClickListener(titleAndPhotoClickListener);
        // The raw preference strings are stored, not the rendered HTML.
        getPostData().put("title", title);
        getPostData().put("description", description);
    }

    private View.OnClickListener titleAndPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEditAd) {
                startUserAdFragment(new PostAdDescriptionAndPicturesFragment(), false);
            }
            else {
                backFlow(PostAdDescriptionAndPicturesFragment.class);
            }
        }
    };

    /***************************************************************************************************
     * Contact Info Methods
     ***************************************************************************************************/

    private View.OnClickListener posterInfoListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isEditAd) {
                startUserAdFragment(new PostAdPosterInfoFragment(), false);
            } else {
                backFlow(PostAdPosterInfoFragment.class);
            }
        }
    };

    private void addContactInfoTab() {
        PostAdData data = getPostData();
        HashMap<String,String> posterInfo = getPosterInfo();

        LinearLayout contactInfoLayout = (LinearLayout) rootView.findViewById(R.id.contact_info);
        contactInfoLayout.setOnClickListener(posterInfoListener);

        // Missing poster values become empty strings, which setContactInfo shows as "none
        // entered".
        String email = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.EMAIL.name()) == null ? "" : posterInfo.get(PostAdPosterInfoFragment.PosterInfo.EMAIL.name());
        setContactInfo(data.getEmailSupported(), R.id.emailLayout, R.id.emailValue, email);

        String phone = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.PHONE.name()) == null ? "" : posterInfo.get(PostAdPosterInfoFragment.PosterInfo.PHONE.name());
        setContactInfo(data.getPhoneSupported(), R.id.phoneLayout, R.id.phoneValue, phone);

        String value = "unsupported";
        String address = "";
        // Full address wins over street. When address is unsupported, or both forms are, the
        // street row is hidden.
        if (!"unsupported".equals(data.getAddressSupported())) {

            String fullAddressSupported = data.getFullAddressSupported();
            if (!"unsupported".equals(fullAddressSupported)) {
                value = fullAddressSupported;
                address = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.ADDRESS.name()) == null ? "" : posterInfo.get(PostAdPosterInfoFragment.PosterInfo.ADDRESS.name());
            }
            else {
                String streetSupported = data.getStreetSupported();
                if (!"unsupported".equals(streetSupported)) {
                    value = streetSupported;
                    address = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.STREET.name()) == null ? "" : posterInfo.get(PostAdPosterInfoFragment.PosterInfo.STREET.name());
                }
            }

            setContactInfo(value, R.id.streetLayout, R.id.streetValue, address);
        }
        else {
            value = "unsupported";
            setContactInfo(value, R.id.streetLayout, R.id.streetValue, "");
        }

        String zip = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.ZIP.name()) == null ? "" : posterInfo.get(PostAdPosterInfoFragment.PosterInfo.ZIP.name());
        // The zip row is shown only when full address is unsupported, because a full address
        // already includes it.
        if ("unsupported".equals(data.getFullAddressSupported())) {
            setContactInfo(data.getZipSupported(), R.id.zipLayout, R.id.zipValue, zip);
        } else {
            value = "unsupported";
            setContactInfo(value, R.id.zipLayout, R.id.zipValue, "");
        }

        // selectedLocationId is empty here unless checkLocationTag ran in hookupControls.
        getPostData().put("PostAdLocationId", selectedLocationId);
        getPostData().put("Email", email);
        getPostData().put("phone", phone);

        if (!"unsupported".equals(data.getAddressSupported())) {
            if (!"unsupported".equals(data.getFullAddressSupported())) {
                // Addresses are XML-escaped before storage, so "A & B" becomes "A &amp; B". The
                // zip is stored in the street branch and again whenever zip is supported.
                data.put("full-address", StringEscapeUtils.escapeXml(address));
            }
            else if (!"unsupported".equals(data.getStreetSupported())) {
                data.put("StreetName", StringEscapeUtils.escapeXml(address));
                data.put("zip-code", zip);
            }

            // A supported zip is written again here, so in the street branch "zip-code" is written
            // twice with the same value.
            if (!"unsupported".equals(data.getZipSupported())) {
                data.put("zip-code", zip);
            }
        }

        // "true" when the post data already has a non-empty ID, meaning an existing ad is being
        // updated; "false" otherwise.
        data.put("EDIT", TextUtils.isEmpty(getPostData().getID()) ? "false" : "true");
    }

    /**
     * A layout is hidden when its support value is "unsupported". Empty text, or text equal to the
     * Optional placeholder, shows "none entered" instead.
     */
    private void setContactInfo(String attrVal, int layoutId, int textId, String text) {
        if ("unsupported".equals(attrVal)) {
            rootView.findViewById(layoutId).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(layoutId).setVisibility(View.VISIBLE);
            if (text != null && text.length() != 0 && !text.equals(getString(R.string.Optional))) {
                ((TextView) rootView.findViewById(textId)).setText(text);
            }
            else {
                ((TextView) rootView.findViewById(textId)).setText(getString(R.string.NoneEntered));
            }
        }
    }

    /**
     * Preference values win. The poster info map from the database fills any missing value, and
     * anything still missing becomes "". The map is then overwritten with the final values and
     * returned.
     */
    private HashMap<String,String> getPosterInfo() {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);

        HashMap<String, String> posterInfo = PostAdPosterInfoFragment.loadPosterInfoFromDB();

        String email = settings.getString("StepFiveAttributeEmail", null);
        String phoneNumber = settings.getString("StepFiveAttributePhone", null);
        String fullAddress = settings.getString("StepFiveAttributeAddress", null);
        String street = settings.getString("StepFiveAttributeStreet", null);
        String zipCode = settings.getString("StepFiveAttributeZipCode", null);

        if (email == null) {
            email = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.EMAIL.name());
        }
        if (email == null) {
            email =  "";
        }

        if (phoneNumber == null) {
            phoneNumber = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.PHONE.name());
        }
        if (phoneNumber == null) {
            phoneNumber =  "";
        }

        if (fullAddress == null) {
            fullAddress = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.ADDRESS.name());
        }
        if (fullAddress == null) {
            fullAddress =  "";
        }

        if (street == null) {
            street = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.STREET.name());
        }
        if (street == null) {
            street =  "";
        }

        if (zipCode == null) {
            zipCode = posterInfo.get(PostAdPosterInfoFragment.PosterInfo.ZIP.name());
        }
        if (zipCode == null) {
            zipCode =  "";
        }

        posterInfo.put(PostAdPosterInfoFragment.PosterInfo.EMAIL.name(), email);
        posterInfo.put(PostAdPosterInfoFragment.PosterInfo.PHONE.name(), phoneNumber);
        posterInfo.put(PostAdPosterInfoFragment.PosterInfo.ADDRESS.name(), fullAddress);
        posterInfo.put(PostAdPosterInfoFragment.PosterInfo.STREET.name(), street);
        posterInfo.put(PostAdPosterInfoFragment.PosterInfo.ZIP.name(), zipCode);
        return posterInfo;
    }

    /***************************************************************************************************
     * Photo Methods
     ***************************************************************************************************/

    private void addPhotoTab() {
        RelativeLayout photoLayout = (RelativeLayout) rootView.findViewById(R.id.photos);
        photoLayout.setOnClickListener(titleAndPhotoClickListener);

        // displaySlot counts only the pictures actually shown, so rows of four stay packed when a
        // picture is dropped.
        int displaySlot = 0;
        ArrayList<AdPicture> pics = getPostData().getAdImages();
        if (pics != null && pics.size() > 0) {
            Iterator<AdPicture> iter = pics.iterator();
            while (iter.hasNext()) {
                AdPicture pic = iter.next();
                // Clean pictures with a list URL load through the image cache. All others need a
                // local thumbnail; when that fails the picture is removed from the list
                // getAdImages returned, and its slot is reused.
                if (pic.isClean() && getPhotoUrl(pic) != null) {
                    addCleanPhoto(pic, displaySlot++);
                }
                else {
                    // The slot's ImageView is already added before the thumbnail attempt, so a
                    // failed picture leaves an empty view in place.
                    if (!addDirtyPhoto(pic, displaySlot++)) {
                        iter.remove();
                        displaySlot--;
                    }
                }
            }
        }
    }

    private String getPhotoUrl(AdPicture pic) {
        return pic.getUrlForRel(AppConfig.getInstance().AD_LIST_PICTURE_REL);
    }

    private void addCleanPhoto(AdPicture pic, int sourceId) {
        ImageView subChildPhoto = getPhotoView(sourceId);
        // Loads the picture's list-size URL into the view through the image cache.
        iCache.setImage(subChildPhoto, getPhotoUrl(pic));
    }

    private boolean addDirtyPhoto(AdPicture pic, int sourceId) {
        ImageView subChildPhoto = getPhotoView(sourceId);

        BitmapDrawable thumbnail = null;
        try {
            // Any Throwable, such as a decode failure, is logged and leaves the thumbnail null,
            // which tells addPhotoTab to drop the picture.
            thumbnail = Utils.getThumbnailBitmap(getActivity(), pic.getPath(), getString(R.string.app_name));
        }
        catch (Throwable e) {
            Log.e(TAG, "chechPhotoAddChild exception", e);
        }
        subChildPhoto.setImageDrawable(thumbnail);
        return thumbnail != null;
    }

    private ImageView getPhotoView(int index) {
        // A new row starts every four pictures. Example: indexes 0 to 3 fill the first holder,
        // index 4 starts a second one, and index 5 joins it.
        if (index % 4 == 0) {
            photoHolder = (LinearLayout) getLayoutInflater(null).inflate(R.layout.preview_photo_holder, null);
            ((LinearLayout) rootView.findViewById(R.id.photo_holder)).addView(photoHolder);
        }

        ImageView iv = (ImageView) getLayoutInflater(null).inflate(R.layout.preview_photo_item, null);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 65 density-independent pixels converted to pixels. On a density of 2.0 each thumbnail is
        // 130 by 130 px.
        int px = (int) (65 * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
        photoHolder.addView(iv, lp);

        return iv;
    }

    /***************************************************************************************************
     * Posting Ad Methods
     ***************************************************************************************************/

    private void enablePostButton() {
        // The null checks let addAttributes and checkForFees call these safely before or after the
        // button is bound.
        if (postButton != null) {
            postButton.setEnabled(true);
        }
    }

    private void disablePostButton() {
        if (postButton != null) {
            postButton.setEnabled(false);
        }
    }

    private void postAd() {
        // The attempt event depends on mode and fee: paid edit, edit, paid post, or free post.
        if (isEditAd && isEditingFeeRequired) {
            googleAnalyticsTrackEvent("EditAdSummary", gaPostCustomDimensions(), "EditAdSummary", "EditAdPaidAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    	} else if (isEditAd) {
            googleAnalyticsTrackEvent("EditAdSummary", gaPostCustomDimensions(), "EditAdSummary", "EditAdAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    	} else if (isPostingFeeRequired) {
           googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdPaidAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    	} else {
            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdFreeAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    	}

        PostAdData d = getPostData();
        String prefix = getPrefsPrefix();
        // The preference prefix travels in the post data so the request knows which stored flow it
        // belongs to.
        d.put("PostAdPrefix", prefix);

        /**
         * If we're using canned signature on post ad, add that
         */
        if (AppConfig.getInstance().USE_POST_AD_CANNED_SIGNATURE) {
            String signature = String.format(getString(R.string.cannedAppSignature), getString(R.string.app_name),
                    getString(R.string.product_store_link));

            String description = d.get("description");

            // The signature is appended only once. Example: "Hi" becomes "Hi\n\n" plus signature;
            // "Hi\n" becomes "Hi\n\n" plus signature.
            if(!description.contains(signature)) {
                String fullDescription = description + (description.endsWith("\n") ? "\n" : "\n\n") + signature;
                d.put("description", fullDescription);
            }
        }

        PostAdRequest request;
        // Logged-in users send an update when editing and a create otherwise; anyone else sends a
        // plain PostAdRequest. The first two are assigned to a PostAdRequest variable, so they are
        // its subclasses.
        if (UserManager.getInstance().isLoggedIn()) {
            if (isEditAd) {
                request = new UpdateUserAdRequest(d, getPostData().getID());
            } else {
                request = new CreateUserAdRequest(d);
            }
        } else {
            request = new PostAdRequest(d);
        }

        // The progress tag links upload progress to the dialog shown under the same class-name tag
        // at the end of this method.
        request.setProgressTag(PostAdProgressDialogFragment.class.getName());
        request.setTag(getNetworkTag()).sendMessage(null, "onMessageSuccess");

        // Calculate number of dirty photos
        dirtyCount = 0;
        for (AdPicture pic : d.getAdImages()) {
            if (pic.isDirty()) {
                dirtyCount++;
            }
        }
 
        // Track the image upload attempt
        if (dirtyCount > 0) {
	        googleAnalyticsTrackEvent(isEditAd ? "EditAdSummary" : "PostAdSummary", gaPostCustomDimensions(), isEditAd ? "EditAdSummary" : "PostAdSummary", "AddImageAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, null) + "imgCnt=" + dirtyCount);
        }

        showProgressDialog(request);
    }

    public void onSuccess(CommonApiBase<?> api) {
        // Create and update requests are PostAdRequest subclasses, so they must be tested before
        // PostAdRequest or the generic handler would catch them.
        if (api instanceof CreateUserAdRequest) {
            onMessageSuccess((CreateUserAdRequest) api);
        } else if (api instanceof UpdateUserAdRequest) {
            onMessageSuccess((UpdateUserAdRequest) api);
        } else if (api instanceof PostAdRequest) {
            onMessageSuccess((PostAdRequest) api);
        } else if (api instanceof ConfirmUserAdRequest) {
            onMessageSuccess((ConfirmUserAdRequest) api);
        } else if (api instanceof GetSupportedFeaturesRequest) {
            onMessageSuccess((GetSupportedFeaturesRequest) api);
        }
    }

    public void onError(CommonApiBase<?> api) {
        if (api instanceof CreateUserAdRequest) {
            onError((CreateUserAdRequest) api);
        } else if (api instanceof UpdateUserAdRequest) {
            onError((UpdateUserAdRequest) api);
        } else if (api instanceof PostAdRequest) {
            onError((PostAdRequest) api);
        } else if (api instanceof ConfirmUserAdRequest) {
            onError((ConfirmUserAdRequest) api);
        } else if (api instanceof GetSupportedFeaturesRequest) {
            onError((GetSupportedFeaturesRequest) api);
        }
    }

    public void onMessageSuccess(PostAdRequest api) {
        // Reached for anonymous posts. The returned ad is kept for payment and the completion
        // screen.
        newAd = api.getResult();
        String adId = newAd.getId();

        if (!isPostingFeeRequired) {
            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdFreeSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, adId));
        }

        // With a posting fee, the progress dialog is closed and payment starts instead of
        // completion; the free-success event is sent only without that fee.
        if (isPostingFeeRequired && this.postingFeeFeature != null) {
            dismissProgressDialog();
            payFees(this.postingFeeFeature);
        } else {
            if (isEditAd) {
                googleAnalyticsPageView("EditAdSuccess", gaPostCustomDimensions(adId));
            } else {
                googleAnalyticsPageView("PostAdSuccess", gaPostCustomDimensions(adId));
            }

            // Config decides whether an anonymous post is live at once or waits for activation,
            // which picks the completion screen type.
            if (AppConfig.getInstance().ANONYMOUS_POST_AD_NO_ACTIVATION) {
                startPostAdCompleteFragment("PostAdSuccessActive");
            }
            else {
                startPostAdCompleteFragment("PostAdSuccessNeedActivate");
            }
        }
    }

    public void onError(PostAdRequest api) {
        generatePostAdError(api);
    }

    public void onMessageSuccess(CreateUserAdRequest api) {
        newAd = api.getResult();
        String adId = newAd.getId();

        // When confirmation is required, a confirm request with the logged-in credentials follows.
        // Its result reaches the ConfirmUserAdRequest handler, which reads newAd set just above.
        if (AppConfig.getInstance().CONFIRM_USER_POSTED_AD_SUPPORTED) {
            ConfirmUserAdRequest request = new ConfirmUserAdRequest(UserManager.getInstance().getLoggedInUsername(), 
                    UserManager.getInstance().getLoggedInPassword(), UserManager.getInstance().getLoggedInUserId(), adId);

            request.setTag(getNetworkTag()).sendMessage(null, "sendMessageSuccess");
        } else {
        	if (!isPostingFeeRequired) {
                googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdFreeSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, adId));
        	}
	        // Without confirmation the same fee-or-complete choice as the anonymous path applies,
	        // but the ad always counts as active.
	        if (isPostingFeeRequired && this.postingFeeFeature != null) {
        		dismissProgressDialog();
	            payFees(this.postingFeeFeature);
	        } else {
	        	if (isEditAd) {
	        		googleAnalyticsPageView("EditAdSuccess", gaPostCustomDimensions(adId));
	        	} else {
	        		googleAnalyticsPageView("PostAdSuccess", gaPostCustomDimensions(adId));
	        	}
	            startPostAdCompleteFragment("PostAdSuccessActive");
	        }
        }
    }

    public void onError(CreateUserAdRequest api) {
        generatePostAdError(api);
    }

    public void onMessageSuccess(UpdateUserAdRequest api) {
    	newAd = api.getResult();
    	String adId = newAd.getId();

        // An editing fee is checked before a posting fee, so only one payment is started per save.
        if (isEditingFeeRequired && this.editingFeeFeature != null) {
        	dismissProgressDialog();
            payFees(this.editingFeeFeature);
        } else if (isPostingFeeRequired && this.postingFeeFeature != null) {
        	dismissProgressDialog();
            payFees(this.postingFeeFeature);
        } else {
    		// Only an edit with no fee to pay reaches completion here.
    		googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "EditAdSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, adId));
            googleAnalyticsPageView("EditAdSuccess", gaPostCustomDimensions(adId));
            startPostAdCompleteFragment("EditAdSuccess");
        }
    }

    public void onError(UpdateUserAdRequest api) {
        generatePostAdError(api);
    }

    public void onMessageSuccess(ConfirmUserAdRequest api) {
        // Depends on newAd being set by the create success handler that sent this confirm request.
        String adId = newAd.getId();

        if (isEditAd) {
            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "EditAdSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, adId));
            googleAnalyticsPageView("EditAdSuccess", gaPostCustomDimensions(adId));
        } else {
            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdFreeSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, adId));
        	googleAnalyticsPageView("PostAdSuccess", gaPostCustomDimensions(adId));
        }

        // Success events are sent before the fee check, so a paid post is tracked as successful
        // before payment.
        if (isPostingFeeRequired && this.postingFeeFeature != null) {
        	dismissProgressDialog();
            payFees(this.postingFeeFeature);
        } else {
            startPostAdCompleteFragment("PostAdSuccessActive");
        }
    }

    public void onError(ConfirmUserAdRequest api) {
        generatePostAdError(api);
    }

    /**
     * Send error notification for all requests.
     * 
     * @param api
     */
    private void generatePostAdError(final ClassifiedsApi<?> api) {
        // Every posting error restores the button to the edit validity state and sends one failure
        // event chosen by mode and fee, just as postAd picked its attempt event.
        hideProgressBar();
        postButton.setEnabled(postButtonEditEnabledState);

        if (isEditAd && isEditingFeeRequired) {
            googleAnalyticsTrackEvent("EditAdSummary", gaPostCustomDimensions(), "EditAdSummary", "EditAdPaidFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    	} else if (isEditAd) {
            googleAnalyticsTrackEvent("EditAdSummary", gaPostCustomDimensions(), "EditAdSummary", "EditAdFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    	} else if (isPostingFeeRequired) {
            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdPaidFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    	} else {
            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdFreeFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(selectedCategoryId, selectedLocationId, getPostData().getID()));
    		}

        // The trimmed error text is kept for the dialog that showPostAdErrorMsg shows.
        responseString = api.getErrorString();
        if (responseString != null) {
            responseString = responseString.trim();
        }

        showPostAdErrorMsg(api);
    }

    /*
     * Retry the post ad request after a network failure.
     */
    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // Only PostAdRequest instances, including create and update, are resent and get a new
        // progress dialog here. Other requests go to the base class retry.
        if (retryApi instanceof PostAdRequest) {
        	/*
        	 * Retry post ad.
        	 */
            retryApi.resetMessage().sendMessage();
            
            showProgressDialog((PostAdRequest) retryApi);
        } else {
            super.onNetworkRetrySuccess(retryApi, callbackObject);
        } 
    }

    @Override
    public void onNetworkRetryFailure(final ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // Nothing to do since ad post will not be retried.
    }

    @Override
    public void onLoginSuccess(final ClassifiedsApi<?> retryApi, Bundle callbackObject) {
   		// The retried request is cast to PostAdRequest to reopen the progress dialog before the
   		// base class handles the login.
   		showProgressDialog((PostAdRequest) retryApi);
    	super.onLoginSuccess(retryApi, callbackObject);
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        // After a failed login the user is logged out, and an edit also jumps to the login tab.
        basicLogoutUser();
        if (isEditAd) {
            gotoLoginTab(true);
        }    	
    }

    /***************************************************************************************************
     * Menu Methods
     ***************************************************************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the post flow menu, whose cancel item onOptionsItemSelected handles.
        inflater.inflate(R.menu.postad_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Cancel sends the cancel event, clears the post data and unwinds the stack: an edit
        // returns to the ad details screen, a new post clears everything.
        if (item.getItemId() == R.id.cancel) {
            sendPostAdPreviewCancelAnalytics();

            beginEventSent = false;
            this.clearPostData();
            if (isEditAd) { // clear back to the ad details fragment
                this.clearStackToFragment(MyAdDetailsFragment.class.getName());
            } else {
                this.clearStack();
            }
            handled = true;
        }
        return handled;
    }

    /***************************************************************************************************
     * Utility Methods
     ***************************************************************************************************/

    /**
     * Clear the post data and the stack once posting completes.
     */
    private void postAdComplete() {
        // Resetting beginEventSent lets the next flow send its start event again.
        beginEventSent = false;

        this.clearPostData();

        // Ignore the next ad list refresh
        AdListFragment.setIgnoreRefresh(true);
        this.clearStack();
    }

    public void sendPostAdPreviewCancelAnalytics() {
        // The cancel event is picked by mode and fee, using the flow's own category, location and
        // ad id rather than the fields loaded here.
        if (isEditAd) {
	        if (this.isEditingFeeRequired) {
	            googleAnalyticsTrackEvent("EditAdSummary", gaPostCustomDimensions(), "EditAdSummary", "EditAdPaidCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(getPostFlowCategoryId(), getPostFlowLocationId(), getPostFlowAdId()));
	    	} else {
	            googleAnalyticsTrackEvent("EditAdSummary", gaPostCustomDimensions(), "EditAdSummary", "EditAdCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(getPostFlowCategoryId(), getPostFlowLocationId(), getPostFlowAdId()));
	    	}	
        } else {
	        if (this.isPostingFeeRequired) {
	            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdPaidCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(getPostFlowCategoryId(), getPostFlowLocationId(), getPostFlowAdId()));
	    	} else {
	            googleAnalyticsTrackEvent("PostAdSummary", gaPostCustomDimensions(), "PostAdSummary", "PostAdFreeCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(getPostFlowCategoryId(), getPostFlowLocationId(), getPostFlowAdId()));
	    	}
        }
    }
    
	@Override
	public void onPostAdStateChange(boolean isValid) {
    	Log.d(TAG, "onPostAdStateChange: " + isValid);
    	
		// Only stored here. It takes effect the next time the button is re-enabled, as in
		// hookupControls, a fee result, a cancel, an abort or an error.
		postButtonEditEnabledState = isValid;
	}
}
