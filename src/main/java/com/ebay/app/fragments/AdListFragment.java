package com.ebay.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.adapters.AdGridAdapter;
import com.ebay.app.adapters.AdListAdapter;
import com.ebay.app.adapters.LoadMoreListener;
import com.ebay.app.adapters.SponsoredAdGridAdapter;
import com.ebay.app.adapters.SponsoredAdListAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.externalads.DfpParamData;
import com.ebay.app.externalads.InterstitialDfpAd;
import com.ebay.app.externalads.SponsoredAd;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.Ad;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.NetworkUtils;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.ReadAdRequest;
import com.ebay.app.networking.api.SearchRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PairList;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaSearchCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.widgets.v10.ActionBarSpinner;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * Abstract fragment that displays a list of ads. This class is designed to be extended.
 * 
 * Subclasses MUST:
 *   Implement loadData 
 *   
 * Subclasses COULD:
 *   Implement onOptionsItemSelected, remembering to call the superclass method if you decide to overwrite it.
 *   Implement getCategoryName (if default won't do)
 *   Implement getCategoryIdName (if default won't do)
 *   Implement showTheList (if default won't do)
 *   
 */
abstract public class AdListFragment extends BaseFragment implements AdapterView.OnItemClickListener, BaseDialogFragment.OnClickListener, LoadMoreListener, NetworkCallback, SponsoredAd.EventCallback, ActionBarSpinner.ActionBarSpinnerCallback {
	// Various UI elements modified by derived classes
	private int iconList;
	private int iconGrid;
	protected View rootView;
	protected ListView adListView;
	protected GridView adGridView;
	private Button topButton;
	protected ViewGroup noAdsView;
	
	protected InterstitialDfpAd interstitialDfpAd = null;
	protected boolean foundZeroAds = false;
	protected boolean loadMoreActive = false;
	protected boolean gridModeSelected;
	protected boolean gridLoadingMore = false;
	protected boolean doneLoading = false;
	protected boolean showingSystemDialog = false;
	protected int blockingProgressState = View.GONE;
	
	// Adapters to support listing ads
	protected AdListAdapter adListAdapter;
	protected AdGridAdapter adGridAdapter;

	// Used by sponsored ad subclasses
	protected SponsoredAdListAdapter sponsoredAdListAdapter;
	protected SponsoredAdGridAdapter sponsoredAdGridAdapter;
	
	// Fragment to support the details of an ad
	protected BaseDetailsFragment detailsFragment;

	protected Bundle nextArgs;
	
	// Parcelable representation of the list of ads
	protected PairList<Ad> adList;
	// Set used to determine if duplicate ads are encountered during pagination
	protected HashSet<String> adSet;

	protected DfpParamData dfpData;
	protected DfpParamData interstitialDfpData;
	
	// Data that will be the group of ad arrays
	protected int currentPageNumber;
	private int currentPosition;
	protected int totalAds;
	
	private Ad lastSelectedAd;
	private View loadMoreView;
	protected boolean inRotation = false;
	private boolean savedInstanceStateCalled = false;
	
	TreeSet<Integer> topAds = new TreeSet<Integer>();
	TreeSet<Integer> sponsoredAds = new TreeSet<Integer>();
	
	// Preference key for the time an interstitial was last shown. A stored value of 0 means the time was never
	// recorded.
	private final String RECENT_INTERSTITIAL_TIME = "RecentInterstitialTime";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gridModeSelected = getGridMode();
		Bundle args = getArguments();
		if (args != null) {
			// The "UseGrid" argument overrides the stored preference and is written back, so later
			// instances without arguments start in the same mode.
			gridModeSelected = args.getBoolean("UseGrid", gridModeSelected);
			SharedPreferences.Editor edit = getActivity().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE).edit();
			edit.putBoolean("UseGrid", gridModeSelected);
			edit.commit();
		}
		// This is true only when the fragment was recreated by onConfigurationChanged.
		inRotation  = (args != null && args.getBoolean("inRotation", false));

		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt("currentPosition", 0);
			adList = savedInstanceState.getParcelable("adList");
			totalAds = savedInstanceState.getInt("totalAds");
			foundZeroAds = savedInstanceState.getBoolean("foundZeroAds");
			loadMoreActive = savedInstanceState.getBoolean("loadMoreActive");
			gridLoadingMore = savedInstanceState.getBoolean("gridLoadingMore");
			doneLoading = savedInstanceState.getBoolean("doneLoading");
			showingSystemDialog = savedInstanceState.getBoolean("showingSystemDialog");
			currentPageNumber = savedInstanceState.getInt("currentPageNumber");
			blockingProgressState = savedInstanceState.getInt("blockingProgressState");
			
			if (savedInstanceState.containsKey("lastSelectedAd")) {
				lastSelectedAd = savedInstanceState.getParcelable("lastSelectedAd");
			}
			
			// Convert the adSet
			String[] setArray = savedInstanceState.getStringArray("adSet");
			adSet = new HashSet<String>(setArray.length);			
			Collections.addAll(adSet, setArray);
			
			// Create the top ads and sponsored ad lists
			int[] topAdPositions = savedInstanceState.getIntArray("topAdPositions");
			topAds = intArrayToTreeSet(topAdPositions);
			
			int[] sponsoredAdPositions = savedInstanceState.getIntArray("sponsoredAdPositions");
			sponsoredAds = intArrayToTreeSet(sponsoredAdPositions);
		} else {
			adList = new PairList<Ad>();
			// The ads are grouped in pairs for the grid's sizePair, getPair and
			// translatePairIndex. The stub ad is the placeholder that onItemClick detects with
			// isStub and ignores.
			adList.setDesiredPageSize(2);		
			adList.setStubItem(new Ad(true));		
			adSet = new HashSet<String>();
		}

		// Load the list icons
		TypedArray arr = getActivity().obtainStyledAttributes(new int[] { R.attr.listIndicator, R.attr.gridIndicator });
		// The light icons are the fallback when the theme does not define listIndicator or
		// gridIndicator.
		iconList = arr.getResourceId(0, R.drawable.icon_list_light_ab);
		iconGrid = arr.getResourceId(1, R.drawable.icon_grid_light_ab);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// Inflate the view structure for this fragment
		rootView = inflater.inflate(R.layout.ad_list, container, false);
		
		// Fetch the object references within the view, save into instance variables
		adListView = (ListView) rootView.findViewById(R.id.adListView);
		adListView.setOnItemClickListener(this);
		adGridView = (GridView) rootView.findViewById(R.id.adGridView);
		adGridView.setOnItemClickListener(this);
		noAdsView = (ViewGroup) rootView.findViewById(R.id.noAdsView);
		inflater.inflate(getNoAdsView(), noAdsView);
		
		// Add a footer to the adListView which will take the user to next page or see more messaging.
		loadMoreView = getLayoutInflater(null).inflate(R.layout.loading_more_footer, null);
		adListView.addFooterView(loadMoreView);
		
		
		// Set the correct style on the top button.
		topButton = (Button) rootView.findViewById(R.id.topButton);
		setupTopButton();
		Utils.setMinimumUtilButtonWidth(getActivity(), topButton, getMainTabCount());
		topButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTopButton();
			}			
		});
		
		// Handle differences for tablet vs. phone
		if (isTablet()) {
			// After recreation the child fragment manager may still hold the details fragment
			// under its class-name tag. It is reused so a second copy is not added to the
			// container.
			detailsFragment = (BaseDetailsFragment) getChildFragmentManager().findFragmentByTag(getDetailsClass().getName());
			if (detailsFragment == null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				detailsFragment = (BaseDetailsFragment) Fragment.instantiate(getActivity(), getDetailsClass().getName());
				Bundle args = new Bundle();
				// This tag tells the details fragment which list fragment it belongs to.
				args.putString("ParentFragmentTag", getClass().getName());
				detailsFragment.setArguments(args);
				ft.add(R.id.ad_details_container, detailsFragment, detailsFragment.getClass().getName());
				ft.commit();
			}
		}
		
		// Create the list ad adapter and attach it to the list view
		adListAdapter = getAdListAdapter();
		adListAdapter.setLoadMoreListener(this);
		sponsoredAdListAdapter = getSponsoredAdListAdapter();

		adGridAdapter = getAdGridAdapter();
		adGridAdapter.setLoadMoreListener(this);
		// This restores the grid footer's loading state that onSaveInstanceState read from the
		// live adapter.
		adGridAdapter.setLoadingMore(gridLoadingMore);
		
		sponsoredAdGridAdapter = getSponsoredAdGridAdapter();
		
		// Headers must be in place before setAdapter for the same reason as the footer. When a
		// sponsored adapter is present it is attached in place of the plain adapter.
		addListViewHeader(adListView);
		if (sponsoredAdListAdapter != null) {
			adListView.setAdapter(sponsoredAdListAdapter);
		} else {
			adListView.setAdapter(adListAdapter);
		}
		if (sponsoredAdGridAdapter != null) {
			adGridView.setAdapter(sponsoredAdGridAdapter);
		} else {
			adGridView.setAdapter(adGridAdapter);
		}

		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A language change only records the new locale. Otherwise the fragment may be recreated.
		if (!newConfig.locale.toString().equals(currentLocale)) {
			currentLocale = newConfig.locale.toString();
		} else if (!hasRequests() && totalAds <= 0) {			
			// We are rotating, there are no API requests and no ads loaded. Destroy and recreate this fragment
			if (savedInstanceStateCalled) {
				// This gets called AFTER the save so use this flag to prevent double rotation.
				savedInstanceStateCalled = false;
			} else {
				// We will utilize Android's built in saving mechanism to pass to the new fragment instead of attempting
				// to do this manually. It allows us to leverage some benefit of regular saved instance stuff and lets us
				// leverage additional arguments Android doesn't provide.
				Fragment.SavedState state = getFragmentManager().saveFragmentInstanceState(this);

				try {
					Bundle args = getArguments();
					if (args == null) {
						args = new Bundle();
					}
					
					// "inRotation" makes the new instance skip its next page-view hit in
					// sendAdListPageViewAnalytics, so a rotation is not counted as a new visit.
					args.putBoolean("inRotation", true);
					// newInstance needs a public no-argument constructor in the concrete subclass.
					// If that fails, the error is logged and this fragment stays in place.
					AdListFragment newFragment = (AdListFragment) getClass().newInstance();
					newFragment.setArguments(args);
					
					// Set the saved state to the same thing we got before and with that it should recreate itself
					newFragment.setInitialSavedState(state);
					swapTopStackFragment(newFragment);
				} catch (java.lang.InstantiationException e) {
					Log.e(getClass().getSimpleName(), "Could not instantiate fragment.", e);
				} catch (IllegalAccessException e) {
					Log.e(getClass().getSimpleName(), "Could not instantiate fragment (illegal access).", e);
				}
			}
 		}
	}
	
	@Override
	public void onDestroy() {
		// Requests are cancelled only when the fragment is leaving for good. When it is destroyed
		// for recreation, the requests under its network tag are left running.
		if (isRemoving()) {
			// Cancel any outstanding requests in our tag
			AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
		}
		
		// Remove pointers to external fragments and take down adapters.
		if (adListView != null) {
			adListView.setOnItemClickListener(null);
			adListView.setAdapter(null);
			adListAdapter.shutdown();
			adListAdapter = null;
		}
		if (adGridAdapter != null) {
			adGridView.setOnItemClickListener(null);
			adGridView.setAdapter(null);
			adGridAdapter.shutdown();
			adGridAdapter = null;
		}		
		if (sponsoredAdListAdapter != null) {
			sponsoredAdListAdapter.destroy();
			sponsoredAdListAdapter = null;
		}
		if (sponsoredAdGridAdapter != null) {
			sponsoredAdGridAdapter.destroy();
			sponsoredAdGridAdapter = null;
		}
		if (topButton != null) {
			topButton.setOnClickListener(null);
		}
		
		// Clear the adList to dereference ads currently in play
		adList = null;
		
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// This applies only when the fragment is being removed and the details container still has
		// a child; on a phone layout detailsFragment is null.
		if (detailsFragment != null && isRemoving()) {
			// This fragment's view is being destroyed, so the details fragment's parent will be detached. The details
			// fragment may still be visible however. As a result, we detach the detail fragment to reduce leaking.
			ViewGroup detailsLayout = (ViewGroup) rootView.findViewById(R.id.ad_details_container);
			if (detailsLayout.getChildCount() > 0) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.detach(detailsFragment);
				ft.commit();
			} 
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// This flag is read and cleared by onConfigurationChanged, and it is also cleared on a
		// normal resume.
		savedInstanceStateCalled = true;
		savedInstanceState.putInt("currentPosition", currentPosition);
		savedInstanceState.putParcelable("adList", adList);
		savedInstanceState.putInt("totalAds", totalAds);
		savedInstanceState.putBoolean("foundZeroAds", foundZeroAds);
		savedInstanceState.putBoolean("loadMoreActive", loadMoreActive);
		savedInstanceState.putBoolean("doneLoading", doneLoading);
		savedInstanceState.putBoolean("showingSystemDialog", showingSystemDialog);
		savedInstanceState.putInt("currentPageNumber", currentPageNumber);
		savedInstanceState.putInt("blockingProgressState", blockingProgressState);
		
		if (lastSelectedAd != null) {
			savedInstanceState.putParcelable("lastSelectedAd", lastSelectedAd);
		}
		
		savedInstanceState.putBoolean("gridModeSelected", gridModeSelected);
		// The grid loading state is read from the adapter rather than the field, because
		// showFooterView and hideFooterView change only the adapter.
		savedInstanceState.putBoolean("gridLoadingMore", (adGridAdapter != null && adGridAdapter.isLoadingMore()));
		
		// Convert the adSet to an array
		String[] arraySet = new String[adSet.size()];
		adSet.toArray(arraySet);
		savedInstanceState.putStringArray("adSet", arraySet);
		
		// Convert and save the sponsored ad positions.
		int[] sponsoredAdsInts = treeSetToIntArray(sponsoredAds);
		savedInstanceState.putIntArray("sponsoredAdPositions", sponsoredAdsInts);
		
		int[] topAdsInt = treeSetToIntArray(topAds);
		savedInstanceState.putIntArray("topAdPositions", topAdsInt);
	}

	@Override
	public void onPause() {
		super.onPause();

		if(AppConfig.getInstance().LOCATION_BREADCRUMB_SRP_LOGO_BAR) {
			hideLocationBreadcrumb();
		}
		
		if (isProgressBarVisible()) {
			hideProgressBar();
		}
		
		// The network is paused under this fragment's tag and this fragment stops observing it.
		// onResume re-registers the observer before resuming, so callbacks only arrive while the
		// fragment is resumed.
		AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
		AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);

		if (sponsoredAdListAdapter != null) {
			sponsoredAdListAdapter.pause();
		}
		
		if (sponsoredAdGridAdapter != null) {
			sponsoredAdGridAdapter.pause();
		}
	}

	// Mostly central logic for when data needs to be loaded during onResume
	@Override
	public void onResume() {
		super.onResume();

		AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
		AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
		
		// onClosed sets nextArgs when an interstitial is dismissed. The details screen is pushed
		// first and nextArgs is cleared afterwards, so it opens only once.
		if (nextArgs != null) {
			// We have next arguments this means that our interstitial was being shown and the user has closed the
			// interstitial. We should not actually return any views here so make everything invisible. Once we display
			// the details we will re-show this frag.
			rootView.setVisibility(View.INVISIBLE);
			Bundle argsCopy = nextArgs;
			startAdDetailsFragment(argsCopy);
			nextArgs = null;
		} else {
			// The view should be visible
			rootView.setVisibility(View.VISIBLE);
			
			// Ensure this gets preserved. 
			savedInstanceStateCalled = false;		
			
			if(AppConfig.getInstance().LOCATION_BREADCRUMB_SRP_LOGO_BAR) {
				showLocationBreadcrumb();
			}

			if (sponsoredAdListAdapter != null) {
				sponsoredAdListAdapter.resume();
			}
			
			if (sponsoredAdGridAdapter != null) {
				sponsoredAdGridAdapter.resume();
			}

			// Show the grid or list based on our setting.
			if (gridModeSelected) {
				showGrid(false);
			} else {
				showList(false);
			}

			// While a retry or session dialog is up, no load is started and the view is not
			// refreshed. That dialog's callback continues the flow.
			if (!showingSystemDialog) {
				// If the adList is empty and we didn't find zero ads previously, or a full refresh is requested,
				// load fresh results.
	
				if ((((adList.size() == 0 && !foundZeroAds) || shouldTriggerFullRefresh()) && !hasRequests())) {						
					if (!shouldIgnoreRefresh())
					{
						loadNewResults(false, true);
					}
				} else {
					sendAdListPageViewAnalytics();
					
					// Show the progress if applicable and refresh the view as necessary.
					if (hasRequests()) {
						showProgressBar();
					}
	
					// An earlier empty result is shown again without refetching.
					if (foundZeroAds) {
						showNoAdsView();
					} else if (!hasRequests()) {
						hideProgressBar();
						refreshView();
					} else {
						hideFooterView();
					}
					
					
					// On a tablet this re-selects the remembered row and reloads it into the
					// details pane.
					if (detailsFragment != null && adList != null && adList.size() > 0) {
						adListAdapter.setSelected(currentPosition);
						detailsFragment.updateContents(adList.get(currentPosition), false);
					}
				}
			}
		}
	}
	
	@Override 
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
	  // A tap on the load-more footer is not an ad and is ignored here. The footer is shown and
	  // hidden by showFooterView and hideFooterView.
	  if (view == loadMoreView) return;

		if (parent instanceof ListView) {
			// ListView positions count header views, so those are removed first. The position is
			// then adjusted so it indexes the adapter's data.
			position -= ((ListView) parent).getHeaderViewsCount();
			
			if (sponsoredAdListAdapter != null) {
				if (sponsoredAdListAdapter.isSponsoredAd(position)) {
					// User clicked the sponsored ad
					sponsoredAdListAdapter.performClick(position);
					return;
				} else {
					// User clicked a regular ad, lets decrement the position based on the number of sponsored ads before it
					position -= sponsoredAdListAdapter.sponsoredAdCountAt(position);
				}
			}
			
			// This drops taps that map outside the ad list once headers and sponsored rows are
			// removed.
			if (position >= adList.size() || position < 0) {
				return;
			}	
		}
		
		if (parent instanceof GridView) {
			if (sponsoredAdGridAdapter != null) {
			// Get the underlying position from the listing
				if (sponsoredAdGridAdapter.isSponsoredAd(position)) {
					sponsoredAdGridAdapter.performClick(position);
					return;
				} else {
					// User clicked a regular ad, lets decrement the position based on the number of sponsored ads before it
					position -= sponsoredAdGridAdapter.sponsoredAdCountAt(position) * 2;
				}
			}
			
			// Adjust slightly for Adsense Ad
			if (adGridAdapter.isShowingAdSenseAd()) {
				// The AdSense cell takes the first two grid positions, so the pair index moves
				// back by two more. For example, position 5 becomes 3.
				position -= 2;
			}
			
			// The bounds are checked against sizePair() rather than size() because the value is
			// still a pair index. Anything negative, such as a tap on the AdSense cells, is
			// dropped here.
			if (position >= adList.sizePair() || position < 0) {
				return;
			}
			
			// The stub ad set in onCreate only pads a pair, so a tap on it opens nothing.
			if (adList.getPair(position).isStub()) {
				return;
			}

			// This converts the pair index to the flat index that adList.get and the details
			// screen expect.
			position = adList.translatePairIndex(position);
		}
		
		if (isPostersAds()) {
			googleAnalyticsTrackEvent("ResultsUserAds", makeDimensionsFromCurrentQuery(), "ResultsUserAds", "RelatedAdClick", GoogleAnalyticsWrapper.makeGAStandardLabelValues());
		}
		
		currentPosition = position;		
		if (detailsFragment != null) {
			disableTopButton();
			adListAdapter.setSelected(position);
			adListAdapter.notifyDataSetChanged();
			detailsFragment.updateContents(adList.get(position), true);
		} else {
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putParcelable("adlist", adList);
			args.putInt("adcount", totalAds);
			args.putString("ParentFragmentTag", this.getClass().getName());
			showInterstitial(args);
		}
	}
	
	protected void startAdDetailsFragment(Bundle args) {
		BaseDetailsFragment details = (BaseDetailsFragment) Fragment.instantiate(getActivity(), getDetailsClass().getName());
		details.setArguments(args);
		pushToStack(details);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {         
	    inflater.inflate(R.menu.ad_list_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// If the grid icon is showing the grid, then it means our current mode is list!
		MenuItem item = menu.findItem(R.id.view_type);
		if (item != null) {
			item.setIcon(gridModeSelected ? iconGrid : iconList);
		}

		if (!supportsSavedSearch()) {
			item = menu.findItem(R.id.save_search);
			if (item != null) {
				item.setVisible(false);
			}
		}
		
		// Load-more and refresh stay hidden while any progress bar or request is active. Load-more
		// is also hidden once every ad is loaded. For example, sizeNormal 40 with totalAds 40
		// hides it.
		if (!isProgressBarVisible() && !isBlockingProgressBarVisible() && !hasRequests()) {
			menu.findItem(R.id.loadmore).setVisible(true);
			menu.findItem(R.id.loadnewresults).setVisible(true);
			if (adList != null && (adList.sizeNormal() >= totalAds || doneLoading)) {
				menu.findItem(R.id.loadmore).setVisible(false);
			}
		} else {
			menu.findItem(R.id.loadmore).setVisible(false);
			menu.findItem(R.id.loadnewresults).setVisible(false);
		}
	}
	
	// Should be implemented by subclasses. Always call the base method at the end after your additions.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Start by utilizing the menu item ID to fetch the appropriate item
		if (item.getItemId() == R.id.loadmore) {
			handled = true;
			onClickLoadMore(null);
		} else if (item.getItemId() == R.id.loadnewresults) {
			handled = true;
			loadNewResults(false, true);
		} else if (item.getItemId() == R.id.grid || item.getItemId() == R.id.list) {
			// Send the GA message
			GaSearchCustomDimensions searchDims = makeDimensionsFromCurrentQuery();
			String pageName = gaPageName(searchDims);
			String extraLabel = "view=" + (item.getItemId() == R.id.grid ? "grid" : "list");

			googleAnalyticsTrackEvent(pageName, searchDims, pageName, "ResultsViewSelected", makeEventLabelFromCurrentQuery() + extraLabel);
			
			if (item.getItemId() == R.id.grid) {
				showGrid(true);
			} else {
				showList(true);
			}			
			handled = true;
		} else if (item.getItemId() == R.id.view_type && Build.VERSION.SDK_INT < 11) {
			/*
			 * Older platforms don't have the support of ActionBar SpinnerAdapter, therefore
			 * will loose the nice UI provided by ActionBar in newer devices.
			 * Instead we will show the spinner in the activity
			 * 
			 */
			SubMenu subMenu = item.getSubMenu();
			for(int i = 0; i < subMenu.size() ;i++){
				MenuItem menuItem = subMenu.getItem(i);
				menuItem.setVisible(false);
			}
			
			String[] menuItemTitles = new String[]{
					getString(R.string.viewAsList),
					getString(R.string.viewAsGrid)
			};
			
			int[] menuItemImageResourceIds = new int[]{
					R.drawable.icon_list_light_ab,
					R.drawable.icon_grid_light_ab
			};
			
			
			ActionBarSpinner spinner = new ActionBarSpinner(
					mContext, 
					getActivity().findViewById(R.id.viewAsMenuList), 
					this, 
					menuItemTitles, menuItemImageResourceIds);
			
			spinner.show();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onSelection(final int position){
		// Index 1 is the second spinner entry, "viewAsGrid"; any other index selects list.
		int itemId = position == 1 ? R.id.grid : R.id.list;
		setViewType(itemId);
	}
	
	protected void setViewType(int itemId){
		// Send the GA message
		boolean wasGridModeSelected = gridModeSelected;
		GaSearchCustomDimensions searchDims = makeDimensionsFromCurrentQuery();
		String pageName = gaPageName(searchDims);
		String extraLabel = "view=" + (itemId == R.id.grid ? "grid" : "list");

		googleAnalyticsTrackEvent(pageName, searchDims, pageName, "ResultsViewSelected", makeEventLabelFromCurrentQuery() + extraLabel);
		
		gridModeSelected = itemId == R.id.grid;
		// The fragment is restarted only when the mode actually changes.
		if(wasGridModeSelected != gridModeSelected){//check if list mode has changed!
			restartAdListFragment();
		}		
	}
	
	protected void restartAdListFragment(){}
	
	/*  
	 *  In tablet mode our layout ends up a little different. We can determine if its tablet mode by the presence of
	 *  this element ONLY in tablet mode. It is called from onCreateView.
	 */
	protected boolean isTablet() {
		return (rootView.findViewById(R.id.ad_details_container) != null);
	}
	
	protected void setupTopButton() {
		topButton.setText(getTopButtonText());
		topButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, getTopButtonIcon(), 0);
	}
	
	/* 
	 * Methods that subclasses must override for data processing/display
	 */
	protected abstract void loadData(boolean showProgress, String networkTag, String pageNumber);
	
	/**
	 * Posting the menu invalidation lets onPrepareOptionsMenu see the new request and hide
	 * load-more and refresh. The check on getActivity() skips it if the fragment detached before
	 * the post ran.
	 */
	protected void loadData(boolean showProgress) {
		// Force a menu redraw to indicate that the load more/refresh options are no longer enabled.
		if (!isDetached() && rootView != null) {
			rootView.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().supportInvalidateOptionsMenu();
					}
				}
			});	
		}
		loadData(showProgress, (String)null);
	}
	
    private void loadData(boolean showProgress, String tag) {
      hideNoAdsView();
      // A null tag means this fragment's own network tag. currentPageNumber is passed as a decimal
      // string; it is 0 after loadNewResults.
      loadData(showProgress,tag == null ? getNetworkTag(): tag, Integer.toString(currentPageNumber));
    }
	
	protected void adsIn(ArrayList<Ad> response, int totalAds, boolean hideProgress) {
		// The short form passes ignoreTops as true, so top ads are kept in the regular list rather
		// than split out.
		adsIn(response, totalAds, hideProgress, true);
	}
	
	protected void adsIn(ArrayList<Ad> response, int totalAds, boolean hideProgress, boolean ignoreTops) {
	  // Separate the top ads from the regular ads
		LinkedList<Ad> newTopAds = new LinkedList<Ad>();
		LinkedList<Ad> newRegularAds = new LinkedList<Ad>();
		if (hideProgress) {
			hideProgressBar();
		}
		
		if (rootView != null) {
			enableTopButton();
		}
		
		if (response != null) {
			boolean wasEmpty = adList == null || adList.size() == 0;
			
			// Top ads are up top, standard ads should be at the bottom.
			Log.d(getClass().getSimpleName(), "processing page " + (currentPageNumber -1 ));
			Log.d(getClass().getSimpleName(), "Total number of ads returned from server: " + response.size());
			int duplicateAdCount = 0;
			for (Ad ad : response) {
				if (ad.isTopAd() && !ignoreTops) {
					Log.d(getClass().getSimpleName(), "Adding " + ad.getId() + " to newTopAds");
					newTopAds.add(ad);
				} else {
					// Count duplicate ads; they are still added to the list
					if (adSet.contains(ad.getId())) {
						Log.d(getClass().getSimpleName(), "Duplicate ad " + ad.getId());
						duplicateAdCount++;
					} else {
						adSet.add(ad.getId());
					}
					
					// Regular ads go to the bottom of the array
					newRegularAds.add(ad);
				}
			}
			
			if (duplicateAdCount > 0) {
				Log.d(getClass().getSimpleName(), "found " + duplicateAdCount + " duplicate ads");
			}
			
			// Posters ads never enforce the 2 ad limit
			if (!isPostersAds()) {
				// There should AT MOST be two top ads
				while (newTopAds.size() > 2) {
					Log.d(getClass().getSimpleName(), "newTopAds size greater than 2, removing " + newTopAds.getLast().getId());
					newTopAds.removeLast();
				}
			}

			// Store the number of ads from the server so we can make a get more request.
			this.totalAds = totalAds;
			
			// Top ads go in through addAllPairs, except for a poster's list, where they join the
			// regular ads.
			if (!isPostersAds()) {
				Log.d(getClass().getSimpleName(), "No isPostersAds, adding " + newTopAds.size() + " top ads to allPairs");
				adList.addAllPairs(newTopAds);
			} else {
				Log.d(getClass().getSimpleName(), "isPosterAds, adding " + newTopAds.size() + " top ads to regular ads");
				adList.addAll(newTopAds);
			}
			
			// Regular ads follow the top ads
			Log.d(getClass().getSimpleName(), "Adding regular ads now, adding " + newRegularAds.size() + " to adList");
			adList.addAll(newRegularAds);

			// Determine if we are done loading, as in, there may be more.
			if (newRegularAds.size() == 0 || adList.sizeNormal() >= this.totalAds) {
				Log.d(getClass().getSimpleName(), "Read zero regular ads or read all ads; done loading");
				doneLoading = true;
			}
			
			// Update things if the contents on the details fragment are empty. This generally only occurs when we've come around
			// full swing with a refresher or we could be refreshing the top view ad and its been wiped out.
			if (wasEmpty && detailsFragment != null && adList.size() > 0) {
				int pos = 0;
				if (lastSelectedAd != null) {
					pos = adList.indexOf(lastSelectedAd);
					lastSelectedAd = null;
				}
				
				// If for some weird reason it can't be found, default it back to zero
				if (pos == -1) {
					pos = 0;
				}
				
				adListAdapter.setSelected(pos);
				
				currentPosition = pos;
				detailsFragment.updateContents(adList.get(pos), true);
			}
		}
		
		// It's possible after the save we can be doing this stuff or if we're on the posters page and the user closed out
		// which would cause our view hierarchy to be destroyed.
		if (getView() != null) {
			refreshView();
			sendAdListPageViewAnalytics();
		}
		
		// Subclasses add a sponsored footer only after the last page has loaded.
		if (doneLoading) {		
			addSponsoredFooter(newTopAds.size(), newRegularAds.size());
		}
		
		// Notify the options menu that it should re-draw itself.
		if (!isDetached() && rootView != null) {
			rootView.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().supportInvalidateOptionsMenu();
					}
				}
			});	
		}
	}
	
	// Overrides from NetworkCallback interface (could be optionally overridden if desired)
	@Override
	public void onError(CommonApiBase<?> api) {
		hideProgressBar();
		
		// Interrupted requests are ignored. A network failure opens at most one retry dialog, and
		// other errors show an error dialog.
		if (!api.isInterrupted()) {
			ClassifiedsApi<?> capi = (ClassifiedsApi<?>) api;
			if (capi.getErrorCode() == ApiErrorCode.NetworkFailureError) {
				if (!showingSystemDialog) {
					startNetworkRetryDialog(capi);
					showingSystemDialog = true;
				}
			} else {
				enableTopButton();
				showErrorDialog((ClassifiedsApi<?>) api);
			}
		}
	}
	
	@Override
	public void onNetworkRetrySuccess(ClassifiedsApi<?> api, Bundle callbackObject) {
		showingSystemDialog = false;
		// A null api with a bundle means the retry came from showInterstitial while offline. The
		// same args are then used to try the interstitial again.
		if (api == null && callbackObject != null) {
			showInterstitial(callbackObject);
		} else {
			super.onNetworkRetrySuccess(api, callbackObject);
		}
	}
	
	@Override
	public void onNetworkRetryFailure(ClassifiedsApi<?> api, Bundle callbackObject) {
		showingSystemDialog = false;
		hideProgressBar();	
		hideFooterView();
	}
	
	/*
	 * Methods that subclasses may override for more control on the way things are displayed
	 */

	// Generic method for setting title bar contents
	private void setContentsOnTitleBar(String text) {
		TextView titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setSelected(true); 
		titleView.setText(text);
	}
	
	// Method for generating strings in the style of "10 FULL ADS IN xyz"
	protected void displayTotalAds() {
		// Fetch the various items to be put into the title bar
		String categoryName = getCategoryName();
		String categoryIdName = getCategoryIdName();		
		String category = categoryName;
		String locationName = getLocationName();
		String locationIdName = getLocationIdName();
		String location = locationName;
		String singularFormatStr = getString(getSingularFormat());
		String pluralFormatStr = getString(getPluralFormat());
		String simplePluralFormatStr = getString(getSimplePluralFormat());
		
		// Fetch the strings and transform to the current character set. This is done because
		// the R.string entires that translate to these strings could have been translated to another character set.
		String currentAdsStr = Utils.getNumberConverted(Integer.toString(adList.sizeNormal()));
		String totalAdsStr = Utils.getNumberConverted(Integer.toString(totalAds));
		
		// If we are done loading, then use simplePluralFormatStr instead of pluralFormatStr
		boolean showingAll = adList.sizeNormal() == totalAds || doneLoading;
		String outputStr;
		
		// Include the internal ids alongside the names if enabled
		if (AppHelper.getInstance().getShowInternalNames()) {
			category = getString(R.string.XMLNameIdFormat, categoryName, categoryIdName);
			location = getString(R.string.XMLNameIdFormat, locationName, locationIdName);
		}

		// totalAds is -1 after loadNewResults and until the first page arrives, so the title stays
		// blank.
		if (totalAds < 1) {
			// If there are no results, show nothing
			outputStr = "";
		} else if (totalAds == 1) {
			// If there is one result, leverage different text resource
			outputStr = String.format(singularFormatStr, totalAdsStr, category, location);
		} else if (showingAll) {
			// Using more simple text resource, as there are either all on screen or there are none left.
			outputStr = String.format(simplePluralFormatStr, currentAdsStr, category, location);
		} else {
			// More text available, so use the longer text resource.
			outputStr = String.format(pluralFormatStr, currentAdsStr, totalAdsStr, category, location);
		}
		
		setContentsOnTitleBar(outputStr);
				
		// If there are more items to retrieve from server, then add the footer view.
		if (adList.size() < totalAds) {
			showFooterView();
		} else {
			hideFooterView();
		}
	}
	
	// Put the footer view onto the adListView if it isn't already there
	private void showFooterView() {
		if (loadMoreView != null) {
			// The footer is removed first so it is never added twice.
			adListView.removeFooterView(loadMoreView);
			adListView.addFooterView(loadMoreView);
		}
		adGridAdapter.setLoadingMore(true);
	}
	
	// Remove the footer view from the listview if its there
	private void hideFooterView() {
		if (loadMoreView != null) {
			adListView.removeFooterView(loadMoreView);
		}
		adGridAdapter.setLoadingMore(false);
	}
	
	@Override
	public void onLoadMore() {
		// A new page is requested only when no request is pending, no load-more is running and
		// more ads remain.
		if (!hasRequests() && !loadMoreActive && adList != null && !doneLoading) {
			loadMoreActive = true;
			// Could be totally automatic or user initiated
			loadData(false);
		}
	}
	
	// Refresh the view to reflect the current set of data contained in adList.
	protected void refreshView() {
		// Put the top button into its appropriate state
		boolean show = shouldShowTopButton();
		topButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		
		// Update the total number of ads
		displayTotalAds();

		// Notify the attached list and grid adapters that the data changed
		if (sponsoredAdListAdapter != null) {
			sponsoredAdListAdapter.notifyDataSetChanged();
		} else {
			adListAdapter.notifyDataSetChanged();
		}
		
		if (sponsoredAdGridAdapter != null) {
			sponsoredAdGridAdapter.notifyDataSetChanged();
		} else {
			adGridAdapter.notifyDataSetChanged();			
		}
		
		if (adList.size() == 0) {
			showNoAdsView();
		} else {
			hideNoAdsView();
		}
	}

	// Show a view informing the user that there are no ads
	protected void showNoAdsView() {
		// Hide some elements and show the no ads view
		View adListLayout = rootView.findViewById(R.id.adListLayout);
		boolean show = shouldShowTopButton();
		topButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);		
		
		if (adListLayout != null) {
			adListLayout.setVisibility(View.GONE);
		}
		
		rootView.findViewById(R.id.noAdsScrollView).setVisibility(View.VISIBLE);
		noAdsView.setVisibility(View.VISIBLE);
		
		// hideNoAdsView clears this flag, and every loadData call runs it first.
		foundZeroAds = true;
	}
	
	// Hide the view that informs the user that there are no ads
	protected void hideNoAdsView() {
		foundZeroAds = false;
		
		if (rootView != null) {
			View adListLayout = rootView.findViewById(R.id.adListLayout);
			if (adListLayout != null) {
				adListLayout.setVisibility(View.VISIBLE);
			}
			rootView.findViewById(R.id.noAdsScrollView).setVisibility(View.GONE);
			noAdsView.setVisibility(View.GONE);
		}
	}

	// Show the GridView and hide the ListView
	protected void showGrid(boolean set) {
		adGridView.setVisibility(View.VISIBLE);
		if (set) {
			// The first visible position carries over between list and grid when the user switches
			// modes.
			adGridView.setSelection(adListView.getFirstVisiblePosition());
		}
		adListView.setVisibility(View.GONE);
		gridModeSelected = true;

		getActivity().supportInvalidateOptionsMenu();

		SharedPreferences.Editor edit = getActivity().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE).edit();
		edit.putBoolean("UseGrid", gridModeSelected);
		edit.commit();
		
		// When a reload is needed, loadNewResults sends the page view later, once adsIn runs.
		// Otherwise the page view is sent here.
		if (set && needReloadForGridOrList()) {
			// Load up new results
			loadNewResults(false, true);
		} else if (set) {
			sendAdListPageViewAnalytics();
		}
	}
	
	// Show the ListView and hide the GridView
	protected void showList(boolean set) {
		adListView.setVisibility(View.VISIBLE);
		if (set) {
			adListView.setSelection(adGridView.getFirstVisiblePosition());
		}
		adGridView.setVisibility(View.GONE);
		gridModeSelected = false;

		getActivity().supportInvalidateOptionsMenu();

		SharedPreferences.Editor edit = getActivity().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE).edit();
		edit.putBoolean("UseGrid", gridModeSelected);
		edit.commit();
		
		if (set && needReloadForGridOrList()) {
			// Load up new results
			loadNewResults(false, true);
		} else if (set) {
			sendAdListPageViewAnalytics();
		}
	}
	
	// Default method for showing an error dialog based on information from an errant api
	protected void showErrorDialog(ClassifiedsApi<?> api) {
		String dialogName = "errorDialog";
		String message = api.getErrorString();
		// An empty error text falls back to a generic message that includes the brand name.
		if (message == null || message.length() == 0) {
			message = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
		}
		
		Bundle callbackObject = new Bundle();
		// The error code is stored by ordinal, so reordering ApiErrorCode changes the stored
		// values.
		callbackObject.putInt("errorCode", api.getErrorCode().ordinal());
		callbackObject.putBoolean("isReadAdRequest", (api instanceof ReadAdRequest));
		callbackObject.putString("requestClass", getClass().getSimpleName());
		
		if (api.getErrorCode() == ApiErrorCode.SessionTimeoutError) {
			// Report this timeout and start a login dialog.
			GaSearchCustomDimensions searchDims = makeDimensionsFromCurrentQuery();
			String pageName = gaPageName(searchDims);
			String eventLabel = makeEventLabelFromCurrentQuery();
			googleAnalyticsTrackEvent(pageName, searchDims, pageName, "LoginExpiration", eventLabel);
			
			// The session timeout is tracked every time, but the login dialog opens only if no
			// system dialog is already up.
			if (!showingSystemDialog) {
				startSessionTimeoutDialog(pageName, api);
				showingSystemDialog = true;
			}
		} else {
			StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), message, getString(R.string.OK), getClass(), callbackObject);
			dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
		}
	}
	
	@Override
	public void onClick(String dialogName, int which, Bundle callbackObject) {
		// Handle the user pressing ok from the error dialog
		if (dialogName.equals("errorDialog")) {
			// We should only pop back if there are no results to show. Otherwise the error should go away.
			if (adList == null || adList.size() == 0) {
				getActivity().onBackPressed();
			}
		}
	}
	
	// Default action when user clicks the load more view. This is purely meant as a default implementation and should always be 
	// overridden if there's ever any different behaviour.
	protected void onClickLoadMore(String tag) {
		if (adList != null) {
			if (adList.size() < totalAds) {
				if (!loadMoreActive) {
					loadMoreActive = true;
					loadData(true, tag);
				}
			} else {
				// If for some reason the user is already at the bottom, just remove the view.
				hideFooterView();
			}
		}
	}
	
	// Default action to perform when the "New results" button is clicked. 
	public void loadNewResults(boolean statusRetained, boolean cancelRequests) {
		// Cancel any outstanding requests, we don't care about these results
		if (cancelRequests) {
			AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
		}
		
		// Remember the selected ad if the position should be kept, otherwise forget it
		if (detailsFragment != null && statusRetained) {
			// This remembers the selected ad so that adsIn can re-select it after the reload.
			lastSelectedAd = adList.get(adListAdapter.getSelected());
		} else {
			lastSelectedAd = null;
		}
		
		// Clear the variables controlling position in the list
		currentPageNumber = 0;
		currentPosition = 0;
		// -1 means the total is unknown until the first page arrives. displayTotalAds shows a
		// blank title for it, and onConfigurationChanged treats it as no ads loaded.
		totalAds = -1;
		doneLoading = false;
		hideFooterView();

		// Clear the data lists
		adList.clear();
		adSet.clear();
		
		// Clear the adapters and force an update
		if (detailsFragment != null) {
			detailsFragment.updateContents(null, true);		
		}
		if (sponsoredAdListAdapter != null) {
			sponsoredAdListAdapter.notifyDataSetChanged();
		} else {
			adListAdapter.notifyDataSetChanged();
		}
		if (sponsoredAdGridAdapter != null) {
			sponsoredAdGridAdapter.notifyDataSetChanged();
		} else {
			adGridAdapter.notifyDataSetChanged();			
		}
		
		// This runs after the list is cleared, so the title shows blank and the footer stays
		// hidden until data returns.
		displayTotalAds();
		loadData(true);
	}
	
	protected void disableTopButton() {
		if (topButton != null) {
			topButton.setEnabled(false);
		}
	}
	
	protected void enableTopButton() {
		if (topButton != null) {
			topButton.setEnabled(true);
		}
	}
	
	protected void showTopButton() {
		if (topButton != null) {
			topButton.setVisibility(View.VISIBLE);
		}
	}
	
	protected void hideTopButton() {
		if (topButton != null) {
			topButton.setVisibility(View.GONE);
		}
	}
	
	protected boolean needReloadForGridOrList() {
		// This reads the fragment arguments without a null check, so it expects them to be set.
		return (AppConfig.getInstance().FORCE_PICTURES_IN_GRID && !getArguments().getBoolean("RequireImages"));
	}

	// Hide the list, the top button and the title bar text.
	protected void hideTheList() {
		adListView.setVisibility(View.GONE);
		hideTopButton();
		setContentsOnTitleBar("");
	}
	
	// Display the list and make appropriate visibility changes
	protected void showTheList() {
		adListView.setVisibility(View.VISIBLE);		
		if (shouldShowTopButton()) {
			showTopButton();
		} else {
			hideTopButton();
		}
	}
	
	/* 
	 * Methods that should be overridden by subclasses
	 */
	// Whether the top button should be visible
	protected boolean shouldShowTopButton() {
		return true;
	}

	// Whether the results should be fully reloaded on resume
	protected boolean shouldTriggerFullRefresh() {
		return false;
	}
	
	/**
	 * The switch is static, so it applies to every AdListFragment at once.
	 */
	protected static boolean ignoreRefresh = false;
	// For adding visual refresh control over AdlistFrag.
	protected static boolean shouldIgnoreRefresh()
	{
		return ignoreRefresh;
	}
	
	// For toggling visual refresh control over AdlistFrag.
	public static void setIgnoreRefresh(boolean ignore)
	{
		ignoreRefresh = ignore;
	}

	// If the fragment is ads posted by another user or not (simple)
	protected boolean isPostersAds() {
		return false;		
	}
	
	// If the fragment is showing the watchlist or not
	protected boolean isWatchlist() {
		return false;		
	}
	
	protected boolean isMyAds() {
		return false;
	}
	
	// Default logic for determining if saved searches are supported
	protected boolean supportsSavedSearch() {
		return !isPostersAds() && !isWatchlist() && !isMyAds() && AppConfig.getInstance().SUPPORTS_SAVED_SEARCHES;
	}

	protected boolean getGridMode() {
		return getActivity().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE).getBoolean("UseGrid", false);
	}
	
	/* 
	 * Methods that may be overridden by subclasses for fine grained control of the appearances or style of things. 
	 * None of these methods need to be overridden.
	 */
	protected void onClickTopButton() {
		// Intentionally left blank.
	}
	
	protected void addListViewHeader(ListView lv) {
		// Intentionally left blank.
	}
	protected void removeListViewHeader(ListView lv) {
		// Intentionally left blank.
	}
	
	protected String getCategoryName() {
		return "";
	}
	protected String getCategoryIdName() {
		return "";
	}
	protected String getLocationName() {
		return "";
	}
	protected String getLocationIdName() {
		return "";
	}
	protected int getTopButtonText() {
		return R.string.Refine;
	}
	protected int getTopButtonIcon() {
		return R.drawable.greybuttonsmallrefine;
	}
	protected int getNoAdsView() {
		return R.layout.basic_no_ads;
	}
	protected Class<?> getDetailsClass() {
		return AdDetailsFragment.class;
	}
	public Class<?> getContentRequestClass(){
		return SearchRequest.class;
	}
	protected int getSingularFormat() {
		return R.string.FullAdIn;
	}
	protected int getPluralFormat() {
		return R.string.FullAdsIn;
	}	
	protected int getSimplePluralFormat() {
		return R.string.FullAdsInSimple;
	}	
	
	/*
	 * Helper methods to return adapters for ad list/grid display
	 */
	protected AdListAdapter getAdListAdapter() {
		return new AdListAdapter(getActivity(), adList, detailsFragment != null);		
	}
	
	protected AdGridAdapter getAdGridAdapter() {
		return new AdGridAdapter(getActivity(), adList, detailsFragment != null);		
	}

	/*
	 * Methods to support sponsored ad rendering
	 */
	protected void clearSponsoredAdData() {
		// Intentionally left blank.
	}
	
	protected SponsoredAdListAdapter getSponsoredAdListAdapter() {
		return null;
	}

	protected SponsoredAdGridAdapter getSponsoredAdGridAdapter() {
		return null;
	}
	
	protected void addSponsoredFooter(int numTopAds, int numRegularAds) {
		// Intentionally left blank.
	}
	protected void removeSponsoredFooter() {
		// Intentionally left blank.
	}

	/*
	 * Methods that may be overridden by subclasses for google analytics tracking. 
	 */
	protected String makeEventLabelFromCurrentQuery() {
		Bundle arguments = getArguments();
		if (arguments == null) {
			return GoogleAnalyticsWrapper.makeGAStandardLabelValues();
		} else {
			String categoryId = arguments.getString("?categoryId=");
			String locationId = arguments.getString("?locationId=");
			return GoogleAnalyticsWrapper.makeGAStandardLabelValues(categoryId, locationId, null);
		}		
	}
	
	protected GaSearchCustomDimensions makeDimensionsFromCurrentQuery() {
		String categoryId = "";
		String locationId = "";
		Bundle opts;

		Bundle arguments = getArguments();
		if (arguments == null) {
			opts = new Bundle();
		} else {
			categoryId = arguments.getString("?categoryId=");
			locationId = arguments.getString("?locationId=");
			opts = arguments.getBundle("args");
			if (opts == null) {
				opts = new Bundle();
			}
		}

		String keyword = opts.getString("q");
		if (keyword == null) {
			keyword  = "";
		}
		keyword = URLDecoder.decode(keyword);

		String distance = opts.getString("distance");
		String sortType = opts.getString("sortType");
		
		if (isWatchlist()) {
			// The watchlist leaves out the page number and page size from its analytics.
			return new GaSearchCustomDimensions(categoryId, locationId, keyword, null, null, Integer.toString(totalAds), distance, sortType);
		} else {
			return new GaSearchCustomDimensions(categoryId, locationId, keyword, Integer.toString(currentPageNumber), Integer.toString(AppConfig.getInstance().ADS_PER_PAGE), Integer.toString(totalAds), distance, sortType);
		}
	}
	
	protected void sendAdListPageViewAnalytics() {
		// The flag is cleared after one skipped page view, so only the first view after a rotation
		// is left out.
		if (inRotation) {
			inRotation = false;
		} else {
			GaSearchCustomDimensions searchDims = makeDimensionsFromCurrentQuery();
			String pageName = gaPageName(searchDims);
			googleAnalyticsPageView(pageName, searchDims);
		}
	}
	
	protected String gaPageName(GaSearchCustomDimensions searchDims) {
		String pageName;
		if (isPostersAds()) {
			pageName = "ResultsUserAds";
		} else if (isWatchlist()) {
			pageName = "WatchList";
		} else if (isMyAds()) {
			pageName = "MyAdsMain";
		} else {
			// Any keyword makes this a search page; with no keyword it is a browse page.
			if (!searchDims.keywords.equals("")) { 
				if (gridModeSelected) {
					pageName = "ResultsSearchGrid";
				} else {
					pageName = "ResultsSearchList";
				}
			} else {
				if (gridModeSelected) {
					pageName = "ResultsBrowseGrid";
				} else {
					pageName = "ResultsBrowseList";
				}
			}
		}
		
		return pageName;
	}
	
	protected String currentQueryKeywords() {
		Bundle arguments = getArguments();
		Bundle opts;
		if (arguments == null) {
			opts = new Bundle();
		} else {
			opts = arguments.getBundle("args");
			if (opts == null) {
				opts = new Bundle();
			}
		}
		String keyword = opts.getString("q");
		if (keyword == null) {
			keyword  = "";
		}
		String decodedKeyword = URLDecoder.decode(keyword);
		return decodedKeyword;
	}
	
	/* 
	 * Internal helper methods
	 */
	private int[] treeSetToIntArray(TreeSet<Integer> set) {
		int[] retval = new int[set.size()];
		int i = 0;
		
		// TreeSet iterates in ascending order, so the saved positions are sorted.
		for (Integer value : set) {
			retval[i] = value;
			i++;
		}
		
		return retval;
	}
	
	private TreeSet<Integer> intArrayToTreeSet(int[] ints) {
		TreeSet<Integer> retval = new TreeSet<Integer>();
		for (int i : ints) {
			retval.add(i);
		}
		
		return retval;
	}
	
	/* 
	 * Interstitial methods and callbacks
	 */
	public long getRecentInterstitialTime() {
		SharedPreferences ebayPrefs = AppHelper.getInstance().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
		// 0 means no time has been recorded yet.
		return ebayPrefs.getLong(RECENT_INTERSTITIAL_TIME, 0);
	}

	public void recordRecentInterstitialTime() {
		SharedPreferences settings = AppHelper.getInstance().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(RECENT_INTERSTITIAL_TIME, System.currentTimeMillis());
		editor.commit();
	}
	
	protected void loadInterstitialPeriodically() {
		// When set, the interstitial is loaded regardless of the interval.
		boolean loadAlways = false;
		
		if (AppConfig.getInstance().isSHOW_DFP_INTERSTITIAL_ADS() && dfpData != null) {
			long then = getRecentInterstitialTime();
			
			// The first run, or any offline run, only stores the current time and loads no
			// interstitial. The interval therefore starts counting from that moment.
			if (!NetworkUtils.networkAvailable(getActivity()) || then == 0) {
				// Record this new time if we've never done it or network is not available
				recordRecentInterstitialTime();
			} else {
				long now =  System.currentTimeMillis();
				long interval = AppConfig.getInstance().getINTERSTITIAL_INTERVAL();
				// The interval is compared as whole seconds. For example, a gap of 300000 ms gives
				// 300, which loads an interstitial when the configured interval is below 300.
				long sinceLast = (now-then) / 1000;
				if (sinceLast > interval || loadAlways) {
					interstitialDfpAd = new InterstitialDfpAd(this.getActivity(), interstitialDfpData);
					interstitialDfpAd.setEventCallback(this);
					interstitialDfpAd.loadInterstitialAd();
				} else {
					interstitialDfpAd = null;
				}
			}
		}
	}
	
	private void showInterstitial(Bundle args) {
		// The interstitial is shown only once it is fully loaded. Its time is recorded when it is
		// shown, and the args wait on the ad until onClosed reads them. If nothing is loaded, the
		// details open directly.
		if (interstitialDfpAd != null && interstitialDfpAd.getInterstitialAd() != null && interstitialDfpAd.getInterstitialAd().isLoaded()) {
			if (NetworkUtils.networkAvailable(getActivity())) {
				interstitialDfpAd.setArgs(args);
				recordRecentInterstitialTime();
				interstitialDfpAd.getInterstitialAd().show();
			} else {
				// Offline, the args go to the retry dialog, and onNetworkRetrySuccess hands them
				// back to this method.
				startNetworkRetryDialog(null, args);
			}
		} else {
			startAdDetailsFragment(args);
		}
	}

	@Override
	public void onLoaded(SponsoredAd sponsoredAd) {
		// Intentionally left blank.
	}

	@Override
	public void onError(SponsoredAd sponsoredAd) {
		// Intentionally left blank.
	}

	@Override
	public void onOpened(SponsoredAd sponsoredAd) {
		// Intentionally left blank.
	}

	@Override
	public void onClosed(SponsoredAd sponsoredAd) {
		// The list stays hidden until onResume pushes the details screen with the args saved here.
		rootView.setVisibility(View.INVISIBLE);
		InterstitialDfpAd interstitialDfpAd = (InterstitialDfpAd) sponsoredAd;
		nextArgs = interstitialDfpAd.getArgs();
	}
	
	@Override
	protected void showProgressBar() {
		super.showProgressBar();
		// Rebuilding the menu lets onPrepareOptionsMenu update load-more and refresh to match the
		// progress state.
		resetOptionsMenu();
	}
	
	@Override
	protected void hideProgressBar() {
		super.hideProgressBar();
		resetOptionsMenu();
	}
	
	@Override
	protected void showBlockingProgressBar() {
		super.showBlockingProgressBar();
		resetOptionsMenu();
	}
	
	@Override
	protected void hideBlockingProgressBar() {
		super.hideBlockingProgressBar();
		resetOptionsMenu();
	}
		
	protected void resetOptionsMenu() {
		getActivity().supportInvalidateOptionsMenu();
	}
  
}
