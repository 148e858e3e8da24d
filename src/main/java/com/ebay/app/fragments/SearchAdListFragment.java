package com.ebay.app.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ebay.app.R;
import com.ebay.app.adapters.SponsoredAdAdapter;
import com.ebay.app.adapters.SponsoredAdGridAdapter;
import com.ebay.app.adapters.SponsoredAdListAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.externalads.AdSenseAd;
import com.ebay.app.externalads.DfpAd;
import com.ebay.app.externalads.DfpParamData;
import com.ebay.app.externalads.SponsoredAd;
import com.ebay.app.fragments.dialogs.LoginDialogFragment;
import com.ebay.app.fragments.dialogs.SavedSearchCreationDialog;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.model.AdList;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.model.alerts.Alert;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.ReadAdRequest;
import com.ebay.app.networking.api.SearchRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

public class SearchAdListFragment extends AdListFragment implements SavedSearchCreationDialog.SavedSearchCreationListener {

    private Date creationTime = new Date();

    // Search request data
    private String categoryId;
    private String locationId;
    private String saveSearchUrl;
    private String runSearchUrl;
    private Bundle runSearchArgs;

    // Our workers
    private CategoryDBWorker categoryWorker;
    private LocationDBWorker locationWorker;

    // AdSense data. Set once the first ads load.
    private SearchAdView adSenseView;
    private ViewGroup adStub;
    private FrameLayout adWrapper;
    private boolean adSenseAlreadyLoaded = false;
    /**
     * Static, so it is shared by every instance of this fragment. It is reset to UNDEFINED when an
     * instance is created without saved state. onConfigurationChanged then skips its fallback
     * reset until some instance has passed onStop.
     */
    private static int previousOrientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean allowAdSenseRotation = true;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    // Saved state flags
    private boolean fromInstanceState = false;

    // Helps determine which position of the adList is where a sponsored ad has been inserted
    private TreeSet<Integer> topAdListPositions = new TreeSet<Integer>();
    /**
     * The adapters receive these same set objects. Clearing them empties what the adapters read.
     * onCreate replaces them with restored copies before any adapter is built.
     */
    private TreeSet<Integer> sponsoredAdListPositions = new TreeSet<Integer>();
    /**
     * The sponsored ad objects are not saved. Only positions survive recreation.
     */
    private SparseArray<SponsoredAd> sponsoredAdListAds = new SparseArray<SponsoredAd>();

    // Helps determine which position of the adList is where a sponsored ad has been inserted
    private TreeSet<Integer> topAdGridPositions = new TreeSet<Integer>();
    private TreeSet<Integer> sponsoredAdGridPositions = new TreeSet<Integer>();
    private SparseArray<SponsoredAd> sponsoredAdGridAds = new SparseArray<SponsoredAd>();

    // Whether we've come from the refine screen
    private boolean fromRefine = false;

    // Login dialog tracking
    private LoginDialogFragment loginDialog;

    // Whether the zero search result DFP ad has been added
    private boolean addedZsrpDfpAd = false;

    private DfpAd dfpAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create any workers we need
        categoryWorker = new CategoryDBWorker();
        locationWorker = new LocationDBWorker();

        // Grab the arguments
        if (getArguments() != null) {
            Bundle b = getArguments();

            // Required data for standard searches
            categoryId = b.getString("?categoryId=");
            locationId = b.getString("?locationId=");

            // Required data for saved searches
            runSearchUrl = b.getString("RUN_SEARCH_URL");

            // Whether or not we've come from a refine fragment
            fromRefine = b.getBoolean("from_refine_search", false);

        }

        // Get data from instance state, if present
        if (savedInstanceState != null) {
            // General params
            creationTime = new Date(savedInstanceState.getLong("creationTime"));
            saveSearchUrl = savedInstanceState.getString("saveSearchUrl");

            // Saved searches
            runSearchArgs = savedInstanceState.getBundle("runSearchArgs");

            // Orientation
            orientation = savedInstanceState.getInt("orientation");

            // Various sponsored positions
            int[] positions = savedInstanceState.getIntArray("topAdListPositions");
            // A missing key yields an empty set, not null.
            topAdListPositions = intArrayToTreeSet(positions);
            positions = savedInstanceState.getIntArray("sponsoredAdListPositions");
            sponsoredAdListPositions = intArrayToTreeSet(positions);

            positions = savedInstanceState.getIntArray("topAdGridPositions");
            topAdGridPositions = intArrayToTreeSet(positions);
            positions = savedInstanceState.getIntArray("sponsoredAdGridPositions");
            sponsoredAdGridPositions = intArrayToTreeSet(positions);

            // Track if we have instance state
            fromInstanceState = true;
        } else {
            previousOrientation = Configuration.ORIENTATION_UNDEFINED;
        }

        // Similarly handle the saved search argument case
        if (runSearchUrl != null) {
            // A saved search URL overrides the category and location taken from the arguments.
            runSearchArgs = SearchParameters.getBundleFromSearchParametersUrl(runSearchUrl, null, false);

            // Other fields we frequently reference are in that bundle. Pull them out
            locationId = runSearchArgs.getString("locationId");
            categoryId = runSearchArgs.getString("categoryId");
        }

        // The DFP placement type follows the grid/list mode chosen at creation time.
        if (!isPostersAds()) {
            SponsoredAd.PlacementType pt = gridModeSelected ? SponsoredAd.PlacementType.GridSearchResult : SponsoredAd.PlacementType.ListSearchResult;
            dfpData = new DfpParamData(pt, categoryId, locationId, categoryWorker, locationWorker, getArgs());
            interstitialDfpData = new DfpParamData(SponsoredAd.PlacementType.Interstitial, categoryId, locationId, categoryWorker, locationWorker, getArgs());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (AppConfig.getInstance().isSHOW_DFP_INTERSTITIAL_ADS() && !isTablet()) {
            // Load interstitials unless we're on a tablet
            loadInterstitialPeriodically();
        }
        // Rebuild the AdSense view if the orientation changed
        if (orientation != getResources().getConfiguration().orientation) {
            orientation = getResources().getConfiguration().orientation;
            destroyAdSenseView();
            adSenseAlreadyLoaded = false;
            setupAdSenseView();
        }
        if (sponsoredAdListAdapter != null) {
            sponsoredAdListAdapter.setDfpParamData(dfpData);
        }
        if (sponsoredAdGridAdapter != null) {
            sponsoredAdGridAdapter.setDfpParamData(dfpData);
        }
        conditionallyLoadAdSenseAd();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        allowAdSenseRotation = true;
    }

    @Override
    public void onStop() {
        allowAdSenseRotation = false;
        // Store the orientation at stop time. A configuration change that arrives before onStart
        // can then tell whether landscape/portrait really changed.
        previousOrientation = orientation;
        orientation = getResources().getConfiguration().orientation;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (fromRefine) {
            // Turn off the flag
            fromRefine = false;
        }

        // If we've come from an instance state, we'll need to try again
        // to load the ad.
        if (fromInstanceState) {
            fromInstanceState = false;
            conditionallyLoadAdSenseAd();
        }

        // If we have a dfp ad to show, render it.
        if(dfpAd != null) {
            // First, remove the dfp ad view from its previous parent view
            ((ViewGroup) dfpAd.getView().getParent()).removeView(dfpAd.getView());
            // second, add dfpAd view to the rootView
            ((LinearLayout) rootView.findViewById(R.id.noAdsLayout)).addView(dfpAd.getView());
        } else if(totalAds == 0 && !addedZsrpDfpAd) {
            addZsrpDfpAd();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if((AppConfig.getInstance().isSHOW_DFP_SRP_ADS() || AppConfig.getInstance().isSHOW_ADMOB_ADS()) && AppHelper.isGooglePlayServicesOk()) {
            // When onConfigurationChanged is run, onStart() has sometimes already been
            // called and sometimes not.
            //
            // When onStart() has run (allowAdSenseRotation is set), we run the statements
            // in the first conditional below.
            //
            // In all other cases, we track the previous orientation and only run a reset
            // when it changes.
            if (allowAdSenseRotation) {
                if (detailsFragment != null) {
                    adListView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.dual_pane_width);
                    adGridView.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.dual_pane_width);
                }
                // Reset the view
                resetAdSenseView();
                // Attempt to load the ad
                if(loginDialog == null || !loginDialog.isVisible()) {
                    conditionallyLoadAdSenseAd();
                }
            } else if (previousOrientation != Configuration.ORIENTATION_UNDEFINED) {
                // Check to ensure that this is actually changing from landscape<-->portrait
                if (previousOrientation != newConfig.orientation) {
                    // Reset the view
                    resetAdSenseView();
                    // Attempt to load the ad
                    conditionallyLoadAdSenseAd();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        /* Close the workers */
        categoryWorker.close();
        locationWorker.close();

        // Kill off the AdSense ad, if there is one
        destroyAdSenseView();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putLong("creationTime", creationTime.getTime());

        savedInstanceState.putString("saveSearchUrl", this.saveSearchUrl);
        savedInstanceState.putBundle("runSearchArgs", this.runSearchArgs);

        savedInstanceState.putIntArray("topAdListPositions", this.treeSetToIntArray(topAdListPositions));
        savedInstanceState.putIntArray("sponsoredAdListPositions", this.treeSetToIntArray(sponsoredAdListPositions));
        savedInstanceState.putIntArray("topAdGridPositions", this.treeSetToIntArray(topAdGridPositions));
        savedInstanceState.putIntArray("sponsoredAdGridPositions", this.treeSetToIntArray(sponsoredAdGridPositions));

        savedInstanceState.putInt("orientation", orientation);
        savedInstanceState.putBoolean("from_refine_search", fromRefine);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        if (item.getItemId() == R.id.save_search) {
            // Saving is ignored while a load is in progress.
            if ((!isProgressBarVisible()) && (!hasRequests())) {
                saveSearch();
            }
        } else if (item.getItemId() == R.id.loadnewresults) {
            // Reloading drops all sponsored positions and the AdSense ad so they are placed again
            // for the new results.
            if (!isPostersAds()) {
                clearSponsoredAdData();
            }

            if (AppConfig.getInstance().isSHOW_ADMOB_ADS() && AppHelper.isGooglePlayServicesOk()) {
                removeAdSense();
            }

            this.loadNewResults(false, true);
        } else if (item.getItemId() == R.id.grid || item.getItemId() == R.id.list) {
            setViewType(item.getItemId());
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    @Override
    public String getNetworkTag() {
        // creationTime is restored from saved state, so the tag stays the same across recreation
        // but differs between instances.
        return super.getNetworkTag() + "_" + creationTime.getTime();
    }

    private Bundle getArgs() {
        //Ad Sense & DFP should consider current SRP search results, not just the initial args
        Bundle opts = new Bundle();

        // Precedence: saved search args, then the "args" bundle of the arguments. An empty bundle
        // is returned only when there is neither.
        if (runSearchUrl != null) {
            if (runSearchArgs == null) {
                opts = SearchParameters.getBundleFromSearchParametersUrl(runSearchUrl, null, false);
            }
            else {
                opts = runSearchArgs;
            }
        } else if (getArguments() != null) {
            opts = getArguments().getBundle("args");
        }
        return opts;
    }

    // Destroy the adSenseView
    private void destroyAdSenseView() {
        if (adSenseView != null) {
            adSenseView.setAdListener(null);
            adSenseView.destroyDrawingCache();
            adSenseView.destroy();
            adSenseView = null;
        }
    }

    private void removeAdSense() {
        // Clearing the flag lets the next conditional load request a new ad. The wrapper is
        // collapsed to 0 height and hidden.
        adSenseAlreadyLoaded = false;

        if (noAdsView != null) {
            ((LinearLayout) noAdsView.getChildAt(0)).removeView(adStub);
        }
        if (adWrapper != null) {
            ViewGroup.LayoutParams params = adWrapper.getLayoutParams();
            if (params != null) {
                params.height = 0;
                adWrapper.setLayoutParams(params);
                adWrapper.setVisibility(View.GONE);
                adStub.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void restartAdListFragment() {
        // Writes the current search back into the arguments. A fresh instance of the same class
        // then restarts from it and replaces this one on the stack.
        Bundle b = getArguments();
        b.putString("?categoryId=", categoryId);
        b.putString("?locationId=", locationId);
        b.putString("RUN_SEARCH_URL", runSearchUrl);
        b.putBoolean("UseGrid", gridModeSelected);

        StateUtils.saveSearchCategoryId(categoryId);

        try {
            BaseFragment newFragment = (BaseFragment) getClass().newInstance();
            newFragment.setArguments(b);
            ((HostFragment) hostFragment).setSuppressPageView(true);
            popStack();
            pushToStack(newFragment);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Unable to instantiate fragment.", e);
        }
    }

    // Loads the AdSense ad if it is enabled, set up and not loaded yet
    protected void conditionallyLoadAdSenseAd() {
        if (AppConfig.getInstance().isSHOW_ADMOB_ADS() && adSenseView != null) {
            // Load only once the result count is known, either some ads or a confirmed empty
            // result. loadAdSenseAd picks its channel from totalAds.
            if (!adSenseAlreadyLoaded && (totalAds > 0 || foundZeroAds)
                    && !isPostersAds()) {
                // To ensure ample space, put it in a post instead forcing it now.
                adSenseView.post(new Runnable() {
                    public void run() {
                        loadAdSenseAd();
                    }
                });
            }
        }
    }

    @Override
    protected void loadData(boolean showProgress, String tag, String currentPage) {
        String pageSize = Integer.toString(AppConfig.getInstance().ADS_PER_PAGE);

        if (rootView != null) {
            disableTopButton();
        }

        if (showProgress && rootView != null) {
            rootView.post(new Runnable() {
                public void run() {
                    showProgressBar();
                }
            });
        }

        final Bundle args = getArguments();

        // Handle the saved search case
        if (this.runSearchUrl != null) {
            Bundle opts = new Bundle();
            // The saved search URL is parsed once and the bundle reused on later pages.
            runSearchArgs = (runSearchArgs == null) ? SearchParameters.getBundleFromSearchParametersUrl(runSearchUrl, null, false) : runSearchArgs;

            // Other fields we frequently reference are in that bundle. Pull them out
            this.locationId = runSearchArgs.getString("locationId");
            this.categoryId = runSearchArgs.getString("categoryId");

            // Support top ads
            boolean requireTopAds = AppConfig.getInstance().SUPPORTS_TOP_ADS;
            if (requireTopAds) {
                opts.putString("includeTopAds", "true");
            }

            if (AppConfig.getInstance().FORCE_PICTURES_IN_GRID && gridModeSelected) {
                opts.putString("pictureRequired", "true");
            } else {
                opts.remove("pictureRequired");
            }

            // Keep track of the runSearch URL in case we want to open
            // up a save saved search dialog
            saveSearchUrl = runSearchUrl;

            SearchRequest request = new SearchRequest(runSearchUrl, currentPage, pageSize, opts);
            request.setTag(tag)
                    .sendMessage();
        }
        // Handle the regular search case
        else if (args != null) {
            Bundle opts = args.getBundle("args");
            if (opts == null) opts = new Bundle();
            // A regular search with no location falls back to the current stored location.
            if (this.locationId == null) this.locationId = this.getCurrentLocationId();

            boolean requirePictures;

            if (args.containsKey("RequireImages") && args.getBoolean("RequireImages")) {
                requirePictures = true;
            } else {
                requirePictures = false;
            }

            // Sync elements of opts that can be set directly from the UI
            if (!requirePictures && (!AppConfig.getInstance().FORCE_PICTURES_IN_GRID || !gridModeSelected)) {
                opts.remove("pictureRequired");
            } else {
                opts.putString("pictureRequired", "true");
            }

            // Support top ads
            boolean requireTopAds = AppConfig.getInstance().SUPPORTS_TOP_ADS;
            if (requireTopAds) {
                opts.putString("includeTopAds", "true");
            }

            // Obey app settings regarding root and categories
            String searchCat = categoryId;
            // This category id is searched as the root category.
            if ("55555".equals(categoryId)) {
                searchCat = CategoryDBWorker.rootCategoryId;
            }
            // The root category or location is left out of the request when the matching OMIT_*
            // setting is on.
            if (searchCat != null && (searchCat.equals(CategoryDBWorker.rootCategoryId) && AppConfig.getInstance().OMIT_CATEGORY_WHEN_ROOT)) {
                searchCat = null;
            }

            String searchLoc = locationId;
            if (locationId != null && (locationId.equals(LocationDBWorker.rootLocationId) && AppConfig.getInstance().OMIT_LOCATION_WHEN_ROOT)) {
                searchLoc = null;
            }

            SearchRequest request = null;

            // Test for ALL ad types
            String adType = opts.getString("adType");
            // "ALL" means no filter, so the value is blanked rather than sent.
            if (adType != null && adType.equals("ALL")) {
                opts.putString("adType", null);
            }

            // Test for ALL price types
            String priceType = opts.getString("priceType");
            if (priceType != null && priceType.equals("ALL")) {
                opts.putStringArray("priceType", null);
            }

            // Find requested user
            String userId = opts.getString("userId");
            // A userId search takes priority over the keyword and ignores category, location and
            // the other options.
            if (userId != null) {
                String[] users = new String[1];
                users[0] = userId;

                request = new SearchRequest(users, currentPage, pageSize);
            } else {
                // Basic search is none of the above
                String keyword = opts.getString("q");

                // URL-decode our query before comparing it
                if (keyword == null) {
                    keyword = "";
                }
                // Decode first so an encoded query such as "id%3D123" is still recognised as an ad
                // ID lookup.
                keyword = URLDecoder.decode(keyword);

                // Check for an ad ID query
                if (keyword.startsWith("id=")) {
                    // Attempt ID request. See if we have a valid ad ID.
                    String[] keywordParts = keyword.split("=");
                    // split("=") on "id=" yields one part, so id is null. No request is sent,
                    // because request stays null. "id=5=6" looks up "5".
                    String id = keywordParts.length > 1 ? keywordParts[1] : null;

                    if (id != null && id.length() > 0) {
                        // Success! Create the request and run it.
                        ReadAdRequest readAdRequest = new ReadAdRequest(id);
                        readAdRequest.setTag(getNetworkTag()).sendMessage();
                        // An ID lookup returns early. It does not update saveSearchUrl or the
                        // recent search.
                        return;
                    }
                } else {
                    // Fall back to default behavior of searching the API.

                    String distance= opts.getString("distance");
                    request = new SearchRequest(searchCat, searchLoc,
                            currentPage, pageSize, distance, opts);

                }
            }

            if (request != null) {
                // Only regular and user searches update saveSearchUrl and the recent search.
                saveSearchUrl = request.getURLString();
                StateUtils.saveRecentSearchUrl(saveSearchUrl);
                request.setTag(tag).sendMessage();
            }
        }
    }

    protected void onClickTopButton() {
        if (!hasRequests()) {
            startRefineFragment();
        }
    }

    private void startRefineFragment() {
        Bundle args = new Bundle();
        args.putBoolean("from_refine_search", true);
        args.putString("?categoryId=", categoryId);
        args.putString("?locationId=", locationId);
        args.putString("search_params_url", saveSearchUrl);

        BaseFragment fragment = getRefineFragment();
        fragment.setArguments(args);
        pushToStack(fragment);
    }

    protected BaseFragment getRefineFragment() {

        BaseFragment fragment;

        if (runSearchUrl != null) {
            fragment = new RefineSavedSearchFragment();
        } else {
            fragment = new RefineFragment();
        }
        return fragment;
    }

    private String getCurrentLocationId() {
        return LocationDBWorker.getCurrentLocationId();
    }

    // If we're handling a saved search url, don't support saving the search
    protected boolean supportsSavedSearch() {
        return AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES && runSearchUrl == null;
    }

    /**
     * Clears out our external listing data.
     */
    @Override
    protected void clearSponsoredAdData() {
        this.topAdListPositions.clear();
        this.sponsoredAdListPositions.clear();
        this.sponsoredAdListAds.clear();
        this.topAdGridPositions.clear();
        this.sponsoredAdGridPositions.clear();
        this.sponsoredAdGridAds.clear();

        // Also turn off the footer ad of the current adapter
        if (gridModeSelected && sponsoredAdGridAdapter != null) {
            sponsoredAdGridAdapter.setShowFooterAd(false);
        } else if (sponsoredAdListAdapter != null) {
            sponsoredAdListAdapter.setShowFooterAd(false);
        }
    }

    @Override
    protected SponsoredAdListAdapter getSponsoredAdListAdapter() {
        if (AppConfig.getInstance().isSHOW_DFP_SRP_ADS() && AppHelper.isGooglePlayServicesOk()) {
            return new SponsoredAdListAdapter(getActivity(), adListAdapter,
                    sponsoredAdListPositions, topAdListPositions, sponsoredAdListAds);
        }
        return null;
    }

    @Override
    protected SponsoredAdGridAdapter getSponsoredAdGridAdapter() {
        if (AppConfig.getInstance().isSHOW_DFP_GALLERY_ADS() && AppHelper.isGooglePlayServicesOk()) {
            return new SponsoredAdGridAdapter(getActivity(), adGridAdapter,
                    sponsoredAdGridPositions, topAdGridPositions, sponsoredAdGridAds);
        }
        return null;
    }

    /**
     * Decides whether the current adapter shows a sponsored footer ad.
     */
    protected void addSponsoredFooter(int topAdCount, int regularAdCount) {
        if ((sponsoredAdListAdapter != null || sponsoredAdGridAdapter != null) && totalAds != 0) {
            SponsoredAdAdapter adapter = gridModeSelected ? sponsoredAdGridAdapter : sponsoredAdListAdapter;
            if (adapter != null) {
                if (topAdCount > 0) {
                    // With top ads, the footer shows only for 6 to 10 regular ads or 16 up to
                    // ADS_PER_PAGE. For example, 12 regular ads show no footer.
                    adapter.setShowFooterAd(
                            (regularAdCount >= 6 && regularAdCount <= 10)
                                    || (regularAdCount >= 16 && regularAdCount <= AppConfig.getInstance().ADS_PER_PAGE));
                } else {
                    /* Did not have top ads in the results, we need to be more graceful. Ensure that the footer
                       will be cut off by more than 5 at the end and will not display on partial last rows
                     */
                    int itemCount = adapter.getCount();
                    int lastAdPosition = adapter.lastSponsoredAdPosition();
                    // Offset to step back from the last sponsored ad position (2 in grid, 1 in list)
                    int offset = gridModeSelected ? 2 : 1;
                    // How many extra list items/rows will be inserted for accounted + unaccounted ads
                    int sectionSize = gridModeSelected ? 12 : 11;
                    // Footer check for results without top ads. List example: itemCount 25,
                    // lastAdPosition 12, offset 1 gives (25 - 12 - 1) / 10 = 1 banner still to
                    // come, so 26 projected items and 26 - 12 - 1 = 13 items to draw. 13 % 11 = 2
                    // leaves 2 items in the last section, so no footer. In grid mode each banner
                    // counts as 2 items and a section is 12.
                    int numberOfBannersToCome = (itemCount - lastAdPosition - offset) / 10;
                    numberOfBannersToCome *= (gridModeSelected) ? 2 : 1;
                    int projectedItemCount = itemCount + numberOfBannersToCome;
                    // With no sponsored ad placed yet (-1), everything is counted from the top. In
                    // grid mode with AdMob on, 2 items are taken off for the AdSense row. Grid
                    // example: 34 projected items give 32, and 32 % 12 = 8, so the footer shows.
                    int itemsToDraw = (lastAdPosition > -1) ? projectedItemCount - lastAdPosition - offset
                            : projectedItemCount - ((gridModeSelected && AppConfig.getInstance().isSHOW_ADMOB_ADS()) ? 2 : 0);
                    int spaceLeft = itemsToDraw % sectionSize;

                    // Don't show footer ad if items left in section is not >=6 (except when 0).
                    adapter.setShowFooterAd(spaceLeft == 0 || spaceLeft >= 6);
                }
            }
        }
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        if(api instanceof ReadAdRequest) {
            onMessageSuccess((ReadAdRequest)api);
        } else if (api instanceof SearchRequest){
            onMessageSuccess((SearchRequest)api);
        }
    }

    private void onMessageSuccess(SearchRequest api) {
        ArrayList<Ad> ads = null;

        // Not waiting for a result anymore
        loadMoreActive = false;

        if (api.isInterrupted()) {
            Log.w(getClass().getSimpleName(), "SearchRequest: interrupted (currentPageNumber " + currentPageNumber + ")");
        }
        else {
            // The page counter advances only for completed requests. An interrupted one leaves it
            // for a retry.
            this.currentPageNumber++;

            if (api.getResult() != null) {
                ads = api.getResult().getAdList();
                totalAds = api.getResult().getTotalAds();
            } else {
                totalAds = 0;
            }

            // An empty or missing page stops further paging.
            if (ads == null || ads.size() == 0) {
                Log.d(getClass().getSimpleName(), "no response; done loading");
                doneLoading = true;
            }

            // Fire an event if the first ad has a TOP_AD feature
            if (totalAds > 0 && ads != null && ads.size() > 0) {
                HashSet<String> firstAdFeatures = ads.get(0).getActiveFeatures();
                if (firstAdFeatures != null) {
                    for (String firstAdFeature : firstAdFeatures) {
                        if (firstAdFeature.equals(AppConfig.getInstance().TOP_AD_FEATURE)) {
                            // Without a view the event is reported under the "VIP" page name.
                            String pageName = getView() == null ? "VIP" : gaPageName(makeDimensionsFromCurrentQuery());
                            googleAnalyticsTrackEvent(pageName, makeDimensionsFromCurrentQuery(), pageName,
                                    "TopAdFeature", makeEventLabelFromCurrentQuery());
                            break;
                        }
                    }
                }
            }

            // If we have not loaded an AdSense ad yet, attempt to load one
            if(AppConfig.getInstance().isSHOW_ADMOB_ADS() && !adSenseAlreadyLoaded && adSenseView != null) {
                // To ensure ample space, put it in a post instead forcing it now.
                if (!isPostersAds()) {
                    adSenseView.post(new Runnable() {
                        public void run() {
                            loadAdSenseAd();
                        }
                    });
                }
            }

            // We have loaded zero ads, show the zero search result DFP ad
            if (totalAds == 0 && !addedZsrpDfpAd) {
                addZsrpDfpAd();
            }

            // Load the ads
            adsIn(ads, totalAds, true, false);
        }
    }

    private void addZsrpDfpAd() {
        if (AppConfig.getInstance().isSHOW_DFP_ZSRP_ADS() && AppHelper.isGooglePlayServicesOk()) {
            // dfpData is the same object handed to both sponsored adapters in onViewCreated.
            // Switching its placement type here also changes what they read afterwards.
            dfpData.setPlacementType(SponsoredAd.PlacementType.ZeroSearchResult);
            dfpAd = new DfpAd(getActivity(), SponsoredAd.PlacementType.ZeroSearchResult, dfpData);
            ((LinearLayout) rootView.findViewById(R.id.noAdsLayout)).addView(dfpAd.getView());
            addedZsrpDfpAd = true;
        }
    }

    private void onMessageSuccess(ReadAdRequest api) {
        hideProgressBar();
        enableTopButton();

        // A direct ID lookup yields at most one ad, appended to adList.
        if (api.getResult() != null) {
            Ad ad = api.getResult();
            adList.add(ad);
            totalAds = 1;
        } else {
            totalAds = 0;
        }

        // In dual-pane mode the single result is selected and opened straight away.
        if (isVisible() && detailsFragment != null && adList != null && adList.size() > 0) {
            adListAdapter.setSelected(0);
            detailsFragment.updateContents(adList.get(0), true);
        }

        // Refresh only the AdListView.
        refreshView();
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        if (retryApi instanceof SearchRequest) {
            // Clears the paging lock so a later scroll can request the page again.
            loadMoreActive = false;
        }
        super.onNetworkRetryFailure(retryApi, callbackObject);
    }


    @Override
    protected void addListViewHeader(ListView lv) {
        // Only add header if showing AdMob ads is enabled.
        if (AppConfig.getInstance().isSHOW_ADMOB_ADS() && AppHelper.isGooglePlayServicesOk()) {
            if (adWrapper == null) {
                adWrapper = new FrameLayout(getActivity());
            }
            if (adStub == null) {
                adStub = (ViewGroup) getLayoutInflater(null).inflate(R.layout.ad_sense_container, adWrapper, false);
            }
            // Set up the ad sense view
            setupAdSenseView();

            // Re-add the wrapper as the list header so it isn't added twice
            if (adSenseView != null && adWrapper != null) {
                // Removing before adding keeps exactly one copy of the wrapper as header, whatever
                // was added before.
                lv.removeHeaderView(adWrapper);
                lv.addHeaderView(adWrapper);
            }

            // Attach the view wrapper to the grid adapter
            if (adSenseView != null && adWrapper != null) {
                adGridAdapter.setAdSenseView(adWrapper);
            }
        }
    }

    @Override
    protected void removeListViewHeader(ListView lv) {
        // Only remove the header if it exists in the first place.
        if (AppConfig.getInstance().isSHOW_ADMOB_ADS() && AppHelper.isGooglePlayServicesOk() && adWrapper != null) {
            lv.removeHeaderView(adWrapper);
        }
    }

    // Helper that prepares the AdSense view for ad loading.
    private void setupAdSenseView() {
        // Create the view only if AdSense is enabled and it doesn't exist yet
        if (AppConfig.getInstance().isSHOW_ADMOB_ADS() && AppHelper.isGooglePlayServicesOk() && adSenseView == null) {
            // Dual-pane width or full display width in px, minus the offset dimension, then minus
            // 1 px and converted to dp.
            int width = getAdSenseViewWidth(); // Width in dp


            // Height from the resource in pixels, converted to dp
            int height = getResources().getDimensionPixelSize(R.dimen.adsense_height);
            height = getAdSenseViewDimension(height);

            if (adSenseView == null) {
                adSenseView = new SearchAdView(getActivity());
                adSenseView.setAdSize(new AdSize(width, height));
                adSenseView.setAdUnitId(AppConfig.getInstance().ADSENSE_CLIENT_ID);
                ((ViewGroup) adStub.findViewById(R.id.ad_sense_holder)).addView(adSenseView);
            }

            if (adWrapper != null) {
                adWrapper.setVisibility(View.GONE);
            }
        }
    }

    private int getAdSenseViewDimension(int dimension){
        // Offset
        dimension = (dimension > 0) ? dimension - 1 : dimension;

        // Convert to dp
        // Resources object to work with density scaling
        Resources res = getResources();
        dimension = Utils.pxToDp(dimension, res);
        return dimension;
    }

    /**
     * Handles the calculation for ad sense width
     * @return Dimension in dp
     */
    private int getAdSenseViewWidth(){
        // Width in pixels
        int width =
                (detailsFragment != null)
                        ? getResources().getDimensionPixelSize(R.dimen.dual_pane_width)
                        : getActivity().getWindowManager().getDefaultDisplay().getWidth();

        // Remove offset width
        width -= getResources().getDimensionPixelSize(R.dimen.adsense_width_offset);

        // Convert pixels to dp
        width = getAdSenseViewDimension(width);

        return width;
    }

    // Override to provide the name of the default search
    protected String getCategoryName() {
        return this.categoryId != null && this.categoryId.equals(CategoryDBWorker.rootCategoryId) ? getString(R.string.AllAds) : (this.categoryId != null) ? categoryWorker.getCategoryName(categoryId) : "";
    }

    // Override to provide the current save search name
    protected String getCategoryIdName() {
        return this.categoryId != null && this.categoryId.equals(CategoryDBWorker.rootCategoryId) ? getString(R.string.AllAds) : (this.categoryId != null) ? categoryWorker.getCategoryIdName(categoryId) : "";
    }

    // Hierarchical category name string (used by AdSense)
    private String getFullCategoryName() {
        return this.categoryId != null && this.categoryId.equals(CategoryDBWorker.rootCategoryId) ? getString(R.string.AllAds) : (this.categoryId != null) ? categoryWorker.getFullCategoryHierarchy(categoryId) : "";
    }

    // L1 category name string
    private String getL1CategoryName() {
        return this.categoryId != null && this.categoryId.equals(CategoryDBWorker.rootCategoryId) ? getString(R.string.AllAds) : (this.categoryId != null) ? categoryWorker.getCategoryIdName(categoryWorker.getL1CategoryIdForCategory(categoryId)) : "";
    }

    @Override
    protected String getLocationName() {
        String locationName = "";
        if (this.locationId != null) {
            locationName = locationWorker.getLocationName(locationId);
            // The parent root location is shown with the country name filled into the AllLocation
            // string.
            if (locationId.equals(AppConfig.getInstance().LOCATIONS_PARENT_ROOT)) {
                locationName = String.format(AppHelper.getInstance().getString(R.string.AllLocation),
                        AppHelper.getInstance().getCountryName());
            }
        }
        return locationName;
    }

    @Override
    protected String getLocationIdName() {
        String locationName = "";
        if (this.locationId != null) {
            // A separate worker is opened and closed per call.
            LocationDBWorker locationWorker = new LocationDBWorker();
            locationName = locationWorker.getLocationIdName(locationId);
            locationWorker.close();
        }
        return locationName;
    }

    private String getRawLocationName() {
        // Gets the location name without any hierarchical delimiters
        String locationName = "";
        if (this.locationId != null) {
            String defaultRootLocationName = AppConfig.getInstance().DEFAULT_ROOT_LOCATION_NAME;
            // The configured root name is used only when it is non-empty. Otherwise the database
            // name is looked up.
            if (locationId.equals(LocationDBWorker.rootLocationId) && defaultRootLocationName.length() > 0) {
                locationName = AppConfig.getInstance().DEFAULT_ROOT_LOCATION_NAME;
            } else {
                LocationDBWorker locationWorker = new LocationDBWorker();
                locationName = locationWorker.getLocationName(locationId);
                locationWorker.close();
            }
        }
        return locationName;
    }


    // Main ad loading function
    private void loadAdSenseAd() {
        if(AppHelper.isGooglePlayServicesOk()) {
            if (!isAdded()) {
                Log.d(getClass().getSimpleName(), "loadAdSenseAd: Not attached to activity, returning...");
                return;
            }
            SearchAdRequest.Builder builder = new SearchAdRequest.Builder();

            // Register test devices when debugging
            if (StateUtils.getAdSenseDfpDebugFlag()) {
                builder.addTestDevice(SearchAdRequest.DEVICE_ID_EMULATOR);
                builder.addTestDevice(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            builder.setBackgroundColor(getResources().getColor(R.color.adSenseBackgroundColor));
            builder.setHeaderTextColor(getResources().getColor(R.color.black));
            builder.setDescriptionTextColor(getResources().getColor(R.color.listItemText));

            Log.d(getClass().getSimpleName(), "client:" + AppConfig.getInstance().ADSENSE_CLIENT_ID);
            // Pick the channel based on the number of results
            if (totalAds == 0) {
                builder.setCustomChannels(AppConfig.getInstance().ADSENSE_CHAN_ZSRP);
                Log.d(getClass().getSimpleName(), "channel:" + AppConfig.getInstance().ADSENSE_CHAN_ZSRP );
            } else if (totalAds < 6) {
                builder.setCustomChannels(AppConfig.getInstance().ADSENSE_CHAN_NZSRP);
                Log.d(getClass().getSimpleName(), "channel:" + AppConfig.getInstance().ADSENSE_CHAN_NZSRP );
            } else {
                builder.setCustomChannels(AppConfig.getInstance().ADSENSE_CHAN_SRP);
                Log.d(getClass().getSimpleName(), "channel:" + AppConfig.getInstance().ADSENSE_CHAN_SRP );
            }
            // Build the query from keyword, category and location
            Bundle args = getArgs();
            String key = args.getString("q");
            StringBuilder query = new StringBuilder();

            if(key != null && !"".equals(key)){
                query.append(URLDecoder.decode(key));
            }

            if (categoryId != null && (!categoryId.equals(CategoryDBWorker.rootCategoryId))) {
                if (query.length() > 0) {
                    // Ensure that there is a space to separate these entries
                    query.append(" ");
                }
                query.append(getFullCategoryName());
            }

            if (query.length() > 0) {
                // Ensure that there is a space to separate these entries
                query.append(" ");
            }

            query.append(getRawLocationName());
            Log.d(getClass().getSimpleName(), "AdSense: SearchRequest query: '" + query.toString() + "'");
            builder.setQuery(query.toString());

            // Set up our listeners.
            adSenseView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(getClass().getSimpleName(), "AdSense: onAdLoaded");

                    // Perform google analytics event tracking
                    adSenseAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(getClass().getSimpleName(), "AdSense: onAdFailedToLoad; errorCode " + AdSenseAd.getErrorString(errorCode));
                    // Marking a failure as loaded stops both conditionallyLoadAdSenseAd and
                    // onMessageSuccess from retrying. Only removeAdSense clears the flag.
                    adSenseAlreadyLoaded = true; // don't try again
                }

                @Override
                public void onAdOpened() {
                    Log.d(getClass().getSimpleName(), "AdSense: onAdOpened");
                }

                @Override
                public void onAdClosed() {
                    Log.d(getClass().getSimpleName(), "AdSense: onAdClosed");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d(getClass().getSimpleName(), "AdSense: onAdLeftApplication");

                    // Perform google analytics event tracking
                    adSenseAdLeftApplication();
                }
            });

            // Perform the ad request
            SearchAdRequest request = builder.build();
            adSenseView.loadAd(request);
        }
    }

    // Handle when the ad is clicked
    private void adSenseAdLeftApplication() {
        // Fire google analytics event
        String pageName = gaPageName(makeDimensionsFromCurrentQuery());
        googleAnalyticsTrackEvent(pageName,
                makeDimensionsFromCurrentQuery(),
                pageName, "AdSenseClick", makeEventLabelFromCurrentQuery());
    }

    // Handle when the ad is loaded
    private void adSenseAdLoaded() {
        // Fire google analytics event
        String pageName = gaPageName(makeDimensionsFromCurrentQuery());
        googleAnalyticsTrackEvent(pageName,
                makeDimensionsFromCurrentQuery(),
                pageName, "AdSense", makeEventLabelFromCurrentQuery());

        // Set before the activity check, so a callback that arrives while detached still prevents
        // reloads.
        adSenseAlreadyLoaded = true;

        if (getActivity() == null) {
            // may not be attached to activity yet
            return;
        }

        if (adStub != null && adWrapper != null) {
            adStub.setVisibility(View.VISIBLE);
            adWrapper.setVisibility(View.VISIBLE);
        }

        // Detach the stub from wherever it sits now. It can have only one parent and moves between
        // the no-ads layout and the wrapper.
        if (adStub != null && adStub.getParent() != null) {
            ((ViewGroup) adStub.getParent()).removeView(adStub);
        }

        // With zero results the stub goes at the top of the no-ads layout. Otherwise it goes
        // inside the list header wrapper.
        if (totalAds == 0 && noAdsView != null) {
            ((LinearLayout) noAdsView.getChildAt(0)).addView(adStub, 0);
        } else if (adWrapper != null && adStub != null) {
            adWrapper.addView(adStub);
        }

        int width;
        // Sometimes listview width is 0
        if (adListView.getWidth() > 0) {
            width = adListView.getWidth();
        } else {
            width = adGridView.getWidth();
        }

        adWrapper.setLayoutParams(new AbsListView.LayoutParams(width, getResources().getDimensionPixelSize(R.dimen.adsense_stub_height)));

        // Refresh the grid so it picks up the AdSense view
        if(sponsoredAdGridAdapter != null) {
            sponsoredAdGridAdapter.notifyDataSetChanged();
        } else {
            adGridAdapter.notifyDataSetChanged();
        }

        adGridView.requestLayout();
    }

    private int[] treeSetToIntArray(TreeSet<Integer> set) {
        int[] retval = null;

        // A null set gives null. Otherwise the array is in ascending order, as TreeSet iterates.
        if (set == null) {
            retval = null;
        } else {
            retval = new int[set.size()];
            int i = 0;
            for (Integer aSet : set) {
                retval[i] = aSet;
                i++;
            }
        }

        return retval;
    }

    private TreeSet<Integer> intArrayToTreeSet(int[] ints) {
        TreeSet<Integer> retval = new TreeSet<Integer>();

        // A null array gives an empty set.
        if (ints != null) {
            for (int i : ints) {
                retval.add(i);
            }
        }

        return retval;
    }


    private void saveSearch() {
        String pageName = gaPageName(makeDimensionsFromCurrentQuery());

        googleAnalyticsTrackEvent(pageName, makeDimensionsFromCurrentQuery(),
                pageName, "SaveSearchBegin", makeEventLabelFromCurrentQuery());

        if (!UserManager.getInstance().isLoggedIn()) {
            startLoginDialogFragment();
        } else {
            startSaveSearchDialog();
        }
    }

    private String getDefaultSearchName() {
        String categoryName = getCategoryName();
        String locationName = getLocationName();
        ArrayList<String> values = new ArrayList<String>();

        // Combine category and location
        String locationCategory = getString(R.string.CategoryInLocation, categoryName, locationName);
        values.add(locationCategory);

        // Check for keywords
        Bundle args;
        if (runSearchArgs != null) {
            args = runSearchArgs;
        } else {
            args = getArguments().getBundle("args");

        }

        String keyword = args.getString("q");

        // The keyword is URL-decoded, HTML-stripped and trimmed. A blank result is dropped. The
        // name is then the category/location phrase, then ", " and the keyword.
        if (keyword != null) {
            keyword = Html.fromHtml(URLDecoder.decode(keyword)).toString().trim();
            if (keyword.length() > 0) {
                values.add(keyword);
            }
        }

        String[] parts = new String[values.size()];
        values.toArray(parts);

        return TextUtils.join(", ", values);
    }

    private ArrayList<String> getSavedSearchAttributes(CategoryMetadata metadata, Bundle opts) {
        ArrayList<String> attributes = new ArrayList<String>();

        for (AttributeData data : metadata.attributesList) {
            String attributeName = data.getName();
            String attributeOpt = "attr[" + attributeName + "]";

            // Options carry attributes under keys like "attr[Price]". A range value "100,500" is
            // shown as "100-500".
            if (opts.keySet().contains(attributeOpt)) {
                String attributeValue = opts.getString(attributeOpt);
                String attributeDisplay;

                if (data.hasDependentParent()) {
                    // Dependent attributes map their value to a display string by position in the
                    // options list.
                    int index = data.getOptionsList().indexOf(attributeValue);
                    attributeDisplay = data.getOptionsListDisplayString().get(index);
                } else {
                    attributeDisplay = data.getOptionDisplayFromOption(attributeValue);

                }

                String val = URLDecoder.decode(attributeDisplay);
                if(data.getType() == AttributeData.AttributeType.RANGE){
                    val = val.replace(",", "-");
                }
                attributes.add(val);
            }
        }

        return attributes;
    }

    private void startSaveSearchDialog() {
        String defaultName = getDefaultSearchName();
        SavedSearchCreationDialog dialog = SavedSearchCreationDialog.newInstance(defaultName, saveSearchUrl, this.getClass().getName());
        dialog.show(getActivity(), getFragmentManager(), SavedSearchCreationDialog.class.getName());
    }

    private void startLoginDialogFragment() {
        loginDialog = LoginDialogFragment.newInstance(getString(R.string.SaveSearchLogin), true, true, true, null, null, this.getClass().getName(), "Other");
        loginDialog.show(getActivity(), getFragmentManager(), LoginDialogFragment.class.getName());
    }

    @Override
    public void onSavedSearchCreated(Alert newAlert) {
        setSavedSearchListDirty(true);

        // Keep the saved search count in the profile up to date for the saved search tab.
        int searchCount = UserManager.getInstance().getUserProfile().getSavedSearchCount();
        // The count is raised only while it stays within MAX_SAVED_SEARCHES. The profile is
        // committed either way.
        if(searchCount + 1 <= AppConfig.getInstance().MAX_SAVED_SEARCHES){
            UserManager.getInstance().getUserProfile().incrSavedSearchCount();
        }
        UserManager.getInstance().commitUserProfile();

        refreshSavedSearchTab(true);
    }

    @Override
    public void onSavedSearchFailed(boolean shouldLogout) {
        if (shouldLogout) {
            UserManager.getInstance().logoutUser();
            setLogoutPending(true);
            refreshWatchlistTab(true);
            updateManagedAdTab(false);
            updateSavedSearchTab(false);
        }
    }

    @Override
    public void onLoginSuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        showingSystemDialog = false;

        // Only when no request is waiting for retry are the tabs refreshed and the save dialog
        // opened.
        if (retryApi == null) {
            refreshMyAdsTab(true, UserManager.getInstance().getUserProfile().getUserAdCount());
            setUserAdListDirty(true);
            refreshWatchlistTab(true);
            setWatchListDirty(true);
            refreshSavedSearchTab(true, UserManager.getInstance().getUserProfile().getSavedSearchCount());
            setSavedSearchListDirty(true);
            startSaveSearchDialog();
        }
    }

    @Override
    public void onLoginFailure(Bundle callbackObject) {
        showingSystemDialog = false;
        restoreAdSenseView();
    }

    private void restoreAdSenseView() {
        if (adSenseView != null) {
            int adSenseWidth = adSenseView.getAdSize().getWidth();
            int currentWindowAdSenseWidth = getAdSenseViewWidth();

            // Rebuild when no ad has loaded yet, or when the view's ad width (dp) no longer
            // matches the width computed for the current window.
            if (!adSenseAlreadyLoaded || (adSenseWidth != currentWindowAdSenseWidth)) {
                resetAdSenseView();
                conditionallyLoadAdSenseAd();
            }
        }
    }

    private void resetAdSenseView() {
        // Remove and null the existing ad sense view
        destroyAdSenseView();
        removeAdSense();

        // Setup a new view
        setupAdSenseView();
    }
}
