/*
 * Shows the signed-in user's saved searches (alerts), loads them from the server a page at a time,
 * and lets the user run or delete each one. State is restored in onCreate from saved instance
 * state, or from arguments written by onConfigurationChanged, or starts empty. onResume picks the
 * path: after a fresh login it chains the ad-count request, then the watchlist request if enabled,
 * then the alerts request; a dirty list is reloaded from page 0; otherwise the held list is shown.
 * Every request carries getNetworkTag(), so responses return through onSuccess or onError and go
 * to an overloaded onMessageSuccess. A delete locks the adapter until success reloads the list, or
 * an error dialog or failed retry unlocks it.
 */
package com.ebay.app.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.adapters.LoadMoreListener;
import com.ebay.app.adapters.SavedSearchAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.model.alerts.Alert;
import com.ebay.app.model.alerts.AlertList;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.DeleteUserAlertRequest;
import com.ebay.app.networking.api.GetUserAdsRequest;
import com.ebay.app.networking.api.GetUserWatchlistRequest;
import com.ebay.app.networking.api.ReadUserAlertsRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaSearchCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;

/**
 * All requests started here share one network tag, so onPause, onResume and the logout paths can
 * pause, resume or cancel them as one group.
 */
public class SavedSearchFragment extends SearchListFragment implements
    NetworkCallback, BaseDialogFragment.OnClickListener, LoadMoreListener,
    SavedSearchAdapter.SavedSearchDeleteListener, LoginHostFragment.LoginStateListener {

    private static final String TAG = SavedSearchFragment.class.getSimpleName();

    /**
     * Lock mode handed to the adapter when the view is built; onSaveInstanceState reads the
     * adapter's current lock mode rather than this field.
     */
    protected boolean isLocked = false;
    /**
     * Pages of alerts appended in the order they arrive; the adapter is built over this list, and
     * each change here is followed by notifyDataSetChanged.
     */
    private ArrayList<Alert> alertList;
    private View loadMoreView;
    /**
     * Total reported by the server; comparing alertList.size() with it decides whether the footer
     * and the load-more menu item show.
     */
    private int totalAlerts;
    /**
     * Becomes true once the fresh-login chain of ad counts and watchlist has finished, so later
     * resumes skip that chain.
     */
    private boolean loadedAdCounts = false;
    /**
     * Zero-based page of the last alerts request; it is raised before a next-page request and
     * lowered on failure. Example: after pages 0 and 1 it is 1, a request for page 2 sets it to 2,
     * and an error sets it back to 1.
     */
    private int pageNumber = 0;
    /**
     * Set from the arguments after login, and cleared once a page of alerts arrives.
     */
    private boolean freshLogin = false;
    /**
     * Stops onLoadMore from sending a second page request while one is pending; reset on success,
     * on error and on a failed retry.
     */
    private boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            freshLogin = args.getBoolean("freshLogin", false);
        }

        // Saved instance state wins; failing that, arguments carrying an alertList (as
        // onConfigurationChanged writes them) are used; otherwise the fragment starts empty.
        if (savedInstanceState != null) {
            isLocked = savedInstanceState.getBoolean("isLocked");
            loadedAdCounts = savedInstanceState.getBoolean("loadedAdCounts");
            alertList = savedInstanceState.getParcelableArrayList("alertList");
            totalAlerts = savedInstanceState.getInt("totalAlerts");
            pageNumber = savedInstanceState.getInt("pageNumber");
            // Falls back to the value read from the arguments when the key is absent.
            freshLogin = savedInstanceState.getBoolean("freshLogin", freshLogin);
            loadingMore = savedInstanceState.getBoolean("loadingMore");
        } else if (args != null && args.getParcelableArrayList("alertList") != null) {
            isLocked = args.getBoolean("isLocked");
            loadedAdCounts = args.getBoolean("loadedAdCounts");
            alertList = args.getParcelableArrayList("alertList");
            totalAlerts = args.getInt("totalAlerts");
            pageNumber = args.getInt("pageNumber");
            freshLogin = args.getBoolean("freshLogin", freshLogin);
            loadingMore = args.getBoolean("loadingMore");
        } else {
            // With no stored list, the total is 0, so onCreateView hides the footer.
            alertList = new ArrayList<Alert>();
            totalAlerts = 0;
        }
        // The listener is registered through a static method of LoginHostFragment and removed in
        // onDestroy, so the registration lasts for this instance's lifetime.
        LoginHostFragment.addLoginStateListener(this);
    }

    @Override
    public void onDestroy() {
        LoginHostFragment.removeLoginStateListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.saved_search_list, container, false);

        searchListLayout = (FrameLayout) rootView.findViewById(R.id.searchListLayout);
        noSearchesLayout = (FrameLayout) rootView.findViewById(R.id.noSearchesView);
        // The splash layout goes inside the no-searches container, which displayView shows when
        // there are no alerts.
        inflater.inflate(R.layout.saved_search_splash, noSearchesLayout);
        loadMoreView = getLayoutInflater(null).inflate(R.layout.loading_more_footer, null);
        ((TextView) loadMoreView.findViewById(R.id.load_more)).setText(R.string.loading_more_searches);

        // Both containers stay hidden until displayView picks one of them.
        searchListLayout.setVisibility(View.GONE);
        noSearchesLayout.setVisibility(View.GONE);

        searchListView = (ListView) rootView.findViewById(R.id.searchListView);
        // The footer is added before setAdapter, because older platform versions reject footers
        // added after the adapter is set.
        searchListView.addFooterView(loadMoreView);
        // The fragment is both the adapter's host and its delete listener, so delete taps come
        // back to onDeleteSavedSearch.
        searchAdapter = new SavedSearchAdapter(this, getActivity(), alertList, this);
        ((SavedSearchAdapter) searchAdapter).setLoadMoreListener(this);
        ((SavedSearchAdapter) searchAdapter).setEditMode(isEdit);
        ((SavedSearchAdapter) searchAdapter).setLockMode(isLocked);
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(this);

        editButton = (Button) rootView.findViewById(R.id.topButton);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleEditButton();
            }
        });
        // The edit button starts hidden.
        showEditButton(false, false);

        Utils.setMinimumUtilButtonWidth(getActivity(), editButton, getMainTabCount());

        // Example: with 20 of 45 alerts loaded the footer shows; with 45 of 45 it is removed.
        if (alertList.size() < totalAlerts) {
            showFooterView();
        } else {
            hideFooterView();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending logout is treated like a logged-out user, so this screen is swapped for the
        // login one.
        if (UserManager.getInstance().isLoggedIn() && !isLogoutPending()) {

            // Registers this fragment for responses on its tag and resumes that tag's paused
            // requests; onPause undoes both.
            AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
            AppHelper.getInstance().getGeneralNetworkManager()
                    .resumeNetwork(getNetworkTag(), true, true, null);

            // While a request is in flight its response drives the display, so nothing new is
            // started here.
            if (!hasRequests()) {
                // The fresh-login chain runs at most once, because continueToLoadSavedSearches
                // sets loadedAdCounts.
                if (!loadedAdCounts && freshLogin) {
                    loadAdCounts();
                } else {
                    // A dirty list leaves edit mode and is emptied, with pageNumber reset to 0,
                    // before page 0 is fetched again.
                    if (isSavedSearchListDirty()) {
                        setEditButton(false);
                        clearAlertList();
                        searchAdapter.notifyDataSetChanged();
                        loadSavedSearches();
                    } else {
                        // inRotation comes from the arguments set by onConfigurationChanged; the
                        // page-view hit is skipped once in that case and sent on other resumes.
                        if (inRotation) {
                            inRotation = false;
                        } else {
                            sendHomeSavedPageView();
                        }
                        displayView();
                    }
                }
            }
        } else {
            // Requests might still return from the server after the user has logged out,
            // so cancel them here
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
            // The whole stack is replaced with the login fragment, so back navigation cannot
            // return to this list.
            BaseFragment fragment = new SavedSearchLoginFragment();
            replaceStack(fragment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the tag holds responses until onResume; the observer is removed so none reach
        // this fragment while paused.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Lock mode is read from the adapter, since a delete may have locked it after creation.
        savedInstanceState.putBoolean("isLocked",
                searchAdapter == null ? false : ((SavedSearchAdapter) searchAdapter).getLockMode());
        savedInstanceState.putBoolean("loadedAdCounts", loadedAdCounts);
        savedInstanceState.putParcelableArrayList("alertList", alertList);
        savedInstanceState.putInt("totalAlerts", totalAlerts);
        savedInstanceState.putInt("pageNumber", pageNumber);
        savedInstanceState.putBoolean("freshLogin", freshLogin);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an empty, idle list is rebuilt. A locale change just records the new locale;
        // otherwise (for example a rotation) a new instance is swapped in with the state packed
        // into its arguments, which its onCreate reads when there is no saved instance state.
        if (searchAdapter.getCount() == 0 && !hasRequests()) {
            if (!newConfig.locale.toString().equals(currentLocale)) {
                currentLocale = newConfig.locale.toString();
            } else {
                Bundle args = getArguments();
                if (args == null) {
                    args = new Bundle();
                }

                args.putBoolean("inRotation", true);
                args.putBoolean("isEdit", isEdit);
                args.putBoolean("isLocked", searchAdapter == null ? false
                        : ((SavedSearchAdapter) searchAdapter).getLockMode());
                args.putBoolean("loadedAdCounts", loadedAdCounts);
                args.putParcelableArrayList("alertList", alertList);
                args.putInt("totalAlerts", totalAlerts);
                args.putInt("pageNumber", pageNumber);
                args.putBoolean("freshLogin", freshLogin);

                BaseFragment newSavedSearchFragment = new SavedSearchFragment();
                newSavedSearchFragment.setArguments(args);
                swapTopStackFragment(newSavedSearchFragment);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.saved_search_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both menu items are hidden while any progress bar is visible or a request is in flight,
        // and also in edit mode.
        if (!isProgressBarVisible() && !isBlockingProgressBarVisible() && !hasRequests()) {
            menu.findItem(R.id.loadmore).setVisible(!isEdit);
            menu.findItem(R.id.loadnewresults).setVisible(!isEdit);
            // Example: with 45 of 45 alerts loaded, load more is hidden while refresh stays
            // visible.
            if (alertList != null && alertList.size() >= totalAlerts) {
                menu.findItem(R.id.loadmore).setVisible(false);
            }
        } else {
            menu.findItem(R.id.loadmore).setVisible(false);
            menu.findItem(R.id.loadnewresults).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.loadmore) {
            loadNextPage();
        } else if (item.getItemId() == R.id.loadnewresults) {
            loadNewResults();
        } else {
            return false;
        }
        return true;
    }

    private void displayView() {
        // An empty result also leaves edit mode, since there is nothing to edit.
        if (totalAlerts == 0) {
            isEdit = false;
            showNoSearches();
        } else {
            showSearches();
        }
    }

    /**
     * Starts the fresh-login chain; the result arrives in onMessageSuccess(GetUserAdsRequest).
     */
    private void loadAdCounts() {
        showProgressBar();

        GetUserAdsRequest request = new GetUserAdsRequest();
        request.setTag(getNetworkTag()).sendMessage();
    }

    private void sendHomeSavedPageView() {
        // Page numbers are sent one-based, so pageNumber 0 is reported as "1".
        GaSearchCustomDimensions dims = new GaSearchCustomDimensions(null, null, null,
                Integer.toString(pageNumber + 1),
                Integer.toString(AppConfig.getInstance().ADS_PER_PAGE),
                Utils.getNumberConverted(Integer.toString(totalAlerts)),
                null,
                null
        );
        googleAnalyticsPageView("HomeSaved", dims);
    }

    private void loadSavedSearches() {
        showProgressBar();

        // Requests the page at pageNumber; onMessageSuccess(ReadUserAlertsRequest) appends the
        // result rather than replacing the list.
        ReadUserAlertsRequest request = new ReadUserAlertsRequest(pageNumber);
        request.setTag(getNetworkTag()).sendMessage();
    }

    private void hideTitleBar() {
        rootView.findViewById(R.id.title).setVisibility(View.GONE);
    }

    private void setContentsOnTitleBar(String str) {
        TextView tv = (TextView) rootView.findViewById(R.id.title);
        tv.setSelected(true);
        tv.setText(str);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void displaySearchCount() {
        String singularFormatStr = getString(R.string.SearchIn);
        String pluralFormatStr = getString(R.string.SearchesInSimple);
        String simplePluralFormatStr = getString(R.string.SearchesIn);

        String currentAlertStr = Utils.getNumberConverted(Integer.toString(alertList.size()));
        String totalAlertStr = Utils.getNumberConverted(Integer.toString(totalAlerts));

        // True only when every alert the server reported is loaded.
        boolean showingAll = alertList.size() == totalAlerts;

        String outputStr;
        // Example: total 1 uses SearchIn with "1"; 20 of 20 uses SearchesInSimple with "20"; 20 of
        // 45 uses SearchesIn with "20" and "45"; total 0 gives an empty title.
        if (totalAlerts == 0) {
            outputStr = "";
        } else if (totalAlerts == 1) {
            outputStr = String.format(singularFormatStr, totalAlertStr);
        } else if (showingAll) {
            outputStr = String.format(pluralFormatStr, currentAlertStr);
        } else {
            outputStr = String.format(simplePluralFormatStr, currentAlertStr, totalAlertStr);
        }

        // Titles longer than 36 characters are cut to 36, trailing spaces trimmed, and "..."
        // added, so at most 39 characters show.
        if (outputStr.length() > 36) {
            outputStr = outputStr.substring(0, 36).trim().concat("...");
        }

        setContentsOnTitleBar(outputStr);
    }

    private void updateList(AlertList savedSearches) {
        // The total is overwritten on every page, while the alerts are appended to those already
        // held.
        totalAlerts = savedSearches.totalAlerts;

        if (alertList == null) {
            alertList = new ArrayList<Alert>();
        }

        alertList.addAll(savedSearches.alerts);
        searchAdapter.notifyDataSetChanged();
        displaySearchCount();
        if (alertList.size() < totalAlerts) {
            showFooterView();
        } else {
            hideFooterView();
        }
    }

    @Override
    public void onLoadMore() {
        // Scrolling to the end only loads when no request is in flight, no page load is pending,
        // and alerts remain.
        if (!hasRequests()) {
            if (!loadingMore) {
                if (alertList != null && alertList.size() < totalAlerts) {
                    loadingMore = true;
                    loadNextPage();
                }
            }
        }
    }

    private void loadNextPage() {
        if (alertList != null) {
            if (alertList.size() < totalAlerts) {
                // The page is raised before the request; onError and onNetworkRetryFailure lower
                // it again so the same page can be asked for next time.
                pageNumber++;
                loadSavedSearches();
            } else {
                // Everything is loaded, so only the footer is removed.
                hideFooterView();
            }
        }
    }

    private void clearAlertList() {
        // Resetting the page and total makes the next request start at page 0 and makes
        // displaySearchCount show an empty title meanwhile.
        pageNumber = 0;
        totalAlerts = 0;
        alertList.clear();
    }

    private void loadNewResults() {
        // The list is emptied and the title and footer cleared before the page-0 request goes out;
        // the adapter is refreshed last.
        clearAlertList();

        displaySearchCount();
        hideFooterView();

        showEditButton(false, false);
        loadSavedSearches();
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the view (the spinning circle) to load more items at the end of the list.
     */
    private void showFooterView() {
        if (loadMoreView != null) {
            // Removing first means repeated calls never add the footer twice.
            searchListView.removeFooterView(loadMoreView);
            searchListView.addFooterView(loadMoreView);
        }
    }

    /**
     * Hides the view (the spinning circle) to load more items.
     */
    private void hideFooterView() {
        if (loadMoreView != null) {
            searchListView.removeFooterView(loadMoreView);
        }
    }

    private void deletingAlert(Alert alert, boolean deleting) {
        // Only refreshes the adapter; the alert and the flag are not used.
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Zeroes the stored ad and saved-search counts, commits the profile, logs out, blanks one
     * cached value, and tells login listeners, which makes this fragment's onLoginStateChange
     * cancel its tag's requests.
     */
    public void doPendingLogout() {
        hideProgressBar();
        updateManagedAdTab(false);
        setLogoutPending(true);
        UserManager.getInstance().getUserProfile().setUserAdCount(0);
        UserManager.getInstance().getUserProfile().setSavedSearchCount(0);
        UserManager.getInstance().commitUserProfile();
        UserManager.getInstance().logoutUser();
        CacheDBWorker data = new CacheDBWorker();
        data.updateValue("StepFiveAttributeEmail", "");
        data.close();
        LoginHostFragment.notifyLoginStateListeners(false);

        // Reset the watchlist and saved search tabs if enabled
        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST) {
            // The watchlist and saved-search tabs are marked dirty and refreshed so they reload
            // after the next login.
            setWatchListDirty(true);
            refreshWatchlistTab(true);
        }

        if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
            setSavedSearchListDirty(true);
            refreshSavedSearchTab(true, 0);
        }

        replaceStack(new SavedSearchLoginFragment());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps on the footer are ignored; any other position indexes alertList directly.
        if (view != loadMoreView) {
            Alert alert = alertList.get(position);
            // In edit mode a tap does nothing here.
            if (!isEdit) {
                Log.i(TAG, "run search: '" + alert.url + "'");
                Uri uri = Uri.parse(alert.url);

                // Missing query parameters fall back to the root category, the root location and
                // an empty search term, so the analytics label is always filled.
                String catId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
                String locId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);
                String searchTerm = Utils.valueOrDefaultIfNull(uri.getQueryParameter("q"), "");

                googleAnalyticsTrackEvent("HomeSaved", "HomeSaved", "SavedSearchClick",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, null)
                                + "searchTerm=" + searchTerm);

                // The ad list fragment gets the saved search URL and is pushed, so back returns to
                // this list.
                Bundle args = new Bundle();
                args.putString("RUN_SEARCH_URL", alert.url);
                SavedSearchAdListFragment newAdListFragment = new SavedSearchAdListFragment();
                newAdListFragment.setArguments(args);
                pushToStack(newAdListFragment);
            }
        }
    }

    /**
     * implements SavedSearchDeleteListener
     */
    @Override
    public void onDeleteSavedSearch(Alert alert) {
        // Deletes only when idle; the edit button is disabled and the adapter locked until success
        // reloads the list or an error dialog or failed retry unlocks it.
        if (!hasRequests()) {
            // actually send request
            showProgressBar();
            editButton.setEnabled(false);
            ((SavedSearchAdapter) searchAdapter).setLockMode(true);
            deletingAlert(alert, true);

            Uri uri = Uri.parse(alert.url);

            String catId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
            String locId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);

            googleAnalyticsTrackEvent("HomeSaved", "HomeSaved", "SavedSearchDeleteAttempt",
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, null));

            DeleteUserAlertRequest request = new DeleteUserAlertRequest(alert);
            request.setTag(getNetworkTag()).sendMessage();
        }
    }

    /**
     * implements NetworkCallback
     */
    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Dispatches on the response's runtime type to the matching overload; other types are
        // ignored.
        if (api instanceof GetUserAdsRequest) {
            onMessageSuccess((GetUserAdsRequest) api);
        } else if (api instanceof GetUserWatchlistRequest) {
            onMessageSuccess((GetUserWatchlistRequest) api);
        } else if (api instanceof ReadUserAlertsRequest) {
            onMessageSuccess((ReadUserAlertsRequest) api);
        } else if (api instanceof DeleteUserAlertRequest) {
            onMessageSuccess((DeleteUserAlertRequest) api);
        }
    }

    /**
     * implements NetworkCallback
     */
    @Override
    public void onError(CommonApiBase<?> api) {
        ClassifiedsApi<?> capi = (ClassifiedsApi<?>) api;
        // Network failures go to the retry dialog, and other errors roll back the page of a failed
        // alerts read before the error dialog shows.
        if (capi.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            startNetworkRetryDialog(capi);
        } else {
            if (api instanceof ReadUserAlertsRequest) {
                loadingMore = false;
                if (pageNumber > 0) {
                    pageNumber--;
                }
            }
            showErrorDialog((ClassifiedsApi<?>) api);
        }
    }

    /**
     * implements NetworkCallback
     */
    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // After a failed retry, a delete unlocks the UI, and an alerts read marks the list dirty
        // so the next onResume reloads from page 0, also rolling back the page and leaving edit
        // mode.
        hideProgressBar();

        if (retryApi instanceof DeleteUserAlertRequest) {
            editButton.setEnabled(true);
            ((SavedSearchAdapter) searchAdapter).setLockMode(false);
        }

        if (retryApi instanceof ReadUserAlertsRequest) {
            setSavedSearchListDirty(true);
            loadingMore = false;
            if (pageNumber > 0) {
                pageNumber--;
            }
            isEdit = false;
        }
    }

    /**
     * implements NetworkCallback
     */
    @Override
    public void onLoginFailure(Bundle callbackObject) {
        // A login failure is handled as a logout.
        doPendingLogout();
    }

    /**
     * Called when we get the ad counts back. This calls the alert loader now
     */
    private void onMessageSuccess(GetUserAdsRequest api) {
        // Stores the ad count, then loads the watchlist when server watchlists are enabled, or
        // goes straight to the alerts.
        int totalAds = api.getResult().getTotalAds();
        UserManager.getInstance().getUserProfile().setUserAdCount(totalAds);
        UserManager.getInstance().commitUserProfile();
        refreshMyAdsTab(true, totalAds);

        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST) {
            GetUserWatchlistRequest request = new GetUserWatchlistRequest(true);
            request.setTag(getNetworkTag()).sendMessage();
        } else {
            continueToLoadSavedSearches();
        }
    }

    private void onMessageSuccess(GetUserWatchlistRequest api) {
        AdList watchlist = api.getResult();

        // The stored watchlist is rebuilt from scratch, so ads removed on the server also
        // disappear locally; each ad ID is parsed as an int.
        UserManager.getInstance().getUserProfile().clearWatchlist();
        if (watchlist != null && watchlist.getAdList() != null) {
            for (Ad ad : watchlist.getAdList()) {
                int adId = Integer.parseInt(ad.getId());
                UserManager.getInstance().getUserProfile().addAdToWatchlist(adId);
            }
        }
        UserManager.getInstance().commitUserProfile();

        refreshWatchlistTab(true);
        continueToLoadSavedSearches();
    }

    private void continueToLoadSavedSearches() {
        // Marks the fresh-login chain as done before the alerts request, so later resumes skip it.
        loadedAdCounts = true;
        loadSavedSearches();
    }

    private void onMessageSuccess(ReadUserAlertsRequest api) {
        AlertList savedSearches = api.getResult();
        // Both flags clear first, so a following onLoadMore or onResume is not blocked or sent
        // down the fresh-login chain.
        loadingMore = false;
        freshLogin = false;

        // The profile and tab get the server's total rather than the number loaded so far.
        UserManager.getInstance().getUserProfile().setSavedSearchCount(savedSearches.totalAlerts);
        UserManager.getInstance().commitUserProfile();
        refreshSavedSearchTab(true, savedSearches.totalAlerts);

        // Clearing the dirty flag before updating the list keeps the next onResume from reloading
        // it again.
        setSavedSearchListDirty(false);
        updateList(savedSearches);
        displayView();
        hideProgressBar();
        sendHomeSavedPageView();
    }

    private void onMessageSuccess(DeleteUserAlertRequest api) {
        // The deleted alert's URL supplies the category and location for the analytics label.
        Uri uri = Uri.parse(api.alert.url);
        String catId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
        String locId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);

        googleAnalyticsTrackEvent("HomeSaved", "HomeSaved", "SavedSearchDeleteSuccess",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, null));
        ((SavedSearchAdapter) searchAdapter).setLockMode(false);
        hideProgressBar();
        loadNewResults(); // reloads the list from the first page (page 0)
    }

    private void showErrorDialog(ClassifiedsApi<?> api) {
        String dialogName = "errorDialog";
        String message = api.getErrorString();

        hideProgressBar();
        // A missing or empty server message falls back to a general communication error naming the
        // brand.
        if (message == null || message.length() == 0) {
            message = String.format(getString(R.string.CommunicationErrorMessage),
                getString(R.string.brand_name));
        }

        if (api instanceof DeleteUserAlertRequest) {
            Uri uri = Uri.parse(((DeleteUserAlertRequest) api).alert.url);

            String catId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
            String locId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);

            googleAnalyticsTrackEvent("HomeSaved", "HomeSaved", "SavedSearchDeleteFail",
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, null));
        }

        // A session timeout gets its own dialog; any other error shows a general dialog.
        if (api.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            startSessionTimeoutDialog("Other", api);
        } else {
            Bundle callbackObject = new Bundle();
            // The callback bundle carries whether this was a delete, and the alert if so, so
            // onClick can unlock the UI when the dialog is closed.
            callbackObject.putBoolean("isDelete", api instanceof DeleteUserAlertRequest);
            if (api instanceof DeleteUserAlertRequest) {
                callbackObject.putParcelable("alert", ((DeleteUserAlertRequest) api).alert);
            }
            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment
                    .newInstance(dialogName, getString(R.string.Error), message, getString(R.string.OK),
                            getClass(), callbackObject);
            dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
        }
    }

    /**
     * Implements interface OnClickListener.
     */
    @Override
    public void onClick(String dialogName, int whichButton, Bundle callbackObject) {
        // For the error dialog, only delete failures need work: the edit button is enabled again
        // and the adapter unlocked.
        if ("errorDialog".equals(dialogName)) {
            if (callbackObject != null) {
                boolean isDelete = callbackObject.getBoolean("isDelete");
                Alert alert = callbackObject.getParcelable("alert");

                if (isDelete) {
                    Uri uri = Uri.parse(alert.url);
                    String catId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
                    String locId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);

                    googleAnalyticsTrackEvent("HomeSaved", "HomeSaved", "SavedSearchDeleteBegin",
                            GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, null));
                    editButton.setEnabled(true);
                    ((SavedSearchAdapter) searchAdapter).setLockMode(false);
                }
            }
        } else if ("deleteSavedSearchDialog".equals(dialogName)) {
            // The delete confirmation dialog: a positive button starts the delete and a negative
            // one only logs the cancel.
            Alert alert = callbackObject.getParcelable("savedSearchAlert");
            if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                onDeleteSavedSearch(alert);
            } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                Uri uri = Uri.parse(alert.url);

                String catId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("categoryId"), CategoryDBWorker.rootCategoryId);
                String locId = Utils.valueOrDefaultIfNull(uri.getQueryParameter("locationId"), LocationDBWorker.rootLocationId);

                googleAnalyticsTrackEvent("HomeSaved", "HomeSaved", "SavedSearchDeleteCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(catId, locId, null));
            }
        }
    }

    @Override
    public void onLoginStateChange(boolean isLoggedIn) {
        // On logout, pending requests on this tag are cancelled so their responses cannot update
        // this list.
        if (!isLoggedIn) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        }
    }
}
