/*
 * Shows the user's watchlisted ads, either fetched from the server in one paged
 * GetUserWatchlistRequest (server watchlists supported and user logged in) or rebuilt from ad ids
 * stored in a local database, with one ReadAdRequest sent per id. refreshAdCount is the shared
 * counter of outstanding per-ad reads or server deletions: each result decrements it, and
 * doneLoading runs when it reaches zero. The top button toggles edit mode, in which ads are
 * deleted locally or with a server request, and a server delete-all removes ads one request at a
 * time from the last ad backward. Outside edit mode a sponsored ad footer sits below the list,
 * with a zero-height placeholder until the ad loads.
 */
package com.ebay.app.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.ebay.app.R;
import com.ebay.app.adapters.AdListAdapter;
import com.ebay.app.adapters.WatchListAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.DfpConfig;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.WatchListDBWorker;
import com.ebay.app.externalads.DfpAd;
import com.ebay.app.externalads.DfpParamData;
import com.ebay.app.externalads.SponsoredAd;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.DeleteUserWatchlistAdRequest;
import com.ebay.app.networking.api.GetUserWatchlistRequest;
import com.ebay.app.networking.api.ReadAdRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;

/**
 * AdListFragment shown in the Watchlist
 */
public class WatchAdListFragment extends AdListFragment implements
        WatchListAdapter.WatchListDeleteListener, LoginHostFragment.LoginStateListener,
        SponsoredAd.EventCallback {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String REFRESH_AD_COUNT_KEY = "refreshAdCount";
    private static final String EDIT_MODE_KEY = "editMode";
    private static final String IS_LOCKED_KEY = "isLocked";

    private boolean editMode = false;
    /**
     * Outstanding ReadAdRequests during a parallel refresh, or ads still to delete during a server
     * delete-all; zero means no batch is running, which onSuccess uses to tell a single delete
     * from a delete-all step.
     */
    private int refreshAdCount = 0;
    /**
     * Set when any read in the current batch failed, so only the first failure is reported and
     * "load new results" stays visible during the batch.
     */
    private boolean parallelError;
    /**
     * Set by deleteAd and checked when leaving edit mode to decide whether the edit counts as
     * cancelled.
     */
    private boolean removedOne;
    /**
     * Snapshot of totalAds taken when edit mode starts, compared when it ends.
     */
    private int preEditTotalAds;
    /**
     * Restored adapter lock state, applied to the adapter in onResume.
     */
    private boolean isLocked = false;

    /**
     * Created lazily in addSponsoredFooter and dropped by clearSponsoredAdData or showNoAdsView so
     * the next add builds a fresh ad.
     */
    private SponsoredAd sponsoredAdFooter = null;
    private View emptyFooterView = null;

    /**
     * Database worker created in onCreate and closed in onDestroy; parallelRefresh also closes it
     * after reading ids, and the per-ad error path replaces it.
     */
    private WatchListDBWorker worker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        worker = new WatchListDBWorker();

        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(EDIT_MODE_KEY, editMode);
            isLocked = savedInstanceState.getBoolean(IS_LOCKED_KEY, false);
            refreshAdCount = savedInstanceState.getInt(REFRESH_AD_COUNT_KEY);
        }
        // Registers for onLoginStateChange; onDestroy removes the registration.
        LoginHostFragment.addLoginStateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-adds the sponsored footer when the list has rows, has no footer attached and no
        // requests are pending, for example after returning to the screen with a loaded list.
        if (adListView.getCount() > 0 && adListView.getFooterViewsCount() == 0 && !hasRequests()) {
            addSponsoredFooter(0, adListView.getCount());
        }

        // A dirty watchlist will be reloaded, so edit mode is left first.
        if (isWatchListDirty()) {
            endEditing();
        }

        ((WatchListAdapter) adListAdapter).setLockMode(isLocked);
        // When the inherited blockingProgressState is 0 the blocking progress and disabled top
        // button are restored; otherwise the list stays hidden while requests or a system dialog
        // are pending.
        if (blockingProgressState == 0) {
            showBlockingProgressBar();
            disableTopButton();
        } else if (hasRequests() || showingSystemDialog) {
            hideTheList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (worker != null) {
            worker.close();
        }

        LoginHostFragment.removeLoginStateListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.watch_ad_list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The view-type toggle is hidden because getGridMode always returns false here.
        MenuItem item = menu.findItem(R.id.view_type);
        if (item != null) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.loadmore);
        // Load more is shown only outside edit mode, with no batch running and fewer ads loaded
        // than totalAds; for example 20 of 45 loaded shows it, 45 of 45 hides it.
        item.setVisible(!editMode && item.isVisible() && refreshAdCount == 0 && adList != null && adList.size() < totalAds);

        item = menu.findItem(R.id.loadnewresults);
        // Hidden during a batch unless a read failed, so the user can restart a broken refresh.
        item.setVisible(!editMode && item.isVisible() && (refreshAdCount == 0 || parallelError));

        // Delete-all needs ads to delete and no running batch or progress indicator, since a
        // server delete-all reuses refreshAdCount.
        boolean canDeleteAll = totalAds > 0 && refreshAdCount == 0 && !isProgressBarVisible() && !isBlockingProgressBarVisible();
        menu.findItem(R.id.deleteAll).setVisible(canDeleteAll);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == R.id.deleteAll) {
            showDeleteAllDialog();
            ret = true;
        } else {
            if(item.getItemId() == R.id.loadnewresults) {
                // Drops the footer before a reload; doneLoading adds a new one once the list is
                // filled again.
                clearSponsoredAdData();
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The adapter is fetched before saving; with no adapter the lock state is saved as false.
        WatchListAdapter adapter = (WatchListAdapter) adListAdapter;
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(REFRESH_AD_COUNT_KEY, refreshAdCount);
        savedInstanceState.putBoolean(EDIT_MODE_KEY, editMode);
        savedInstanceState.putBoolean(IS_LOCKED_KEY, adapter != null && adapter.getLockMode());
    }

    @Override
    public final void deleteAd(Ad ad) {
        // Deletes on the server only when server watchlists are supported and the user is logged
        // in; every other combination deletes from the local database.
        removedOne = true;

        googleAnalyticsTrackEvent("WatchList", new GaAdCustomDimensions(ad), "WatchList", "WatchlistRemove",
                GoogleAnalyticsWrapper.makeGAStandardLabelValues(ad));
        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST) {
            if (UserManager.getInstance().isLoggedIn()) {
                serverSideDeleteAd(ad);
            } else {
                deleteAdFromDb(ad);
            }
        } else {
            deleteAdFromDb(ad);
        }
    }

    /**
     * Locks the adapter and blocks the UI until the delete succeeds or its retry fails. The ad
     * rides along as the callback object so onMessageSuccess can read it back, and refreshAdCount
     * stays 0 so onSuccess treats this as a single delete.
     */
    private void serverSideDeleteAd(Ad ad) {
        showBlockingProgressBar();
        disableTopButton();
        ((WatchListAdapter) adListAdapter).setLockMode(true);

        DeleteUserWatchlistAdRequest request = new DeleteUserWatchlistAdRequest(ad.getId());

        request.setCallbackObject(ad);
        request.setTag(getNetworkTag());
        request.sendMessage();
    }

    /**
     * Removes the id from the database, then updates adList, the selection and the tab badge,
     * leaving edit mode once the list is empty.
     */
    private void deleteAdFromDb(Ad ad) {
        worker.removeAd(ad.getId());

        resolveDeletedAd(ad);

        refreshWatchlistTab(true);

        // go back to normal mode if list is empty
        if (adList.size() == 0) {
            editMode = false;
            setupTopButton();
        }

        refreshView();
    }

    /**
     * Keeps the details pane on a nearby ad after a removal. With 5 ads and index 2 selected:
     * deleting index 1 gives 1 < 2, so index becomes 1, the same ad shifted up; deleting index 4
     * while 4 is selected gives size 4 <= 4, so index becomes 3; deleting the selected index 2
     * leaves index 2, now the next ad.
     */
    private void resolveDeletedAd(Ad ad) {
        // Taken before the removal, after which indexOf would no longer find the ad.
        int deletedIndex = adList.indexOf(ad);
        int index = adListAdapter.getSelected();

        adList.remove(ad);

        totalAds = adList.size();

        // Only in the two-pane layout, where a details fragment is showing, and only while ads
        // remain.
        if (detailsFragment != null && adList.size() > 0) {

            // first logic is if I deleted the last ad
            // second logic, if I deleted an ad above
            if (adList.size() <= index || deletedIndex < index) {
                index--;
            }

            //index of -1 means deleted ad was the only item in the list
            if (index != -1) {
                adListAdapter.setSelected(index);
                detailsFragment.updateContents(adList.get(index), true);
            }
        }
    }

    @Override
    protected boolean shouldShowTopButton() {
        return adList.size() > 0;
    }

    @Override
    protected boolean shouldTriggerFullRefresh() {
        // check first if it's supposed to do a full refresh (other logic in isWatchListDirty)
        return isWatchListDirty();
    }

    @Override
    protected int getTopButtonText() {
        return editMode ? R.string.Done : R.string.Edit;
    }

    @Override
    protected boolean getGridMode() {
        return false;
    }

    @Override
    protected int getTopButtonIcon() {
        return 0;
    }

    @Override
    protected int getNoAdsView() {
        // Layout shown instead of the list when the watchlist is empty.
        return R.layout.watchlist_splash;
    }

    @Override
    protected void showNoAdsView() {
        // Besides the empty view, detaches both footers and drops the sponsored ad so a later
        // footer starts fresh.
        super.showNoAdsView();

        if(adListView != null) {
            removeEmptyFooter();
            if(sponsoredAdFooter != null && sponsoredAdFooter.getView() != null) {
                adListView.removeFooterView(sponsoredAdFooter.getView());
            }
        }

        sponsoredAdFooter = null;
    }

    @Override
    public Class<?> getContentRequestClass() {
        return GetUserWatchlistRequest.class;
    }

    @Override
    protected void onClickTopButton() {
        // Entering edit mode hides the footer and records totalAds; leaving re-adds the footer and
        // logs a cancel only when nothing was removed and the count is unchanged.
        editMode = !editMode;
        if (editMode) {
            removeSponsoredFooter();
            preEditTotalAds = totalAds;
            googleAnalyticsTrackEvent("WatchList", "WatchList", "WatchlistEditBegin",
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues());
        } else {
            // The counts are ignored by the override below, which only checks configuration and
            // edit mode.
            addSponsoredFooter(0,0);
            if (!removedOne && totalAds == preEditTotalAds) {
                googleAnalyticsTrackEvent("WatchList", "WatchList", "WatchlistEditCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues());
            }
        }
        removedOne = false; // reset after effective deletion
        ((WatchListAdapter) adListAdapter).setEditMode(editMode);
        // Notifies whichever adapter backs the list: the sponsored wrapper when present, otherwise
        // the plain adapter.
        if (sponsoredAdListAdapter != null) {
            sponsoredAdListAdapter.notifyDataSetChanged();
        } else {
            adListAdapter.notifyDataSetChanged();
        }
        setupTopButton();
        resetOptionsMenu();
    }

    /**
     * Returns true only if edit mode was actually on; unlike onClickTopButton it neither re-adds
     * the footer nor logs analytics.
     */
    public boolean endEditing() {
        boolean didEnd = editMode;

        if (didEnd) {
            editMode = false;
            ((WatchListAdapter) adListAdapter).setEditMode(false);
            setupTopButton();
            refreshView();
        }

        return didEnd;
    }

    @Override
    protected AdListAdapter getAdListAdapter() {
        // The adapter gets this fragment as its delete listener and a two-pane flag based on
        // whether a details fragment exists.
        return new WatchListAdapter(this, getActivity(), adList, detailsFragment != null, editMode, this);
    }

    @Override
    protected Class<?> getDetailsClass() {
        return WatchListDetailsFragment.class;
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
    protected void showErrorDialog(ClassifiedsApi<?> api) {

        // The error code is stored by ordinal so onClick can map it back through
        // ApiErrorCode.values(); the default message is used when the API gives none.
        String dialogName = "networkErrorDialog";
        String message = api.getErrorString();

        if (message == null || message.length() == 0) {
            message = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
        }

        Bundle callbackObject = new Bundle();
        callbackObject.putInt("errorCode", api.getErrorCode().ordinal());
        callbackObject.putBoolean("isReadAdRequest", api instanceof ReadAdRequest);

        if (api.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
            googleAnalyticsTrackEvent("WatchList", "WatchList", "LoginExpiration",
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues());

            // on SessionTimeoutError, show the session timeout dialog only once
            if (!showingSystemDialog) {
                startSessionTimeoutDialog("WatchList", api);
                showingSystemDialog = true;
            }
        } else {
            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(
                    dialogName, getString(R.string.Error),
                    message, getString(R.string.OK), getClass(),
                    callbackObject);
            dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
        }
    }

    private void showDeleteAllDialog() {
        String dialogName = "deleteAllDialog";
        // Confirmation for delete-all; the answer arrives in onClick under "deleteAllDialog".
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(
                dialogName, getString(R.string.DeleteAll),
                getString(R.string.DeleteAllQuestion), getString(R.string.OK),
                getClass(), getString(R.string.Cancel), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // Dialog results are routed by dialog name; unknown names go to the superclass.
        if (dialogName.equals("networkErrorDialog")) {
            int errorCodeIndex = callbackObject.getInt("errorCode", ApiErrorCode.NoError.ordinal());
            boolean isReadAdRequest = callbackObject.getBoolean("isReadAdRequest");

            ApiErrorCode errorCode = ApiErrorCode.values()[errorCodeIndex];
            //  This just handles the single call of get user ads that we see from the watchlist.
            //  For the most part, we get the ads one at a time from the database, so the ReadAdRequest
            //  doesn't generally affect this.
            if(!isReadAdRequest && errorCode == ApiErrorCode.NetworkFailureError) {
                setLogoutPending(true);
                getHelper().getTabHost().setCurrentTab(4);
                makeTabsReflectState(true);
            }
        } else if (dialogName.equals("deleteAllDialog")) {
            // this is done just in case there is any pending delete
            endEditing();
            deleteAll();
        } else if(dialogName.equals("deleteAd")) {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                // adTagInt is read as an adapter position and resolved to the ad at that position.
                int adTagInt = callbackObject.getInt("adTagInt");
                Ad ad = (Ad) adListAdapter.getItem(adTagInt);
                deleteAd(ad);
            }
        } else {
            super.onClick(dialogName, which, callbackObject);
        }
    }

    @Override
    protected void loadData(boolean showProgress, String tag, String currentPage) {
        // Three paths: a server fetch of currentPage while logged in with server watchlists, a
        // local parallel refresh unless the configuration is server-only, or an empty refresh.
        if (showProgress) {
            showProgressBar();
        }

        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST && UserManager.getInstance().isLoggedIn()) {
            // The list stays hidden until onMessageSuccess shows the result.
            hideTheList();
            GetUserWatchlistRequest request = new GetUserWatchlistRequest(currentPage);
            request.setTag(tag);
            request.sendMessage();
        } else if(!AppConfig.getInstance().SERVER_WATCHLIST_ONLY) {
            googleAnalyticsPageView("WatchList");
            parallelRefresh();
        } else {
            //if we are on server only and do not have a user then we will hit this
            refreshView();
        }
    }

    /**
     * Resets error and loading flags, clears adList, then sets refreshAdCount and totalAds to the
     * number of stored ids. Rows are read from last to first, so the newest stored row comes
     * first; each becomes a placeholder Ad holding only its id, added to adList and passed to its
     * own ReadAdRequest. With 3 ids, 3 requests go out and the list finishes when the third
     * result, success or BizError, brings the count to 0.
     */
    private void parallelRefresh() {
        Cursor adCursor = null;
        adCursor = worker.getAdIds();
        parallelError = false;
        doneLoading = false;


        // A null cursor loads nothing; only the worker is closed.
        if (adCursor != null) {

            if (adList != null) {
                adList.clear();
            }

            refreshAdCount = adCursor.getCount();
            totalAds = refreshAdCount;

            // An empty table finishes at once, without requests or hiding the list.
            if(adCursor.getCount() == 0) {
                adCursor.close();
                doneLoading();
                return;
            }

            hideTheList();


            adCursor.moveToLast();
            do {
                String adId = adCursor.getString(adCursor.getColumnIndex("ad_id"));
                Ad ad = new Ad();
                ad.setId(adId);
                adList.add(ad);
                final ReadAdRequest request = new ReadAdRequest(ad);
                request.setTag(getNetworkTag());
                request.sendMessage();
            } while (adCursor.moveToPrevious());

            adCursor.close();
        }

        worker.close();
    }


    private void deleteAll() {
        // The local branch clears the table through a new worker and resets the list, footer,
        // totals and menu in one step.
        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST && UserManager.getInstance().isLoggedIn()) {
            serverSideDeleteAll();
        } else {
            new WatchListDBWorker().clearTable();
            adList.clear();
            clearSponsoredAdData();
            totalAds = 0;
            refreshWatchlistTab(false);
            refreshView();

            resetOptionsMenu();
        }
    }

    /**
     * Deletes ads on the server one request at a time. refreshAdCount starts at the list size, and
     * a nonzero count makes onSuccess route each result to onDeleteAllMessageSuccess; the
     * watchlist stays marked dirty until doneLoading clears it.
     */
    private void serverSideDeleteAll() {
        showBlockingProgressBar();
        disableTopButton();

        ((WatchListAdapter) adListAdapter).setLockMode(true);

        refreshAdCount = adList.size();
        setWatchListDirty(true);

        // ads are deleted one after another, starting with the last one
        Ad ad = adList.get(refreshAdCount - 1);

        DeleteUserWatchlistAdRequest request = new DeleteUserWatchlistAdRequest(ad.getId());

        request.setCallbackObject(ad);
        request.setTag(getNetworkTag());
        request.sendMessage();
    }

    /**
     * Ends any load or batch: clears the dirty flag and progress, re-enables the top button and
     * rebuilds the footer from scratch for a non-empty list.
     */
    private void doneLoading() {
        doneLoading = true;

        setWatchListDirty(false);
        hideProgressBar();
        hideBlockingProgressBar();
        enableTopButton();
        refreshView();
        clearSponsoredAdData();

        if(adList.size() > 0) {
            addSponsoredFooter(0, adList.size());
        }
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        if (api instanceof GetUserWatchlistRequest) {
            onMessageSuccess((GetUserWatchlistRequest) api);
        }

        if (api instanceof ReadAdRequest) {
            onMessageSuccess((ReadAdRequest) api);
        }

        if (api instanceof DeleteUserWatchlistAdRequest) {
            ((WatchListAdapter) adListAdapter).setLockMode(false);
            // A count of 0 means a single delete from deleteAd; anything else is a delete-all
            // step.
            if (refreshAdCount == 0) {
                onMessageSuccess((DeleteUserWatchlistAdRequest) api);

            } else // we are deleting all ads on the server side
            {
                onDeleteAllMessageSuccess((DeleteUserWatchlistAdRequest) api);
            }
        }
    }

    @Override
    public void onError(CommonApiBase<?> api) {

        // Only per-ad reads are handled here; other failures use the superclass handling.
        if (api instanceof ReadAdRequest) {
            onError((ReadAdRequest) api);
        } else {
            super.onError(api);
        }
    }

    public void onMessageSuccess(GetUserWatchlistRequest api) {
        AdList result = api.getResult();
        ArrayList<Ad> response = null;

        // An interrupted fetch only hides progress; the list and totals stay unchanged.
        if (api.isInterrupted()) {
            hideProgressBar();
        } else {
            if (result != null) {
                response = result.getAdList();
                totalAds = result.getTotalAds();
            } else {
                totalAds = 0;
            }

            setWatchListDirty(false);

            // A null result passes a null list with totalAds 0.
            adsIn(response, totalAds, true);
            showTheList();
            // keep user profile watchlist in sync
            if (adList.size() == totalAds) {
                UserManager.getInstance().getUserProfile().clearWatchlist();
            }
            for(Ad ad : adList) {
                int adId = Integer.parseInt(ad.getId());
                UserManager.getInstance().getUserProfile().addAdToWatchlist(adId);
            }
            UserManager.getInstance().commitUserProfile();

            refreshWatchlistTab(false);
        }
    }

    public void onMessageSuccess(ReadAdRequest api) {
        boolean finished = false;

        // Each successful read counts down; the last one shows the list and finishes loading. The
        // menu is refreshed after each result because item visibility depends on the count.
        if(--refreshAdCount == 0) {
            finished = true;
        }

        if (finished) {
            showTheList();
            doneLoading();
        }
        resetOptionsMenu();
    }

    public void onMessageSuccess(DeleteUserWatchlistAdRequest api) {
        // adList is not edited here; the id leaves the profile and loadNewResults rebuilds the
        // list from the server.
        Ad ad = (Ad) api.callbackObject;

        hideBlockingProgressBar();
        enableTopButton();

        if (UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().getUserProfile().removeAdFromWatchlist(ad.getId());
            UserManager.getInstance().commitUserProfile();

            totalAds = adList.size();

            refreshWatchlistTab(true);

            loadNewResults(true, false);
        }
    }

    /**
     * Each step removes the last remaining ad from the profile and the list, then finishes or
     * deletes the new last ad. With 3 ads: index 2 is removed and the count becomes 2, then index
     * 1 (count 1), then index 0 (count 0), then doneLoading. If the user is logged out, the run
     * stops without a further request.
     */
    public void onDeleteAllMessageSuccess(DeleteUserWatchlistAdRequest api) {
        if (UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().getUserProfile().removeAdFromWatchlist(adList.get(refreshAdCount - 1).getId());
            UserManager.getInstance().commitUserProfile();
            // reduce items locally
            adList.remove(refreshAdCount - 1);
            totalAds = adList.size();

            refreshWatchlistTab(true);

            if (--refreshAdCount == 0) {
                doneLoading();
            } else {
                if (sponsoredAdListAdapter != null) {
                    sponsoredAdListAdapter.notifyDataSetChanged();
                } else {
                    adListAdapter.notifyDataSetChanged();
                }
                Ad ad = adList.get(refreshAdCount - 1);

                DeleteUserWatchlistAdRequest request = new DeleteUserWatchlistAdRequest(ad.getId());
                request.setCallbackObject(ad);
                request.setTag(getNetworkTag());
                request.sendMessage();
            }
            resetOptionsMenu();
        }
    }

    private void onError(ReadAdRequest api) {
        // A network failure shows one retry dialog per batch and leaves refreshAdCount unchanged,
        // so the batch does not finish; a successful retry restarts it through parallelRefresh.
        if (api.isInterrupted()) {
            hideProgressBar();
        } else if (api.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            if (!parallelError && !showingSystemDialog) {
                startNetworkRetryDialog(api);
                showingSystemDialog = true;
            }
            parallelError = true;
        } else {
            // An ad that no longer exists on the server is dropped from the watchlist
            if (api.getErrorCode() == ApiErrorCode.BizError) {
                // The ad is matched by id, and its row is removed from the database through a new
                // worker assigned to the field and closed right away; both counters drop by one.
                boolean finished = false;

                String adId = api.getAdId();

                //Remove the Ad from the list based on id and not based on the position
                for (Ad ad : adList) {
                    if (ad.getId().equals(adId)) {
                        adList.remove(ad);
                        break;
                    }
                }
                worker = new WatchListDBWorker();
                worker.removeAd(api.getAdId());
                worker.close();

                refreshWatchlistTab(false);
                totalAds--;
                if(--refreshAdCount == 0) {
                    finished = true;
                }

                if (finished) {
                    setWatchListDirty(false);
                    doneLoading();
                }
            } else {
                // Any other error cancels every request tagged for this fragment, reports only the
                // first failure and zeroes the counter so no later result completes the batch.
                AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());

                if (!parallelError) { // only report the first error
                    super.onError(api);
                }

                parallelError = true;
                refreshAdCount = 0;
            }
            resetOptionsMenu();
        }
    }

    /**
     * Counts the profile's watchlist set when using the server watchlist, otherwise the database
     * rows.
     */
    public static int getWatchlistCount() {
        int count;

        if (AppConfig.getInstance().SUPPORTS_SERVER_WATCHLIST && UserManager.getInstance().isLoggedIn()) {
            count = UserManager.getInstance().getUserProfile().getWatchlist().size();
        } else {
            count = WatchListDBWorker.getWatchlistCount();
        }

        return count;
    }

    @Override
    protected boolean isWatchlist() {
        return true;
    }

    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // on success, just get the data, there aren't any extra state issues to worry about
        if (retryApi instanceof ReadAdRequest) {
            showingSystemDialog = false;
            parallelRefresh();
        } else {
            super.onNetworkRetrySuccess(retryApi, callbackObject);
        }
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // A failed delete retry unlocks the adapter and UI; a failed read retry empties the list.
        if (retryApi instanceof DeleteUserWatchlistAdRequest) {
            ((WatchListAdapter) adListAdapter).setLockMode(false);
            hideBlockingProgressBar();
            enableTopButton();

            // zero out the refresh count, otherwise when we try again we'll think the last refresh is still happening
            refreshAdCount = 0;
        } else if (retryApi instanceof ReadAdRequest) {
            adList.clear();
        }

        resetOptionsMenu();
        super.onNetworkRetryFailure(retryApi, callbackObject);
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        showingSystemDialog = false;
        showProgressBar();
        super.onLoginSuccess(retryApi, callbackObject);
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        // redo now as logged out
        showingSystemDialog = false;
        hideProgressBar();
        hideBlockingProgressBar();
        basicLogoutUser();
        // Reloading while logged out takes the local or server-only path in loadData.
        loadData(true);
    }

    @Override
    public void onLoginStateChange(boolean isLoggedIn) {
        // On logout, pending requests tagged for this fragment are cancelled.
        if (!isLoggedIn) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        }
    }

    @Override
    public void onOpened(SponsoredAd ad) {
        // Do nothing
    }

    @Override
    public void onClosed(SponsoredAd ad) {
        // Do nothing
    }

    /**
     * Detaches both footers when the list exists, then nulls them so the next addSponsoredFooter
     * creates a new ad and placeholder.
     */
    @Override
    protected void clearSponsoredAdData() {
        if(adListView != null) {
            removeSponsoredFooter();
            removeEmptyFooter();
        }

        sponsoredAdFooter = null;
        emptyFooterView = null;
    }

    @Override
    protected void addSponsoredFooter(int topAdCount, int regularAdCount) {

        // Requires the watchlist ads setting, working Play services and a configured ad size, and
        // never runs in edit mode.
        if(AppConfig.getInstance().isSHOW_DFP_WATCHLIST_ADS() && AppHelper.isGooglePlayServicesOk() && DfpConfig.getInstance().DFP_WATCHLIST_AD_SIZE != null && !editMode) {
            if (sponsoredAdFooter == null) {
                // The location worker is needed only while DfpParamData is built, so it is closed
                // right after.
                final LocationDBWorker locWorker = new LocationDBWorker();
                final DfpParamData dfpData = new DfpParamData(SponsoredAd.PlacementType.Watchlist, LocationDBWorker.getCurrentLocationId(), locWorker);
                locWorker.close();
                sponsoredAdFooter = new DfpAd(getActivity(), SponsoredAd.PlacementType.Watchlist, dfpData);
                sponsoredAdFooter.setEventCallback(this);
            }

            // A zero-height row holds the footer slot while the ad loads.
            if(emptyFooterView == null) {
                emptyFooterView = new View(getActivity());
                emptyFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            }

            // A loaded ad goes in directly; otherwise the placeholder is attached and onLoaded
            // swaps it out later.
            if(sponsoredAdFooter.isLoaded()) {
                adListView.addFooterView(sponsoredAdFooter.getView());
            } else {
                // build the ad view now; an empty footer holds its place until it loads
                sponsoredAdFooter.getView();
                adListView.addFooterView(emptyFooterView);
            }
        }
    }

    @Override
    protected void removeSponsoredFooter() {
        // Removes only the ad's view; the placeholder is removed separately by removeEmptyFooter.
        if (sponsoredAdFooter != null) {
            adListView.removeFooterView(sponsoredAdFooter.getView());
        }
    }

    private void removeEmptyFooter() {
        if(emptyFooterView != null) {
            adListView.removeFooterView(emptyFooterView);
        }
    }

    @Override
    public void onLoaded(final SponsoredAd ad) {
        if(adListView != null) {
            removeEmptyFooter();
            removeSponsoredFooter();

            if (ad != null && ad.getView() != null) {
                sponsoredAdFooter = ad;
                adListView.addFooterView(sponsoredAdFooter.getView());
            }
        }
    }

    @Override
    public void onError(final SponsoredAd ad) {
        // Do nothing
    }
}
