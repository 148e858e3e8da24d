/*
 * Shows one of the user's own ads and runs the owner's actions on it: edit, promote, activate or
 * deactivate, pay to activate, and delete. Button clicks log analytics events and send requests
 * tagged with this fragment's network tag. Results return through onSuccess and onError, which
 * pick a private onMessageSuccess overload or error path by request type. The fragment shares the
 * inherited currentAd, the host found in onAttach and the buttons built in getBottomBarView, so
 * getBottomBarView must run before setupBottomBar. Deletion passes through a confirmation dialog
 * whose answer arrives in the name-based onClick.
 */
package com.ebay.app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.PostAdHost;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.PostAdAttributeDBWorker;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.DeleteUserAdRequest;
import com.ebay.app.networking.api.GetAdsStatsRequest;
import com.ebay.app.networking.api.GetCategoryAttributesPostRequest;
import com.ebay.app.networking.api.GetSupportedFeaturesRequest;
import com.ebay.app.networking.api.IncrementAdViewCountRequest;
import com.ebay.app.networking.api.ReadUserAdRequest;
import com.ebay.app.networking.api.UpdateUserAdStatusRequest;
import com.ebay.app.util.PostAdHelpers;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Show a single ad the user has posted
 */
public class MyAdDetailsFragment extends BaseDetailsFragment implements NetworkCallback, BaseDialogFragment.OnClickListener {
    /**
     * Post-ad host used by editAd and startEditAdPostFlow for the prefs prefix and post data; it
     * is set only in onAttach, so editing needs the activity or host fragment to implement
     * PostAdHost.
     */
    private PostAdHost host;
    /**
     * The four bottom-bar buttons are created in getBottomBarView and shown or hidden by
     * setupBottomBar.
     */
    private Button editButton;
    private Button promoteButton;
    private Button deleteButton;
    private Button statusButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host fragment is checked second, so when both it and the activity implement
        // PostAdHost the fragment wins.
        if (activity instanceof PostAdHost) {
            host = (PostAdHost) activity;
        }

        if (getHostFragment() instanceof PostAdHost) {
            host = (PostAdHost) getHostFragment();
        }
    }

    /**
     * Routes bottom-bar clicks by view id after the base class has handled the click.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.edit_ad) {
            editAd(currentAd);
        } else if (view.getId() == R.id.promote_ad) {
            promoteAd(currentAd);
        } else if (view.getId() == R.id.change_ad_status) {
            // The action is the inverse of the current state: an active ad is deactivated, and any
            // other ad (paused, pending or payable) is activated.
            boolean activate;
            if (currentAd.isActive()) {
                activate = false;
            } else {
                activate = true;
            }
            if (activate) {
                googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "ActivateAdBegin", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
            } else {
                googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "DeactivateAdBegin", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
                // Sharing is switched off as deactivation starts, matching showShareButton, which
                // returns false for paused ads.
                setShareButtonEnabled(false);
            }
            // A payable ad goes to the purchase path instead of a status update, whatever the
            // value of activate.
            if (currentAd.isPayable()) {
                payToActivate(currentAd);
            } else {
                changeAdStatus(currentAd, activate);
            }
        } else if (view.getId() == R.id.delete_ad) {
            googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "DeleteAdBegin", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
            confirmDelete(currentAd);
        }
    }

    /**
     * Handles dialog answers by dialog name; names this class does not know go to the base class.
     */
    @Override
    public void onClick(String name, int button, android.os.Bundle callbackObject) {
        if (name.equals("confirmUserAdDelete")) {
            // The ad comes from the bundle built in confirmDelete, not from currentAd.
            Ad ad = (Ad) callbackObject.getParcelable("ad");
            if (button == Dialog.BUTTON_NEGATIVE) {
                googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(ad), "VIP", "DeleteAdCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
            } else if (button == Dialog.BUTTON_POSITIVE) {
                googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(ad), "VIP", "DeleteAdAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
                setShareButtonEnabled(false);
                // The blocking progress bar stays up until the delete succeeds or an error path
                // hides it.
                showBlockingProgressBar();
                DeleteUserAdRequest adRequest = new DeleteUserAdRequest(ad);
                adRequest.setTag(getNetworkTag()).sendMessage();
            }
        } else if (name.equals("adRemovedDialog")) {
            // Dismissing the ad-removed dialog leaves the screen the same way a successful delete
            // does.
            updateOrCollapse();
        } else {
            super.onClick(name, button, callbackObject);
        }
    }

    @Override
    protected boolean showPostersOtherAds() {
        return false;
    }

    @Override
    protected boolean showFavoritesButton() {
        return false;
    }

    /**
     * Returns true only when the user's ad list is marked dirty and this fragment has an ad list.
     */
    @Override
    protected boolean clearStackOnResume() {
        // We need to go back to the start if the Ad data is dirty
        return isUserAdListDirty() && currentAdList != null;
    }

    @Override
    protected void setMyAdsAdStats(View v, Ad currentAd) {
        // Each stats row appears only when its AppConfig flag is on, and the rank row also needs
        // an active ad. This method only ever makes rows visible and never hides them again.
        if (AppConfig.getInstance().SHOW_AD_RANK_ON_DETAILS && currentAd.isActive()) {
            v.findViewById(R.id.rankLayout).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.myAdsRank)).setText(currentAd.getDisplayAdRank());
        }
        if (AppConfig.getInstance().SHOW_AD_VISITS_ON_DETAILS) {
            v.findViewById(R.id.viewCountLayout).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.myAdsViewCount)).setText(currentAd.getDisplayAdViewCount());
        }
        if (AppConfig.getInstance().SHOW_AD_REPLIES_ON_DETAILS) {
            v.findViewById(R.id.replyCountLayout).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.myAdsReplyCount)).setText(currentAd.getDisplayAdReplyCount());
        }
        if (AppConfig.getInstance().SHOW_AD_PAGE_NUMBER_ON_DETAILS) {
            ((TextView)v.findViewById(R.id.myAdsPageNumber)).setText(currentAd.getDisplayAdPageNumber());
            v.findViewById(R.id.pageNumberLayout).setVisibility(View.VISIBLE);
        }
        if (AppConfig.getInstance().SHOW_AD_WATCHLIST_COUNT_ON_DETAILS) {
            v.findViewById(R.id.watchlistCountLayout).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.myAdsWatchlistCount)).setText(currentAd.getDisplayAdWatchlistCount());
        }
    }

    @Override
    protected View getBottomBarView (LayoutInflater inflater) {
        // The layout is inflated with no parent, and the caller attaches the returned view.
        View buttons = inflater.inflate(R.layout.myad_details_buttons, null);

        editButton = (Button)buttons.findViewById(R.id.edit_ad);
        // Every button sends its clicks to onClick(View), which tells them apart by id.
        editButton.setOnClickListener(this);

        promoteButton = (Button) buttons.findViewById(R.id.promote_ad);
        promoteButton.setOnClickListener(this);

        deleteButton = (Button) buttons.findViewById(R.id.delete_ad);
        deleteButton.setOnClickListener(this);

        statusButton = (Button) buttons.findViewById(R.id.change_ad_status);
        statusButton.setOnClickListener(this);

        return buttons;
    }

    @Override
    protected boolean showShareButton() {
        // Share is offered only for an ad whose details have loaded and that is neither pending
        // nor paused.
        return !currentAd.isPending() && !currentAd.isPaused() && currentAd.getDetailsLoaded();
    }

    @Override
    protected void setupBottomBar () {
        // The edit button is only visible for active or delayed ads
        editButton.setVisibility((currentAd.isActive() || currentAd.isDelayed()) ? View.VISIBLE : View.GONE);
        // For an active ad let's add the promote button if it's supported
        if (AppConfig.getInstance().SUPPORTS_PROMOTE_AD ){
            // Promote needs both the config flag and an active ad.
            promoteButton.setVisibility(currentAd.isActive() ? View.VISIBLE : View.GONE);
        } else {
            promoteButton.setVisibility(View.GONE);
        }

        if (AppConfig.getInstance().ALLOW_USER_AD_STATUS_CHANGE ) {
            // The status button is reset to hidden first because setupBottomBar runs again after a
            // status change. The branches below are tried in order and the first match wins. For
            // example, an active ad with the deactivate flag shows "Deactivate", but an active ad
            // without that flag stays hidden and never reaches the paused, pending or payable
            // checks.
            statusButton.setVisibility(View.GONE);
            if (currentAd.isActive()) {
                if (AppConfig.getInstance().ALLOW_USER_AD_STATUS_DEACTIVATE) {
                    statusButton.setVisibility(View.VISIBLE);
                    statusButton.setText(R.string.Deactivate);
                }
            } else if (AppConfig.getInstance().ALLOW_USER_AD_STATUS_DEACTIVATE && currentAd.isPaused()) {
                statusButton.setVisibility(View.VISIBLE);
                statusButton.setText(R.string.Activate);
            } else if (!AppConfig.getInstance().ANONYMOUS_POST_AD_NO_ACTIVATION && currentAd.isPending()) {
                statusButton.setVisibility(View.VISIBLE);
                statusButton.setText(R.string.AnonymousActivate);
            } else if (AppConfig.getInstance().SUPPORTS_PAID_POST && currentAd.isPayable()) {
                statusButton.setVisibility(View.VISIBLE);
                statusButton.setText(mContext.getString(R.string.PayToActivate));
            }
        } else {
            statusButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected Class<?> getRequestClass() {
        return ReadUserAdRequest.class;
    }

    @Override
    protected void readAdRequest(Ad ad) {
        ReadUserAdRequest readAdRequest = new ReadUserAdRequest(ad);
        readAdRequest.setTag(getNetworkTag()).sendMessage();
    }

    private void refreshAd() {
        if (getParentFragment() != null && getParentFragment() instanceof MyAdListFragment) {
            ((MyAdListFragment) getParentFragment()).loadNewResults(true, true);
        } else {
            showProgressBar();
            hideScreenItems();
            readAdRequest(currentAd);
        }
    }

    /**
     * Sends each successful response to the handler for its request type. Stats results go to the
     * base handleMoreResults, skipping this class's override, which forwards to the list fragment.
     * Other types fall through to the base class.
     */
    @Override
    public void onSuccess(CommonApiBase<?> source) {
        if (source instanceof ReadUserAdRequest) {
            onMessageSuccess((ReadUserAdRequest) source);
        } else  if (source instanceof DeleteUserAdRequest) {
            onMessageSuccess((DeleteUserAdRequest) source);
        } else if (source instanceof GetCategoryAttributesPostRequest) {
            onMessageSuccess((GetCategoryAttributesPostRequest) source);
        } else if (source instanceof UpdateUserAdStatusRequest) {
            onMessageSuccess((UpdateUserAdStatusRequest) source);
        } else if (source instanceof GetSupportedFeaturesRequest) {
            onMessageSuccess((GetSupportedFeaturesRequest) source);
        } else if (source instanceof GetAdsStatsRequest) {
            super.handleMoreResults(source);
        }
        else {
            super.onSuccess(source);
        }
    }

    @Override
    public void onError(CommonApiBase<?> source) {
        // Buttons are re-enabled for every error, even the view-count failure ignored below.
        enableButtons();
        // A failed view count increment is ignored
        if (!(source instanceof IncrementAdViewCountRequest)) {
            if (source instanceof DeleteUserAdRequest) {
                googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "DeleteAdFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
            } else if (source instanceof UpdateUserAdStatusRequest) {
                boolean activate = ((UpdateUserAdStatusRequest) source).isActive();
                googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", activate ? "ActivateAdFail" : "DeactivateAdFail", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
            }
            // An interrupted request only clears both progress bars and shows no dialog.
            if (source.isInterrupted()) {
                hideProgressBar();
                hideBlockingProgressBar();
            } else {
                ClassifiedsApi<?> api = (ClassifiedsApi<?>) source;
                if (api.getErrorCode() == ApiErrorCode.NetworkFailureError) {
                    if (source instanceof ReadUserAdRequest) {
                        hideScreenItems();
                    }
                    // This flag stays set until onNetworkRetryFailure or onLoginFailure clears it.
                    showingSystemDialog = true;
                    startNetworkRetryDialog(api);
                } else {
                    // Read failures update the ad view through onError(ReadUserAdRequest); every
                    // other failure shows a dialog.
                    if (source instanceof ReadUserAdRequest)
                        onError((ReadUserAdRequest) source);
                    else
                        showErrorDialog(api);
                }
            }
        }
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> source, Bundle callbackObject) {
        // A delete halted for login is reset and sent again once login succeeds, with the blocking
        // progress bar restored; other requests are left to the base class.
        if (source instanceof DeleteUserAdRequest) {
            showBlockingProgressBar();
            source.resetMessage().sendMessage();
        } else {
            super.onLoginSuccess(source, callbackObject);
        }
    }

    @Override
    public void onNetworkRetrySuccess (ClassifiedsApi<?> source, Bundle callbackObject) {
        // After a successful network retry a delete is resent the same way as after login.
        if (source instanceof DeleteUserAdRequest) {
            showBlockingProgressBar();
            source.resetMessage().sendMessage();
        } else {
            super.onNetworkRetrySuccess(source, callbackObject);
        }
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        // When login is abandoned, the system-dialog flag and both progress bars are cleared so
        // the screen is usable again.
        showingSystemDialog = false;
        hideProgressBar();
        hideBlockingProgressBar();
    }

    @Override
    public void onNetworkRetryFailure (ClassifiedsApi<?> source, Bundle callbackObject) {
        showingSystemDialog = false;
        hideProgressBar();
        hideBlockingProgressBar();
    }

    /**
     * Success getting the details of a user's ad
     *
     * @param request Result of the read action
     */
    private void onMessageSuccess(ReadUserAdRequest request) {
        hideProgressBar();
        // A missing currentAd skips the view update, but the list's top button below is still
        // re-enabled.
        if (currentAd != null) {
            if (currentAd.isDeleted()) {
                // A deleted ad marks the MyAds list dirty and shows a deleted message
                setUserAdListDirty(true);
                currentAd.setErrorMessage(getString(R.string.AdDeletedMessage, currentAd.getId()));
            }
            // Only a visible fragment records a page view and redraws from the response.
            if (isVisible()) {
                sendVipPageViewIfNew();
                handleResponse();
            }
        }
        if (adListFragment != null)
            adListFragment.enableTopButton();
    }

    /**
     * Success requesting the removal of the ad
     *
     * @param request the request we sent
     */
    private void onMessageSuccess(DeleteUserAdRequest request) {
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "DeleteAdSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
        hideBlockingProgressBar();
        // Mark the MyAds listing as being dirty
        setUserAdListDirty(true);
        // The flow moves on through the parent list or the back stack, as after the ad-removed
        // dialog.
        updateOrCollapse();
    }

    /**
     * The category attributes needed to start the edit have been received
     *
     * @param request   source request
     */
    private void onMessageSuccess(GetCategoryAttributesPostRequest request) {
        CategoryMetadata md;
        // HTTP 304 means the cached attributes are still current, so the metadata is loaded from
        // the local database by category id. Otherwise the fresh result is used, and when an etag
        // came back, the etag is stored against the request URL and the metadata is cached under
        // it for the next conditional request.
        if(request.httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED) {
            Ad ad = request.getAd();

            md = new PostAdAttributeDBWorker().getMetadata(request.getCategoryId());
            ad.setAttributeDataList(md.attributesList);
        } else {
            Ad ad = request.getAd();
            md = request.getResult();

            ArrayList<AttributeData> attribute = request.getResult().attributesList;
            ad.setAttributeDataList(attribute);

            String etag = request.getEtag();
            if (etag != null && md != null) {
                CacheDBWorker cacheDBWorker = new CacheDBWorker();
                cacheDBWorker.updateValue(request.getURLString(), etag);
                PostAdAttributeDBWorker dbWorker = new PostAdAttributeDBWorker();
                dbWorker.insertMetadata(request.getAd().getCategoryId(), md, etag);
            }
        }
        hideBlockingProgressBar();
        // The edit flow started from editAd continues here when the metadata was not already
        // cached.
        startEditAdPostFlow(request.getAd(), md);
    }

    /**
     * An ad's status has been successfully changed
     *
     * @param request The request that was sent
     */
    private void onMessageSuccess(UpdateUserAdStatusRequest request) {
        hideProgressBar();
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", request.isActive() ? "ActivateAdSuccess" : "DeactivateAdSuccess", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
        // The new status is set locally rather than by re-reading the ad. For example,
        // deactivating an active ad makes it PAUSED, and the rebuilt bottom bar then shows
        // "Activate" when the deactivate flag is on.
        request.getAd().setStatus(request.isActive() ? Ad.AdStatus.ACTIVE : Ad.AdStatus.PAUSED);
        setupBottomBar();
        enableButtons();
    }

    /**
     * Getting the full ad failed.
     *
     * @param source Source request
     */
    public void onError(ReadUserAdRequest source) {
        hideProgressBar();
        if (adListFragment != null)
            adListFragment.enableTopButton();
        // A session timeout leads to the login dialog through showErrorDialog. Any other read
        // error marks the list dirty and shows the server's error text in the ad view. With no
        // currentAd, only the progress bar is hidden.
        if (source.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            showErrorDialog(source);
        } else if (currentAd != null) {
            // Mark the MyAds listing as being dirty
            setUserAdListDirty(true);
            // Save error message and reflect in UI
            currentAd.setErrorMessage(source.getErrorString());
            populateViewOnError();
        }
    }

    /**
     * @param source request with error
     */
    private void showErrorDialog(ClassifiedsApi<?> source) {
        String message = source.getErrorString();
        hideProgressBar();
        hideBlockingProgressBar();

        // A null or empty server message is replaced by the generic communication error, formatted
        // with the brand name.
        if (message == null || message.length() == 0) {
            message = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
        }

        // An expired session opens the login dialog, and onLoginSuccess may resend the request. A
        // failed read also hides the screen items behind it.
        if (source.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "LoginExpiration", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
            showingSystemDialog = true;
            if (source instanceof ReadUserAdRequest) {
                hideScreenItems();
            }
            startSessionTimeoutDialog("VIP", source);
        } else {
            StyledGeneralDialogFragment f = StyledGeneralDialogFragment.newInstance("errorDialog", getString(R.string.Error), message, getString(R.string.OK), getClass());
            f.hideAndShow(getActivity(), getFragmentManager(), "errorDialog");
        }
    }

    /**
     * SRP results have come in. Pass the response back to the list fragment.
     * @param source the results request
     */
    @Override
    protected void handleMoreResults(CommonApiBase<?> source) {
        // Passes search results on to the list fragment when there is one, and drops them
        // otherwise.
        if (adListFragment != null) {
            adListFragment.onSuccess(source);
        }
    }

    /**
     * Start the post flow fragment
     *
     * @param inputAd contains a valid external id, and from this we will fill in the rest of the details and start posting
     */
    private void editAd(Ad inputAd) {
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(inputAd), "VIP", "EditAdBegin", GoogleAnalyticsWrapper.makeGAStandardLabelValues(inputAd));

        // Old post-ad prefs under the host's prefix are cleared first, so a previous draft cannot
        // mix with this ad's data.
        PostAdHelpers.clearPostAdPrefs(mContext, host.getPrefsPrefix());

        // Editing only proceeds once the ad's full details have loaded; otherwise only the
        // analytics event is sent.
        if (inputAd.getDetailsLoaded()) {
            CategoryMetadata md = new PostAdAttributeDBWorker().getMetadata(inputAd.getCategoryId());
            // Cached category metadata starts the edit at once; otherwise the attributes are
            // fetched and the flow resumes in the GetCategoryAttributesPostRequest handler.
            if (md != null) {
                inputAd.setAttributeDataList(md.attributesList);
                startEditAdPostFlow(inputAd, md);
            } else {
                showBlockingProgressBar();
                GetCategoryAttributesPostRequest request = new GetCategoryAttributesPostRequest(inputAd);
                request.setTag(getNetworkTag()).sendMessage();
            }
        }
    }

    /**
     * Encapsulate starting edit flow, needed in a few places
     *
     * @param ad  the input ad with good data
     * @param md  the category data
     */
    private void startEditAdPostFlow(Ad ad, CategoryMetadata md) {

        // The ad and its metadata are written to the prefs and the host before the preview
        // fragment is pushed.
        PostAdHelpers.setPostAdPrefs(mContext, host.getPostData(), ad, host.getPrefsPrefix());
        PostAdHelpers.setAdDataInHost(host, ad, md);

        BaseFragment postPreviewFragment = new PostAdPreviewFragment();

        pushToStack(postPreviewFragment);
    }

    private void payToActivate(Ad ad) {
        showProgressBar();
        GetSupportedFeaturesRequest request;
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(ad), "VIP", "ActivateAdAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
        // The only caller reaches this method when the ad is payable, so !ad.isPayable() is false
        // there and the request is built from the ad id rather than from location and category.
        if (!AppConfig.getInstance().USE_AD_ID_FOR_GET_SUPPORTED_FEATURES && !ad.isPayable()){
            request = new GetSupportedFeaturesRequest(
                    "ad",
                    ad.getLocationId(),
                    ad.getCategoryId(), null);
        } else {
            request = new GetSupportedFeaturesRequest(
                    "ad",
                    null,
                    null,
                    ad.getId());
        }

        // The ad travels with the request so the features handler can get it back.
        request.setCallbackObject(ad);
        request.setTag(getNetworkTag()).sendMessage();
    }

    private void onMessageSuccess(GetSupportedFeaturesRequest request) {
        hideProgressBar();

        ArrayList<PurchasableFeature> order = new ArrayList<>();
        ArrayList<PurchasableFeature> features = request.getResult();

        Ad ad = (Ad) request.callbackObject;

        // Keeps only the features whose name equals the configured listing-fee name.
        for (PurchasableFeature pf : features) {
            if (pf.getName().equals(AppConfig.getInstance().AD_LISTING_FEE)) {
                order.add(pf);
            }
        }

        // The PayPal web view opens only when exactly one listing fee matched and both PayPal
        // flags are on. With zero matches, or two, only the progress bar is hidden.
        if (order.size() == 1 && AppConfig.getInstance().SUPPORTS_WEBVIEW_PAYPAL_PAYMENT && AppConfig.getInstance().USE_PAYPAL_WEBVIEW_TO_PROCESS_ORDER) {
            BaseFragment fragment = new PayPalWebViewFragment();
            Bundle args = new Bundle();
            args.putString("WebViewFragment.url", AppConfig.getInstance().PAYPAL_WEBVIEW_PAYMENT_URL);
            args.putBoolean("fromActivatePayable", true);
            args.putParcelable("ad", ad);
            args.putParcelableArrayList("features", order);
            fragment.setArguments(args);
            pushToStack(fragment);
        }
    }

    private void changeAdStatus(Ad ad, boolean activate) {
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", activate ? "ActivateAdAttempt" : "DeactivateAdAttempt", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
        showProgressBar();
        UpdateUserAdStatusRequest request = new UpdateUserAdStatusRequest(ad, activate);
        request.setTag(getNetworkTag()).sendMessage();
    }

    /**
     * Ask the user to confirm deleting the ad
     *
     * @param ad The ad that we want to delete
     */
    private void confirmDelete(Ad ad) {
        Bundle callbackObject = new Bundle();
        // The ad comes back to onClick(String, int, Bundle) under the dialog name
        // "confirmUserAdDelete"; both buttons are wired to this class.
        callbackObject.putParcelable("ad", ad);
        StyledGeneralDialogFragment f = StyledGeneralDialogFragment.newInstance("confirmUserAdDelete", getString(R.string.deleteAdTitle), getString(R.string.deleteAdMessage), getString(R.string.OK), getClass(), getString(R.string.Cancel), getClass(), callbackObject);
        f.hideAndShow(getActivity(), getFragmentManager(), "confirmUserAdDelete");
    }

    /**
     * If called during a multiple item operation we will update the list and come back if there are things left to edit. If this is a single item being shown we're done.
     */
    private void updateOrCollapse() {
        Fragment fragment = getParentFragment();
        // Inside an ad list, the list reloads so the next item can be shown; a single ad shown
        // alone clears the stack instead.
        if (fragment != null && fragment instanceof AdListFragment) {
            ((AdListFragment) getParentFragment()).loadNewResults(true, true);
        } else {
            clearStack();
        }
    }

    private void promoteAd(Ad ad) {
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(ad), "VIP", "FeatureAdBegin", GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));

        // The promote screen gets the ad through its "ad" argument.
        BaseFragment fragment = new PromoteCreateOrderFragment();
        Bundle args = new Bundle();
        args.putParcelable("ad", ad);
        fragment.setArguments(args);
        pushToStack(fragment);
    }
}
