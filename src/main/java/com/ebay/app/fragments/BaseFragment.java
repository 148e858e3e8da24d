/*
 * Base fragment that wires each screen to its host activity. onAttach takes the activity as the
 * progress-bar controller and finds a stack host on the activity, parent fragment or grandparent
 * fragment. Stack changes reach that host only while the activity is resumed. Progress-bar and
 * navigation-suppression flags are saved to the instance bundle, restored in onCreate, and
 * reapplied in onResume after onPause has hidden the bars. Tab and list-state calls go to an
 * AppMetaActivityInterface on the activity or its parent, network helpers key requests on the
 * class name, and the login and retry dialogs resend a failed ClassifiedsApi call.
 */
package com.ebay.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.activity.AppMetaActivityInterface;
import com.ebay.app.activity.BaseActivity;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.dialogs.LoginDialogFragment;
import com.ebay.app.fragments.dialogs.NetworkRetryDialogFragment;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaAdCustomDimensions;
import com.ebay.app.util.analytics.GaSearchCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.Locale;

/**
 * Base fragment class.
 */
public class BaseFragment extends Fragment implements LoginDialogFragment.LoginDialogListener,
        NetworkRetryDialogFragment.NetworkRetryDialogListener {

    // interface for host fragment
    public interface HostFragmentInterface {
        /**
         * Puts newFragment on top of the host's stack; BaseFragment.pushToStack reaches this only
         * while its activity is resumed and a host was found.
         */
        void pushToStack(BaseFragment newFragment);

        /**
         * Reached through BaseFragment.replaceStack under the same resumed-activity and
         * non-null-host checks as every other stack call.
         */
        void replaceStack(BaseFragment newFragment);

        void clearStack();

        /**
         * Receives the fragmentClass string passed to BaseFragment.clearStackToFragment,
         * unchanged.
         */
        void clearStackToFragment(String fragmentName);

        void popStack();

        /**
         * Reached through BaseFragment.swapTopStackFragment, which applies the same resumed check
         * before forwarding.
         */
        void swapTopStackFragment(BaseFragment newFragment);
    }

    // interface for those who can be asked to show or hide the progress bar
    public interface ProgressBarInterface {
        void showProgressBar();

        void hideProgressBar();

        void showProgressBar(boolean topPaddingDesired);

        /**
         * The blocking bar is driven separately from the non-blocking one, with its own flag in
         * BaseFragment, so both can be requested at the same time.
         */
        void showBlockingProgressBar();

        void hideBlockingProgressBar();
    }

    // interface for those who manage a title bar
    public interface TitleBarInterface {
        void setTitleBar(View view);
    }

    // attributes
    protected Context mContext;
    /**
     * Set in onAttach when a host is found, or from outside through setHostFragment; while it is
     * null, every stack helper below silently does nothing.
     */
    protected HostFragmentInterface hostFragment;
    /**
     * Assigned in onAttach by an unconditional cast of the activity, so any activity hosting this
     * fragment must implement ProgressBarInterface or attaching throws ClassCastException.
     */
    protected ProgressBarInterface progressBarInterface;
    /**
     * Records the requested state of the non-blocking bar. onPause hides the bar without clearing
     * this flag, which lets onResume show it again and lets the state survive through the saved
     * bundle.
     */
    protected boolean progressBarVisible = false;
    protected boolean blockingProgressBarVisible = false;
    /**
     * Captured from the default locale when the fragment is constructed; a restored bundle
     * replaces it in onCreate with the saved value.
     */
    protected String currentLocale = Locale.getDefault().toString();
    /**
     * When false, onResume leaves the navigation drawer's lock state untouched and the
     * DrawerActivity cast is skipped.
     */
    protected boolean supportsNavigation = true; // default
    /**
     * Set by turnOffNavigation and persisted across state saves; while true, onResume locks the
     * drawer and onPrepareOptionsMenu hides the settings and about items.
     */
    protected boolean suppressNavigation = false; // default

    // get a reference to our activity
    @Override
    public void onAttach(Activity activity) {
        // The host is searched in a fixed order: the activity, then the parent fragment, then the
        // parent's parent. Deeper nesting is not searched, and if nothing matches, hostFragment
        // keeps whatever value it already had.
        super.onAttach(activity);
        mContext = activity;

        // Throws ClassCastException if the activity does not implement ProgressBarInterface,
        // before any host lookup takes place.
        progressBarInterface = (ProgressBarInterface) activity;

        if (activity instanceof HostFragmentInterface) {
            setHostFragment((HostFragmentInterface) activity);
        } else if ((getParentFragment() != null) && (getParentFragment() instanceof HostFragmentInterface)) {
            setHostFragment((HostFragmentInterface) getParentFragment());
        } else if (getParentFragment() != null && getParentFragment().getParentFragment() != null
                && getParentFragment().getParentFragment() instanceof HostFragmentInterface) {
            setHostFragment((HostFragmentInterface)getParentFragment().getParentFragment());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onPrepareOptionsMenu for this fragment, where suppressed
        // navigation hides menu items.
        setHasOptionsMenu(true);

        // Reads the same keys written by onSaveInstanceState. A bundle lacking a key yields false
        // for the booleans and null for the locale string.
        if (savedInstanceState != null) {
            progressBarVisible = savedInstanceState.getBoolean("progressBarVisible");
            blockingProgressBarVisible = savedInstanceState.getBoolean("blockingProgressBarVisible");
            currentLocale = savedInstanceState.getString("currentLocale");
            suppressNavigation = savedInstanceState.getBoolean("suppressNavigation");
        }
    }

    @Override
    public void onPause() {
        // common fragment behaviour
        super.onPause();
        // Hides both bars on the activity but keeps the flags, so the next onResume can restore
        // exactly what this fragment had requested.
        progressBarInterface.hideProgressBar();
        progressBarInterface.hideBlockingProgressBar();
    }

    @Override
    public void onResume() {
        // common fragment behaviour
        super.onResume();

        // Both branches call the activity explicitly, so a bar left showing by another fragment is
        // hidden when this one has its flag off.
        if (progressBarVisible) {
            progressBarInterface.showProgressBar();
        } else {
            progressBarInterface.hideProgressBar();
        }

        if (blockingProgressBarVisible) {
            progressBarInterface.showBlockingProgressBar();
        } else {
            progressBarInterface.hideBlockingProgressBar();
        }

        // When navigation is supported, the activity is cast to DrawerActivity; a host that is not
        // a DrawerActivity would throw ClassCastException here.
        if (supportsNavigation) // if the fragment does not support navigation, ignore
        {
            if (suppressNavigation) {
                ((DrawerActivity)getActivity()).lockNavDrawer();
            } else {
                ((DrawerActivity)getActivity()).unlockNavDrawer();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys must match those read back in onCreate; changing one side alone silently resets
        // that value to its default on restore.
        savedInstanceState.putBoolean("progressBarVisible", progressBarVisible);
        savedInstanceState.putBoolean("blockingProgressBarVisible", blockingProgressBarVisible);
        savedInstanceState.putString("currentLocale", currentLocale);
        savedInstanceState.putBoolean("suppressNavigation", suppressNavigation);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem can return null when the current menu lacks these items, so each one is checked
        // before it is hidden.
        if (suppressNavigation) {
            MenuItem settingsItem = menu.findItem(R.id.settings_activity);
            if (settingsItem != null) {
                settingsItem.setVisible(false);
            }
            MenuItem aboutItem = menu.findItem(R.id.about);
            if (aboutItem != null) {
                aboutItem.setVisible(false);
            }
        }

        // The superclass runs after the items are hidden, so this fragment's hiding is applied
        // first.
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * get an instance of the shared App helper object
     *
     * @return AppHelper instance
     */
    protected AppHelper getHelper() {
        // Returns the process-wide AppHelper singleton rather than a per-fragment object.
        return AppHelper.getInstance();
    }


    /**
     * Returns false when detached (null activity), when the activity is not a BaseActivity (the
     * ClassCastException is swallowed), or on any other throwable, which is logged. Every stack
     * helper uses this as its gate.
     */
    public boolean isActivityResumed() {
        boolean result = false;
        try {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity != null) {
                result = baseActivity.isActivityResumed();
            }
        } catch (ClassCastException cce) {
            // ignore - not a base activity
        } catch (Throwable t) {
            // unexpected error!
            Log.e(this.getClass().getSimpleName(), "isActivityResumed failure", t);
        }
        return result;
    }
    /*
	 * ============================================================ Google
	 * Analytics support
	 * ===================================================================
	 */
    protected void googleAnalyticsPageView(String screenName, GaAdCustomDimensions adDimensions) {
        // The page-view and event overloads fill absent dimensions with null and delegate to the
        // fullest form, so all tracking passes through one call site.
        googleAnalyticsPageView(screenName, adDimensions, null);
    }

    protected void googleAnalyticsPageView(String screenName, GaSearchCustomDimensions searchDimensions) {
        googleAnalyticsPageView(screenName, null, searchDimensions);
    }

    protected void googleAnalyticsPageView(String screenName) {
        googleAnalyticsPageView(screenName, null, null);
    }

    protected void googleAnalyticsPageView(String screenName, GaAdCustomDimensions adDimensions,
                                           GaSearchCustomDimensions searchDimensions) {

        // Gets the wrapper for getActivity(), whereas the event and social trackers below use
        // mContext stored at attach time.
        GoogleAnalyticsWrapper oInst = GoogleAnalyticsWrapper.getInstance(getActivity());
        oInst.pageViewTracker(screenName, adDimensions, searchDimensions);
    }

    /**
     * Delegates with a null label to the six-argument overload, which in turn supplies a value of
     * 0.
     */
    protected void _googleAnalyticsTrackEvent(String screenName, GaAdCustomDimensions adDimensions,
                                              GaSearchCustomDimensions searchDimensions, String category,
                                              String action) {
        googleAnalyticsTrackEvent(screenName, adDimensions, searchDimensions, category, action, null);
    }

    /**
     * The short forms pass null for the screen name and both dimension sets, and 0 for the value.
     */
    protected void googleAnalyticsTrackEvent(String category, String action) {
        googleAnalyticsTrackEvent(null, null, null, category, action, null, 0);
    }

    protected void googleAnalyticsTrackEvent(String screenName, String category, String action) {
        googleAnalyticsTrackEvent(screenName, null, null, category, action, null, 0);
    }

    public void googleAnalyticsTrackEvent(String screenName, String category, String action, String label) {
        googleAnalyticsTrackEvent(screenName, null, null, category, action, label, 0);
    }

    protected void googleAnalyticsTrackEvent(String screenName, GaAdCustomDimensions adDimensions, String category,
                                             String action, String label) {
        googleAnalyticsTrackEvent(screenName, adDimensions, null, category, action, label, 0);
    }

    protected void googleAnalyticsTrackEvent(String screenName, GaSearchCustomDimensions searchDimensions,
                                             String category,
                                             String action, String label) {
        googleAnalyticsTrackEvent(screenName, null, searchDimensions, category, action, label, 0);
    }

    protected void googleAnalyticsTrackEvent(String screenName, GaAdCustomDimensions adDimensions,
                                             GaSearchCustomDimensions searchDimensions, String category,
                                             String action, String label) {
        googleAnalyticsTrackEvent(screenName, adDimensions, searchDimensions, category, action, label, 0);
    }

    /**
     * Every event overload ends here. A null action is replaced with "EVENT", while category,
     * label and dimensions are passed on as given, possibly null.
     */
    protected void googleAnalyticsTrackEvent(String screenName, GaAdCustomDimensions adDimensions,
                                             GaSearchCustomDimensions searchDimensions, String category,
                                             String action, String label, int value) {
        if (action == null) {
            action = "EVENT";
        }

        GoogleAnalyticsWrapper oInst = GoogleAnalyticsWrapper.getInstance(mContext);
        oInst.eventTracker(screenName, adDimensions, searchDimensions, category, action, label, value);
    }

    /**
     * A null network becomes "unknown" and a null action becomes "EVENT"; the url is passed
     * through even when null.
     */
    protected void googleAnalyticsTrackSocial(String network, String action, String url) {
        if (network == null) {
            network = "unknown";
        }

        if (action == null) {
            action = "EVENT";
        }

        GoogleAnalyticsWrapper oInst = GoogleAnalyticsWrapper.getInstance(mContext);
        oInst.socialTracker(network, action, url);
    }

    /*
     * ============================================================ Progress
	 * Bar support
	 * ===================================================================
	 */
    protected boolean isProgressBarVisible() {
        return progressBarVisible;
    }

    /**
     * The flag is set before the activity is asked, so the state that is saved and reapplied on
     * resume matches what was requested.
     */
    protected void showProgressBar() {
        // note that this should only be called to show a non-blocking progress bar
        progressBarVisible = true;
        progressBarInterface.showProgressBar();
    }

    protected void hideProgressBar() {
        progressBarVisible = false;
        progressBarInterface.hideProgressBar();
    }

    protected boolean isBlockingProgressBarVisible() {
        return blockingProgressBarVisible;
    }

    /**
     * Tracked independently of the non-blocking flag. Hiding one bar does not affect the other.
     */
    protected void showBlockingProgressBar() {
        blockingProgressBarVisible = true;
        progressBarInterface.showBlockingProgressBar();
    }

    protected void hideBlockingProgressBar() {
        blockingProgressBarVisible = false;
        progressBarInterface.hideBlockingProgressBar();
    }

    /*
     * ============================================================ Stack
     * support ===================================================================
     */
    public void setHostFragment(HostFragmentInterface hostFragment) {
        // If this is called before attach, onAttach replaces the value whenever it finds a host in
        // the activity or its parents.
        this.hostFragment = hostFragment;
    }

    public HostFragmentInterface getHostFragment() {
        return hostFragment;
    }

    /**
     * While the activity is not resumed, the transaction is refused. An error and a stack dump are
     * logged and the request is dropped, not queued. With no host set, it silently does nothing;
     * the five other stack methods follow the same pattern.
     */
    protected void pushToStack(BaseFragment newFragment) {
        if (!isActivityResumed()) {
            Log.e(this.getClass().getSimpleName(), "pushToStack: preventing fragment transaction");
            Utils.dumpStackTrace(this.getClass().getSimpleName());
        } else if (hostFragment != null) {
            hostFragment.pushToStack(newFragment);
        }
    }

    protected void replaceStack(BaseFragment newFragment) {
        if (!isActivityResumed()) {
            Log.e(this.getClass().getSimpleName(), "replaceStack: preventing fragment transaction");
            Utils.dumpStackTrace(this.getClass().getSimpleName());
        } else if (hostFragment != null) {
            hostFragment.replaceStack(newFragment);
        }
    }

    protected void clearStack() {
        if (!isActivityResumed()) {
            Log.e(this.getClass().getSimpleName(), "clearStack: preventing fragment transaction");
            Utils.dumpStackTrace(this.getClass().getSimpleName());
        } else if (hostFragment != null) {
            hostFragment.clearStack();
        }
    }

    /**
     * The string is forwarded as the name of the fragment that the host should clear down to.
     */
    protected void clearStackToFragment(String fragmentClass) {
        if (!isActivityResumed()) {
            Log.e(this.getClass().getSimpleName(), "clearStackToFragment: preventing fragment transaction");
            Utils.dumpStackTrace(this.getClass().getSimpleName());
        } else if (hostFragment != null) {
            hostFragment.clearStackToFragment(fragmentClass);
        }
    }

    protected void popStack() {
        if (!isActivityResumed()) {
            Log.e(this.getClass().getSimpleName(), "popStack: preventing fragment transaction");
            Utils.dumpStackTrace(this.getClass().getSimpleName());
        } else if (hostFragment != null) {
            hostFragment.popStack();
        }
    }

    protected void swapTopStackFragment(BaseFragment newFragment) {
        if (!isActivityResumed()) {
            Log.e(this.getClass().getSimpleName(), "swapTopStackFragment: preventing fragment transaction");
            Utils.dumpStackTrace(this.getClass().getSimpleName());
        } else if (hostFragment != null) {
            hostFragment.swapTopStackFragment(newFragment);
        }
    }

    /*
     * ============================================================ Main Tab
     * support ===================================================================
     */
    private AppMetaActivityInterface getMetaActivity() {
        // Looks at the activity first, then at the activity's parent (Activity.getParent), and
        // returns null if neither implements the interface or if the fragment is detached. Each
        // forwarding method below calls this twice, once to check and once to use it.
        if (getActivity() != null && getActivity() instanceof AppMetaActivityInterface) {
            return (AppMetaActivityInterface) getActivity();
        } else if (getActivity() != null && getActivity().getParent() != null && getActivity().getParent() instanceof AppMetaActivityInterface) {
            return (AppMetaActivityInterface) getActivity().getParent();
        } else {
            return null;
        }
    }

    /**
     * Like every tab and list-state method below, it logs "no meta activity" and returns its
     * default (0 here, false for the booleans) when no meta activity exists.
     */
    public int getMainTabCount() {
        int tabCount = 0;
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            tabCount = getMetaActivity().getTabCount();
        }
        return tabCount;
    }

    public void showLocationBreadcrumb() {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().showLocationBreadcrumb();
        }
    }

    public void hideLocationBreadcrumb() {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().hideLocationBreadcrumb();
        }
    }

    public void makeTabsReflectState(boolean clearHome) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().makeTabsReflectState(clearHome);
        }
    }

    public void gotoLoginTab(boolean clearStack) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().gotoLoginTab(clearStack);
        }
    }

    public void gotoTab(Class<?> tabClass, boolean clearStack) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().gotoTab(tabClass, clearStack);
        }
    }

    public boolean isWatchListDirty() {
        boolean isDirty = false;
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            isDirty = getMetaActivity().isWatchListDirty();
        }
        return isDirty;
    }

    public void setWatchListDirty(boolean dirty) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().setWatchListDirty(dirty);
        }
    }

    public boolean skipWatchListUpdate() {
        boolean skip = false;
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            skip = getMetaActivity().skipWatchListUpdate();
        }
        return skip;
    }

    public void skipWatchListUpdate(boolean skip) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().skipWatchListUpdate(skip);
        }
    }

    /**
     * The watch-list count is read from WatchAdListFragment only after the meta check passes; the
     * two-argument overload then checks again before forwarding.
     */
    public void refreshWatchlistTab(boolean inLoggedInState) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            refreshWatchlistTab(inLoggedInState, WatchAdListFragment.getWatchlistCount());
        }
    }

    public void refreshWatchlistTab(boolean inLoggedInState, int adCount) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().refreshWatchlistTab(inLoggedInState, adCount);
        }
    }

    public boolean isUserAdListDirty() {
        boolean isDirty = false;
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            isDirty = getMetaActivity().isUserAdListDirty();
        }
        return isDirty;
    }

    public void setUserAdListDirty(boolean dirty) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().setUserAdListDirty(dirty);
        }
    }

    public boolean isLogoutPending() {
        boolean logoutPending = false;
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            logoutPending = getMetaActivity().isLogoutPending();
        }
        return logoutPending;
    }

    public void setLogoutPending(boolean logoutPending) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().setLogoutPending(logoutPending);
        }
    }

    public void refreshMyAdsTab(boolean inLoggedInState, int adCount) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().refreshMyAdsTab(inLoggedInState, adCount);
        }
    }

    public void updateManagedAdTab(boolean isLoggedIn) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().updateManagedAdTab(isLoggedIn);
        }
    }

    public boolean isSavedSearchListDirty() {
        boolean isDirty = false;
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            isDirty = getMetaActivity().isSavedSearchListDirty();
        }
        return isDirty;
    }

    public void setSavedSearchListDirty(boolean dirty) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().setSavedSearchListDirty(dirty);
        }
    }

    public void refreshSavedSearchTab(boolean inLoggedInState) {
        // Unlike the watch-list version, the saved-search count is read from the user profile
        // before any meta-activity check, so that lookup runs even when nothing will receive it.
        refreshSavedSearchTab(inLoggedInState, UserManager.getInstance().getUserProfile().getSavedSearchCount());
    }

    public void refreshSavedSearchTab(boolean inLoggedInState, int searchCount) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().refreshSavedSearchTab(inLoggedInState, searchCount);
        }
    }

    public void updateSavedSearchTab(boolean isLoggedIn) {
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            getMetaActivity().updateSavedSearchTab(isLoggedIn);
        }
    }

    /**
     * Returns false when no meta activity exists, so callers treat a missing host as a closed
     * drawer.
     */
    public boolean isDrawerOpen() {
        boolean open = false;
        if (getMetaActivity() == null) {
            Log.e(this.getClass().getSimpleName(), "no meta activity");
        } else {
            open = getMetaActivity().isDrawerOpen();
        }
        return open;
    }
    /*
	 * ============================================================ Network
	 * support ===================================================================
	 */

    /**
     * Checks if the Fragment has queued or active network requests.
     *
     * @return true if requests exist and returns false if no requests exist.
     */
    protected boolean hasRequests() {
        // Counts every operation under this class's tag. For example, a count of 1 makes
        // hasRequests true and hasOtherRequests false, while a count of 2 makes both true.
        return AppHelper.getInstance()
                .getGeneralNetworkManager()
                .countAllOperationsForTag(getNetworkTag(), null, true) > 0;
    }

    /**
     * Checks if the Fragment has active network requests or held responses.
     * @param ignoreOperations operation classes passed on to the network manager
     * @return true if active or held responses exist, false if not.
     */
    protected boolean hasActiveRequestsOrHeldResponses(Class<?>[] ignoreOperations) {
        // The ignored operation classes are passed unchanged to the network manager, which decides
        // what counts as active or held.
        return AppHelper.getInstance().getGeneralNetworkManager().hasActiveRequestsOrHeldResponses(getNetworkTag(), ignoreOperations, true);
    }

    /**
     * Checks if the Fragment has waiting or held network requests.
     * @param ignoreOperations operation classes passed on to the network manager
     * @return true if waiting or held network requests exist, false otherwise.
     */
    protected boolean hasWaitingOrHeldRequests(Class<?>[] ignoreOperations) {
        return AppHelper.getInstance().getGeneralNetworkManager().hasWaitingOrHeldRequests(getNetworkTag(), ignoreOperations);
    }

    /**
     * Checks if the Fragment has more than one queued or active network request.
     *
     * @return true if more than one request exists and false if not.
     */
    protected boolean hasOtherRequests() {
        return AppHelper.getInstance()
                .getGeneralNetworkManager()
                .countAllOperationsForTag(getNetworkTag(), null, true) > 1;
    }

    /**
     * Pauses requests with the Fragment's network tag. It also removes the given observer from the network manager.
     *
     * @param networkObserver the observer to remove
     */
    protected void pauseNetwork(NetworkCallback networkObserver) {
        // Pauses the tagged operations first, then detaches the observer; resumeNetwork does the
        // reverse, registering the observer before resuming.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(networkObserver);
    }

    /**
     * Resumes network requests for an observer and resumes it's network tag operations while also observing them.
     *
     * @param networkObserver the observer to assign to the operations
     */
    protected void resumeNetwork(NetworkCallback networkObserver) {
        // The observer is added to the tag before resumeNetwork is called, and it is also passed
        // to that call.
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), networkObserver);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, networkObserver);
    }

    protected void cancelAllRequests() {
        // Cancels everything under the class-name tag, including requests started by other live
        // instances of the same class.
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
    }

    protected String getNetworkTag() {
        // The fully qualified class name is the tag, so every instance of one subclass shares it;
        // their counts, pauses and cancels act on one shared pool of requests.
        return this.getClass().getName();
    }

    /*
     * ============================================================ Login
	 * dialog support ===================================================================
	 */
    protected void startSessionTimeoutDialog(String screenName, ClassifiedsApi<?> retryAPi) {
        // Builds a login dialog with the session-timeout text, the API call to retry, this class's
        // name and the screen name, then shows it tagged with the dialog's class name. This class
        // implements the login listener callbacks below.
        LoginDialogFragment loginDialog = LoginDialogFragment.newInstance(getString(R.string.SessionTimeoutMessage),
                false,
                true,
                false,
                retryAPi,
                null,
                getClass().getName(),
                screenName);
        loginDialog.show(getActivity(), getFragmentManager(), LoginDialogFragment.class.getName());
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryAPi, Bundle callbackObject) {
        // The retry API is reset and sent again as it is; a null API only logs an error and
        // nothing is resent.
        if (retryAPi != null) {
            retryAPi.resetMessage().sendMessage();
        } else {
            Log.e(this.getClass().getSimpleName(), "onLoginSuccess: no retry API available");
        }
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        // log the user out and go back to the log in tab
        basicLogoutUser();
        // The user is logged out first, then sent to the login tab with the stack cleared.
        gotoLoginTab(true);
    }

    /*
     * ============================================================ Basic User Logout
     * ===================================================================
     */
    public void basicLogoutUser() {
        // The user is logged out before the tabs are refreshed, so the tabs are redrawn in a
        // logged-out state. Each tab call only logs if no meta activity exists, but logoutUser
        // still runs.
        UserManager.getInstance().logoutUser();
        setLogoutPending(true);
        refreshWatchlistTab(false);
        updateManagedAdTab(false);
        updateSavedSearchTab(false);
    }
    /*
	 * ============================================================ Network
	 * retry dialog support ===================================================================
	 */
    protected void startNetworkRetryDialog(ClassifiedsApi<?> retryAPi, String errorMessage) {
        // The caller's message is used unchanged, and no callback bundle is passed.
        NetworkRetryDialogFragment loginDialog = NetworkRetryDialogFragment.newInstance(errorMessage,
                retryAPi,
                null,
                getClass().getName());
        loginDialog.show(getActivity(), getFragmentManager(), NetworkRetryDialogFragment.class.getName());
    }

    protected void startNetworkRetryDialog(ClassifiedsApi<?> retryAPi) {
        // The default message is CommunicationErrorMessage formatted with brand_name as its first
        // argument.
        NetworkRetryDialogFragment loginDialog = NetworkRetryDialogFragment.newInstance(String.format(getString(R.string
                .CommunicationErrorMessage), getString(R.string.brand_name)), retryAPi, null, getClass().getName());
        loginDialog.show(getActivity(), getFragmentManager(), NetworkRetryDialogFragment.class.getName());
    }

    protected void startNetworkRetryDialog(ClassifiedsApi<?> retryAPi, Bundle callbackObject) {
        // Uses the same default message as the one-argument form, but forwards callbackObject to
        // the dialog.
        NetworkRetryDialogFragment networkDialog = NetworkRetryDialogFragment.newInstance(String.format(getString(R
                .string.CommunicationErrorMessage), getString(R.string.brand_name)), retryAPi, callbackObject, getClass().getName());
        networkDialog.show(getActivity(), getFragmentManager(), NetworkRetryDialogFragment.class.getName());
    }

    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryAPi, Bundle callbackObject) {
        if (retryAPi != null) {
            // Unlike onLoginSuccess, this shows the progress bar, setting its flag as well, before
            // resending the call.
            showProgressBar();
            retryAPi.resetMessage().sendMessage();
        } else {
            Log.e(this.getClass().getSimpleName(), "onNetworkRetrySuccess: no retry API available");
        }
    }

    /**
     * Finishes the whole host activity instead of just this fragment.
     */
    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryAPi, Bundle callbackObject) {
        // finish the activity - we can't do much without networking
        getActivity().finish();
    }

    /*
	 * ============================================================ Misc
	 * helpers
	 * ===================================================================
	 */

    public boolean ignoreClearStackOnReselect() {
        // Returns false by default; subclasses can override it to return true.
        return false;
    }

    /*
     * ============================================================ Default ad
     * list fragment
     * ===================================================================
     */
    protected BaseFragment getAdListFragment() {
        // Returns a new SearchAdListFragment on every call; subclasses can override it to supply
        // another list.
        return new SearchAdListFragment();
    }

    /*
     * ============================================================ A couple of
     * places still need to know what "sequence" number of ad creation is the
     * current sequence
     * ===================================================================
     */
    protected void postAdTitleHack(View view, Class<?> currentActivity, int templateID) {
        // Finds the 1-based position of currentActivity in postAdSeries by reference equality. For
        // example, in a series of 4 whose third entry matches, currentNumber is "3" and
        // totalNumber is "4". If there is no match, currentNumber stays empty.
        String currentNumber = "";
        String totalNumber = String.valueOf(AppConfig.getInstance().postAdSeries.length);
        for (int index = 0; index < AppConfig.getInstance().postAdSeries.length; index++) {
            if (currentActivity == AppConfig.getInstance().postAdSeries[index]) {
                currentNumber = String.valueOf(index + 1);
                break;
            }
        }
        // getText returns styled text, and toString drops any styling before the string is
        // formatted.
        String titleBarText = getText(templateID).toString();

        // hacky here - handle if we use one or two placeholders
        if (titleBarText.contains("%2$")) {
            ((TextView) view.findViewById(R.id.title)).setText(String.format(titleBarText, currentNumber, totalNumber));
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(String.format(titleBarText, totalNumber));
        }
    }

    /*
     * ============================================================ Locks the
     * navigation drawer and hides settings and about menu items
     * ===================================================================
     */
    protected void turnOffNavigation() {
        // Only sets the flag. The drawer is locked at the next onResume, and the menu items are
        // hidden the next time the menu is prepared.
        suppressNavigation = true;
    }

    /*
	 * ============================================================ Special
	 * screen view support
	 * ===================================================================
	 */
    public void executeSearchViewQuery(String initialFilter) {
        // stub method, and that's okay, most derived classes will ignore this
    }
}
