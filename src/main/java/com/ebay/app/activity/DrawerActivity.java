/*
 * Hosts the app's top-level screens behind a slide-out navigation drawer and switches between host
 * fragments chosen from it. onCreate builds a list of DrawerMenuItem entries, and MenuAdapter
 * draws each entry as a section header or as a clickable row with an icon and a count badge. A row
 * click stores a Runnable that the drawer toggle's close callback runs, so the fragment switch
 * happens only once the drawer has closed. The drawer indicator is hidden whenever the current
 * host fragment has child back-stack entries, and the home button then pops that stack instead of
 * opening the drawer. On each resume, initUi restores or creates the top host and then either
 * shows the terms dialog, keeping the drawer locked closed until acceptance, or opens the drawer
 * once for users who have never closed it.
 */
package com.ebay.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.fragments.AboutFragment;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.InitialTermsAndConditionsFragment;
import com.ebay.app.fragments.WatchAdListFragment;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.BrowseHostFragment;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.fragments.hosts.InitialTermsAndConditionsHostFragment;
import com.ebay.app.fragments.hosts.LoginHostFragment;
import com.ebay.app.fragments.hosts.PostAdHostFragment;
import com.ebay.app.fragments.hosts.RecentSearchHostFragment;
import com.ebay.app.fragments.hosts.SavedSearchHostFragment;
import com.ebay.app.fragments.hosts.SearchHostFragment;
import com.ebay.app.fragments.hosts.WatchListHostFragment;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DrawerActivity extends HostActivity implements AdapterView.OnItemClickListener,
		AppMetaActivityInterface, BaseDialogFragment.OnClickListener, BaseDialogFragment.OnKeyListener {

	/**
	 * Dialog name given to the styled dialog; onClick and onKey compare against it to pick out
	 * callbacks that come from the terms dialog.
	 */
	public static final String EULA_DIALOG = "eulaDialog";

	public static final String TAG = DrawerActivity.class.getSimpleName();
	
	/**
	 * Found in onCreate; most methods use it without a null check, so they expect onCreate to have
	 * run.
	 */
	private DrawerLayout menuDrawer;
	private ListView menuList;
	private MenuAdapter menuAdapter;
	/**
	 * Shared by reference with MenuAdapter, so adding, removing or editing entries here shows on
	 * screen only after notifyDataSetChanged.
	 */
	private List<DrawerMenuItem> menuItems;
	private ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Set by onItemClick and run once, then cleared, by onDrawerClosed; a second click before the
	 * drawer closes replaces the first choice.
	 */
	private Runnable selectMenuItemRunnable;
	// Keeps track of whether the user has already manually seen the drawer (for showing the drawer initially/first time upon agreeing to the EULA)
	boolean drawerSeen;
	
	/**
	 * The posting entries are kept as fields so onResume can remove these exact objects; they stay
	 * null when posting was already disabled at creation.
	 */
	private DrawerMenuItem postItem;
	private DrawerMenuItem postItemHeader;
	private DrawerMenuItem myAdsItem;
	
	// Title of the last selected drawer item, restored when the drawer closes
	private String lastItemTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, and restored fragments
		// may add the action bar during super.onCreate, so this has to come first.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		// finish() only schedules the end of the activity, so the rest of onCreate still runs
		// after it.
		if (isAppDead()) {
            finish();
        }
		
		// view setup
		setContentView(R.layout.drawer_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		// The title-bar background is replaced only when the package manager reports this system
		// feature.
		if (getPackageManager().hasSystemFeature("com.google.android.tv")) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bar_bg));
		}

		// setup menu items
		menuItems = new ArrayList<>(5);
		// Headers have no fragment class and use drawable -1, so MenuAdapter draws them as titles
		// and onItemClick ignores them. With every option enabled the list ends with nine entries,
		// growing past its initial capacity of five.
		menuItems.add(new DrawerMenuItem(null, getString(R.string.FindAds), -1));
		// Kept in a local because its title becomes lastItemTitle on a fresh start.
		DrawerMenuItem browseItem = new DrawerMenuItem(BrowseHostFragment.class, getString(R.string.Browse), R.drawable.browse_tab_selected);
		menuItems.add(      browseItem);
		menuItems.add(      new DrawerMenuItem(SearchHostFragment.class, getString(R.string.Search), R.drawable.search_tab_selected));
		if (showSavedSearches) {
			menuItems.add(   new DrawerMenuItem(SavedSearchHostFragment.class, getString(R.string.SavedSearch), R.drawable.savedsearch_tab_selected));
		}
        if (showRecentSearches) {
          menuItems.add(   new DrawerMenuItem(RecentSearchHostFragment.class, getString(R.string.RecentSearch), R.drawable.recentsearch_tab_selected));
        }
		menuItems.add(      new DrawerMenuItem(WatchListHostFragment.class, getString(R.string.WatchList), R.drawable.watchlist_tab_selected));
		
		if (!isPostDead()) {
      postItemHeader = new DrawerMenuItem(null, getString(R.string.PostAndManageAds), -1);
      postItem = new DrawerMenuItem(PostAdHostFragment.class, getString(R.string.Post), R.drawable.postad_tab_selected);
      // Created even when managed ads are hidden, which is why onResume checks contains before
      // each removal.
      myAdsItem = new DrawerMenuItem(LoginHostFragment.class, getString(R.string.MyAds), R.drawable.postad_tab_selected);
      menuItems.add(postItemHeader);
      menuItems.add(postItem);
	
		
  		if (showManagedAds) {
  			menuItems.add(myAdsItem);
  		}
		}

		// activity/fragment setup
				
		if (savedInstanceState == null) {
			// On a fresh start the initial stack is installed here; after recreation the fragment
			// manager restores fragments itself, so only the title is read back from the bundle.
			lastItemTitle = browseItem.title;
			replaceStack(getInitialFragment(), true);
		} else {
			lastItemTitle = savedInstanceState.getString("lastItemTitle");
		}
		getSupportActionBar().setTitle(lastItemTitle);
		
		menuDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		menuDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
		menuList = (ListView) findViewById(R.id.left_drawer);
		menuList.setOnItemClickListener(this);
		menuList.setScrollingCacheEnabled(false);
		
		final TypedArray styledAttributes = obtainStyledAttributes(new int[] { R.attr.ic_drawer });
    // Falls back to the light drawer icon when the current theme doesn't define the attribute.
    final int drawerResId = styledAttributes.getResourceId(0, R.drawable.ic_drawer_light_ab);

		drawerToggle = new ActionBarDrawerToggle(this, menuDrawer, drawerResId, R.string.app_name, R.string.app_name) {
			
			@Override
			public void onDrawerOpened(View drawerView) {
				// While the drawer is open the bar shows the app name; onDrawerClosed puts
				// lastItemTitle back.
				getSupportActionBar().setTitle(R.string.app_name);
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				// Same rule as refreshHomeIcon: a non-empty child back stack hides the drawer icon
				// so that home acts as up.
				if (lastAdded != null) {
					if (lastAdded.getChildFragmentManager().getBackStackEntryCount() > 0) {
						drawerToggle.setDrawerIndicatorEnabled(false);
					} else {
						drawerToggle.setDrawerIndicatorEnabled(true);
					}
				}
				
				// The first close writes the flag to preferences, which stops initUi and
				// acceptEula from opening the drawer on later launches; commit writes
				// synchronously.
				if (!drawerSeen) {
					drawerSeen = true;
					SharedPreferences.Editor prefEdit = getSharedPreferences("EbayPrefs", MODE_PRIVATE).edit();
					prefEdit.putBoolean("DrawerSeen", true);
					prefEdit.commit();
				}
				
				// Navigation chosen in onItemClick happens here, after the drawer has closed;
				// clearing the field keeps a later close from repeating it.
				if (selectMenuItemRunnable != null) {
					selectMenuItemRunnable.run();
					selectMenuItemRunnable = null;
				}
				
				// Runs after the pending Runnable, which may have just changed lastItemTitle to
				// the clicked item's title.
				getSupportActionBar().setTitle(lastItemTitle);
			}
		};
		menuDrawer.setDrawerListener(drawerToggle);

		menuAdapter = new MenuAdapter(menuItems);
		menuList.setAdapter(menuAdapter);
		
		// The watch list count is always seeded, while the ad and saved-search counts need a
		// logged-in user profile.
		refreshWatchlistTab(false, WatchAdListFragment.getWatchlistCount());
		if (userLoggedIn) {
			refreshMyAdsTab(false, UserManager.getInstance().getUserProfile().getUserAdCount());
			if (showSavedSearches) {
				refreshSavedSearchTab(false, UserManager.getInstance().getUserProfile().getSavedSearchCount());
			}
		}
		
		// Read here and used later by initUi from onPostResume, and by acceptEula.
		drawerSeen = getSharedPreferences("EbayPrefs", MODE_PRIVATE).getBoolean("DrawerSeen", false);
		
		// Runs on every creation, including recreation from a saved state.
		showClosureMessage();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the indicator to the drawer's restored open or closed state after onCreate has
		// finished.
		drawerToggle.syncState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		hideProgressBar();
		
		// If posting has become disabled since creation, the posting rows are dropped; the
		// contains checks make repeated resumes harmless.
		if (isPostDead()) {
      if (postItemHeader != null && menuItems.contains(postItemHeader)) {
		        menuItems.remove(postItemHeader);
      }
      if (postItem != null && menuItems.contains(postItem)) {
		        menuItems.remove(postItem);
      }
      if (myAdsItem != null && menuItems.contains(myAdsItem)) {
		        menuItems.remove(myAdsItem);
      }
      menuAdapter.notifyDataSetChanged();
		}

	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// onPostResume runs after the hosted fragments have resumed, so initUi's fragment lookup
		// and the dialog it may show see restored state.
		initUi();
		refreshHomeIcon();
	}
	
	@Override
    public void onNewIntent(Intent intent) {
        // A search query goes to the fragment now visible in the current host: the top back-stack
        // entry, or, with an empty stack, the fragment tagged with the class name of the host's
        // initial fragment. With two entries, the entry at index 1 names the fragment. If nothing
        // matches, the query is dropped.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i(this.getClass().getSimpleName(), "ACTION_SEARCH: query = '" + query + "'");

            FragmentManager cfm = lastAdded.getChildFragmentManager();
            int count = cfm.getBackStackEntryCount();
            BaseFragment fragment;
            if (count > 0) {
                // Top of the back stack; entries are named after their fragment's tag
                fragment = (BaseFragment) cfm.findFragmentByTag(cfm.getBackStackEntryAt(count - 1).getName());
            } else {
                String name = ((HostFragment) lastAdded).getInitialFragment().getClass().getName();
                fragment = (BaseFragment) cfm.findFragmentByTag(name);
            }
            if (fragment != null) {
                Log.d(this.getClass().getSimpleName(), "fragment " + fragment.getClass().getSimpleName());
                fragment.executeSearchViewQuery(query);
            }
        }
    }
	
	// Ensure the (top) fragment set up starts off properly
	protected void initUi() {
		// After recreation the tag can be known while the reference is not, so the fragment is
		// looked up again in the activity's fragment manager.
		if (lastAddedTag != null && lastAdded == null) {
			lastAdded = getSupportFragmentManager().findFragmentByTag(lastAddedTag);
		}
		// Add the initial fragment if need be
		if (lastAdded == null) {
			switchToFragment(BrowseHostFragment.class, true);
		}
		// Decide how to handle the drawer and show the EULA dialog if needed
		if (lastAdded != null && currentDisplayFragment(lastAdded) instanceof InitialTermsAndConditionsFragment) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
			
			if (!AppHelper.isEulaAgreed()) {
				Log.e(TAG, "EULA must be re-accepted: current version code " + AppHelper.EULA_VERSION_CODE + "; requires " + AppHelper.APP_VERSION_CODE);
				showEula();
			} else if (!drawerSeen) {
				showDrawer();
			}
		}		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Read back in onCreate when the activity is recreated.
		savedInstanceState.putString("lastItemTitle", lastItemTitle);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; either way the indicator and title are then refreshed
		// for whatever stack is now on top.
		if (menuDrawer.isDrawerOpen(menuList)) {
			menuDrawer.closeDrawer(menuList);
		} else {
			super.onBackPressed();
		}
		refreshHomeIcon();
		setCurrentStackActionBarTitle();
	}
	
	// ----------------------- Options menu

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 with result 1 accepts the terms under the install screen label; every
		// other request code goes to the superclass.
		switch (requestCode) {
			case 0:
				if (resultCode == 1) {
					acceptEula();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first keeps repeated calls from duplicating entries.
		menu.clear();
		getMenuInflater().inflate(R.menu.hw_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home navigates back within the current stack when the drawer indicator is hidden
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home is ignored while a progress bar is active. With the indicator hidden, it
				// closes an open drawer or pops one entry from the current host's stack and
				// updates the title; with the indicator shown, it falls through to the toggle
				// below, which opens or closes the drawer.
				if (!Utils.isProgressBarActive()) {
				if (isDrawerOpen() && !drawerToggle.isDrawerIndicatorEnabled()) {
					menuDrawer.closeDrawer(menuList);
				} else if (!drawerToggle.isDrawerIndicatorEnabled() && lastAdded.getChildFragmentManager()!=null) {
					popBackStackPlus(lastAdded);
					setCurrentStackActionBarTitle();
				}
				refreshHomeIcon();
				}
				break;
			default:
				break;
		}
		if (item.getItemId() == R.id.settings_activity) {
			showSettings();
		}else if (item.getItemId() == R.id.about) {
			showAbout();
		} else if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);		
	}
	
	private void showAbout() {
		// About is pushed on the current host's child stack, so back and home pop it, and the
		// hidden indicator makes home act as up.
		addFragmentToCurrentStack(new AboutFragment());
		drawerToggle.setDrawerIndicatorEnabled(false);
	}
	
	private void showSettings() {
		Intent settingsIntent = new Intent(this,SettingsActivity.class);
		startActivity(settingsIntent);
		// Settings is a separate activity; when the user returns, onPostResume calls
		// refreshHomeIcon, which sets the indicator again from the back-stack count.
		drawerToggle.setDrawerIndicatorEnabled(false);
	}
	
	private void addFragmentToCurrentStack(Fragment f) {
		FragmentManager cfm = lastAdded.getChildFragmentManager();
		FragmentTransaction ft = cfm.beginTransaction();
		// The tag and the back-stack name are both the class name; onNewIntent relies on entry
		// names matching fragment tags to find the top fragment.
		ft.replace(HostFragment.getFragmentContainer(), f, f.getClass().getName());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(f.getClass().getName());
        ft.commit();
	}
	
	// ----------------------- UI typically linked directly to the implementing Activity
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final DrawerMenuItem clickedItem = (DrawerMenuItem) parent.getAdapter().getItem(position);
		// Headers have no class, so clicking one does nothing and leaves the drawer open.
		if (clickedItem.itemClass != null) {
			
			selectMenuItemRunnable = new Runnable() {

				@Override
				public void run() {
					lastItemTitle = clickedItem.title;
					parent.setSelection(position);
					switchToFragment(clickedItem.itemClass, true);
					menuList.setItemChecked(position, true);
					// Host fragments are found by their class name used as a tag, here and in
					// findDrawerItemByTag.
					setDrawerIndicator(null, clickedItem.itemClass.getName());				
				}
			};
			
			menuDrawer.closeDrawer(menuList);
		}
	}
	
	public ActionBarDrawerToggle getDrawerToggle() {
		return drawerToggle;
	}
	
	public DrawerLayout getDrawerLayout() {
		return menuDrawer;
	}
	
	@Override
	protected int getFragmentContainer() {
		// Container that holds the host fragments at activity level.
		return R.id.content;
	}
	
	protected Fragment getInitialFragment() {
		// Used only on a fresh start, from onCreate.
		return new BrowseHostFragment();
	}
	
	// ----------------------- Represents a menu item. Special drawable values:
	//
	// -2 marks a separator line, -1 marks a header showing only the title.
	
	
	private class DrawerMenuItem {
		/**
		 * Null for header rows, which the find methods and onItemClick skip.
		 */
		public Class<?> itemClass;
		public String title;
		public int drawable;
		/**
		 * Zero hides the badge; the refresh methods set it.
		 */
		public int count;		
		
		public DrawerMenuItem(Class<?> cls, String title, int drawable) {
			super();
			this.itemClass = cls;
			this.title = title;
			this.drawable = drawable;
			this.count = 0;
		}
	}
	
	/**
	 * Uses the drawer item whose class name equals the host's tag; with no match the title stays
	 * as it is.
	 */
	private void setCurrentStackActionBarTitle() {
		if (lastAdded != null) {
			DrawerMenuItem item = findDrawerItemByTag(lastAdded.getTag());
			if (item != null) {
				getSupportActionBar().setTitle(item.title);
			}
		}
	}
	
	private void refreshHomeIcon() {
		// The 500 ms delay lets back-stack commits and pops, which the framework applies later on
		// the main thread, take effect before the count is read.
		menuDrawer.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (lastAdded != null) {
					if (lastAdded.getChildFragmentManager().getBackStackEntryCount() > 0) {
						drawerToggle.setDrawerIndicatorEnabled(false);
					} else {
						drawerToggle.setDrawerIndicatorEnabled(true);
					}
				}
			}
			
		}, 500);
	}

	// Pass a fragment or a tag when specifying which fragment to use to set up the indicator
	private void setDrawerIndicator(Fragment fragment, String tag) {
		
		// A given fragment wins over the tag; with neither, or with a tag that matches no
		// fragment, the drawer indicator is shown.
		if (fragment == null) {
			if (tag == null) {
				Log.e(this.getClass().getSimpleName(), "unable to set drawer indicator without either a fragment or tag");
				drawerToggle.setDrawerIndicatorEnabled(true);
				return;
			} else {
				fragment = getSupportFragmentManager().findFragmentByTag(tag);
			}
		}
		
		if (fragment != null) {
			if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
				drawerToggle.setDrawerIndicatorEnabled(false);
			} else {
				drawerToggle.setDrawerIndicatorEnabled(true);
			}
		} else {
			drawerToggle.setDrawerIndicatorEnabled(true);
		}
	}
	
	// ----------------------- BaseDialogFragment.OnClickListener
	
	@Override
	public void onClick(String dialogName, int which, Bundle callbackObject) {
		// Agree accepts under the browse label and returns to Browse. View terms hides the bar and
		// opens the terms host, and the drawer stays locked by showEula.
		if (EULA_DIALOG.equals(dialogName)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				acceptEula("HomeBrowse");
				getSupportActionBar().show();
				switchToFragment(BrowseHostFragment.class, true);
				
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				getSupportActionBar().hide();
				switchToFragment(InitialTermsAndConditionsHostFragment.class, true);
			}
		}
	}

	@Override
	public boolean onKey(String dialogName, int keyCode, KeyEvent event, Bundle callbackObject) {
		// Back on the terms dialog finishes the activity with result 2 and consumes the key; other
		// keys and other dialogs are not consumed.
		boolean swallow = false;
		
		if (EULA_DIALOG.equals(dialogName)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				setResult(2);
				finish();
				swallow = true;
			}
		}
		
		return swallow;
	}
	
	
	// ----------------------- Drawer items and tab state
	
	private DrawerMenuItem findDrawerItemByTag(String tag) {
		// Returns the first match; the tag must not be null, and headers are skipped.
		for (DrawerMenuItem item : menuItems) {
			if (item.itemClass != null && tag.equals(item.itemClass.getName())) {
				return item;
			}
		}
		return null;
	}
	
	private DrawerMenuItem findDrawerItemByTitle(String title) {
		for (DrawerMenuItem item : menuItems) {
			// The refresh methods find items by their localized title, so this assumes each title
			// is unique in the list.
			if (title.equals(item.title)) {
				return item;
			}
		}
		return null;
	}
	
	private DrawerMenuItem findDrawerItemByClass(Class<?> cls) {
		for (DrawerMenuItem item : menuItems) {
			// cls.equals(null) is false, so headers never match.
			if (cls.equals(item.itemClass)) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public void refreshWatchlistTab(boolean reset, int count) {
		// refresh the count in the list
		DrawerMenuItem item = findDrawerItemByTitle(getString(R.string.WatchList));
		// The item is absent when its option was not added, and then the count is dropped.
		if (item != null) {
			item.count = count;
		}
		menuAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void refreshMyAdsTab(boolean reset, int count) {
		// refresh the count in the list
		DrawerMenuItem item = findDrawerItemByTitle(getString(R.string.MyAds));
		if (item != null) {
			item.count = count;
		}
		menuAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void updateManagedAdTab(boolean isLoggedIn){
		// Stores the login state in the inherited flag; on logout the count drops to zero, which
		// hides the badge.
		userLoggedIn = isLoggedIn;
	    if(!isLoggedIn)
	    	refreshMyAdsTab(false, 0);
	    menuAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void makeTabsReflectState(boolean possiblyClearHome) {
		// Rows are drawn straight from menuItems, so redrawing shows the current counts and
		// entries.
		menuAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void gotoLoginTab(boolean clear) {
		gotoTab(LoginHostFragment.class, clear);
	}
	
	@Override
	public void gotoTab(Class<?> cls, boolean clear) {
		// Unlike drawer clicks, this passes false to switchToFragment. Clearing resets the host to
		// its initial fragment at once if it is resumed, and otherwise marks it to clear when it
		// resumes.
		HostFragment hostFragment = switchToFragment(cls, false);
		makeTabsReflectState(false);
		if (clear) {
			if (hostFragment.isResumed()) {
			  hostFragment.replaceStack(hostFragment.getInitialFragment());
			} else {
			  hostFragment.setClearOnResume();
			}
		}
		DrawerMenuItem item =  findDrawerItemByClass(cls);
		if (item != null) {
			getSupportActionBar().setTitle(item.title);
		}
	}
	
	@Override
	public void refreshSavedSearchTab(boolean reset, int count) {
		// refresh the count in the list
		DrawerMenuItem item = findDrawerItemByTitle(getString(R.string.SavedSearch));
		if (item != null) {
			item.count = count;
		}
		menuAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void updateSavedSearchTab(boolean isLoggedIn){
		// Same pattern as updateManagedAdTab, applied to the saved-search badge.
		userLoggedIn = isLoggedIn;
	    if(!isLoggedIn)
	    	refreshSavedSearchTab(false, 0);
	    menuAdapter.notifyDataSetChanged();
	}
	
	// ----------------------- Menu adapter

	private class MenuAdapter extends BaseAdapter {
		/**
		 * The same list object as menuItems, not a copy.
		 */
		private List<DrawerMenuItem> items;
		
		public MenuAdapter(List<DrawerMenuItem> items) {
			super();
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when onResume removes rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DrawerMenuItem item = items.get(position);
			View view;
			// Sentinel drawables: -2 inflates a separator, -1 a header showing only the title, and
			// any other value a full row. A new view is inflated on every call.
			if (item.drawable == -2) {
				view = getLayoutInflater().inflate(R.layout.drawer_separator, parent, false);
			} else if (item.drawable == -1) {
				view = getLayoutInflater().inflate(R.layout.drawer_header, parent, false);
				TextView hv = (TextView) view.findViewById(R.id.header);
				hv.setText(item.title);
			} else {
				view = getLayoutInflater().inflate(R.layout.drawer_item, parent, false);
				TextView tv = (TextView) view.findViewById(R.id.title);
				ImageView iv = (ImageView) view.findViewById(R.id.icon);
				TextView ctv = (TextView) view.findViewById(R.id.countText);
				
				tv.setText(item.title);
				// INVISIBLE keeps the icon's space for drawable 0, so the titles stay aligned with
				// rows that have icons.
				if (item.drawable == 0 || item.drawable == -1) {
					iv.setVisibility(View.INVISIBLE);
				} else  {
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(item.drawable);
				}
				// special handling for the count
				if (item.count == 0) {
					ctv.setVisibility(View.GONE);
				} else {
					ctv.setVisibility(View.VISIBLE);
					ctv.setText(Integer.toString(item.count));
				}
			}
			return view;
		}		
	}
	
	// ----------------------- EULA handling
	
	@SuppressLint("NewApi")
	private void showEula() {
		String dialogName = DrawerActivity.EULA_DIALOG;
		StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(
				dialogName, 
				getString(R.string.EULAHeader), 
				null, 
				getString(R.string.Agree),
				getClass(),
				getString(R.string.ViewTerms),
				getClass(), 
				null, 
				null, 
				false,
				null, 
				-1, 
				null,
				getClass(),
				null);
		// Both buttons report back through onClick under this dialog name, and the back key
		// through onKey.
		dialog.hideAndShow(getActivity(), getSupportFragmentManager(), dialogName);
		// The drawer stays locked closed until acceptEula unlocks it.
		menuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	public void acceptEula() {
		acceptEula("EULAInstall");
	}
	
	private void acceptEula(String baseScreen) {
		// The screen label is passed as both of the first two tracking arguments.
		googleAnalyticsTrackEvent(baseScreen, baseScreen, "LegalAccept");
		
		menuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		getSupportActionBar().show();
		
		// Stores the accepted terms version through AppHelper.
		AppHelper.setLatestAcceptedEulaVersionCode();
						
		// A first-time user gets the drawer opened right after accepting.
		if (!drawerSeen) {
			showDrawer();
		}
	}

	/**
	 * Uses the same lock mode as showEula, and unlockNavDrawer uses the one acceptEula sets.
	 */
	public void lockNavDrawer() {
		menuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	
	public void unlockNavDrawer() {
		menuDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	
	private void showDrawer() {
		// Opens after a 500 ms delay; closing the drawer afterwards sets drawerSeen through
		// onDrawerClosed.
		menuDrawer.postDelayed(new Runnable() {

			@Override
			public void run() {
				menuDrawer.openDrawer(menuList);
			}
			
		}, 500);
	}
	
	@Override
	public boolean isDrawerOpen() {
		// Null-safe, so it returns false when called before onCreate has found the views.
		return menuDrawer != null && menuList != null && menuDrawer.isDrawerOpen(menuList);
	}
	
	public void closeDrawer() {
		if (menuDrawer != null && menuList != null) {
			menuDrawer.closeDrawer(menuList);
		}
	}
    
    private void showClosureMessage() {
        // Shown on every creation; the OK button only dismisses the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(Html.fromHtml("Please note that Sample Listings will be shutting down on September 30th, 2016. No new ads will go live after August 31st, 2016. We recommend that you try out <a href='https://app.adjust.com/PLACEHOLDER'>Swapmart</a>, our new easy-to-use local buying and selling app."));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialogAlert = alertDialog.show();

        // The message view exists only after show(), so links are made clickable after the dialog
        // has been shown.
        TextView textView = (TextView) alertDialogAlert.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
