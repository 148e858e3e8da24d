/*
 * Shows the signed-in user's own ads, pages them from the server with GetUserAdsRequest and, when
 * the stats API is enabled, adds stats to them before display. Every network result comes into
 * onSuccess or onError, which pick a private onMessageSuccess or onError overload by request type.
 * After a fresh login, a successful ad load starts a chain: server watchlist, then an optional
 * migration of the local watchlist, then the saved-search count. The popup actions on each ad
 * (promote, edit, activate or deactivate, pay to activate, delete) send requests or open dialogs.
 * Dialog answers come back through onClick(String, int, Bundle), keyed by dialog name. The
 * freshLogin and editingAd flags survive recreation through the saved instance state.
 */
package com.ebay.app.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.PostAdHost;
import com.ebay.app.adapters.AdListAdapter;
import com.ebay.app.adapters.AdListPopupListener;
import com.ebay.app.adapters.MyAdListAdapter;
import com.ebay.app.adapters.MyICSAdListAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.PostAdAttributeDBWorker;
import com.ebay.app.data.workers.WatchListDBWorker;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.fragments.hosts.PostAdHostFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.alerts.AlertList;
import com.ebay.app.model.purchases.PurchasableFeature;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.api.AddUserWatchlistAdRequest;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.DeleteUserAdRequest;
import com.ebay.app.networking.api.GetAdsStatsRequest;
import com.ebay.app.networking.api.GetCategoryAttributesPostRequest;
import com.ebay.app.networking.api.GetSupportedFeaturesRequest;
import com.ebay.app.networking.api.GetUserAdsRequest;
import com.ebay.app.networking.api.GetUserWatchlistRequest;
import com.ebay.app.networking.api.ReadUserAdRequest;
import com.ebay.app.networking.api.ReadUserAlertsRequest;
import com.ebay.app.networking.api.UpdateUserAdStatusRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.PostAdHelpers;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;

/**
 * My Ad list fragment.
 */
public class MyAdListFragment extends AdListFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdListPopupListener, BaseDialogFragment.OnInflateViewListener {
    /**
     * Target for the edit-ad flow, set in onAttach; it stays null if neither the activity nor the
     * host fragment is a PostAdHost.
     */
    private PostAdHost host;
    /**
     * Held in fields during migration so that onError can close the worker and cursor if they are
     * still open when a request fails.
     */
    private WatchListDBWorker migrateWorker = null;
    private Cursor migrateCursor = null;
    /**
     * Set when the user declines the migration dialog, so later watchlist responses do not ask
     * again; onCreate clears it on a fresh login.
     */
    private boolean migrationRejected = false;
    /**
     * Taken from the arguments and then from saved state; cleanupAfterSuccess uses it once to
     * start the watchlist and saved-search loads after login.
     */
    private boolean freshLogin = false;
    /**
     * True from editAd until the edit flow starts or a retry or login fails; while it is set,
     * onPrepareOptionsMenu hides the load items.
     */
    private boolean editingAd = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Save the Host for future calls.
        if (activity instanceof PostAdHost) {
            host = (PostAdHost) activity;
        }
        // Checked after the activity, so the host fragment wins when both implement PostAdHost.
        if (getHostFragment() instanceof PostAdHost) {
            host = (PostAdHost) getHostFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            freshLogin = args.getBoolean("freshLogin", false);
        }
        if (savedInstanceState != null) {
            // Saved state overrides the argument, with the argument value as the default. Example:
            // the argument says true but the saved value is false after cleanupAfterSuccess
            // consumed it, so a recreated fragment does not repeat the login chain.
            freshLogin = savedInstanceState.getBoolean("freshLogin", freshLogin);
            editingAd = savedInstanceState.getBoolean("editingAd", editingAd);
        }
        if (freshLogin) {
            // A fresh login clears any earlier refusal of migration, so the migration dialog can
            // appear again.
            migrationRejected = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Set the text for the no items view.
        TextView noAdsDecriptionTv = (TextView) rootView.findViewById(R.id.no_ads_decription);
        String noAdsDecription = getString(R.string.myAdsNoItemsInstructions);
        // The instructions string holds a format placeholder that is filled with the brand name.
        noAdsDecription = String.format(noAdsDecription, getString(R.string.brand_name));
        noAdsDecriptionTv.setText(noAdsDecription);

        ListView adListView = (ListView) rootView.findViewById(R.id.adListView);
        // Draws a 1-pixel divider in the statsDivider colour between rows.
        adListView.setDivider(new ColorDrawable(getResources().getColor(R.color.statsDivider)));
        adListView.setDividerHeight(1);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A logout flagged while the fragment was not resumed is finished here, and the splash
        // click is not wired in that case.
        if (isLogoutPending()) {
            doLogout();
        } else {
            // A tap on the empty-list splash goes to onClick(View), which opens the post-ad tab.
            noAdsView.findViewById(R.id.myads_splash).setOnClickListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both flags are written here so that onCreate can restore them after recreation.
        savedInstanceState.putBoolean("freshLogin", freshLogin);
        savedInstanceState.putBoolean("editingAd", editingAd);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_ad_list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // While an ad edit is loading, both load actions are hidden and the base menu logic is
        // skipped.
        if (editingAd) {
            Log.w(this.getClass().getSimpleName(), "editingAd hides loadmore/loadnewresults");
            menu.findItem(R.id.loadmore).setVisible(false);
            menu.findItem(R.id.loadnewresults).setVisible(false);
        } else {
            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Ends the session locally. It zeroes the ad and saved-search counts and commits them before
     * logging out, blanks the cached step-five email value, notifies login listeners, marks the
     * watchlist and saved-search tabs dirty when those features are on, and replaces the stack
     * with the login screen. It is reached from onResume, the top button, the confirm dialog, a
     * failed ad-load error dialog and onLoginFailure.
     */
    public void doLogout() {
        hideProgressBar();
        skipWatchListUpdate(false);
        updateManagedAdTab(false);
        setLogoutPending(false);
        UserManager.getInstance().getUserProfile().setUserAdCount(0);
        UserManager.getInstance().getUserProfile().setSavedSearchCount(0);
        UserManager.getInstance().commitUserProfile();
        UserManager.getInstance().logoutUser();
        // The cache worker is opened only to blank this one key and is closed right after.
        final CacheDBWorker worker = new CacheDBWorker();
        worker.updateValue("StepFiveAttributeEmail", "");
        worker.close();
        LoginHostFragment.notifyLoginStateListeners(false);

        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST) {
            setWatchListDirty(true);
            refreshWatchlistTab(true);
        }
        if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
            setSavedSearchListDirty(true);
            refreshSavedSearchTab(true, 0);
        }
        replaceStack(new UserAdsLoginFragment());
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                makeDimensionsFromCurrentQuery(),
                "MyAdsMain",
                "LogoutSuccess",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues()
        );
    }

    @Override
    public void onLoadMore() {
        // Paging starts only when no request is pending and no load-more is in flight;
        // onMessageSuccess resets loadMoreActive.
        if (!hasRequests() && !loadMoreActive) // don't allow another request if there is already a request pending.
        {
            // Fetches the next page only while fewer ads are held than the server total. Example:
            // 20 of 45 loaded fetches another page, while 45 of 45 does nothing.
            if (adList != null && adList.size() < totalAds) {
                loadMoreActive = true;
                loadData(false);
            }
        }
    }

    @Override
    protected void loadData(boolean showProgress, String tag, String currentPage) {
        if (showProgress) showProgressBar();

        // The callback object is a Boolean that says whether the watchlist should be fetched after
        // the ads arrive; onMessageSuccess reads it back and passes it on.
        GetUserAdsRequest request = new GetUserAdsRequest(currentPage, false);
        request.setTag(tag)
                .setCallbackObject(isWatchListDirty() && !skipWatchListUpdate())
                .sendMessage();
    }

    /*
     * API Responses
     */

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Sends each response to its typed handler by runtime class; any other request type is
        // ignored.
        if (api instanceof GetUserAdsRequest) {
            this.onMessageSuccess((GetUserAdsRequest) api);
        } else if (api instanceof GetUserWatchlistRequest) {
            this.onMessageSuccess((GetUserWatchlistRequest) api);
        } else if (api instanceof AddUserWatchlistAdRequest) {
            this.onMessageSuccess((AddUserWatchlistAdRequest) api);
        } else if (api instanceof ReadUserAlertsRequest) {
            this.onMessageSuccess((ReadUserAlertsRequest) api);
        } else if (api instanceof DeleteUserAdRequest) {
            this.onMessageSuccess((DeleteUserAdRequest) api);
        } else if (api instanceof UpdateUserAdStatusRequest) {
            this.onMessageSuccess((UpdateUserAdStatusRequest) api);
        } else if (api instanceof ReadUserAdRequest) {
            this.onMessageSuccess((ReadUserAdRequest) api);
        } else if (api instanceof GetCategoryAttributesPostRequest) {
            this.onMessageSuccess((GetCategoryAttributesPostRequest) api);
        } else if (api instanceof GetAdsStatsRequest) {
            this.onMessageSuccess((GetAdsStatsRequest) api);
        } else if (api instanceof GetSupportedFeaturesRequest) {
            this.onMessageSuccess((GetSupportedFeaturesRequest) api);
        }
    }

    @Override
    public void onError(CommonApiBase<?> api) {
        // A stats failure goes to its own handler so the ads already fetched are still shown;
        // every other failure closes any open migration resources first.
        hideProgressBar();
        if (api instanceof GetAdsStatsRequest) {
            this.onError((GetAdsStatsRequest) api);
        } else {

            if (migrateCursor != null) {
                migrateCursor.close();
                migrateCursor = null;
            }
            if (migrateWorker != null) {
                migrateWorker.close();
                migrateWorker = null;
            }

            // Interrupted requests end silently, with no dialog.
            if (!api.isInterrupted()) {
                ClassifiedsApi<?> capi = (ClassifiedsApi<?>) api;

                // Only one network-retry dialog is shown at a time; onLoginSuccess clears
                // showingSystemDialog.
                if (capi.getErrorCode() == ApiErrorCode.NetworkFailureError) {
                    if (!showingSystemDialog) {
                        this.startNetworkRetryDialog(capi);
                        showingSystemDialog = true;
                    }
                } else {
                    // On a session timeout the blocking progress bar stays up; for every other
                    // error it is hidden.
                    if (capi.getErrorCode() != ApiErrorCode.SessionTimeoutError) {
                        hideBlockingProgressBar();
                    }

                    if (api instanceof DeleteUserAdRequest) {
                        Ad ad = ((DeleteUserAdRequest) capi).getAd();
                        googleAnalyticsTrackEvent(
                                "MyAdsMain",
                                new GaAdCustomDimensions(ad),
                                "MyAdsMain",
                                "DeleteAdFail",
                                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
                        );
                    } else if (capi instanceof UpdateUserAdStatusRequest) {
                        Ad ad = ((UpdateUserAdStatusRequest) capi).getAd();
                        boolean isActive = ((UpdateUserAdStatusRequest) capi).isActive();
                        googleAnalyticsTrackEvent(
                                "MyAdsMain",
                                new GaAdCustomDimensions(ad),
                                "MyAdsMain",
                                isActive ? "ActivateAdFail" : "DeactivateAdFail",
                                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
                        );
                    }

                    // When the error dialog is dismissed, onClick receives "errorDialog" and logs
                    // out if the failed request was GetUserAdsRequest.
                    this.showErrorDialog(capi);
                }
            }
        }
    }

    //	FUNCTIONS FOR HANDLING RESPONSE

    public void onMessageSuccess(GetUserAdsRequest api) {
        ArrayList<Ad> response = null;
        // This is the flag set in loadData, which says whether the watchlist must be fetched after
        // this page.
        Boolean updateWatchlist = (Boolean) api.callbackObject;

        // Cleared even when the request was interrupted, so paging is not blocked for good.
        loadMoreActive = false;
        if (api.isInterrupted()) {
            Log.e(getClass().getSimpleName(), "GetUserAdsRequest: interrupted (currentPageNumber " + currentPageNumber + ")");
        } else {
            // A null result counts as zero ads, and the response list stays null.
            if (api.getResult() != null) {
                response = api.getResult().getAdList();
                totalAds = api.getResult().getTotalAds();
            } else {
                totalAds = 0;
            }
            // Clears the dirty flag that shouldTriggerFullRefresh reads, then stores the total in
            // the profile and on the My Ads tab.
            setUserAdListDirty(false);
            UserManager.getInstance().getUserProfile().setUserAdCount(totalAds);
            UserManager.getInstance().commitUserProfile();
            refreshMyAdsTab(true, totalAds);

            // With ads present and the stats API on, the page count, cleanup and display wait for
            // the stats response. Example: with totalAds 12, a GetAdsStatsRequest is sent, and
            // adsIn is called later from the stats success or error handler.
            if (totalAds > 0 && AppConfig.getInstance().USE_NEW_AD_STATS_API) {
                loadAdStatsData(api.getResult(), api.tag, updateWatchlist);
            } else {
                currentPageNumber++;
                cleanupAfterSuccess(updateWatchlist);
                adsIn(response, totalAds, false);
            }
        }

    }

    /**
     * Runs the fresh-login chain once. It fetches the watchlist when server watchlists are
     * supported and the flag asks for it, otherwise it fetches saved searches, otherwise it just
     * hides the progress bar.
     */
    private void cleanupAfterSuccess(Boolean updateWatchlist) {

        // if this is a fresh login, then we do some extra work after we get user ads / watchlist / savedsearches.
        if (freshLogin) {
            // Cleared before any request is sent, so later pages do not start the chain again.
            freshLogin = false;
            if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST && updateWatchlist) {
                GetUserWatchlistRequest request = new GetUserWatchlistRequest(true);
                request.setTag(getNetworkTag())
                        .sendMessage();
            } else {
                if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
                    loadSavedSearches();
                } else {
                    hideProgressBar();
                }
            }
        } else {
            hideProgressBar();
        }
    }

    // Loads the stats for the given ads
    private void loadAdStatsData(AdList adList, String tag, boolean updateWatchlist) {
        // Reuses the ad request's tag and watchlist flag, so the stats response can continue the
        // same chain.
        GetAdsStatsRequest request = new GetAdsStatsRequest(adList);
        request.setTag(tag)
                .setCallbackObject(updateWatchlist)
                .sendMessage();
    }

    // AdStats successfully fetched.
    private void onMessageSuccess(GetAdsStatsRequest api) {
        // The stats response replaces both the list and the total before the page counter moves.
        ArrayList<Ad> response = null;
        if (api.getResult() != null) {
            response = api.getResult().getAdList();
            totalAds = api.getResult().getTotalAds();
        } else {
            totalAds = 0;
        }
        currentPageNumber++;
        cleanupAfterSuccess((Boolean) api.callbackObject);
        adsIn(response, totalAds, false);
    }

    // AdStats fetch failed, display the results anyway.
    private void onError(GetAdsStatsRequest api) {
        // On failure, the ads carried by the request are shown with the total from the ad load;
        // the fresh-login chain is not run from this path.
        ArrayList<Ad> response = api.getAds().getAdList();
        adsIn(response, totalAds, false);
    }

    /**
     * Replaces the profile's watchlist with the server's ids. Integer.parseInt throws on an id
     * that is not numeric.
     */
    private void onMessageSuccess(GetUserWatchlistRequest api) {
        AdList ads = api.getResult();

        UserManager.getInstance().getUserProfile().clearWatchlist();
        if (ads != null && ads.getAdList() != null) {
            for (Ad ad : ads.getAdList()) {
                int adId = Integer.parseInt(ad.getId());
                UserManager.getInstance().getUserProfile().addAdToWatchlist(adId);
            }
        }
        UserManager.getInstance().commitUserProfile();

        final int watchCount = WatchListDBWorker.getWatchlistCount();
        final boolean hasLocalWatchlist = watchCount > 0;
        // There are three paths. Auto-migration sends local items without asking; plain migration
        // asks through a dialog unless it was refused before; otherwise the chain moves on to
        // saved searches. Example: with AUTO_MIGRATE on and 3 local items, migration starts at
        // once.
        if (AppConfig.getInstance().AUTO_MIGRATE_CLIENT_WATCHLIST && hasLocalWatchlist) {
            setWatchListDirty(true);
            refreshWatchlistTab(true);
            this.migrateLocalWatchlist(false);
        } else if (AppConfig.getInstance().MIGRATE_CLIENT_WATCHLIST && hasLocalWatchlist) {
            hideProgressBar();
            if (!migrationRejected) {
                this.showWatchlistMigrationDialog();
            }
        } else {
            setWatchListDirty(true);
            refreshWatchlistTab(true);
            if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
                loadSavedSearches();
            } else {
                hideProgressBar();
            }
        }
    }

    /*
     * WATCHLIST MIGRATION
     */

    public void migrateLocalWatchlist(boolean showProgress) {
        final int localCount = WatchListDBWorker.getWatchlistCount();
        final int serverCount = UserManager.getInstance().getUserProfile().watchListSize();
        final int maxCount = AppConfig.getInstance().MAX_SERVER_SIDE_WATCHLIST_SIZE;

        // A limit of 0 or less means no limit. Example: a limit of 100 with 30 local and 80 server
        // items gives 110, which is over, so only the error dialog shows and nothing is sent.
        if (maxCount > 0 && localCount + serverCount > maxCount) {
            // cannot migrate all watchlist items
            this.showMigrationSizeErrorDialog(localCount, serverCount);
        } else {
            if (showProgress) showProgressBar();

            migrateWorker = new WatchListDBWorker();
            migrateCursor = migrateWorker.getAdIds();

            if (migrateCursor != null) {
                if (migrateCursor.getCount() > 0) {
                    ArrayList<String> adIds = new ArrayList<String>();
                    while (migrateCursor.moveToNext()) {
                        String adId = migrateCursor.getString(migrateCursor.getColumnIndex("ad_id"));
                        // Ids already in the profile's server watchlist are skipped; if every id
                        // is skipped, the request is still sent with an empty list.
                        if (!UserManager.getInstance().getUserProfile().isAdInWatchlist(adId))   // Not already on the server
                        {
                            adIds.add(adId);
                        } else {
                            Log.w(getClass().getSimpleName(), "watchlist migration skipping ad id " + adId);
                        }
                    }

                    AddUserWatchlistAdRequest request = new AddUserWatchlistAdRequest(adIds);
                    request.setTag(getNetworkTag())
                            .sendMessage();
                }

                // The cursor and worker are closed before the response arrives, because the
                // request carries its own copy of the ids.
                migrateCursor.close();
                migrateCursor = null;
            }

            migrateWorker.close();
            migrateWorker = null;
        }
    }

    /**
     * Runs only after the server accepts the upload. It wipes the whole local watchlist table,
     * adds the ids to the profile, refreshes the tab and continues to saved searches.
     */
    private void onMessageSuccess(AddUserWatchlistAdRequest api) {
        // delete watchlist after successful migration.
        migrateWorker = new WatchListDBWorker();
        migrateWorker.clearTable();
        migrateWorker.close();
        migrateWorker = null;

        for (String adId : api.getAdIds()) {
            UserManager.getInstance().getUserProfile().addAdToWatchlist(adId);
        }
        UserManager.getInstance().commitUserProfile();

        setWatchListDirty(true);
        refreshWatchlistTab(true);

        if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
            loadSavedSearches();
        } else {
            hideProgressBar();
        }
    }

    private void loadSavedSearches() {
        // Shows progress; the ReadUserAlertsRequest handler hides it.
        showProgressBar();
        ReadUserAlertsRequest request = new ReadUserAlertsRequest();
        request.setTag(getNetworkTag())
                .sendMessage();
    }

    private void onMessageSuccess(ReadUserAlertsRequest api) {
        hideProgressBar();
        AlertList savedSearches = api.getResult();

        // The server's alert total becomes the saved-search count in the profile and on its tab.
        UserManager.getInstance().getUserProfile().setSavedSearchCount(savedSearches.totalAlerts);
        UserManager.getInstance().commitUserProfile();

        setSavedSearchListDirty(true);
        refreshSavedSearchTab(true, savedSearches.totalAlerts);
    }

    private void showWatchlistMigrationDialog() {
        final int localCount = WatchListDBWorker.getWatchlistCount();
        // A count of 0 or 1 uses the single-item wording; a larger count is formatted into the
        // message with the brand name.
        final boolean singleWatchlist = localCount <= 1;
        final String dialogName = "watchlistMigration";
        String message;
        if (!singleWatchlist) {
            message = String.format(getString(R.string.MigrateWatchlistMessage),
                                    localCount,
                                    getString(R.string.brand_name));
        } else {
            message = String.format(getString(R.string.MigrateWatchlistMessageSingle),
                                    getString(R.string.brand_name));
        }
        // Both buttons call back into this class, and the answer arrives in onClick as
        // "watchlistMigration".
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName,
                getString(R.string.AdWatchlist),
                message,
                getString(R.string.OK),
                this.getClass(),
                getString(R.string.Cancel),
                this.getClass());
        dialog.hideAndShow(this.getActivity(), getFragmentManager(), dialogName);
    }

    private void showMigrationSizeErrorDialog(int localCount, int serverCount) {
        final String dialogName = "migrationSizeError";
        // The message shows only the configured server maximum.
        String message = String.format(getString(R.string.MigrationSizeError),
                AppConfig.getInstance().MAX_SERVER_SIDE_WATCHLIST_SIZE);
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName,
                getString(R.string.Error),
                message,
                getString(R.string.OK),
                getClass());
        dialog.hideAndShow(this.getActivity(), getFragmentManager(), dialogName);
    }

    private void showConfirmLogoutDialog() {
        final String dialogName = "confirmLogout";
        String title = getString(R.string.ConfirmLogoutTitle);
        String message = getString(R.string.ConfirmLogoutMessage);
        String checkboxText = getString(R.string.NeverAgain);
        message = String.format(message, getString(R.string.brand_name));

        // The checkbox label travels in the dialog args; onInflateView applies it to
        // R.layout.checkbox and wires the toggle to onCheckedChanged.
        Bundle args = new Bundle();
        args.putString("checkboxText", checkboxText);
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName,
                title,
                message,
                getString(R.string.OK), getClass(),
                getString(R.string.Cancel), getClass(),
                null,
                null,
                false,
                null,
                R.layout.checkbox,
                getClass(),
                null,
                args);
        dialog.hideAndShow(this.getActivity(), getFragmentManager(), dialogName);
    }

    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // Any dialog answer releases the load-more guard.
        loadMoreActive = false;
        if (dialogName.equals("errorDialog")) {
            // The error dialog's bundle names the failed request class; a failed user-ads load
            // ends in logout.
            if (callbackObject.getString("requestClass").equals("GetUserAdsRequest")) {
                this.doLogout();
            }
        } else if (dialogName.equals("watchlistMigration")) {
            // Either answer marks the watchlist dirty. Accepting migrates with a visible progress
            // bar; declining records the refusal and fetches saved searches if they are supported.
            setWatchListDirty(true);
            refreshWatchlistTab(true);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.migrateLocalWatchlist(true);
            } else {
                migrationRejected = true;
                if (AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES) {
                    this.loadSavedSearches();
                }
            }
        } else if (dialogName.equals("migrationSizeError")) {
            setWatchListDirty(true);
            refreshWatchlistTab(true);
        } else if (dialogName.equals("confirmLogout")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                doLogout();
            } else {
                googleAnalyticsTrackEvent(
                        "MyAdsMain",
                        makeDimensionsFromCurrentQuery(),
                        "MyAdsMain",
                        "LogoutCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues()
                );
            }
        } else if (dialogName.equals("confirmUserAdDelete")) {
            // The ad comes from the bundle built in deleteAd. Only the positive button sends the
            // delete, with the ad as callback so the success and failure handlers can log it.
            final Ad ad = callbackObject.getParcelable("ad");
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                // cancelled
                googleAnalyticsTrackEvent(
                        "MyAdsMain",
                        new GaAdCustomDimensions(ad),
                        "MyAdsMain",
                        "DeleteAdCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
                );
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // deleting
                googleAnalyticsTrackEvent(
                        "MyAdsMain",
                        new GaAdCustomDimensions(ad),
                        "MyAdsMain",
                        "DeleteAdAttempt",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
                );
                showBlockingProgressBar();
                DeleteUserAdRequest request = new DeleteUserAdRequest(ad);
                request.setTag(getNetworkTag())
                        .setCallbackObject(ad)
                        .sendMessage();
            }
        }
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // Clears the flag so that a later network failure can show a retry dialog again.
        showingSystemDialog = false;
        super.onLoginSuccess(retryApi, callbackObject);
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        // Login failure resets both flags and logs out before the base class handles it.
        loadMoreActive = false;
        editingAd = false;
        this.doLogout();
        hideBlockingProgressBar();
        super.onLoginFailure(callbackObject);
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        hideBlockingProgressBar();
        // Only a user-ads retry can be a load-more, so only that case frees the paging guard.
        if (retryApi instanceof GetUserAdsRequest) {
            loadMoreActive = false;
        }
        editingAd = false;
        super.onNetworkRetryFailure(retryApi, callbackObject);
    }

    /**
     * Return false to not show the top button/login option.
     */
    @Override
    protected boolean shouldShowTopButton() {
        return true;
    }

    @Override
    protected boolean shouldTriggerFullRefresh() {
        // A full refresh happens only when the user ad list has been marked dirty.
        return isUserAdListDirty();
    }

    @Override
    protected boolean getGridMode() {
        return false;
    }

    @Override
    protected int getTopButtonText() {
        return(R.string.Logout);
    }

    @Override
    protected int getTopButtonIcon() {
        return 0;
    }

    @Override
    protected void onClickTopButton() {
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                makeDimensionsFromCurrentQuery(),
                "MyAdsMain",
                "LogoutBegin",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues()
        );
        // Asks for confirmation only when the config requires it and the user has not ticked
        // "never again", which is stored as DontConfirmLogout in EbayPrefs.
        if (AppConfig.getInstance().CONFIRM_LOGOUT
            && !mContext.getSharedPreferences("EbayPrefs", 0).getBoolean("DontConfirmLogout", false)) {
                showConfirmLogoutDialog();
        } else {
            this.doLogout();
        }
    }

    @Override
    protected Class<?> getDetailsClass() {
        return MyAdDetailsFragment.class;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Class<?> getContentRequestClass() {
        return GetUserAdsRequest.class;
    }

    @Override
    protected AdListAdapter getAdListAdapter() {
        // The adapter flags depend on whether a details pane exists; the popup listener sends menu
        // picks to onPopupItemSelected.
        MyAdListAdapter adapter = new MyICSAdListAdapter(getActivity(), adList, detailsFragment != null, true, detailsFragment == null, true);
        adapter.setPopupListener(this);
        return adapter;
    }

    @Override
    protected int getSingularFormat() {
        return R.string.UserAdIn;
    }

    @Override
    protected int getPluralFormat() {
        return R.string.UserAdsIn;
    }

    @Override
    protected int getSimplePluralFormat() {
        return R.string.UserAdsInSimple;
    }

    @Override
    protected int getNoAdsView() {
        return R.layout.myads_splash;
    }

    @Override
    protected boolean isMyAds() {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the "never again" choice from the logout dialog's checkbox; commit writes it
        // synchronously.
        SharedPreferences settings = getActivity().getSharedPreferences("EbayPrefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DontConfirmLogout", isChecked);
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.myads_splash){
            startPost();
        }
    }

    private void startPost(){gotoTab(PostAdHostFragment.class, true);}

    /*
     * ACTION SHEET
     */

    @Override
    public boolean onPopupItemSelected(Ad ad, int item) {

        // item is the string resource id of the chosen label; ids with no match are ignored but
        // still reported as handled.
        Log.d(this.getClass().getSimpleName(), "onPopupItemSelected: ad '" + ad + "' item " + item);

        if (item == R.string.Promote) {
            promoteAd(ad);
        } else if (item == R.string.Edit) {
            editAd(ad);
        } else if (item == R.string.Activate || item == R.string.AnonymousActivate || item == R.string.Deactivate) {
            changeAdState(ad);
        } else if (item == R.string.PayToActivate) {
            payToActivate(ad);
        } else if (item == R.string.Delete) {
            deleteAd(ad);
        }
        return true;
    }


    /*
     * USER AD MANIPULATION
     */


    private void payToActivate(Ad ad) {
        // The progress bar shown here is hidden in the supported-features handler or by onError.
        showProgressBar();
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                "ActivateAdBegin",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                "ActivateAdAttempt",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );

        // Request by Ad id when configured or when the ad is payable
        GetSupportedFeaturesRequest request;
        // Queries by ad id when the config says so or the ad is payable; otherwise it queries by
        // the ad's location and category. The ad rides along as the callback object.
        if (AppConfig.getInstance().USE_AD_ID_FOR_GET_SUPPORTED_FEATURES || ad.isPayable()) {
            request = new GetSupportedFeaturesRequest("ad", null, null, ad.getId());
        } else {
            request = new GetSupportedFeaturesRequest("ad", ad.getLocationId(), ad.getCategoryId(), null);
        }
        request.setCallbackObject(ad);
        request.setTag(getNetworkTag())
               .sendMessage();
    }

    private void onMessageSuccess(GetSupportedFeaturesRequest api) {
        hideProgressBar();
        ArrayList<PurchasableFeature> features = api.getResult();
        ArrayList<PurchasableFeature> order = new ArrayList<PurchasableFeature>();
        Ad ad = (Ad) api.callbackObject;

        // Keeps only features named as the configured listing fee.
        for (PurchasableFeature f : features) {
            if (f.getName().equals(AppConfig.getInstance().AD_LISTING_FEE)) {
                order.add(f);
            }
        }

        // open a webview over the current fragment containing paypal flow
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

    // Show promote options
    private void promoteAd(Ad ad) {
        // GA Tracking
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                "FeatureAdBegin",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );

        Bundle args = new Bundle();
        args.putParcelable("ad", ad);

        // Hands the ad to the promotion screen through its arguments.
        BaseFragment fragment = new PromoteCreateOrderFragment();
        fragment.setArguments(args);

        pushToStack(fragment);
    }

    // Edit ad
    private void editAd(Ad ad) {
        // The flag is set before the request so the load menu items hide; the blocking bar stays
        // until the edit flow is ready or an error clears it.
        editingAd = true;
        showBlockingProgressBar();
        // GA Tracking
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                "EditAdBegin",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );

        ReadUserAdRequest request = new ReadUserAdRequest(ad);
        request.setTag(getNetworkTag())
                .sendMessage();
    }

    //Handle getUserAdDetail Edit Ad call response
    private void onMessageSuccess(ReadUserAdRequest api) {
        Ad ad = api.getResult();
        // if details are loaded, then get the metadata
        if (ad.getDetailsLoaded()) {
            // Cached category metadata lets the edit flow start at once; without it, the
            // attributes are fetched from the server first.
            final CategoryMetadata metadata = new PostAdAttributeDBWorker().getMetadata(ad.getCategoryId());
            if(metadata != null) {
                hideBlockingProgressBar();
                ad.setAttributeDataList(metadata.attributesList);
                startEditAdPostFlow(ad, metadata);
            } else {
                //if metadata of this category is not there ... we need to make a call for metadata
                GetCategoryAttributesPostRequest attrRequest = new GetCategoryAttributesPostRequest(ad);
                attrRequest.setTag(getNetworkTag()).sendMessage();
            }
        }
    }

    private void onMessageSuccess(GetCategoryAttributesPostRequest api) {
        Ad ad;
        CategoryMetadata metadata;
        // 304: metadata not modified, use the cached copy
        if (api.httpStatus == 304) {
            ad = api.getAd();
            metadata = new PostAdAttributeDBWorker().getMetadata(api.getCategoryId());
            ad.setAttributeDataList(metadata.attributesList);
        } else {
            ad = api.getAd();
            metadata = api.getResult();
            ArrayList<AttributeData> attributeData = api.getResult().attributesList;
            ad.setAttributeDataList(attributeData);

            String etag = api.getEtag();
            // A new etag and its metadata are stored, keyed by URL string and by category id.
            if (etag != null && metadata != null) {
                new CacheDBWorker().updateValue(api.getURLString(), etag);
                new PostAdAttributeDBWorker().insertMetadata(api.getAd().getCategoryId(), metadata, etag);
            }
        }
        hideBlockingProgressBar();
        startEditAdPostFlow(ad, metadata);
    }

    /**
     * Needs a non-null host. It writes the ad into the post-ad preferences and host data, opens
     * the preview screen and ends the editing state.
     */
    private void startEditAdPostFlow(Ad ad, CategoryMetadata metadata) {
        PostAdHelpers.setPostAdPrefs(mContext, host.getPostData(), ad, host.getPrefsPrefix());
        PostAdHelpers.setAdDataInHost(host, ad, metadata);
        //Launch Preview Fragment
        BaseFragment fragment = new PostAdPreviewFragment();
        pushToStack(fragment);
        editingAd = false;
    }

    // Activate or deactivate ad
    private void changeAdState(Ad ad) {
        // Flips the current state: an inactive ad is activated, an active one is deactivated.
        boolean makeActive = false;

        if (ad.isActive() == false) {
            makeActive = true;
        }

        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                makeActive ? "ActivateAdAttempt" : "DeactivateAdAttempt",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );

        showBlockingProgressBar();

        UpdateUserAdStatusRequest req = new UpdateUserAdStatusRequest(ad, makeActive);
        req.setTag(getNetworkTag())
                .setCallbackObject(ad)
                .sendMessage();
    }

    //Handle changeAdState Activate or Deactivate call response
    private void onMessageSuccess(UpdateUserAdStatusRequest api) {
        Ad ad = api.getAd();
        hideBlockingProgressBar();

        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                api.isActive() ? "ActivateAdSuccess" : "DeactivateAdSuccess",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );

        // just change the Ad status - don't mark the entire Ad list dirty
        api.getAd().setStatus(api.isActive() ? Ad.AdStatus.ACTIVE : Ad.AdStatus.PAUSED);
        adListAdapter.notifyDataSetChanged();
    }

    // Delete Ad
    private void deleteAd(Ad ad) {
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                "DeleteAdBegin",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );
        // The ad travels in the dialog bundle, so the "confirmUserAdDelete" answer in onClick can
        // act on it.
        Bundle callbackObject = new Bundle();
        callbackObject.putParcelable("ad", ad);

        final String dialogName = "confirmUserAdDelete";

        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName,
                                                                                     getString(R.string.deleteAdTitle),
                                                                                     getString(R.string.deleteAdMessage),
                                                                                     getString(R.string.OK),
                                                                                     this.getClass(),
                                                                                     getString(R.string.Cancel),
                                                                                     this.getClass(),
                                                                                     callbackObject);
        dialog.hideAndShow(this.getActivity(), getFragmentManager(), dialogName);
    }

    //	FUNCTIONS FOR HANDLING deleteAd RESPONSE

    private void onMessageSuccess(DeleteUserAdRequest api) {
        Ad ad = api.getAd();
        googleAnalyticsTrackEvent(
                "MyAdsMain",
                new GaAdCustomDimensions(ad),
                "MyAdsMain",
                "DeleteAdSuccess",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad)
        );
        hideBlockingProgressBar();

        // Empties the list and zeroes the counts so the deleted ad disappears before the reload.
        adList.clear();
        totalAds = 0;
        adListAdapter.notifyDataSetChanged();
        displayTotalAds();

        // reset user ad count until the list is reloaded
        UserManager.getInstance().getUserProfile().setUserAdCount(totalAds);
        UserManager.getInstance().commitUserProfile();

        //update my ads count
        refreshMyAdsTab(true, totalAds);

        // need to refresh.
        currentPageNumber = 0;
        // Paging restarts from page 0 with a visible progress bar; doneLoading is reset so further
        // pages can load.
        doneLoading = false;
        loadData(true);
    }

    @Override
    public void onInflateView(String dialogName, View view, Bundle callbackObject) {
        // Only the logout dialog has a checkbox; a layout without it is skipped.
        if ("confirmLogout".equals(dialogName)) {
            final String checkboxText = callbackObject.getString("checkboxText");
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            if (checkBox != null) {
                checkBox.setText(checkboxText);
                checkBox.setOnCheckedChangeListener(this);
            }
        }
    }
}
