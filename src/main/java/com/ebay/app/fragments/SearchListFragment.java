/*
 * Manages a list of searches with an edit mode. It switches between a list layout and an
 * empty-state layout, and keeps an Edit/Done button in step with the adapter. The isEdit flag is
 * the shared state: onCreate restores it, toggleEditButton and setEditButton change it, and each
 * show call pushes it back into the adapter and the button label. Subclasses must assign the
 * views, adapter and button before the show and toggle methods run, because these use them without
 * null checks.
 */
package com.ebay.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ebay.app.R;
import com.ebay.app.adapters.RecentSearchAdapter;
import com.ebay.app.adapters.SearchAdapterInterface;
import com.ebay.app.data.workers.SearchDBWorker;

public class SearchListFragment extends BaseFragment implements
    AdapterView.OnItemClickListener {

  /**
   * Saved across recreation under the "isEdit" key; the adapter's edit mode and the button label
   * are both derived from it.
   */
  protected boolean isEdit;
  protected View rootView;
  protected ListView searchListView;
  protected BaseAdapter searchAdapter;
  protected SearchDBWorker searchWorker;
  protected boolean inRotation;
  protected Button editButton;
  protected FrameLayout searchListLayout;
  protected FrameLayout noSearchesLayout;

  public SearchListFragment() {
    isEdit = false;
    inRotation = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // Read only from the arguments; it is never written to the saved state.
    inRotation = args != null && args.getBoolean("inRotation", false);

    // Saved state takes precedence over arguments, so a fragment recreated with isEdit true stays
    // in edit mode even if its arguments say false.
    if (savedInstanceState != null) {
      isEdit = savedInstanceState.getBoolean("isEdit");
    } else if (args != null) {
      isEdit = args.getBoolean("isEdit");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean("isEdit", isEdit);
  }

  /**
   * Empty hook that showSearches calls before it updates the button.
   */
  protected void displaySearchCount() {}
  
  protected void showNoSearches() {
    searchListLayout.setVisibility(View.GONE);
    noSearchesLayout.setVisibility(View.VISIBLE);
    
    // INVISIBLE keeps the button's layout space, and the button is disabled while there is nothing
    // to edit.
    showEditButton(false, false);
  }
  
  protected void showSearches() {
    searchListLayout.setVisibility(View.VISIBLE);
    noSearchesLayout.setVisibility(View.GONE);
    
    displaySearchCount();
    showEditButton(true, true);
  }

  protected void toggleEditButton() {
    ((SearchAdapterInterface) searchAdapter).setEditMode(!isEdit);
    searchAdapter.notifyDataSetChanged();

    // A recent-search adapter also gets a fresh cursor and is reattached to the list.
    if (searchAdapter instanceof RecentSearchAdapter) {
      forceRecentSearchesRefresh();
    }

    this.isEdit = !this.isEdit;
    showEditButton(true, true);
  }
  
  @Deprecated
  protected void forceRecentSearchesRefresh(){
    Log.d(this.getClass().getSimpleName(), "Hack is executing... Why doesn't notifyDataSetChanged() have the same affect as this?");
    searchWorker = new SearchDBWorker();
    ((RecentSearchAdapter) searchAdapter).changeCursor(searchWorker.getRecentSearches());
    searchListView.setAdapter(searchAdapter);
  }

  protected void setEditButton(boolean editBtnState) {
    this.isEdit = editBtnState;
    ((SearchAdapterInterface) searchAdapter).setEditMode(this.isEdit);
    searchAdapter.notifyDataSetChanged();

    editButton.setText(this.isEdit ? R.string.Done : R.string.Edit);
  }
  
  protected void showEditButton(boolean enable, boolean show){
    setEditButton(this.isEdit);
    editButton.setEnabled(enable);
    editButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
  }
  
  protected void showToggleBar()
  {
      rootView.findViewById(R.id.toggleBar).setVisibility(View.VISIBLE);
  }
  
  protected void hideToggleBar()
  {
      rootView.findViewById(R.id.toggleBar).setVisibility(View.GONE);
  }
  
  @Override
  protected void hideProgressBar() {
    super.hideProgressBar();
    resetOptionsMenu();
  }

  @Override
  protected void hideBlockingProgressBar() {
    super.hideBlockingProgressBar();
    resetOptionsMenu();
  }

  @Override
  protected void showProgressBar() {
    super.showProgressBar();
    resetOptionsMenu();
  }

  @Override
  protected void showBlockingProgressBar() {
    super.showBlockingProgressBar();
    resetOptionsMenu();
  }

  protected void resetOptionsMenu() {
    // Rebuilds the options menu after every progress bar change so that menu items can reflect it.
    getActivity().supportInvalidateOptionsMenu();
  }
}
