package com.ebay.app.activity;

/**
 * This interface provides public interfaces for views
 * to make actions against the whole app. 
 * 
 */
public interface AppMetaActivityInterface {
	
	/**
	 * Refresh the My Ads Tab
	 * @param tabIndex Tab index
	 */
	public void refreshMyAdsTab(boolean combine, int tabIndex);

	
	/**
	 * Refresh the Watchlist Tab
	 * @param tabIndex Tab index
	 */	
	public void refreshWatchlistTab(boolean combine, int tabIndex);
	
		
	/**
	 * Refresh the SaveSearch Tab
	 * @param tabIndex Tab index
	 */
	public void refreshSavedSearchTab(boolean combine, int tabIndex);
	
	public int getTabCount() ;
		
	/**
	 * Change selected tab to the given class
	 * @param clz the Activity class to change to
	 * @param makeRefresh flag to manipulate whether needs Ads Tab refresh
	 */
	public void gotoTab(Class<?> clz, boolean makeRefresh);

	/**
	 * Change selected tab to Login
	 * 
	 * @param makeRefresh flag to manipulate whether needs Ads Tab refresh
	 */
	public void gotoLoginTab(boolean makeRefresh);
	
	/**
	 * Update/refresh the managed ad page only
	 * @param startSyn specifies whether to start a sync process or not.
	 */
	public void updateManagedAdTab(boolean startSyn);

	/**
	 * Update/refresh the saved search page only.
	 * @param startSync specifies whether to start a sync process
	 */
	public void updateSavedSearchTab(boolean startSync);
	
	/**
	 * Each set/is pair below holds one flag that the implementing activity stores and reports
	 * back.
	 */
	public void setUserAdListDirty(boolean b);
	public boolean isUserAdListDirty();
	
	public void setWatchListDirty(boolean b);
	public boolean isWatchListDirty();
	
	public void setSavedSearchListDirty(boolean b);
	public boolean isSavedSearchListDirty();
    
	public void setLogoutPending(boolean b);
	public boolean isLogoutPending();	
	
	/**
	 * Shows the tabs that match whether an account is present.
	 */
	void makeTabsReflectState(boolean hasAccount);		
	
	/**
	 * One name serves two roles: with an argument it sets the skip flag, and without one it reads
	 * it.
	 */
	void skipWatchListUpdate(boolean skip);	
	boolean skipWatchListUpdate();
	
	void showLocationBreadcrumb();
	void hideLocationBreadcrumb();
    
    boolean isDrawerOpen();

}
