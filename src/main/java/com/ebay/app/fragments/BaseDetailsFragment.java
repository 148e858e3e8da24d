/*
 * Shows the details page of one classified ad. It takes the ad list, the position and the total
 * count from the fragment arguments and loads any missing details with a tagged network read
 * request. It then fills in the title, price, address, date, attributes, description and a
 * swipeable image pager. Network results come back through onSuccess and onError, which pass them
 * to handlers chosen by request type. Every request carries a tag built from creationTime, so the
 * requests can be paused, resumed and cancelled together. The arrows move currentAdPosition
 * through currentAdList and ask the parent AdListFragment for more ads at the end of the loaded
 * ones. Watchlist changes go to a server request or to a local database, depending on config and
 * login state.
 */
package com.ebay.app.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.adapters.ImagePagerAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.WatchListDBWorker;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.ShareDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.AddUserWatchlistAdRequest;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.DeleteUserWatchlistAdRequest;
import com.ebay.app.networking.api.DownloadFileRequest;
import com.ebay.app.networking.api.GetAdCountRequest;
import com.ebay.app.networking.api.IncrementAdViewCountRequest;
import com.ebay.app.networking.api.ReadAdRequest;
import com.ebay.app.networking.api.TranslateStringRequest;
import com.ebay.app.networking.api.UserAdCountRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PairList;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the listener for its own buttons, for dialog buttons, for network results, for the
 * options menu of the zoomed image view, for image pager page changes and for taps on pager
 * images. Subclasses change its behaviour through the protected hook methods near the end of the
 * class.
 */
public class BaseDetailsFragment extends BaseFragment implements View.OnClickListener,
        BaseDialogFragment.OnClickListener, NetworkCallback, WebViewFragment.WebViewMenuInterface,
        ViewPager.OnPageChangeListener, ImagePagerAdapter.OnImageClickListener {
    /**
     * Inflated layout root. Most view lookups go through it, so any method that touches views
     * needs onCreateView to have run first.
     */
    protected View rootView;
    /**
     * Set to true just before a retry dialog or session timeout dialog starts. onResume skips
     * reloading the ad while it is true, and the retry and login callbacks set it back to false.
     */
    protected boolean showingSystemDialog = false;
    /**
     * List fragment that supplies more ads and owns the loadMoreActive flag. It is found by tag or
     * as the parent fragment and may stay null, in which case arrow paging with load-more is
     * unavailable.
     */
    protected AdListFragment adListFragment;
    protected ImageButton favoriteButton;
    /**
     * Ad on screen. onCreate, onResume and loadAdOnArrowClick re-read it from currentAdList at
     * currentAdPosition.
     */
    protected Ad currentAd;
    /**
     * Loaded ads for arrow browsing. Its size can be smaller than totalAdCount, and noPairsIndex
     * turns a list index into the number shown to the user, or -1.
     */
    protected PairList<Ad> currentAdList;
    /**
     * Index into currentAdList, not the number shown in the title. setTitleBar converts it with
     * noPairsIndex.
     */
    private int currentAdPosition;

    private LinearLayout adDetailsLayout;
    private Button postersAdsButton;
    private ImageButton shareButton;
    private Button mapButton;
    private ImageView browseRightButton;
    private ImageView browseLeftButton;
    private ImageView thumbnail;
    private ViewPager imagePager;
    /**
     * Pixel values for 5 and 10 density-independent units, computed in onCreateView and used as
     * breadcrumb dot margins.
     */
    private int PADDING_5;
    private int PADDING_10;
    private LinearLayout.LayoutParams layoutParams;
    private ImagePagerAdapter imageAdapter;
    private LinearLayout pagination;
    /**
     * Display format for dates, taken from config and built once per instance in the device's
     * default locale.
     */
    private DateFormat dateFormat;
    /**
     * Current image pager page. It survives recreation through saved state and picks the photo
     * that the Save Photo menu item downloads.
     */
    private int selectedPhotoIndex = 0;
    /**
     * Id of the last ad a VIP page view was sent for. sendVipPageViewIfNew compares against it so
     * one ad is not reported twice in a row.
     */
    private String recentAnalyticsVipId = "";
    private String categoryId ;
    /**
     * Total number of ads in the search result, which can be larger than currentAdList.size(). The
     * right arrow compares against it to choose between loading more ads and stopping at the last
     * ad.
     */
    private int totalAdCount;
    private ImageView diagonalBanner;
    /**
     * Both database workers are created in onCreate and closed in onDestroy.
     */
    private WatchListDBWorker watchlistDBWorker;
    private CategoryDBWorker categoryDBWorker;
    private ViewGroup bottomBar;
    private int totalAdsInWatchList;
    /**
     * Download counter. It is -1 during a single photo save; during Save All Photos it holds the
     * number of downloads not yet finished.
     */
    private int photoCount;

    /**
     * Part of the network tag. It is restored from saved state so that requests sent before
     * recreation still match the tag of the new instance.
     */
    private Date creationTime = new Date();

    /**
     * Reads the arguments first and then lets saved state override the position, the total count,
     * the ad and the photo index. A restored instance therefore shows where the user was, not
     * where the arguments started.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The format is built only when none exists yet.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(AppConfig.getInstance().DATETIME_FORMAT, Locale.getDefault());
        }

        watchlistDBWorker = new WatchListDBWorker();
        categoryDBWorker = new CategoryDBWorker();

        Bundle args = getArguments();
        if (args != null) {
            // The parcelable is cast without a check, so the "adlist" argument must hold a
            // PairList of ads.
            currentAdList = (PairList<Ad>) args.getParcelable("adlist");
            currentAdPosition = args.getInt("position");
            if (currentAdList != null) {
                // The position must be a valid index into the list, or get would fail here.
                currentAd = currentAdList.get(currentAdPosition);
            }

            // Get the total ad count
            totalAdCount = args.getInt("adcount");

            // Set the parent fragment if one
            if (args.containsKey("ParentFragmentTag")) {
                String parentFragmentTag = args.getString("ParentFragmentTag");
                // Looked up in the fragment manager by the tag the caller supplied. The cast
                // requires that fragment to be an AdListFragment.
                adListFragment = (AdListFragment) getFragmentManager().findFragmentByTag(parentFragmentTag);
            }
        }

        // Also look if the parent is an AdListFragment if we haven't found the adListFragment yet
        if (adListFragment == null && getParentFragment() != null && getParentFragment() instanceof AdListFragment) {
            adListFragment = (AdListFragment) getParentFragment();
        }

        // Saved state is present only when the fragment is recreated, for example after a
        // configuration change.
        if (savedInstanceState != null) {
            // Restore the creation time so the network tag stays the same
            creationTime = new Date(savedInstanceState.getLong("creationTime"));

            // The argument value is the default, so a missing key keeps the position given by the
            // caller.
            currentAdPosition = savedInstanceState.getInt("position", currentAdPosition);
            if (currentAdList != null) {
                currentAd = currentAdList.get(currentAdPosition);
            } else {
                // Without a list, the ad parcel written by onSaveInstanceState is the only source
                // of the ad.
                currentAd = savedInstanceState.getParcelable("currentAd");
            }

            totalAdCount = savedInstanceState.getInt("adcount", totalAdCount);

            // Restore position of the image pager
            selectedPhotoIndex = savedInstanceState.getInt("selectedPhotoIndex", 0);
        }
    }

    /**
     * Inflates the detail layout, caches its views, wires the image pager and the arrows to this
     * fragment, and adds any subclass bottom bar content. The ad itself is drawn later, from
     * onResume or updateContents.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.ad_details, container, false);

        adDetailsLayout = (LinearLayout) rootView.findViewById(R.id.display_layout);

        // View overview
        postersAdsButton = (Button) rootView.findViewById(R.id.posters_ads);
        mapButton = (Button) rootView.findViewById(R.id.map);
        favoriteButton = (ImageButton) rootView.findViewById(R.id.favButton);
        shareButton = (ImageButton) rootView.findViewById(R.id.shareButton);
        thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);

        browseRightButton = (ImageView) rootView.findViewById(R.id.browseRightButton);
        // Arrow clicks go to onClick(View), which moves through currentAdList.
        browseRightButton.setOnClickListener(this);
        browseLeftButton = (ImageView) rootView.findViewById(R.id.browseLeftButton);
        browseLeftButton.setOnClickListener(this);

        // Turns 5 and 10 density-independent units into pixels for this screen, for the breadcrumb
        // dot margins.
        PADDING_5 = Utils.getScreenIndependantPixels(getActivity(), 5);
        PADDING_10 = Utils.getScreenIndependantPixels(getActivity(), 10);

        // ViewPager holding the image attachments
        imagePager = (ViewPager) rootView.findViewById(R.id.galleryPager);

        // Breadcrumbs
        pagination = (LinearLayout) rootView.findViewById(R.id.breadcrumbsBlock);

        // The adapter reports image taps to onImageClick. The pager reports page changes to
        // onPageSelected, which keeps the breadcrumb dots in step.
        imageAdapter = new ImagePagerAdapter(getActivity());
        imageAdapter.setOnImageClickListener(this);

        imagePager.setAdapter(imageAdapter);
        imagePager.setOnPageChangeListener(this);
        imagePager.setOnClickListener(this);

        // ViewPager keeps this many pages on each side of the current one alive, so pages already
        // visited are not destroyed and rebuilt during swiping.
        imagePager.setOffscreenPageLimit(100);

        // When the ad already has its details, for example after recreation, the images and dots
        // are set at once instead of waiting for the full render.
        if (currentAd != null && currentAd.getDetailsLoaded() && currentAd.getImagePanelPictureList() != null) {
            imageAdapter.setImages(currentAd.getImagePanelPictureList());
            createBreadcrumbs();
        }

        diagonalBanner = (ImageView)rootView.findViewById(R.id.diagonal_banner);

        bottomBar = (ViewGroup)rootView.findViewById(R.id.bottom_bar);

        // Subclasses can create their own bottom bar buttons. These should
        // be hooked up within 'enableButtons()'
        View customContent = getBottomBarView(inflater);
        // The bottom bar stays GONE when a subclass gives no content. enableButtons shows it again
        // only if it has children.
        if (customContent != null) {
            customContent.forceLayout();
            bottomBar.addView(customContent);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        if (categoryId == null) {
            categoryId = "";
        }
        
        return rootView;
    }

    /**
     * Closes the database workers and stops image downloads. Running requests are cancelled only
     * when the fragment is really being removed; during recreation they are kept, and the restored
     * creationTime lets the new instance match their tag.
     */
    public void onDestroy() {
        watchlistDBWorker.close();
        categoryDBWorker.close();

        if (imageAdapter != null) {
            imageAdapter.clearImageFetching();
        }

        if (isRemoving()) {
            // The fragment is removed so cancel all running requests
            cancelAllRequests();
        }

        super.onDestroy();
    }

    public void onPause() {
        super.onPause();

        if (isRemoving()) {
            // Cancel the progress bar when removing because we could have switched ad lists fast
            // and hidden the fragment before the progress bar timers have triggered
            hideProgressBar();
            // Clears the list fragment's load-more flag so that a load started from this page does
            // not block later loads.
            if (adListFragment != null) {
                adListFragment.loadMoreActive = false;
            }
        }

        // Paired with resumeNetwork at the end of onResume.
        pauseNetwork(this);
    }

    /**
     * The order matters. The stack check may leave early, then the star and title are drawn,
     * currentAd is refreshed from the list, and last the ad is loaded unless a read request is
     * already running or a system dialog is waiting for its callback.
     */
    public void onResume() {
        super.onResume();

        // Subclass hook. When it returns true the stack is cleared and nothing else runs.
        if (clearStackOnResume()) {
            clearStack();
            return;
        }

        drawWatchlistStar();
        
        setTitleBar();

        if (currentAdList != null) {
            currentAd = currentAdList.get(currentAdPosition);
        }

        // Checks only the read request class from getRequestClass. The check below passes null and
        // so looks at any request of this fragment, such as a pending watchlist change, just to
        // decide whether the progress bar shows.
        boolean requestRunning = hasActiveRequestsOrHeldResponses(new Class<?>[] { getRequestClass() });

        if (currentAd != null && hasActiveRequestsOrHeldResponses(null)) {
            // On restore of a fragment when a load was running
            showProgressBar();
        }

        // If we're showing a system dialog don't try to reload the ad and screw up the system dialog callback
        if (!showingSystemDialog) {
            // With no read request in flight, loadCurrentAd draws stored details or starts a new
            // read. With one in flight, the screen stays hidden until the response arrives.
            if (currentAd != null && !requestRunning) {
                loadCurrentAd();
            } else if (currentAd != null && requestRunning) {
                // The request is still running, its response will fill the screen
                hideScreenItems();
            }
        }

        resumeNetwork(this);
    }

    /**
     * Writes the keys that onCreate reads back: creation time, position, count, pager page and the
     * ad itself.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putLong("creationTime", creationTime.getTime());
        savedInstanceState.putInt("position", currentAdPosition);
        savedInstanceState.putInt("adcount", totalAdCount);

        // Save position of the image pager
        if (imagePager != null) {
            // Takes the live pager page so a swipe made after the last render is not lost.
            selectedPhotoIndex = imagePager.getCurrentItem();
            savedInstanceState.putInt("selectedPhotoIndex", selectedPhotoIndex);
        }

        // Store this ad so when we restore the fragment later we don't need to depend on the adListFragment
        savedInstanceState.putParcelable("currentAd", currentAd);
    }

    protected boolean showShareButton() {
        return true;
    }

    protected boolean showPostersOtherAds() {
        return AppConfig.getInstance().SUPPORTS_POSTERS_ADS;
    }

    protected boolean showFavoritesButton() {
        return true;
    }

    @Override
    public String getNetworkTag() {
        // Adds the creation time in milliseconds to the base tag, so two instances of this class
        // use different tags. For example, base tag "X" and time 12345 give "X_12345".
        return super.getNetworkTag() + "_" + creationTime.getTime();
    }

    /**
     * Subclass hook. The default false lets onResume load the ad normally.
     */
    protected boolean clearStackOnResume() {
        return false;
    }

    /**
     * Sends each finished request to the typed handler for its runtime class. A request whose
     * class equals the list fragment's content request class is a load-more result for the right
     * arrow. Requests of any other class are ignored here.
     */
    public void onSuccess(CommonApiBase<?> api) {
        if( api instanceof ReadAdRequest ) {
            onMessageSuccess((ReadAdRequest) api);
        } else if( api instanceof AddUserWatchlistAdRequest ) {
            onMessageSuccess((AddUserWatchlistAdRequest) api);
        } else if( api instanceof DeleteUserWatchlistAdRequest ) {
            onMessageSuccess((DeleteUserWatchlistAdRequest) api);
        } else if( api instanceof GetAdCountRequest ) {
            onMessageSuccess((GetAdCountRequest) api);
        } else if( api instanceof UserAdCountRequest ) {
            onMessageSuccess((UserAdCountRequest) api);
        } else if( api instanceof TranslateStringRequest ) {
            onMessageSuccess((TranslateStringRequest) api);
        } else if( api instanceof IncrementAdViewCountRequest) {
            onMessageSuccess((IncrementAdViewCountRequest) api);
        } else if (adListFragment != null && api.getClass().equals(adListFragment.getContentRequestClass())) {
            handleMoreResults(api);
            // regardless of success or failure, enable the left/right buttons
            enableRightLeftButtons();
        }
    }

    /**
     * Error counterpart of onSuccess. Load-more errors have no branch and are ignored here.
     */
    public void onError(CommonApiBase<?> api) {
        if( api instanceof ReadAdRequest ) {
            onError((ReadAdRequest) api);
        } else if( api instanceof AddUserWatchlistAdRequest ) {
            onError((AddUserWatchlistAdRequest) api);
        } else if( api instanceof DeleteUserWatchlistAdRequest ) {
            onError((DeleteUserWatchlistAdRequest) api);
        } else if( api instanceof GetAdCountRequest ) {
            onError((GetAdCountRequest) api);
        } else if( api instanceof UserAdCountRequest ) {
            onError((UserAdCountRequest) api);
        } else if( api instanceof IncrementAdViewCountRequest ) {
            onError((IncrementAdViewCountRequest) api);
        } else if( api instanceof TranslateStringRequest ) {
            onError((TranslateStringRequest) api);
        }
    }


    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        showingSystemDialog = false;
        super.onNetworkRetrySuccess(retryApi, callbackObject);
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // After a failed retry the favorite button stays disabled, because the watchlist change it
        // started never finished.
        showingSystemDialog = false;
        if (showFavoritesButton()) {
            favoriteButton.setEnabled(false);
        }
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        showingSystemDialog = false;
        super.onLoginSuccess(retryApi, callbackObject);
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        showingSystemDialog = false;
        // The favorite button is enabled again before the user is logged out, so the local
        // watchlist path can be used next.
        if (showFavoritesButton()) {
            favoriteButton.setEnabled(true);
        }
        basicLogoutUser();
    }

    /**
     * Handles a successfully read ad.
     * @param api the finished read ad request
     */
    public void onMessageSuccess(ReadAdRequest api) {
        // The screen is rendered only when the response's ad id matches currentAd and the fragment
        // is visible. A late response for an ad the user has already arrowed away from therefore
        // does not replace the page. Interrupted requests and null results are dropped.
        Ad ad = api.getResult();

        if (!api.isInterrupted()) {

            // compute current ad matches to display ad results
            if (ad != null) {
                if (currentAd != null && currentAd.getId().equals(api.getAdId()) && isVisible()) {
                    sendVipPageViewIfNew();
                    handleResponse();
                }

                // The poster count request is sent with the returned ad, even when it no longer
                // matches currentAd. Its handler checks the match again before showing anything.
                if (showPostersOtherAds()) {
                    getPostersAdsCount(ad);
                } else {
                    hideProgressBar();
                }
                // Enable the top button when not loading more ads
                if (adListFragment != null) {
                    adListFragment.enableTopButton();
                }
            }
        }
    }

    /**
     * Subclasses can implement this method to display an error to the user if they are building the view right away.
     * @param api information about the fetch.
     */
    public void onError(ReadAdRequest api) {
        // Interrupted reads are ignored. A network failure opens the retry dialog. Other errors
        // store the message on the ad and show the error layout.
        if (!api.isInterrupted()) {
            hideProgressBar();
            hideScreenItems();

            // Enable the top button when not loading more ads
            if (adListFragment != null) {
                adListFragment.enableTopButton();
            }

            if( api.getErrorCode() == ApiErrorCode.NetworkFailureError) {
                showingSystemDialog = true;
                startNetworkRetryDialog(api);
            } else if (currentAd != null) {
                currentAd.setErrorMessage(api.getErrorString());
                populateViewOnError();
            }
        }
    }

    /**
     * Sends a count request for a one-element array holding the ad's user id. The ad rides along
     * as the callback object so the response can be matched to the ad.
     */
    private void getPostersAdsCount(Ad ad) {
        showProgressBar();
        final String[] userIds = new String[] { ad.getUserId() };
        UserAdCountRequest request = new UserAdCountRequest(userIds);
        request.setTag(getNetworkTag())
               .setCallbackObject(ad)
               .sendMessage();
    }

    /**
     * Stores the poster's total ad count on the ad from the callback object. The button is shown
     * only if that ad is still currentAd and the fragment is resumed. A stored count also lets
     * loadCurrentAd skip this request next time.
     */
    private void onMessageSuccess(UserAdCountRequest mAPI) {
        Ad ad = (Ad) mAPI.callbackObject;
        AdList ads = mAPI.getResult();
        hideProgressBar();
        // compute current ad matches to display ad results
        if (ad != null && ads != null) {
            ad.setUserAdCount(ads.getTotalAds());

            if (currentAd != null && currentAd.getId().equals(ad.getId()) && isResumed()) {
                // Make sure that we are on the same ad as the original one
                sendVipPageViewIfNew();
                showPostersAdsButton();
            }
        }
    }

    /**
     * A config flag decides whether each rendered ad also sends a view count request.
     */
    private void conditionallyIncrementAdVisitCount(Ad currentAd) {
        if( AppConfig.getInstance().REQUIRES_INCREMENT_AD_VISIT_COUNT ) {
            incrementAdVisitCount(currentAd);
        }
    }

    private void incrementAdVisitCount(Ad ad) {
        IncrementAdViewCountRequest request = new IncrementAdViewCountRequest(ad);
        request.setTag(getNetworkTag()).sendMessage();
    }

    /**
     * The response is only logged.
     */
    public void onMessageSuccess(IncrementAdViewCountRequest mAPI) {
        String titleString = mAPI.getResult();
        Log.d( getClass().getSimpleName(), "IncrementAdViewCountRequest: adId " + mAPI.getAdId() + " count " + titleString );
    }

    public void onError(IncrementAdViewCountRequest mAPI ) {
        Log.e( getClass().getSimpleName(), "IncrementAdViewCountRequest failed: adId " + mAPI.getAdId() );
    }

    // handles the response for when we request more ads and results come back
    protected void handleMoreResults(CommonApiBase<?> mAPI) {
        // Set the results for this fragment to use
        if (adListFragment != null) {
            adListFragment.onSuccess(mAPI);
            currentAdList = adListFragment.adList;
            totalAdCount = adListFragment.totalAds;

            currentAdPosition += 1;
            loadAdOnArrowClick();
            setTitleBar();
        }
    }

    /**
     * Interrupted requests are ignored. Errors other than network failure only hide the progress
     * bar, and the posters button stays hidden.
     */
    private void onError(UserAdCountRequest mAPI) {
        if (!mAPI.isInterrupted()) {
            hideProgressBar();

            if( mAPI.getErrorCode() == ApiErrorCode.NetworkFailureError) {
                showingSystemDialog = true;
                startNetworkRetryDialog(mAPI);
            }
        }
    }

    /**
     * The response is rendered only when an ad exists and the view is visible. A fragment without
     * a created view could not show it.
     */
    public void onMessageSuccess(GetAdCountRequest mAPI) {
        hideProgressBar();

        // handle the response while in a fragment that has not created its view won't work
        // do your best to determine if this fragment is still valid in any way possible
        if (currentAd != null && isVisible()) {
            handleResponse();
        }
    }

    public void onError(GetAdCountRequest mAPI) {
        hideProgressBar();
        if( mAPI.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            showingSystemDialog = true;
            startNetworkRetryDialog(mAPI);
        } else {
            // The message is stored on the ad as well as shown. The dialog is built with
            // exitFragment true, so pressing OK can leave the page.
            currentAd.setErrorMessage(mAPI.getErrorString());
            showErrorDialog(getString(R.string.Error), mAPI.getErrorString(),true);
        }
    }

    /**
     * Clears the text of direct TextView children of the details layout before a new ad is shown.
     * Buttons are TextViews too, so the response, call, posters and map buttons and the row
     * template text are skipped to keep their labels. The address value is cleared on its own.
     * Then the buttons are disabled and the page scrolls to the top.
     */
    private void loadStoredCurrentAdDetails() {
        // We are going to do a re-load of the whole page load just to keep things simple.
        // Clearing the title, price etc.
        TextView tv;
        for (int i = 0; i < adDetailsLayout.getChildCount(); i++) {
            if (adDetailsLayout.getChildAt(i) instanceof TextView) {
                tv = (TextView) adDetailsLayout.getChildAt(i);
                int viewId = tv.getId();
                if( viewId != R.id.respond && viewId !=R.id.call && viewId != R.id.text
                        && viewId !=R.id.posters_ads && viewId != R.id.map ) {
                    tv.setText("");
                }
            }
        }

        tv = (TextView) adDetailsLayout.findViewById(R.id.addressValue);
        tv.setText("");

        disableButtons();
        scrollToTop();
    }

    /**
     * Makes the bottom bar and the action buttons unusable while an ad loads or shows an error.
     */
    private void disableButtons() {
        bottomBar.setVisibility(View.GONE);

        // take the buttons out of clickable mode
        postersAdsButton.setClickable(false);
        postersAdsButton.setEnabled(false);
        favoriteButton.setClickable(false);
        favoriteButton.setEnabled(false);
        shareButton.setClickable(false);
        shareButton.setEnabled(false);
        mapButton.setClickable(false);
        mapButton.setEnabled(false);

        // INVISIBLE keeps the map button's layout space when location features are on; GONE
        // removes it.
        if (AppConfig.getInstance().IS_GPS_ENABLED || AppHelper.getInstance().getDeviceFeaturesEnabled()) {
            mapButton.setVisibility(View.INVISIBLE);
        } else {
            mapButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends view clicks by id. The right arrow either steps to the next loaded ad or asks the list
     * fragment for more ads. The left arrow steps back. The title and ad id lines send a translate
     * request.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.posters_ads) {
            showPostersAds();
        } else if (v.getId() == R.id.favButton) {
            swapFavorite();
        } else if (v.getId() == R.id.shareButton) {
            shareAd();
        } else if (v.getId() == R.id.map) {
            startMapActivity();
        } else if (v.getId() == R.id.browseRightButton) {

            // check to see if we currently have more Ads to browse
            // if more ads to browse
            if ((currentAdPosition + 1) < currentAdList.size()) {
                // if a request is currently loading perform the cancel
                if (hasRequests()) {
                    Log.d(getClass().getSimpleName(), "cancelAllRequests: browseRightButton position " + currentAdPosition
                            + "/" + currentAdList.sizeNormal());
                    cancelAllRequests();
                }

                // Make sure the image adapter stops all loading related activities.
                imageAdapter.clearImageFetching();
                // Stop the description web view loading.
                stopDescriptionLoading();

                currentAdPosition += 1;

                // we're moving to a new ad, so delete the old images from the image viewer
                resetImageSwitcher(true);
                loadAdOnArrowClick();
                setTitleBar();
            } else {
                // check to see if the number of Ads matches
                // if total ad count means we're at the end of the list
                if( (currentAdPosition + 1) >= totalAdCount) {
                    // no more adds to browse
                    Log.d(getClass().getSimpleName(), "This is the last ad and the user clicked right.");
                } else if( adListFragment != null && !adListFragment.loadMoreActive) { // don't load more while a load is already running
                    Log.d(getClass().getSimpleName(), "onClickLoadMore: position " + currentAdPosition );
                    cancelAllRequests();
                    
                    // Make sure the image adapter stops all loading related activities.
                    imageAdapter.clearImageFetching();
                    stopDescriptionLoading();

                    showProgressBar();

                    // reset the number of photos in the view pager, better to do this blanket than trying to break it up
                    resetImageSwitcher( true );

                    hideScreenItems();

                    setTitleBar(getString(R.string.LoadingMore));

                    // User just hit the bottom of the list and they want more ads please
                    // disable our right/left buttons while we're loading
                    disableRightLeftButtons();

                    // This fragment's tag is passed along, and the result comes back through
                    // onSuccess to handleMoreResults.
                    adListFragment.onClickLoadMore(getNetworkTag());
                }
            }
        } else if (v.getId() == R.id.browseLeftButton && adListFragment != null && !adListFragment.loadMoreActive) {
            if (currentAdPosition <= 0) {
                // no more ads to browse
                Log.d(getClass().getName(), "This is the first ad and the user clicked left.");
            } else {
                if (hasRequests()) {
                    Log.d(getClass().getSimpleName(), "cancelAllRequests: browseLeftButton position " + currentAdPosition + "/" + currentAdList.size());
                    cancelAllRequests();
                }

                // Make sure the image adapter stops all loading related activities.
                imageAdapter.clearImageFetching();
                // Stop the description web view loading.
                stopDescriptionLoading();

                currentAdPosition -= 1;
                showHideBrowseLeftButton();
                resetImageSwitcher(true);

                // Guards the list lookup in loadAdOnArrowClick.
                if (currentAdPosition < currentAdList.size()) {
                    loadAdOnArrowClick();
                }
                setTitleBar();
            }
        } else if( v.getId() == R.id.title ) {
            // Tap-to-translate
            translateText(R.id.title,currentAd.getTitle());
        } else if( v.getId() == R.id.adId ) {
            // Tap-to-translate
            translateText(R.id.description,currentAd.getDescription());
        }
    }

    /**
     * @return If we can display the map we return true.
     */
    private boolean canDisplayMap() {
        if ( currentAd == null
                || !StringUtils.isEmpty(currentAd.getCityLatitude())
                && !StringUtils.isEmpty(currentAd.getCityLongitude()) ) {

            // The intent is built only to ask the package manager whether any activity can handle
            // a geo link. It is never started.
            Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=0,0"));

            // Make sure the system has apps to display the Map
            List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(mapIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean hasIntent = list.size() > 0;
            Log.d(getClass().getSimpleName(), "canDisplayMap: hasIntent " + hasIntent);
            return hasIntent && AppConfig.getInstance().REQUIRE_PHYSICAL_LOCATION_IN_POST;
        }
        return false;
    }

    /**
     * Sends an analytics event, then pushes a posters ad list. The poster's user id is stored in a
     * nested "args" bundle, under the outer bundle that also holds the PostersAds flag.
     */
    private void showPostersAds() {
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "RelatedAdSearch", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));

        Bundle args = new Bundle();
        Bundle b = new Bundle();
        BaseFragment newFragment = new PostersAdListFragment();
        args.putBoolean("PostersAds", true);
        b.putString("userId", currentAd.getUserId());
        args.putBundle("args", b);
        newFragment.setArguments(args);

        pushToStack(newFragment);
    }

    /**
     * Builds a plain-text ACTION_SEND intent with a subject made from the brand name and ad title
     * and a body from generateShareBody. It adds analytics extras and hands the intent to
     * ShareDialogFragment to pick the target app.
     */
    protected void shareAd() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.EmailSubjectTitle), getString(R.string.brand_name), currentAd.getTitle()));
        share.putExtra(Intent.EXTRA_TEXT, generateShareBody());

        // add google analytics info
        share.putExtra("STANDARD_LABEL_KEY", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));
        share.putExtra("SHARE_FROM_KEY", true);

        ShareDialogFragment shareDialogFragment = ShareDialogFragment.newInstance(share, getString(R.string.ShareThisAd), "ShareAd");
        shareDialogFragment.show(getActivity(), this.getFragmentManager(), shareDialogFragment.getClass().getName());
    }

    /**
     * With price-first config the body is the price line followed by the public link. Otherwise it
     * is an invitation line, the title with the link, the price line and a store footer. Missing
     * ad, links or price values just drop their parts.
     */
    protected String generateShareBody() {
        StringBuilder bodyBuilder = new StringBuilder();
        Hashtable<String, String> htCurrentAd = null;

        if (AppConfig.getInstance().IS_PRICE_FIRST) {
            if (currentAd != null && currentAd.getPriceValue() != null && !currentAd.getPriceValue().equals("")) {
                bodyBuilder.append(getString(R.string.Price)).append(":").append(currentAd.getCurrencySymbol()).append(" ").
                        append(Utils.getDisplayableCurrency(currentAd.getPriceValue())).append("\n\n");
            }

            if (currentAd != null) {
                htCurrentAd = currentAd.getLinks();
            }
            if (htCurrentAd != null) {
                String currentLink;
                currentLink = htCurrentAd.get("self-public-website");
                if (currentLink != null) {
                    bodyBuilder.append(currentLink);
                    bodyBuilder.append("\n\n");
                }

            }

        } else {
            if (currentAd != null) {
                htCurrentAd = currentAd.getLinks();
            }

            bodyBuilder.append("\n\n");
            bodyBuilder.append(getString(R.string.PleaseViewThisAd));
            bodyBuilder.append("\n\n");

            if (htCurrentAd != null) {
                String currentLink = htCurrentAd.get("self-public-website");
                if (currentLink != null) {
                    bodyBuilder.append(currentAd.getTitle());
                    bodyBuilder.append(",");
                    bodyBuilder.append("\n");

                    //Link has non-ascii character in id
                    String[] linkArray = currentLink.split("/");
                    String safeLink = "";

                    // Only the second-to-last path segment is encoded with Uri.encode; every other
                    // segment is copied and the slashes are put back between them. Example:
                    // "a/b/c" splits into three parts and gives "a/" + encode("b") + "/c".
                    // String.split drops trailing empty parts, so a link ending in "/" loses that
                    // slash.
                    for (int i = 0; i < linkArray.length; i++) {
                        if (i == linkArray.length - 2) {
                            safeLink += Uri.encode(linkArray[i]);
                        } else {
                            safeLink += linkArray[i];
                        }

                        if (i < linkArray.length - 1) {
                            safeLink += "/";
                        }
                    }

                    bodyBuilder.append(safeLink);
                    bodyBuilder.append("\n\n");
                }

            }

            if (currentAd != null && currentAd.getPriceValue() != null && !currentAd.getPriceValue().equals("")) {

                // A price of "0" shows the contact-poster text instead of an amount.
                if (!currentAd.getPriceValue().equals("0")) {
                    bodyBuilder.append(getString(R.string.Price)).
                            append(getString(R.string.Colon)).
                            append(currentAd.getCurrencySymbol()).
                            append(" ").
                            append(Utils.getDisplayableCurrency(currentAd.getPriceValue())).
                            append("\n\n");
                } else {
                    bodyBuilder.append(getString(R.string.Price)).
                            append(getString(R.string.Colon)).
                            append(getString(R.string.ContactPoster)).
                            append("\n\n");
                }
            }
            bodyBuilder.append(String.format(getString(R.string.ShareAdFooter), getString(R.string.product_store_link)));
        }
        return bodyBuilder.toString();
    }

    private void stopDescriptionLoading() {
        WebView wv = (WebView) adDetailsLayout.findViewById(R.id.description);
        if (wv != null) {
            wv.stopLoading();
        }
    }

    /**
     * A null description becomes an empty page instead of failing. The ad id line gets a translate
     * listener only in debug builds.
     */
    private void setDescription(String description) {
        String descriptionString;

        // failsafe
        if (description == null) {
            descriptionString = "";
        } else {
            descriptionString = description;
        }

        WebView wv = (WebView) adDetailsLayout.findViewById(R.id.description);

        setWebViewContent(wv, descriptionString);

        if (AppHelper.getInstance().getDebugFlag()) {
            rootView.findViewById(R.id.adId).setOnClickListener(this);
        }

    }

    /**
     * Loads the content as an HTML page with JavaScript off. The page is Base64-encoded before
     * loadData, so characters such as '%' or '#' in the text reach the WebView unchanged instead
     * of being read as URL syntax.
     */
    private void setWebViewContent(WebView wv, String content) {
        wv.getSettings().setJavaScriptEnabled(false);

        // Insure margins are visible
        rootView.findViewById(R.id.margin6).setVisibility(View.VISIBLE);

        // Wrap the content in a basic html page layout
        String htmlStart = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><head><body>";
        String htmlEnd = "</body></head>";
        String totalHTML = htmlStart + content + htmlEnd;

        // Load the HTML into the webview
        try {
            // encode the description so any platform formatted data is displayed
            String encodedDescription = Base64.encodeToString(totalHTML.getBytes("UTF-8"), Base64.DEFAULT);
            wv.loadData(encodedDescription, "text/html; charset=utf-8", "base64");
        } catch (UnsupportedEncodingException e) {
            // error string
            String errorString = getString(R.string.WebViewDecodeError);
            wv.loadData(errorString, "text/html", "utf-8");
            Log.e(getClass().getSimpleName(), "Unable to display ad.", e);
        }

        // Made visible because hideScreenItems hides the description before each render.
        wv.setVisibility(View.VISIBLE);
        wv.invalidate();
        wv.clearFocus();
    }

    /**
     * The full star means the current ad is in whichever watchlist applies right now: the server
     * one or the local one.
     */
    private void drawWatchlistStar() {
        if (isAdPresentInWatchlist()) {
            favoriteButton.setImageResource(R.drawable.star_full);
        } else {
            favoriteButton.setImageResource(R.drawable.star_empty);
        }
    }

    /**
     * currentAdPosition must already point at a valid list index.
     */
    protected void loadAdOnArrowClick() {
        currentAd = currentAdList.get(currentAdPosition);
        loadCurrentAd();
    }

    /**
     * Lets outside code put a different ad, or null, into this page. The ad loads at once only
     * when resumed; otherwise onResume loads it. resetSelectedPhotoIndex decides whether the pager
     * starts again at the first photo.
     */
    public void updateContents(Ad newAd, boolean resetSelectedPhotoIndex) {
        currentAd = newAd;
        resetImageSwitcher(resetSelectedPhotoIndex);

        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        if (isResumed() && currentAd != null) {
            loadCurrentAd();
        }

        // check for promoted top ad case
        if (currentAd == null) {
            hideScreenItems();
        }
    }

    /**
     * Requires currentAd to be non-null. An ad in error state goes straight to the error view. An
     * ad with details is rendered from memory. Any other ad shows the progress bar and starts a
     * read request, whose response comes back in onMessageSuccess(ReadAdRequest).
     */
    private void loadCurrentAd() {
        drawWatchlistStar();

        // clear the details of the previous ad before showing the current one
        loadStoredCurrentAdDetails();

        if (currentAd.getErrorState()) {
            handleResponse();
        } else if (currentAd.getDetailsLoaded()) {
            // A negative user ad count means the poster count was never fetched. The page is drawn
            // first, and the posters button appears when the count arrives.
            if (currentAd.getUserAdCount() < 0 && showPostersOtherAds()) {
                handleResponse();
                getPostersAdsCount(currentAd);
            } else {
                hideProgressBar();
                sendVipPageViewIfNew();
                handleResponse();
            }

            // Enable the top button when not loading more ads
            if (adListFragment != null) {
                adListFragment.enableTopButton();
            }
        } else {
            showProgressBar();

            hideScreenItems();
            readAdRequest(currentAd);
        }
    }

    /**
     * Images are always cleared and the pager and dots hidden until populateViewForCurrentAd shows
     * them again. The flag controls only whether the remembered page goes back to 0.
     */
    private void resetImageSwitcher(boolean resetImageSwitcher) {
        if (resetImageSwitcher) {
            selectedPhotoIndex = 0;
        }
        imageAdapter.clearImages();
        imageAdapter.notifyDataSetChanged();
        imagePager.setVisibility(View.GONE);
        pagination.setVisibility(View.GONE);
    }

    /**
     * Adds one inflated row per attribute, in the order the LinkedHashMap returns them. RANGE
     * subtypes show "start - end", converted to locale dates for DATE types; DATETIME goes through
     * formatDateString; ENUM may show internal names; anything else shows the raw value. Example:
     * a range from "10" to "20" shows "10 - 20".
     */
    private void addAttributesInTableLayout() {
        // attach attributes to this view
        LinearLayout attributesLayout = (LinearLayout) rootView.findViewById(R.id.attributes);

        LinkedHashMap<String, String> htAttributes = currentAd.getAttributes();
        Hashtable<String, String> htAttributesTypes = currentAd.getAttributesTypes();

        if (htAttributes != null) {
            for (String key : htAttributes.keySet()) {
                View v = getLayoutInflater(null).inflate(R.layout.ad_details_attribute_row, attributesLayout, false);
                TextView tv = (TextView) v.findViewById(R.id.text);

                String value = htAttributes.get(key);
                // The type map must hold an entry the type lookup accepts for each attribute key.
                AttributeData.AttributeType type = AttributeData.AttributeType.fromString(htAttributesTypes.get(key));
                String subType = currentAd.getAttributesSubTypes().get(key);

                String valueIdName = currentAd.getAttributesContent().get(key);
                String attributeIdName = currentAd.getAttributesNames().get(key);

                if (type == AttributeData.AttributeType.STRING) {
                    // Free-text values turn web addresses and email addresses into links.
                    tv.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                }

                if (subType != null && subType.equals("RANGE")) {
                    String startValue = currentAd.getAttributesStartValues().get(key);
                    String endValue = currentAd.getAttributesEndValues().get(key);

                    if (type == AttributeData.AttributeType.DATE) {
                        startValue = Utils.convertAPIDateToLocaleDate(startValue);
                        endValue = Utils.convertAPIDateToLocaleDate(endValue);
                    }

                    setLineText(tv, key, startValue + " - " + endValue);
                } else if (type == AttributeData.AttributeType.DATETIME) {
                    setLineText(tv, key, formatDateString(value));

                } else if (type == AttributeData.AttributeType.ENUM) {
                    setLineText(tv, key, attributeIdName, value, valueIdName);

                } else {
                    setLineText(tv, key, value);
                }

                // The rows are removed again by hideScreenItems, which handleResponse calls before
                // each render, so rows from an earlier ad do not pile up.
                attributesLayout.addView(v);
            }

            // Show the margin below the attributes
            rootView.findViewById(R.id.margin3).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows "name" + colon + "value" with the name and colon in bold. If the colon string is ": ",
     * then "Price" and "10" show as "Price: 10" with the first 7 characters bold.
     */
    protected void setLineText(TextView tv, String name, String value) {
        SpannableString textSpan = new SpannableString(name + getString(R.string.Colon) + value);
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        textSpan.setSpan(boldSpan, 0, name.length() + getString(R.string.Colon).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(textSpan);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * With internal names on, both the name and the value are shown through the XMLNameIdFormat
     * string together with their id names.
     */
    protected void setLineText(TextView tv, String name, String nameIDName, String value, String valueIDName) {
        SpannableString textSpan;
        if (AppHelper.getInstance().getShowInternalNames()) {
            textSpan = new SpannableString(getString(R.string.XMLNameIdFormat, name, nameIDName) + getString(R.string.Colon) +
                    getString(R.string.XMLNameIdFormat, value, valueIDName));
        } else {
            textSpan = new SpannableString(name + getString(R.string.Colon) + value);
        }

        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        textSpan.setSpan(boldSpan, 0, name.length() + getString(R.string.Colon).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(textSpan);
        tv.setVisibility(View.VISIBLE);
    }

    /**
     * Fills every part of the page in a fixed order: the detail layout, the title bar, the
     * thumbnail, the text fields, the buttons, the attributes, the description, then the image
     * pager and dots, and last the visit count request. The order is needed because later steps
     * show margins and views that hideScreenItems hid before.
     */
    private void populateViewForCurrentAd() {

        rootView.findViewById(R.id.adErrorLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.adDetailLayout).setVisibility(View.VISIBLE);
        TextView currentView;
        // blank out the text view with id 1003
        for (int i = 0; i < adDetailsLayout.getChildCount(); i++) {
            if (adDetailsLayout.getChildAt(i) instanceof TextView) {
                currentView = (TextView) adDetailsLayout.getChildAt(i);
                if (currentView.getId() == 1003) {
                    currentView.setText("");
                }
            }
        }

        setTitleBar();
        // set thumbnail in case this ad has any problems
        // we will use a thumbnail to help display error
        setThumbnailOnError();

        // second set all of the details for this ad

        setTitle();
        setPrice();
        setupBottomBar();
        enableButtons();
        setAddress();
        setDatePosted();
        setMyAdsAdStats(adDetailsLayout, currentAd);
        addAdId();
        addAttributesInTableLayout();
        showFeatures();

        if( currentAd != null && currentAd.getDescription() != null ) {
            // force new lines to be preserved
            setDescription(currentAd.getDescription().replace("\n", "<br/>"));
        } else {
            setDescription(getString(R.string.AdLoadingError));
        }

        if (currentAd != null && currentAd.getImagePanelPictureList() != null) {
            imageAdapter.setImages(currentAd.getImagePanelPictureList());
        } else {
            imageAdapter.clearImages();
        }
        // The pager and dots are shown and rebuilt from the new adapter count before the page is
        // selected. Otherwise setCurrentItem would point into an empty adapter.
        prepareViewPager();
        imageAdapter.notifyDataSetChanged();

        updateBreadcrumbs(selectedPhotoIndex);
        imagePager.setCurrentItem(selectedPhotoIndex, false);

        // Notify again, for when the image adapter is invoked after the view pager was already created,
        // need this to update middle pane and detail view images
        imageAdapter.notifyDataSetChanged();

        // Runs each time this method renders an ad, including repeat renders of the same ad.
        conditionallyIncrementAdVisitCount(currentAd);
    }

    /**
     * The pager and the dots appear only when the adapter has at least one image. The dots are
     * then rebuilt to match the image count.
     */
    private void prepareViewPager() {
        int visibility = imageAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
        imagePager.setVisibility(visibility);
        pagination.setVisibility(visibility);
        createBreadcrumbs();
    }

    private void addAdId() {
        TextView tv = (TextView) adDetailsLayout.findViewById(R.id.adId);

        // make above margin visible
        rootView.findViewById(R.id.margin4).setVisibility(View.VISIBLE);

        setLineText(tv, getString(R.string.AdID), currentAd.getId());
    }

    /**
     * Missing parts become empty strings. If city, state, full address and street are all empty,
     * the localized location name is used and the zip and neighborhood are ignored. Otherwise a
     * full address wins. Without a zip it builds "street, city, state". With a zip, the
     * neighborhood stands in for an empty street. Example: neighborhood "Downtown", city
     * "Springfield", state "IL", zip "62701" gives "Downtown, Springfield, IL 62701".
     */
    private String getAddressString() {
        String fullAddress = currentAd.getFullAddress();
        String neighborhood = currentAd.getNeighborhood();
        String streetName = currentAd.getAddressStreet();
        String city = currentAd.getAddressCity();
        String state = currentAd.getAddressState();
        String zip = currentAd.getAddressZipCode();
        String location;

        StringBuilder address = new StringBuilder();

        if (fullAddress == null) {
            fullAddress = "";
        }
        if (neighborhood == null) {
            neighborhood = "";
        }
        if (streetName == null) {
            streetName = "";
        }
        if (city == null) {
            city = "";
        }
        if (state == null) {
            state = "";
        }
        if (zip == null) {
            zip = "";
        }

        // first check - if there is no address, but a location then display the location
        if (city.equals("") && state.equals("") && fullAddress.equals("") && streetName.equals("")) {
            location = currentAd.getLocationLocalizedName();
        } else {
            // use the full address string if there is one
            if (fullAddress.length() > 0) {
                address.append(fullAddress);
            } else {
                // otherwise build up the string with these preferences
                //form: Neighborhood, address, city, state zip or address, city, state zip or address, city, state all as appropriate
                if (zip.equals("")) {
                    if (streetName.length() > 0) {
                        address.append(streetName);
                    }
                    if (streetName.length() > 0 && city.length() != 0) {
                        address.append(", ");
                    }
                    if (city.length() > 0) {
                        address.append(city);
                    }
                    if (city.length() > 0 && state.length() != 0) {
                        address.append(", ");
                    }
                    if (state.length() > 0) {
                        address.append(state);
                    }
                } else {
                    if (streetName.equals("")) {
                        if (neighborhood.length() > 0) {
                            address.append(neighborhood);
                        }
                        if (neighborhood.length() > 0 && city.length() > 0) {
                            address.append(", ");
                        }
                        if (city.length() > 0) {
                            address.append(city);
                        }
                    } else {
                        address.append(streetName);
                        if (city.length() > 0) {
                            address.append(", ").append(city);
                        }
                    }
                    if (state.length() > 0) {
                        if (address.length() > 0) {
                            address.append(", ");
                        }
                        address.append(state);
                    }
                    if (zip.length() > 0) {
                        address.append(" ");
                    }
                    address.append(zip);
                }
            }
            location = address.toString();
        }

        return location;
    }
    /**
     * The address row and its margin are shown for every rendered ad, even when the address string
     * is empty.
     */
    private void setAddress() {
        TextView tv = (TextView) adDetailsLayout.findViewById(R.id.addressValue);

        String location = getAddressString();

        // display the address label & address
        rootView.findViewById(R.id.addressLayout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.margin2).setVisibility(View.VISIBLE);
        setLineText(tv, getString(R.string.Address), location);
    }

    /**
     * Conditionally format a date String for consumption by the viewer using the user's default locale
     *
     * @param dateStamp the String timestamp to format
     *
     * @return a correctly formatted date, or the original date string if extraction fails
     */
    private String formatDateString(String dateStamp) {
        // Returns the input unchanged when it is null, empty or cannot be parsed, so callers
        // always get something they can display. The string is first normalized by Utils, then
        // parsed with a fixed US-locale pattern so parsing does not depend on the device language,
        // and last formatted with dateFormat.
        String retVal = dateStamp;

        // check for data available
        if ((dateStamp != null) && (!dateStamp.equals(""))) {

            Date date;
            try {
                // pattern describing the date format. For a complete reference,
                // see the javadoc page for java.text.SimpleDateFormat
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.US);

                // parse the normalized date
                date = formatter.parse(Utils.normalizedDateTime(dateStamp));

                // target format
                retVal = dateFormat.format(date);
            } catch (Exception e) {
                Log.w("formatDateString", "Failed to format date: " + dateStamp + "\nException", e);
            }
        }

        return retVal;
    }

    /**
     * get the date the ad was posted and spit out a human readable ad post date string
     */
    private void setDatePosted() {
        // Pending ads show a status name instead of a date. The AdStatusNames array is indexed by
        // the status enum ordinal, so its order must match the enum order.
        String datePosted = formatDateString(currentAd.getStartDateTime());

        TextView tv = (TextView) adDetailsLayout.findViewById(R.id.datepostedValue);
        String dateStr = getString(R.string.DatePosted);
        StringBuilder finalDate = new StringBuilder();

        if (currentAd != null) {
            if (currentAd.isPending()) {
                finalDate.append(getResources().getStringArray(R.array.AdStatusNames)[currentAd.getStatus().ordinal()]);
            } else {
                if (datePosted == null || datePosted.length() == 0) {
                    finalDate.append(getString(R.string.UnknownDate));
                } else {
                    finalDate.append(datePosted);
                }
            }
        } else {
            finalDate.append(getString(R.string.UnknownDate));
        }

        // since date posted is first attributes field, turn on margin 1
        rootView.findViewById(R.id.margin1).setVisibility(View.VISIBLE);

        // we have the date posted string, so make it visible
        tv.setVisibility(View.VISIBLE);
        setLineText(tv, dateStr, finalDate.toString());
    }

    /**
     * parse the price for this ad and sub in the price value into the current ad view
     */
    private void setPrice() {
        // A price of "0" becomes Please Contact, Swap Trade or Free, depending on the price type.
        // Any other amount is formatted with currency symbol and code, plus a price type suffix
        // and config-specific category text. With no price value the price type alone picks the
        // label. Example: price "0" with a null type shows Free.
        String price;
        TextView tvAmount = (TextView) adDetailsLayout.findViewById(R.id.priceValue);
        TextView tvOfferWanted = (TextView) adDetailsLayout.findViewById(R.id.offerOrWanted);

        String priceType = currentAd.getPriceType();
        price = currentAd.getPriceValue();
        String offerWanted = currentAd.getAdType();

        // set offer text if needed, otherwise make invisible
        tvAmount.setVisibility(View.VISIBLE);
        tvOfferWanted.setVisibility(View.VISIBLE);

        // This block HAS to come before for priceType check below
        if (price != null && !price.equals("")) {
            if (price.equals("0")) {
                if (priceType != null && priceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                    price = getString(R.string.PleaseContact);
                } else if (priceType != null && priceType.equalsIgnoreCase("SWAP_TRADE")) {
                    price = getString(R.string.SwapTrade);
                } else {
                    price = getString(R.string.Free);
                }
            } else {
                StringBuilder sb = new StringBuilder();
                String priceStr = getString(R.string.FullAmountFormat, SupportedCurrency.convertCurrencyCodeToSymbol(currentAd.getCurrencyCode()), Utils.getDisplayableCurrency(price), currentAd.getCurrencyCode());
                sb.append(priceStr);
                if (priceType != null && priceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                    sb.append(" ").append(getString(R.string.PleaseContact));
                }

                if (priceType != null && priceType.equalsIgnoreCase("SWAP_TRADE")) {
                    sb.append(" ").append(getString(R.string.SwapTrade));
                }

                AppConfig.getInstance().appendCategoryPrice(sb, currentAd);

                price = sb.toString();
            }
        } else {
            // if no price value, then compare against price keywords
            // if all else fails, then just display blank price
            priceType = currentAd.getPriceType();
            // A specified-amount type with no amount shows the Please Contact text.
            if (priceType != null && priceType.equalsIgnoreCase("SPECIFIED_AMOUNT")) {
                price = getString(R.string.PleaseContact);
            } else if (priceType != null && priceType.equalsIgnoreCase("PLEASE_CONTACT")) {
                price = getString(R.string.PleaseContact);
            } else if (priceType != null && priceType.equalsIgnoreCase("SWAP_TRADE")) {
                price = getString(R.string.SwapTrade);
            } else if (priceType != null && priceType.equalsIgnoreCase("FREE")) {
                price = getString(R.string.Free);
            } else {
                price = "";
            }
        }

        if (price == null) {
            price = "";
        }
        tvAmount.setText(price);

        // A null type or OFFERED shows the offering label and WANTED shows the seeking label. Any
        // other value is shown as it is.
        if (AppConfig.getInstance().SHOW_AD_TYPE) {
            if (offerWanted == null) {
                offerWanted = getString(R.string.IAmOffering);
            } else if (offerWanted.equals("OFFERED")) {
                offerWanted = getString(R.string.IAmOffering);
            } else if (offerWanted.equals("WANTED")) {
                offerWanted = getString(R.string.Seek);
            }
            tvOfferWanted.setText(offerWanted);
        } else {
            tvOfferWanted.setVisibility(View.GONE);
        }
    }

    /**
     * set the text view for the title of the ad
     */
    private void setTitle() {
        // Html.fromHtml unescapes the title. If it throws, the raw title is shown instead.
        TextView tv = (TextView) adDetailsLayout.findViewById(R.id.title);
        tv.setVisibility(View.VISIBLE);
        // Titles contain escaped HTML, so they must be unescaped
        try {
            tv.setText(Html.fromHtml(currentAd.getTitle()), TextView.BufferType.SPANNABLE);
        } catch( Exception e ) {
            Log.e( getClass().getSimpleName(), "error rendering ad title in HTML (ad id " + currentAd.getId() + ")" );
            tv.setText(currentAd.getTitle());
        }

        if (AppHelper.getInstance().getDebugFlag()) {
            tv.setOnClickListener(this);
        }
    }

    /**
     * The target view id goes along as the callback object, so the success handler knows whether
     * the text belongs in the title or the description.
     */
    private void translateText(int which, String stringToTranslate ) {
        TranslateStringRequest request = new TranslateStringRequest(AppConfig.getInstance().GOOGLE_TRANSLATE_SOURCE_LANG, AppConfig.getInstance().GOOGLE_TRANSLATE_TARGET_LANG, stringToTranslate);
        request.setTag(getNetworkTag()).setCallbackObject(which).sendMessage();
    }

    /**
     * Puts the translated text in place of the original: plain text for the title, or a new HTML
     * page in the description WebView.
     */
    private void onMessageSuccess(TranslateStringRequest mAPI) {
        int which = (Integer)mAPI.callbackObject;
        String translatedText = mAPI.getResult();

        if( which == R.id.title ) {
            TextView tv = (TextView) rootView.findViewById(which);
            tv.setText(translatedText);
        } else if( which == R.id.description ) {
            WebView wv = (WebView) rootView.findViewById(which);
            setWebViewContent(wv, translatedText);
        }
    }

    private void onError(TranslateStringRequest mAPI) {
        // HTTP status 414 means the request URI was too long, which happens when the text to
        // translate is large.
        if( mAPI.httpStatus == 414 ) {
            Toast.makeText(getActivity(), "Unable to translate...string too long", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Unable to translate", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both banners need the SHOW_AD_FEATURES config. The reduced banner wins over the urgent one.
     * A top ad counts as urgent only when the diagonal banner config flag is set. Example:
     * features {AD_URGENT, AD_REDUCED} show the reduced banner.
     */
    private void showFeatures() {
        // hide or show the diagonal banner for urgent or reduced ads
        boolean isUrgent;
        HashSet<String> featureSet = currentAd.getActiveFeatures();
        isUrgent = AppConfig.getInstance().SHOW_AD_FEATURES && featureSet != null &&
                (featureSet.contains("AD_URGENT") || AppConfig.getInstance().USE_DIAGONAL_BANNER_FOR_TOPAD && featureSet.contains("AD_GP_TOP_AD"));

        boolean isReduced;
        isReduced = AppConfig.getInstance().SHOW_AD_FEATURES && featureSet != null && featureSet.contains("AD_REDUCED");

        if (isReduced) {
            diagonalBanner.setVisibility(View.VISIBLE);
            Drawable urgentBannerDrawable = mContext.getResources()
                    .getDrawable(R.drawable.reduced_banner);
            diagonalBanner.setImageDrawable(urgentBannerDrawable);
        } else {
            if (isUrgent) {
                Drawable urgentBannerDrawable = mContext.getResources()
                        .getDrawable(R.drawable.urgent_banner);
                diagonalBanner.setImageDrawable(urgentBannerDrawable);
                diagonalBanner.setVisibility(View.VISIBLE);
            } else {
                diagonalBanner.setVisibility(View.GONE);
            }
        }
    }

    private void scrollToTop() {
        // scroll to top
        ScrollView sv = (ScrollView) rootView.findViewById(R.id.scroll_display);
        sv.scrollTo(0, 0);
    }

    /**
     * The bottom bar appears only if a subclass added content to it. The favorite and share
     * buttons follow their hooks, the posters button follows the poster count, and the map button
     * needs canDisplayMap.
     */
    protected void enableButtons() {
        if (bottomBar.getChildCount() > 0) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        // Setup the rest of the buttons
        if (showFavoritesButton()) {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.setClickable(true);
            favoriteButton.setEnabled(true);
            favoriteButton.setOnClickListener(this);
        } else {
            favoriteButton.setVisibility(View.GONE);
        }

        if (showShareButton()) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setClickable(true);
            shareButton.setEnabled(true);
            shareButton.setOnClickListener(this);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        showPostersAdsButton();
        if (canDisplayMap()) {
            mapButton.setClickable(true);
            mapButton.setEnabled(true);
            mapButton.setOnClickListener(this);
            mapButton.setVisibility(View.VISIBLE);
        } else {
            mapButton.setVisibility(View.GONE);
        }

    }

    /**
     * The posters button shows only when the poster has more than one ad. A count of 1, or the
     * unfetched value, hides it together with its margin.
     */
    private void showPostersAdsButton() {
        View v = rootView.findViewById(R.id.margin7);
        v.setVisibility(View.GONE);

        if (!showPostersOtherAds()) {
            postersAdsButton.setVisibility(View.GONE);
        } else if (AppConfig.getInstance().SUPPORTS_POSTERS_ADS) {
            if (currentAd.getUserAdCount() > 1) {
                v.setVisibility(View.VISIBLE);
                postersAdsButton.setClickable(true);
                postersAdsButton.setEnabled(true);
                postersAdsButton.setOnClickListener(this);
                postersAdsButton.setVisibility(View.VISIBLE);
            } else {
                postersAdsButton.setVisibility(View.GONE);
            }
        } else {
            postersAdsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every detail view and margin, empties the attribute rows and hides the banner. This
     * clears the page before each render and while a load or an error is pending. The optional
     * views are null-checked because layouts may leave them out.
     */
    public void hideScreenItems() {
        rootView.findViewById(R.id.adErrorLayout).setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);

        // hide the buttons
        if (postersAdsButton != null) {
            postersAdsButton.setVisibility(View.GONE);
        }
        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
        if (favoriteButton != null) {
            favoriteButton.setVisibility(View.GONE);
        }
        if (thumbnail != null) {
            thumbnail.setVisibility(View.GONE);
        }
        if (imagePager != null) {
            imagePager.setVisibility(View.GONE);
        }
        TextView tv;
        tv = (TextView) adDetailsLayout.findViewById(R.id.title);
        tv.setVisibility(View.GONE);
        tv = (TextView) adDetailsLayout.findViewById(R.id.priceValue);
        tv.setVisibility(View.GONE);
        tv = (TextView) adDetailsLayout.findViewById(R.id.offerOrWanted);
        tv.setVisibility(View.GONE);
        // hide date posted
        View v = rootView.findViewById(R.id.datepostedValue);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.margin1);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.rankLayout);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.pageNumberLayout);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.viewCountLayout);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.replyCountLayout);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.watchlistCountLayout);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        // hide location
        v = rootView.findViewById(R.id.addressLayout);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.margin2);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        LinearLayout layout;
        // remove attributes
        layout = (LinearLayout) rootView.findViewById(R.id.attributes);
        if (layout != null) {
            layout.removeAllViews();
        }
        v = rootView.findViewById(R.id.margin3);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        // hide adId
        v = rootView.findViewById(R.id.adId);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.margin4);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        // hide description
        v = rootView.findViewById(R.id.description);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.margin6);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.posters_ads);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = rootView.findViewById(R.id.margin7);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        // hide any diagonal banner
        diagonalBanner.setVisibility(View.GONE);
    }

    /**
     * Replaces the detail layout with the error layout that shows the ad's stored error message,
     * and disables the buttons.
     */
    protected void populateViewOnError() {
        // show the error message of the current ad instead of its details
        disableButtons();

        rootView.findViewById(R.id.adDetailLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.adErrorLayout).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.error_message)).setText(currentAd.getErrorMessage());
    }

    /**
     * The teaser bitmap is held by a SoftReference, so the garbage collector may have freed it.
     * The placeholder is used then, and also when no teaser exists.
     */
    private void setThumbnailOnError() {
        if (thumbnail != null) {
            thumbnail.setVisibility(View.VISIBLE);

            // either use the teaser picture from the previous data (either a list view or a map)
            // or just use placeholder as backup
            SoftReference<Bitmap> teaser = currentAd.getTeaserImage();
            if (teaser != null) {
                if (teaser.get() != null) {
                    thumbnail.setImageBitmap(teaser.get());
                } else {
                    thumbnail.setImageResource(R.drawable.image_placeholder);
                }
            } else {
                thumbnail.setImageResource(R.drawable.image_placeholder);
            }
        }
    }

    /**
     * In the watchlist view, a deleted ad is removed from the watchlist if present, the tab is
     * refreshed and marked dirty, and the deleted-ad message is shown. Any other ad in error state
     * shows its own message. All other ads are rendered.
     */
    protected void handleResponse() {
        hideScreenItems();

        if (isWatchlist() && currentAd.isDeleted()) {
            // for the watchlist, if the ad is not found, remove it from watchlist and update watchlist tab
            // this is faster then redirecting users to the watchlist and having them wait for it to update
            if (isAdPresentInWatchlist()) {
                removeAdFromWatchlist(false);
                refreshWatchlistTab(false);
                setWatchListDirty(true);
            }

            currentAd.setErrorMessage(getString(R.string.AdDeletedMessage, currentAd.getId()));
            populateViewOnError();
        } else if (currentAd.getErrorState()) {
            populateViewOnError();
        } else {
            populateViewForCurrentAd();
        }
    }

    /**
     * Returns whether the caller may redraw the star now. The server path returns false, because
     * onMessageSuccess(AddUserWatchlistAdRequest) redraws the star after the request finishes. The
     * local path inserts a database row and redraws at once.
     */
    private boolean addCurrentAdToWatchlist() {
        boolean updateFavoriteButtonDrawable;

        // no ad to add or none has been loaded yet
        if (currentAd == null) {
            updateFavoriteButtonDrawable = true;
        } else {
            if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST && UserManager.getInstance().isLoggedIn()) {
                addCurrentAdToServerWatchlist();
                // wait for network callback to update the star drawing and refresh watchlist
                updateFavoriteButtonDrawable = false;
            } else {
                googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "WatchlistAdd", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));

                ContentValues values = new ContentValues();
                values.put("ad_id", currentAd.getId());
                values.put("title", currentAd.getTitle());
                if (currentAd.getAddressCity() != null) {
                    values.put("city", currentAd.getAddressCity());
                } else {
                    values.put("city", currentAd.getLocationLocalizedName());
                }

                values.put("state", currentAd.getAddressState());
                values.put("zip", currentAd.getAddressZipCode());

                values.put("price_type", currentAd.getPriceType());
                values.put("amount", currentAd.getPriceValue());

                if (currentAd.getCurrencyCode() != null) {
                    values.put("currency_code", currentAd.getCurrencyCode());
                }

                // The new row's priority is one more than totalAdsInWatchList.
                values.put("priority", totalAdsInWatchList + 1);
                values.put("thumbnail_image", currentAd.getAdListPictureUrl());
                values.put("post_date", currentAd.getStartDateTime());
                values.put("picture_count", currentAd.getPictureCount());

                watchlistDBWorker.insertAd(values);

                drawWatchlistStar();
                updateFavoriteButtonDrawable = true;
            }
        }

        return updateFavoriteButtonDrawable;
    }

    /**
     * A limit of -1 means no limit. Example: a limit of 100 with 100 ads already saved gives 101 >
     * 100, so the warning dialog is shown and no request is sent.
     */
    private void addCurrentAdToServerWatchlist() {
        int maxServerWatchlistSize = AppConfig.getInstance().MAX_SERVER_SIDE_WATCHLIST_SIZE;
        int getUserWatchlistSize = UserManager.getInstance().getUserProfile().watchListSize();

        if (maxServerWatchlistSize != -1 && getUserWatchlistSize + 1 > maxServerWatchlistSize) {
            showMaxAdReachedWarningDialog();
        } else {
            showProgressBar();
            disableRightLeftButtons();

            // disable the favorite button for now and re-enable it when the network returns or an error occurs
            favoriteButton.setEnabled(false);

            AddUserWatchlistAdRequest request = new AddUserWatchlistAdRequest(currentAd.getId());
            request.setTag(getNetworkTag()).sendMessage();
        }
    }

    public void onMessageSuccess(AddUserWatchlistAdRequest mAPI) {
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "WatchlistAdd", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));

        hideProgressBar();
        enableRightLeftButtons(); // re-enable them

        // The profile is updated and committed before drawWatchlistStar, because the server check
        // reads the watchlist from this profile.
        UserManager.getInstance().getUserProfile().addAdToWatchlist(mAPI.getAdId());
        UserManager.getInstance().commitUserProfile();

        favoriteButton.setEnabled(true);
        drawWatchlistStar();

        // mark the watchlist dirty for when we switch back to the watchlist
        setWatchListDirty(true);
        refreshWatchlistTab(true);
    }

    /**
     * The favorite button is re-enabled only in the last branch. The retry and session paths leave
     * it to their callbacks.
     */
    public void onError(AddUserWatchlistAdRequest mAPI) {
        hideProgressBar();
        enableRightLeftButtons(); // re-enable them

        if (mAPI.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            showingSystemDialog = true;
            // kick off the retry dialog
            startNetworkRetryDialog(mAPI);
        } else if (mAPI.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            // Track the session timeout
            googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "LoginExpiration", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));

            showingSystemDialog = true;
            startSessionTimeoutDialog("VIP", mAPI);
        } else {
            favoriteButton.setEnabled(true);
            showErrorDialog(getString(R.string.Error), mAPI.getErrorString(), false);
        }
    }

    /**
     * Check if the current ad is present in the user's watchlist. Checks the server or local store as required.
     *
     * @return true if the current ad is in the watchlist
     */
    private boolean isAdPresentInWatchlist() {
        // Uses the server profile when server watchlists are supported and the user is logged in;
        // otherwise it uses the local database. With no ad it returns false.
        boolean retVal = false;
        if (currentAd != null) // no ad to add or none has been loaded yet
        {
            if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST && UserManager.getInstance().isLoggedIn()) {
                retVal = isAdPresentInServerWatchlist();
            } else {
                retVal = watchlistDBWorker.isAdPresent(currentAd.getId());
            }
        }
        return retVal;
    }

    private boolean isAdPresentInServerWatchlist() {
        return UserManager.getInstance().getUserProfile().isAdInWatchlist(currentAd.getId());
    }

    /**
     * Remove the ad from the watchlist.
     *
     * @param fromDialog passed on as the callback object of the server request
     * @return true if the star drawable can be updated right away
     */
    protected boolean removeAdFromWatchlist(boolean fromDialog) {
        // The analytics event is sent before removal on both paths. As with adding, the server
        // path returns false so the star is redrawn only in the response handler.
        googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "WatchlistRemove", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));

        boolean updateFavoriteButtonDrawable;

        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST && UserManager.getInstance().isLoggedIn()) {
            removeAdFromServerWatchlist(fromDialog);
            updateFavoriteButtonDrawable = false;
        } else {
            if (currentAd != null) {
                watchlistDBWorker.removeAd(currentAd.getId());
            }

            updateFavoriteButtonDrawable = true;
        }

        return updateFavoriteButtonDrawable;
    }

    /**
     * Blocks the arrows and the favorite button while the request runs. fromDialog is carried as
     * the request's callback object.
     */
    private void removeAdFromServerWatchlist(boolean fromDialog) {
        showProgressBar();
        disableRightLeftButtons();

        // disable the favorite button for now and re-enable it when the network returns or an error occurs
        favoriteButton.setEnabled(false);

        DeleteUserWatchlistAdRequest request = new DeleteUserWatchlistAdRequest(currentAd.getId());
        request.setTag(getNetworkTag()).setCallbackObject(fromDialog).sendMessage();
    }

    /**
     * The profile is changed and committed before the star is redrawn, the same as in the add
     * handler.
     */
    public void onMessageSuccess(DeleteUserWatchlistAdRequest mAPI) {
        hideProgressBar();
        enableRightLeftButtons(); // re-enable them

        UserManager.getInstance().getUserProfile().removeAdFromWatchlist(mAPI.getAdId());
        UserManager.getInstance().commitUserProfile();

        favoriteButton.setEnabled(true);
        drawWatchlistStar();

        // mark the watchlist dirty for when we switch back to the watchlist
        setWatchListDirty(true);
        refreshWatchlistTab(true);
    }

    public void onError(DeleteUserWatchlistAdRequest api) {
        hideProgressBar();
        enableRightLeftButtons(); // re-enable them

        // Check for network errors
        if (api.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            showingSystemDialog = true;
            // kick off the retry dialog
            startNetworkRetryDialog(api);
        } else if (api.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            // Track the session timeout
            googleAnalyticsTrackEvent("VIP", new GaAdCustomDimensions(currentAd), "VIP", "LoginExpiration", GoogleAnalyticsWrapper.makeGAStandardLabelValues(currentAd));

            showingSystemDialog = true;
            startSessionTimeoutDialog("VIP", api);
        } else {
            favoriteButton.setEnabled(true);
            showErrorDialog(getString(R.string.Error), api.getErrorString(), false);
        }
    }

    private void startMapActivity() {
        if (currentAd != null) {
            StringBuilder locationBuilder = new StringBuilder();
            locationBuilder.append("geo:0,0?z=16&q=");
            locationBuilder.append(getAddressString().replace(" ","+").replace(",",""));

            String latitude;
            String longitude;

            latitude = currentAd.getCityLatitude();
            longitude = currentAd.getCityLongitude();

            if (latitude == null || longitude == null) {
                latitude = currentAd.getLocationLatitude();
                longitude = currentAd.getLocationLongitude();
            }

            if (latitude != null && longitude != null) {
                locationBuilder.append("@");
                locationBuilder.append(latitude);
                locationBuilder.append("+");
                locationBuilder.append(longitude);
            }

            // create the map intent
            Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(locationBuilder.toString()));

            // start the intent, and show a toast error message on errors.
            try {
                startActivity(mapIntent);
            } catch (Exception e2) {
                Toast.makeText(getActivity(), getString(R.string.StartMapError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The exitFragment flag goes into the callback bundle, which onClick(String, int, Bundle)
     * reads when the dialog's OK is pressed.
     */
    private void showErrorDialog(String title, String message, boolean exitFragment) {
        // if there is already an error dialog, then just dismiss it and display the new one if we receive two errors in a row
        Bundle callbackObject = new Bundle();
        callbackObject.putBoolean("exitFragment", exitFragment);

        String dialogName = "errorDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, title, message, getString(R.string.OK), getClass(), callbackObject);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    private void showServerWatchlistDialog() {
        String dialogName = "watchlistDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), getString(R.string.watchlistAddLoginError), getString(R.string.OK), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    /**
     * Dialog that tells the user when then have reached the number of ads allowed on watch list
     */
    public void showMaxAdReachedWarningDialog() {
        String dialogName = "maxAdReachedWarningDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.WatchlistSizeTitle), getString(R.string.WatchlistMaxAdMessage), getString(R.string.OK), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    /**
     * Dialog button handler. For the removed-ad dialog, the ad is taken out of the watchlist in
     * the watchlist view and the page is left. For the error dialog, the page is left only when
     * the dialog was built with exitFragment true and either the watchlist view is shown or the ad
     * list is non-empty.
     */
    @Override
    public void onClick(String dialog, int which, Bundle callbackObject) {
        if (dialog.equals("adRemovedDialog")) {
            if (isWatchlist()) {
                removeAdFromWatchlist(true);
                refreshWatchlistTab(true);
                setWatchListDirty(true);
            }
            // Go back from the VIP
            getActivity().onBackPressed();
        } else if (dialog.equals("errorDialog")) {
            // only leave the fragment when the dialog asked for it
            boolean exitFragment = false;
            if (callbackObject != null) {
                exitFragment = callbackObject.getBoolean("exitFragment");
            }

            if (isWatchlist()) {
                if (exitFragment) {
                    getActivity().onBackPressed();
                }
            } else if (currentAdList != null && currentAdList.size() > 0) {
                // go back to the ad list view and treat this
                // as if we had clicked on the return button to go back.
                if (exitFragment) {
                    getActivity().onBackPressed();
                }
            }
        }
    }

    /**
     * Without a list, the arrows and the whole title bar are hidden. Otherwise the category name
     * is shown from the local category table, and the arrows and the "X of Y" count are updated.
     * Example: a converted position of 4 with a total of 19 fills XofY with "5" and "19".
     */
    private void setTitleBar() {
        if (currentAdList == null) {
            browseLeftButton.setVisibility(View.GONE);
            browseRightButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.color_bar).setVisibility(View.GONE);
            rootView.findViewById(R.id.title_container).setVisibility(View.GONE);
        } else {
            if (currentAd != null && currentAd.getCategoryId() != null) {
                TextView titleView = (TextView) rootView.findViewById(R.id.title_bar_text);

                String categoryName = categoryDBWorker.getCategoryName(currentAd.getCategoryId());
                String categoryIdName = categoryDBWorker.getCategoryIdName(currentAd.getCategoryId());
                String titleString;

                if (AppHelper.getInstance().getShowInternalNames()) {
                    titleString = getString(R.string.category) + getString(R.string.Colon) +
                                  getString(R.string.XMLNameIdFormat, categoryName, categoryIdName);
                } else {
                    titleString = getString(R.string.category) + getString(R.string.Colon) + categoryName;
                }

                titleView.setText(titleString);
            }

            // show right/left arrows
            if (browseLeftButton != null) {
                showHideBrowseLeftButton();
            }
            if (browseRightButton != null) {
                // The right arrow disappears when the converted position is the last of
                // totalAdCount. INVISIBLE keeps its layout space.
                if ((currentAdList.noPairsIndex(currentAdPosition) == (totalAdCount - 1))) {
                    browseRightButton.setVisibility(View.INVISIBLE);
                } else {
                    browseRightButton.setVisibility(View.VISIBLE);
                }
            }

            // With a total of 0 the count text is left as it was.
            if (0 != totalAdCount) {
                String totalCategoryAdsString = String.valueOf(totalAdCount);
                String titleText;

                // compute the position in the title text
                int convertedPosition = currentAdList.noPairsIndex(currentAdPosition);
                // An index of -1 marks an entry outside the numbered results, so a promoted top ad
                // label is shown instead of a position.
                if (convertedPosition == -1) {
                    // at this point, it doesn't make sense to include total number of ads with ad position like (1/19) since
                    // that could imply that the Ad has a position anywhere between 1 and 19
                    titleText = getString(R.string.PromoteTopAdDetailView);
                } else {
                    titleText = String.format(getString(R.string.XofY), String.valueOf(convertedPosition + 1), totalCategoryAdsString);
                }
                setTitleBar(titleText);
            }
        }
    }

    private void showHideBrowseLeftButton() {
        if (currentAdPosition <= 0) {
            browseLeftButton.setVisibility(View.INVISIBLE);
        } else {
            browseLeftButton.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleBar(String titleText) {
        TextView adCountView = (TextView)rootView.findViewById(R.id.adCount);

        adCountView.setText(titleText);

    }

    /**
     * Rebuilds one tappable dot per adapter image. Each dot stores its index as its tag and, when
     * tapped, highlights itself and scrolls the pager to that page. All dots share one
     * LayoutParams with the 5/10 pixel margins.
     */
    private void createBreadcrumbs() {
        pagination.removeAllViews();

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(PADDING_5, PADDING_10, PADDING_5, PADDING_10);
        int count = imageAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            ImageView iv = new ImageView(getActivity());
            iv.setTag(i);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    updateBreadcrumbs(i);
                    imagePager.setCurrentItem(i, true);
                }
            });
            pagination.addView(iv, layoutParams);
        }
    }

    /**
     * Marks the dot at index as selected and the others as unselected. The null check covers a dot
     * count that lags the adapter count.
     */
    private void updateBreadcrumbs(int index) {
        int count = imageAdapter.getCount();
        for (int i = 0; i < count; ++i) {
            ImageView iv = (ImageView) pagination.getChildAt(i);
            if (iv != null) {
                iv.setImageResource((i == index) ? R.drawable.breadcrumb_selected : R.drawable.breadcrumb_unselected);
            }
        }
    }

    /**
     * Opens the zoom-size URL for the tapped image in a pushed web view fragment and remembers the
     * index for Save Photo. The zoom picture list must be at least as long as the pager, since the
     * pager position indexes it. The web view's menu callbacks are routed by class name back to
     * this class.
     */
    @Override
    public void onImageClick(int position) {
        ArrayList<String> crops = currentAd.getPictures().get(AppConfig.getInstance().AD_ZOOM_PICTURE_REL);

        ImageWebViewFragment webpage = ImageWebViewFragment.newInstance(crops.get(position));

        // Remember the photo index for saving the photo
        selectedPhotoIndex = position;

        webpage.setStartupToastMessage(getString(R.string.ZoomToastMessage));

        // Setup callbacks for the web view
        webpage.setOptionsMenuCallback(getClass().getName());
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            if (!(parentFragment instanceof HostFragment)) {
                // When the parent is not a HostFragment, the list fragment's class is also named
                // as an options listener.
                webpage.setOptionsListenerParent(adListFragment.getClass().getName());
            }
        }

        pushToStack(webpage);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the dots in step when the user swipes the pager.
        updateBreadcrumbs(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Shows a login-required dialog when only server watchlists are allowed and no one is logged
     * in. Otherwise it removes or adds the ad. The star, the tab and the dirty flag are updated
     * here only when the helper returned true, which is the local path; server changes update them
     * in their response handlers.
     */
    private void swapFavorite() {
        boolean updateFavoriteButtonDrawable = true;
        int favoriteButtonDrawable = R.drawable.star_empty; // assume favorite is empty...

        // if supporting only server favorites and user not logged in, then show the login error dialog
        if (AppConfig.getInstance().SERVER_WATCHLIST_ONLY && !UserManager.getInstance().isLoggedIn()) {
            showServerWatchlistDialog();
        } else {
            if (isAdPresentInWatchlist()) {
                updateFavoriteButtonDrawable = removeAdFromWatchlist(true);
            } else {
                // all user logged in scenarios adding to watchlist is async, so don't update drawable until network callback happens
                updateFavoriteButtonDrawable = addCurrentAdToWatchlist();
                // A local add returns true, so the star switches to full.
                favoriteButtonDrawable = R.drawable.star_full; // should return this since we're adding something
            }

            // change the drawable image to be the new star state
            if (updateFavoriteButtonDrawable) {
                favoriteButton.setImageResource(favoriteButtonDrawable);
                refreshWatchlistTab(true);
                // call this to mark watch list dirty in all situations scenario where another ad is added/removed from
                // db
                setWatchListDirty(true);
            }
        }
    }

    /**
     * Utility to toggle a button on or off, only if it is currently visible
     *
     * @param button the button to change the status of
     * @param enabled the enabled/disabled status
     */
    private void toggleImageButton(ImageView button, boolean enabled) {
        // only toggle buttons that have been set to show
        if (button.getVisibility() == View.VISIBLE) {
            button.setEnabled(enabled);
            button.setAlpha(enabled ? 255 : 127);
        }
    }

    /**
     * disables the right/left browse buttons
     */
    private void disableRightLeftButtons() {
        // disable buttons during network activity
        toggleImageButton(browseLeftButton, false);
        toggleImageButton(browseRightButton, false);
    }

    /**
     * basic enabling of right left buttons
     */
    private void enableRightLeftButtons() {
        toggleImageButton(browseLeftButton, true);
        toggleImageButton(browseRightButton, true);
    }

    /**
     * Downloads the zoom-size photo at index into a new external file with the "ad_" prefix.
     * Setting photoCount to -1 tells onError that this is a single save, so it hides the progress
     * bar at once. The result goes to onMessageSuccess(DownloadFileRequest) by method name.
     */
    private void savePhoto(int index) {
        ArrayList<String> photos = currentAd.getPictures().get(AppConfig.getInstance().AD_ZOOM_PICTURE_REL);
        String photo = photos.get(index);
        File file = Utils.createExternalDirectoryFile(getString(R.string.app_name), "ad_");

        showProgressBar();
        photoCount = -1;
        new DownloadFileRequest(Uri.parse(photo), file).sendMessage(this, "onMessageSuccess");
    }

    /**
     * Broadcasts a media scan for the saved file so gallery apps list it.
     */
    private void updateMediaGallery(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        String fullPath = "file://" + path;
        mediaScanIntent.setData(Uri.parse(fullPath));
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Reached through the method name given to sendMessage, not through a direct call in the shown
     * code, which is why the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    public void onMessageSuccess(DownloadFileRequest mAPI) {
        hideProgressBar();
        updateMediaGallery(mAPI.getPath());
        Toast.makeText(getActivity(), getString(R.string.PhotoSaved), Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("unused")
    public void onError(DownloadFileRequest mAPI) {
        // In a Save All run, each failure counts as one finished download, and the progress bar
        // hides when the counter reaches 0. A single save hides the bar at once. An error toast
        // appears for each failed file.
        Log.e(getClass().getSimpleName(), "unable to save '" + mAPI.getUri() + "' to '" + mAPI.getPath() + "'");

        // Handle the case where we're saving all photos
        if (photoCount != -1) {
            synchronized (this) {
                photoCount--;
                if (photoCount == 0) {
                    hideProgressBar();
                }
            }
        } else {
            hideProgressBar();
        }
        Toast.makeText(getActivity(), getString(R.string.PhotoSaveError), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts one download per zoom photo at the same time. The counter is set to the photo count
     * first so the completion handlers can count down. Files get the prefix "ad_" plus the index,
     * so "ad_0_", "ad_1_" and so on do not collide.
     */
    public void saveAllPhotos() {
        ArrayList<String> photos = currentAd.getPictures().get(AppConfig.getInstance().AD_ZOOM_PICTURE_REL);

        showProgressBar();
        photoCount = photos.size();

        for (int i = 0; i < photos.size(); i++) {
            String photo = photos.get(i);
            File file = Utils.createExternalDirectoryFile(getString(R.string.app_name), "ad_" + i + "_");
            new DownloadFileRequest(Uri.parse(photo), file).sendMessage(this, "onParallelMessageSuccess");
        }
    }

    /**
     * Each finished download counts the counter down under the instance lock. Example: with 3
     * photos the counter goes 3, 2, 1, 0, and only the last one hides the progress bar and shows
     * the all-saved toast.
     */
    @SuppressWarnings("unused")
    public void onParallelMessageSuccess(DownloadFileRequest mAPI) {
        synchronized (this) {
            updateMediaGallery(mAPI.getPath());

            photoCount--;
            if (photoCount == 0) {
                hideProgressBar();
                Toast.makeText(getActivity(), getString(R.string.AllPhotosSaved), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inflates the save menu for the zoomed image view, which onImageClick points at this class.
     */
    public void onWebViewCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.picture_zoom_menu, menu);
    }

    /**
     * The Save All item is hidden only when no download is running and the ad has fewer than two
     * pictures.
     */
    public void onWebViewPrepareOptionsMenu(Menu menu) {
        // Hide saving all photos when no download is running
        // and there are less than two photos in the ad
        if (!isProgressBarVisible()) {
            if (currentAd.getPictureCount() < 2) {
                MenuItem menuItem = menu.findItem(R.id.SaveAllPhotos);
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Returns false for items it does not handle, so other listeners can still process them.
     */
    public boolean onWebViewOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.SavePhoto) {
            savePhoto(selectedPhotoIndex);
        } else if (item.getItemId() == R.id.SaveAllPhotos) {
            saveAllPhotos();
        } else {
            handled = false;
        }

        return handled;
    }

    public void onWebViewOptionsMenuClosed(Menu menu) {
    }

    protected void setShareButtonEnabled(boolean enabled) {
        shareButton.setEnabled(enabled);
    }

    /**
     * Subclass hook for extra statistics on the page. populateViewForCurrentAd calls it with the
     * details layout and the ad. The default adds nothing.
     */
    protected void setMyAdsAdStats(View v, Ad ad) {

    }

    /**
     * Subclass hook. Returning true turns on the deleted-ad cleanup in handleResponse and the exit
     * rules of the error dialog.
     */
    protected boolean isWatchlist() {
        return false;
    }

    /**
     * Subclass hook for bottom bar content. With the default null, onCreateView hides the bar.
     */
    protected View getBottomBarView(LayoutInflater inflater) {
        return null;
    }

    protected void setupBottomBar() {

    }

    /**
     * Sends a VIP page view only when the ad id differs from the last one reported, so re-renders
     * of the same ad count once.
     */
    protected void sendVipPageViewIfNew() {
        // If we've already reported the current ad page view, don't do it again
        if (!currentAd.getId().equals(recentAnalyticsVipId)) {
            super.googleAnalyticsPageView("VIP", new GaAdCustomDimensions(currentAd));
            recentAnalyticsVipId = currentAd.getId();
        }
    }

    /**
     * onResume uses this class to detect a running read. A subclass that changes readAdRequest to
     * send another request type should return that type here.
     */
    protected Class<?> getRequestClass() {
        return ReadAdRequest.class;
    }

    /**
     * The request is tagged with this fragment's tag, so pausing, resuming and cancelling cover
     * it, and its result arrives in onSuccess or onError.
     */
    protected void readAdRequest(Ad current) {
        ReadAdRequest request = new ReadAdRequest(current);
        request.setTag(getNetworkTag()).sendMessage();
    }
}
