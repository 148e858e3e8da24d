/*
 * Hosts one top-level host fragment at a time in a single container, and routes back presses into
 * that host's own child back stack first. The activity lifecycle forwards to analytics, the
 * standard tracking library and the DCS helper. The DCS helper is started in onResume and stopped
 * in onPause. Login state, list dirty flags and the last host's tag go into the instance-state
 * bundle; lastAdded is not saved, so every path that needs it re-finds it by lastAddedTag. A
 * locale change, a country change or some debug changes end the activity with the
 * RESTART_LOCALE_CHANGE result.
 */
package com.ebay.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ebay.android.frlib.dcs.DCSManager;
import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.ContactPosterFragment;
import com.ebay.app.fragments.PayPalWebViewFragment;
import com.ebay.app.fragments.PromoteCreateOrderFragment;
import com.ebay.app.fragments.PromoteFragment;
import com.ebay.app.fragments.dialogs.CountryFilterDialog;
import com.ebay.app.fragments.dialogs.DebugDialogFragment;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.fragments.hosts.PostAdHostFragment;
import com.ebay.app.fragments.postad.PostAdPreviewFragment;
import com.ebay.app.fragments.postad.PostAdSuperFragment;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.util.dcs.DcsHelper;

import java.util.Locale;

public class HostActivity extends BaseActivity implements BaseFragment.ProgressBarInterface, AppMetaActivityInterface, DebugDialogFragment.DebugDialogListener, CountryFilterDialog.CountrySelectionListener, DcsHelper.DcsClientInterface {

    /**
     * The host fragment currently attached. It is null after recreation until onBackPressed,
     * switchToFragment or lastAddedHost finds it again by lastAddedTag.
     */
    protected Fragment lastAdded;
    // For exit on second press of the back button within a time span
    long lastBackPressTime;

    // Arguments used for retaining different tabs' saved state.
    protected boolean userLoggedIn;

    /**
     * These three feature switches are copied from AppConfig in onCreate; only showManagedAds is
     * read in this class, where it decides the forced logout.
     */
    protected boolean showManagedAds = false;
    protected boolean showSavedSearches = false;
    protected boolean showRecentSearches = false;

    /**
     * These start true, so they report dirty until a setter clears them, and they survive
     * recreation through the bundle.
     */
    protected boolean watchListDirty = true;
    protected boolean userAdListDirty = true;
    /**
     * This is saved and restored under the key "userAdListClosed", not under its own name, so both
     * places must change together.
     */
    protected boolean logoutPending = false;
    protected boolean skipWatchListUpdate = false;
    protected boolean savedSearchListDirty = false;
    /**
     * The class name of the current host fragment, which is also its fragment tag. It is the only
     * part of the current host that is restored after recreation.
     */
    protected String lastAddedTag = null;

    /**
     * Assigned in onResume and used by onPause and onDcsUpdate, so those calls depend on onResume
     * having run first.
     */
    private DcsHelper dcsHelper;
    /**
     * The locale when the instance was first created; on recreation the bundle value replaces it,
     * so later checks compare against the original locale.
     */
    private String currentLocale = Locale.getDefault().toString();
    /**
     * Counts onDcsUpdate calls over the whole life of the instance; it is never reset.
     */
    int updateCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleAnalyticsWrapper.getInstance(this).activityCreated();

        showManagedAds = AppConfig.getInstance().SUPPORTS_USER_MANAGED_ADS;
        showSavedSearches = AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES;
        showRecentSearches = AppConfig.getInstance().SUPPORTS_RECENT_SEARCHES;

        // A null bundle means a fresh start, so login state comes from UserManager; otherwise
        // every flag is read back from the bundle.
        if (savedInstanceState == null) {
            userLoggedIn = UserManager.getInstance().isLoggedIn();
            // Log out users who did not ask to be remembered
            if (showManagedAds && !UserManager.getInstance().getRememberMe()) {
                UserManager.getInstance().logoutUser();
                // Keeps the local flag in line with the logout just done.
                userLoggedIn = false;
            }
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            userLoggedIn = savedInstanceState.getBoolean("userLoggedIn");
            watchListDirty = savedInstanceState.getBoolean("watchListDirty");
            userAdListDirty = savedInstanceState.getBoolean("userAdListDirty");
            logoutPending = savedInstanceState.getBoolean("userAdListClosed");
            savedSearchListDirty = savedInstanceState.getBoolean("savedSearchListDirty");
            lastAddedTag = savedInstanceState.getString("lastAddedTag");
            currentLocale = savedInstanceState.getString("currentLocale");
            // If the device locale changed while the activity was gone, it finishes at once with
            // RESTART_LOCALE_CHANGE instead of building UI in the wrong language.
            String newLocale = getResources().getConfiguration().locale.toString();
            if (!currentLocale.equals(newLocale)) {
                Log.w(this.getClass().getSimpleName(), "onCreate: new locale detected: " + newLocale);
                setResult(Constants.RESTART_LOCALE_CHANGE);
                finish();
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GoogleAnalyticsWrapper.getInstance(this).activityPaused();
        String screenName = GoogleAnalyticsWrapper.getInstance(this).getRecentPageViewName();

        // Pausing before the EULA is accepted is logged as a "LegalCancel" event, with the last
        // page view name as both category and action.
        if (!AppHelper.isEulaAgreed()) {
            googleAnalyticsTrackEvent(screenName, screenName, "LegalCancel");
        }
        AppHelper.getInstance().getFrontierLib().getStandardTracking().onPause();
        // Pairs with startDcsWithAutoRefresh in onResume, so DCS auto-refresh only runs while the
        // activity is in the foreground.
        dcsHelper.stopDCS();
    }

    @Override
    protected void onStop() {
        super.onStop();
        String screenName = GoogleAnalyticsWrapper.getInstance(this).getRecentPageViewName();
        GoogleAnalyticsWrapper.getInstance(this).activityStopped(screenName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GoogleAnalyticsWrapper.getInstance(this).activityResumed();
        // The helper comes from a static getter and gets its callbacks pointed at this activity
        // again on every resume.
        dcsHelper = DcsHelper.GetDcsHelperInstance().setClientInterface(this);
        dcsHelper.startDcsWithAutoRefresh();
        AppHelper.getInstance().getFrontierLib().getStandardTracking().onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("userLoggedIn", userLoggedIn);
        savedInstanceState.putBoolean("watchListDirty", watchListDirty);
        savedInstanceState.putBoolean("userAdListDirty", userAdListDirty);
        savedInstanceState.putBoolean("userAdListClosed", logoutPending);
        savedInstanceState.putBoolean("savedSearchListDirty", savedSearchListDirty);
        savedInstanceState.putString("lastAddedTag", lastAddedTag);
        savedInstanceState.putString("currentLocale", currentLocale);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // currentLocale is never updated here, so any later configuration whose locale differs
        // from the starting one finishes the activity with RESTART_LOCALE_CHANGE.
        String newLocale = newConfig.locale.toString();
        super.onConfigurationChanged(newConfig);
        if (!currentLocale.equals(newLocale)) {
            Log.w(this.getClass().getSimpleName(), "onConfigurationChanged: new locale detected: " + newConfig.locale);
            setResult(Constants.RESTART_LOCALE_CHANGE);
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GoogleAnalyticsWrapper.getInstance(this).activityDestroyed();
    }

    /**
     * The default -1 is not a view id. replaceStack passes this value to add for fresh hosts, so a
     * subclass that shows hosts overrides it.
     */
    protected int getFragmentContainer() {
        return -1;
    }

    public void onBackPressed() {
        // Back presses are ignored while Utils reports that a progress bar is active.
        if (!Utils.isProgressBarActive()) {
            if (lastAddedTag != null && lastAdded == null) {
                lastAdded = getSupportFragmentManager().findFragmentByTag(lastAddedTag);
            }

            //For skip Initial TermAndCondition screen on Back press.
            if (lastAdded != null && lastAdded.getClass().getName().contains("InitialTermsAndConditionsHostFragment")) {
                // Leaving the initial terms screen goes to browse instead of popping anything. The
                // cast requires this activity to be a DrawerActivity at runtime.
                switchToFragment(BrowseHostFragment.class, true);
                ((DrawerActivity)this).initUi();
            } else if (lastAdded != null && lastAdded.getChildFragmentManager().getBackStackEntryCount() > 0) {
                // The host's own child stack is popped before the activity's stack.
                popBackStackPlus(lastAdded);
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                super.onBackPressed();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // When this preference reads true, leaving from the root takes two presses. If it
                // was never set, the value comes from CONFIRM_BACK_BUTTON_EXIT_BY_DEFAULT.
                boolean BackPressIsSet = prefs.getBoolean("DontConfirmExitOnBack", AppConfig.getInstance().CONFIRM_BACK_BUTTON_EXIT_BY_DEFAULT);

                if (BackPressIsSet) {
                    long currentTime = System.currentTimeMillis();
                    // The window is parsed from a config string on each press. For a window of
                    // 2000 ms, the first press shows the toast and records the time. A second
                    // press 1500 ms later exits; one 2500 ms later shows the toast again and
                    // restarts the window. A non-numeric value throws NumberFormatException.
                    if (currentTime - lastBackPressTime > Long.parseLong(AppConfig.getInstance().CONFIRM_BACK_BUTTON_TOAST_DURATION)) {
                        Toast.makeText(getBaseContext(), getString(R.string.ConfirmExitToast), Toast.LENGTH_LONG).show();
                        lastBackPressTime = currentTime;
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Looks only at the top entry of the host's child stack. Entry names are fragment class names,
     * which double as tags. Some screens send their cancel analytics before the pop.
     */
    protected void popBackStackPlus(Fragment hostFrag) {
        FragmentManager cfm = hostFrag.getChildFragmentManager();
        int stackIndex = cfm.getBackStackEntryCount() - 1;
        if (stackIndex >= 0) {
            FragmentManager.BackStackEntry bse = cfm.getBackStackEntryAt(stackIndex);
            if (bse != null) {
                // Entries must be named, because getName() is compared directly.
                if (bse.getName().equals(PromoteCreateOrderFragment.class.getName())) {
                    PromoteCreateOrderFragment pcof = (PromoteCreateOrderFragment) hostFrag.getChildFragmentManager().findFragmentByTag(bse.getName());
                    pcof.sendCancelAnalytics();
                } else if (bse.getName().equals(PostAdPreviewFragment.class.getName())) {
                    PostAdPreviewFragment papf = (PostAdPreviewFragment) hostFrag.getChildFragmentManager().findFragmentByTag(bse.getName());
                    papf.sendPostAdPreviewCancelAnalytics();
                } else if (bse.getName().equals(ContactPosterFragment.class.getName())) {
                    ContactPosterFragment cpf = (ContactPosterFragment) hostFrag.getChildFragmentManager().findFragmentByTag(bse.getName());
                    cpf.conditionallySendR2SEmailCancelEvent();
                } else if (bse.getName().equals(PayPalWebViewFragment.class.getName())) {
                	PayPalWebViewFragment hpf = (PayPalWebViewFragment) hostFrag.getChildFragmentManager().findFragmentByTag(bse.getName());
                	// The PayPal screen handles back itself: it returns before popBackStack, so
                	// this press pops nothing here.
                	hpf.cancelPayment();
                	return;
                }
            }

            // Otherwise pop back stack
            cfm.popBackStack();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug menu is always inflated; its items are hidden afterwards rather than left
        // uninflated.
        getMenuInflater().inflate(R.menu.debug_menu, menu);

        // In debug mode both items stay visible, except change country when multi-country is not
        // supported. Outside debug mode both are hidden.
        if (AppHelper.getInstance().getDebugFlag()) {
            // In debug mode

            // Check if we should show the change country menu
            if (!AppConfig.getInstance().SUPPORTS_MULTI_COUNTRY) {
                menu.findItem(R.id.change_country).setVisible(false);
            }

        } else {
            // Not in debug mode

            // Hide change country and debug mode menu
            menu.findItem(R.id.change_country).setVisible(false);
            menu.findItem(R.id.debug).setVisible(false);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled;
        if (item.getItemId() == R.id.debug) {
            DebugDialogFragment dialog = DebugDialogFragment.newInstance(this);
            // The dialog is passed this activity as its listener, so closing it calls
            // onDebugDialogFinished.
            dialog.show(getActivity(), getSupportFragmentManager(), "tag");

            isHandled = true;
        } else if (item.getItemId() == R.id.change_country) {
            changeCountry();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Reuses a host already in the manager under its class-name tag, or makes a new one with the
     * no-argument constructor. If construction fails, it returns null without switching.
     */
    public HostFragment switchToFragment(Class<?> cls, boolean restartIfSameFragment) {

        // If the last added frag tag exists & the last added frag hasn't been initialized, init it
        if (lastAddedTag != null && lastAdded == null) {
            lastAdded = getSupportFragmentManager().findFragmentByTag(lastAddedTag);
        }

        boolean fresh = false;
        HostFragment hostFragment = (HostFragment) getSupportFragmentManager().findFragmentByTag(cls.getName());

        if (hostFragment == null) {
            fresh = true;
            try {
                hostFragment = (HostFragment) cls.newInstance();
            } catch (InstantiationException e) {
                Log.e(this.getClass().getSimpleName(), "Could not instantiate fragment", e);
                return hostFragment;
            } catch (IllegalAccessException e) {
                Log.e(this.getClass().getSimpleName(), "Could not instantiate fragment (illegal access)", e);
                return hostFragment;
            }

        }

        // When restartIfSameFragment is false, a host must already have been added, because
        // lastAdded.getClass() is read directly.
        if (restartIfSameFragment || !lastAdded.getClass().equals(cls)) {
            replaceStack(hostFragment, fresh);
        }

        // The host activity is set even when no replace happened, so a returned host always has
        // it.
        hostFragment.setHostActivity(this);
        return hostFragment;
    }

    /**
     * Makes newFragment the only attached host. A null fragment is ignored.
     */
    public void replaceStack(Fragment newFragment, boolean freshAdd) {
        if (newFragment == null) {
            return;
        }

        // Reselecting the same host with entries on its child stack only unwinds that stack, then
        // returns. With an empty child stack it falls through, detaching and re-attaching itself.
        if (newFragment == lastAdded) {
            FragmentManager childFragManager = lastAdded.getChildFragmentManager();

            int fragCount = childFragManager.getBackStackEntryCount();

            if (fragCount > 0) {
                // The host is reselected while it already has fragments on its back stack
                FragmentManager.BackStackEntry bse = childFragManager.getBackStackEntryAt(fragCount - 1);
                // The top entry's name is used as the tag to find its fragment.
                BaseFragment fragment = (BaseFragment) childFragManager.findFragmentByTag(bse.getName());

                // Unless the top sub fragment asks to keep its back stack, pop back to the host's root
                if (!fragment.ignoreClearStackOnReselect()) {
                    FragmentManager.BackStackEntry home = childFragManager.getBackStackEntryAt(0);
                    // Popping by the id of entry 0, inclusive, removes every entry. For example,
                    // three entries are all popped, leaving the host's initial content.
                    childFragManager.popBackStack(home.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                return;
            }
        }

        // Clean-up Globals
        cleanupBeforeSwitching();

        // Clear the back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Clear the old fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // This runs after the activity back stack is cleared with popBackStack(null, inclusive),
        // which pops every entry. It then detaches the old host and adds or attaches the new one
        // in a single commit.
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        if (lastAdded != null) {
            ft.detach(lastAdded);
        }

        // Add the new fragment
        if (freshAdd) {
            // Fresh hosts are tagged with their class name, which is how switchToFragment and the
            // lazy lookups find them later.
            ft.add(getFragmentContainer(), newFragment, newFragment.getClass().getName());
        } else {
            // A reused host was only detached earlier, so attaching it brings back its existing
            // view state.
            ft.attach(newFragment);
        }
        // commit() runs later, but lastAdded is updated right away, so callers see the new host
        // before the transaction is done.
        ft.commit();

        lastAdded = newFragment;
        // Only the tag is kept for restoring after recreation.
        lastAddedTag = newFragment.getClass().getName();

        if (lastAdded instanceof HostFragment) {
            ((HostFragment) lastAdded).setHostActivity(this);
        }
    }

    /**
     * Tasks that must be completed by the current fragment before the main
     * activity switches fragment.
     */
    private void cleanupBeforeSwitching() {
        // lastAdded is re-found first so the checks below see the host that is being left. The
        // cast requires the displayed fragment to be a PostAdSuperFragment.
        lastAdded = lastAddedHost();

        // If we are leaving the post ad host (and its displayed fragment is neither the promote
        // nor the PayPal screen), clear the recent post flow page view name in PostAdSuperFragment
        if (lastAdded instanceof PostAdHostFragment &&
                !(currentDisplayFragment(lastAdded) instanceof PromoteFragment)
                && !(currentDisplayFragment(lastAdded) instanceof PayPalWebViewFragment)) {

            ((PostAdSuperFragment) currentDisplayFragment(lastAdded)).clearRecentPostFlowPageViewName();
        }
    }

    /**
     * Find the fragment that represents the host of the currently selected
     * menu item (or null if none.) This does not return the last added fragment
     * but the HostFragment that represents the current menu state.
     *
     * @return HostFragment representing host of currently selected menu item,
     * or null.
     */
    public Fragment lastAddedHost() {

        // If the last added tag exists and the last added has not yet been set, set it
        if (lastAddedTag != null && lastAdded == null) {
            // Same lazy lookup as in onBackPressed and switchToFragment.
            lastAdded = getSupportFragmentManager().findFragmentByTag(lastAddedTag);
        }

        // Return
        return lastAdded;
    }

    /**
     * Pass in the HostFragment for a particular menu item, and this will return the
     * fragment that is currently being displayed within that. This is important
     * since for a particular menu item user might be in a start screen, or drilling
     * down to ad view.
     *
     * @param lastAddedHost
     * @return Fragment of the item being displayed within lastAddedHost.
     */
    public Fragment currentDisplayFragment(Fragment lastAddedHost) {
        // The argument only gates the null check; the lookup itself reads lastAdded, so the result
        // is for the current host.
        Fragment f = null;

        if (lastAddedHost != null) {
            if (lastAdded.getChildFragmentManager().getBackStackEntryCount() > 0) {
                FragmentManager cfm = lastAdded.getChildFragmentManager();
                FragmentManager.BackStackEntry bse = cfm.getBackStackEntryAt(cfm.getBackStackEntryCount() - 1);
                // The top child entry's name is used as the tag.
                f = lastAdded.getChildFragmentManager().findFragmentByTag(bse.getName());
            } else {
                // With an empty child stack, the host's initial fragment counts as displayed,
                // which requires lastAdded to be a HostFragment.
                f = ((HostFragment) lastAdded).getInitialFragment();
            }
        }

        return f;
    }

    /**
     * Shows dialog allowing user to change the default country for app.
     */
    private void changeCountry() {
        // Get selected country
        SharedPreferences prefs = getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
        // An unset country becomes "0" before it is passed to the dialog.
        String country = prefs.getString("SelectedAppCountry", "");

        if (country.equals("")) {
            country = "0";    // For Default country
        }

        Log.d(this.getClass().getSimpleName(), "changeCountry: current country " + country);

        // Show dialog for changing country
        CountryFilterDialog dialog = CountryFilterDialog.newInstance(country, true, getClass().getName());
        // The dialog is tagged with its class name; its result arrives in onCountrySelected or
        // onCountrySelectionCancel.
        dialog.show(getActivity(), getSupportFragmentManager(), CountryFilterDialog.class.getName());
    }

    // AppMetaActivityInterface methods - see AppMetaActivityInterface for comments
    public int getTabCount() {return 5;}
    /**
     * These interface methods are no-ops here, and the tab count is fixed at 5.
     */
    public void hideLocationBreadcrumb(){};
    public void showLocationBreadcrumb(){};
    public void makeTabsReflectState(boolean possiblyClearHome){};

    public void gotoLoginTab(boolean clear) {}
    public void gotoTab(Class<?> cls, boolean clear) {}

    /**
     * The dirty and pending flags are only stored here; the no-op refresh and update methods act
     * on nothing.
     */
    public boolean isWatchListDirty() {
        return watchListDirty;
    }

    public void setWatchListDirty(boolean isDirty) {
        watchListDirty = isDirty;
    }

    public boolean skipWatchListUpdate() {
        return skipWatchListUpdate;
    }

    public void skipWatchListUpdate(boolean skipWatchListUpdate) {
        this.skipWatchListUpdate = skipWatchListUpdate;
    }

    public void refreshWatchlistTab(boolean reset, int errorStringResourceId){};

    public boolean isUserAdListDirty() {
        return userAdListDirty;
    }

    public void setUserAdListDirty(boolean isDirty) {
        userAdListDirty = isDirty;
    }

    public boolean isLogoutPending() {
        return logoutPending;
    }

    public void setLogoutPending(boolean isPending) {
        logoutPending = isPending;
    }

    public void refreshMyAdsTab(boolean reset, int errorStringResourceId){};
    public void updateManagedAdTab(boolean isLoggedIn){};

    public boolean isSavedSearchListDirty() {
        return savedSearchListDirty;
    }

    public void setSavedSearchListDirty(boolean isDirty) {
        savedSearchListDirty = isDirty;
    }

    public void refreshSavedSearchTab(boolean reset, int errorStringResourceId){};
    public void updateSavedSearchTab(boolean isLoggedIn){};

    public boolean isDrawerOpen() {return false;}

    public void showProgressBar() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * force is ignored; this always shows the same indeterminate progress bar.
     */
    public void showProgressBar(boolean force) {
        showProgressBar();
    }

    public void hideProgressBar() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * A full-window overlay drawn through Utils, unlike the action-bar spinner above.
     */
    public void showBlockingProgressBar() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Utils.showProgressBarScreen(getWindow(), inflater);
    }

    public void hideBlockingProgressBar() {
        Utils.hideProgressBarScreen(getWindow());
    }

    @Override
    public void onCountrySelectionCancel() {
        // Nothing to do
    }

    @Override
    public void onCountrySelected(String countryId) {
        Log.w(this.getClass().getSimpleName(), "onCountrySelected: " + countryId);
        // The new country takes effect through the same restart result used for locale changes.
        Utils.changeCountry(this, countryId);
        setResult(Constants.RESTART_LOCALE_CHANGE);
        finish();
    }

    @Override
    public void onDebugDialogFinished(boolean serverDirty, boolean gaDirty, boolean dcsDirty) {
        AppHelper.getInstance().showAppSettings();

        // For some changes, we need to restart the whole app
        if (serverDirty || dcsDirty) {
            setResult(Constants.RESTART_LOCALE_CHANGE);
            finish();
        }
    }

    /**
     * Returns this activity for the dialog show calls, which take an Activity.
     */
    public Activity getActivity(){
        return this;
    }

    @Override
    public void exitApp() {
        finish();
    }

    @Override
    public void continueUi() {
    }
    
	/*------ DcsClientInterface --------*/
    @Override
    public void onDcsUpdate(DCSManager manager) {
        // DCS library calls this on subscription, only continue processing
        // data if it's from a refresh
        if (++updateCount > 1) {
            // Since the counter is never reset, only the first update in the activity's life is
            // skipped, even across several resumes. For example, call 1 is dropped, and calls 2
            // and 3 are processed.
            dcsHelper.processDcsData(manager);
        }
    }

    /**
     * DCS errors are dropped without any handling.
     */
    @Override
    public void onDcsError(DCSManager manager, VolleyError error) {
    }
}
