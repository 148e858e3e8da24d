/*
 * Shows the stored recent searches in a list, re-runs one when it is tapped, and lets the user
 * turn the recording of recent searches on or off with a two-sided switch. The enabled flag comes
 * from saved state or arguments in onCreate and is then replaced by the stored preference in
 * onCreateView. Every toggle writes the flag back to preferences before the switch is redrawn.
 * Taps and flings on either half of the switch pass through onTouch to a GestureDetector and then
 * to toggleEnableButton, which asks for confirmation before clearing stored searches when
 * recording is turned off. setRecentSearchUi is the shared redraw path used on resume, after edit
 * toggles and after deletions; it picks the list, the empty message and the switch bar from the
 * adapter's count.
 */
package com.ebay.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.adapters.RecentSearchAdapter;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

public class RecentSearchFragment extends SearchListFragment implements AdapterView.OnItemClickListener,
        RecentSearchAdapter.RecentSearchDeleteListener, BaseDialogFragment.OnClickListener,
        BaseDialogFragment.OnKeyListener, View.OnTouchListener {
    
    public static final String RECENT_SEARCH_DIALOG = "recentSearchDialog";
    /**
     * Mirrors the stored preference. It is saved in onSaveInstanceState and passed through
     * arguments when the fragment is recreated on rotation, so the switch keeps its position
     * across recreation.
     */
    private boolean recentsEnabled = true;// assume recents are enabled by default
    /**
     * The two halves of the on/off switch. drawToggleState gives the label and the button drawable
     * to the half that matches the current state, and the plain background to the other.
     */
    private Button offSide, onSide;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get a reference to the search db worker
        searchWorker = new SearchDBWorker();

        Bundle args = getArguments();

        // Saved state takes priority over arguments, and the field keeps its default of true when
        // neither is present. Whatever is chosen here is replaced in onCreateView by the stored
        // preference.
        if (savedInstanceState != null) {
            recentsEnabled = savedInstanceState.getBoolean("recentsEnabled");
        } else {
            if (args != null) {
                recentsEnabled = args.getBoolean("recentsEnabled");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.saved_search_list, container, false);

        // get references to view items and toggle visibility as needed
        searchListLayout = (FrameLayout) rootView.findViewById(R.id.searchListLayout);
        noSearchesLayout = (FrameLayout) rootView.findViewById(R.id.noSearchesView);
        // The splash layout is inflated directly into the empty-state container, which is why
        // customizeNoSearchesMessage can look up its title and message views there.
        inflater.inflate(R.layout.recent_search_splash, noSearchesLayout);
        
        // Both containers start hidden. setRecentSearchUi, called from onResume, shows one of them
        // once the number of searches is known.
        searchListLayout.setVisibility(View.GONE);
        noSearchesLayout.setVisibility(View.GONE);

        searchListView = (ListView) rootView.findViewById(R.id.searchListView);

        // use an adapter to populate the list view
        Cursor recents = searchWorker.getRecentSearches();
        // The adapter is built over the worker's cursor of recent searches. The fragment registers
        // itself as the adapter's listener, so row deletions and error reports come back to
        // onDeleteRecentSearch and onShowErrorDialog.
        searchAdapter = new RecentSearchAdapter(this, getActivity(), recents, false);
        ((RecentSearchAdapter) searchAdapter).setEventListener(this);
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(this);

        editButton = (Button) rootView.findViewById(R.id.topButton);
        editButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                toggleEditButton();
            }
        });
        // The edit button starts hidden.
        showEditButton(false, false);
        Utils.setMinimumUtilButtonWidth(getActivity(), editButton, getMainTabCount());

        // The stored preference replaces the value restored in onCreate, so the switch is drawn
        // from what was last persisted. The preference reads as true when it has never been
        // written.
        recentsEnabled = isEnabled();

        offSide = (Button) rootView.findViewById(R.id.toggleOffSide);
        onSide = (Button) rootView.findViewById(R.id.toggleOnSide);
        // Each half gets its own detector. The listener's flag says which half it serves: true for
        // the on side, false for the off side. onTouch routes each event by the view it came from.
        onGestureDetector = new GestureDetector(getActivity(), new GestureListener(true));
        onSide.setOnTouchListener(this);
        offGestureDetector = new GestureDetector(getActivity(), new GestureListener(false));
        offSide.setOnTouchListener(this);
        
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setRecentSearchUi();

        // A fragment that has just been recreated for a rotation skips one page-view event, so the
        // rotation is not counted as a new visit. The flag is then cleared so that later resumes
        // are tracked.
        if(inRotation) {
            inRotation = false;
        } else {
            googleAnalyticsPageView("HomeRecent");
        }

        // The adapter's network work is resumed here and paused in onPause, which ties it to the
        // fragment's visible lifetime.
        if(searchAdapter != null)
            ((RecentSearchAdapter)searchAdapter).resumeNetwork();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("recentsEnabled", recentsEnabled);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only recreate when the search adapter is empty and no requests are in progress.
        if(searchAdapter.getCount() == 0 && !hasRequests()) {
            if(!newConfig.locale.toString().equals(currentLocale)) {
                currentLocale = newConfig.locale.toString();
            } else {
                Bundle args = getArguments();
                if(args == null)
                    args = new Bundle();
                args.putBoolean("inRotation", true);
                args.putBoolean("isEdit", isEdit);
                args.putBoolean("recentsEnabled", recentsEnabled);
    
                // localization hasn't changed - just rotation, recreate the fragment
                BaseFragment newRecentSearchFragment = new RecentSearchFragment();
                newRecentSearchFragment.setArguments(args);
    
                // swap in the new fragment
                swapTopStackFragment(newRecentSearchFragment);
    
            }
        }
    }

    @Override
    public void onPause() {
        // The adapter's network work is paused before the superclass pause runs.
        if(searchAdapter != null)
            ((RecentSearchAdapter)searchAdapter).pauseNetwork();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // cancel pending requests if the fragment is being removed
        if(isRemoving()) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
            if(searchAdapter != null)
                ((RecentSearchAdapter)searchAdapter).cancelAllRequests();
        }

        // close the searches db
        searchWorker.close();

        super.onDestroy();
    }

    /**
     * Process a tap on a search from the recent searches list. The action will be to re-execute the
     * search and take the user to the ad list
     * 
     * @param parent the list view object which was clicked
     * @param view the list item which was clicked
     * @param position the position of the clicked item
     * @param id the row id of the clicked item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps do nothing in edit mode, and also do nothing on rows whose location lookup failed.
        if(!isEdit) {
            RecentSearchAdapter.RecentSearchHolder recentSearch = (RecentSearchAdapter.RecentSearchHolder) view.getTag();
            
            if(!recentSearch.getLocationLookupFailed())
            {
                SearchParameters sp = searchWorker.getSearchParams(recentSearch.searchId);
                // A missing category, location or keyword falls back to the root ids or the empty
                // string for the analytics label only. The SearchParameters object goes on to the
                // bundle unchanged.
                String catParam = Utils.valueOrDefaultIfNull(sp.categoryId, CategoryDBWorker.rootCategoryId);
                String locParam = Utils.valueOrDefaultIfNull(sp.locationId, LocationDBWorker.rootLocationId);
                String keyParam = Utils.valueOrDefaultIfNull(sp.keyword, "");
                googleAnalyticsTrackEvent("HomeRecent", "HomeRecent", "RecentSearchClick",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(catParam,locParam,null) + "searchTerm=" + keyParam);
                // The stored search is updated through the worker before the ad list opens with
                // the same parameters.
                searchWorker.updateRecentSearch(sp);
    
                // package the search params into a bundle in order to pass them to the next
                // fragment
                Bundle bundledParams = new Bundle();
                sp.writeToBundle(bundledParams);
                startAdListFragment(bundledParams);
            }
        }
    }
    
    /**
     * Persists the value and redraws the switch. It does not touch the list or the empty-state
     * text; callers such as toggleEnableButton handle those.
     */
    public void setRecentsEnabled(boolean val) {
        recentsEnabled = val;
        persistRecentsEnabled();
        drawToggleState();
    }
    
    /**
     * Flips the flag and then delegates, so the new value is both persisted and drawn.
     */
    public void toggleRecentsEnabled() {
        recentsEnabled = !recentsEnabled;
        setRecentsEnabled(recentsEnabled);
    }
    
    /**
     * Exactly one half shows a label and the button drawable at a time. This method uses the
     * switch views, so it is only valid after onCreateView.
     */
    public void drawToggleState() {
        if(recentsEnabled) {
            offSide.setText("");
            offSide.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.switch_bg));
            onSide.setText(getActivity().getString(R.string.ON));
            onSide.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.switch_btn_on));
        } else {
            offSide.setText(getActivity().getString(R.string.OFF));
            offSide.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.switch_btn_off));
            onSide.setText("");
            onSide.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.switch_bg));
        }
    }
    
    /* ******************************************************************************** */
    /** Gesture definitions **/
    /* ******************************************************************************** */
    
    private GestureDetector onGestureDetector, offGestureDetector;
    
    /**
     * The enabled field records which half of the switch this listener is attached to, not whether
     * recording is on.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean enabled;
        
        public GestureListener(boolean enabled) {
            super();
            this.enabled = enabled;
        }
        
        @Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // On the on side, a leftward fling (negative velocityX) turns recording off, but only
            // while it is on. On the off side, a rightward fling turns it on, but only while it is
            // off. Any other fling returns false, so the event is left unhandled.
            boolean handled = true;
            if(enabled) {
                // off gesture for on side
                if(recentsEnabled && velocityX < 0) {
                    toggleEnableButton();
                } else {
                    handled = false;
                }
            } else {
                // on gesture for off side
                if(!recentsEnabled && velocityX > 0) {
                    toggleEnableButton();
                } else {
                    handled = false;
                }
                
            }
            return handled;
        }
        
        @Override 
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap on either half toggles the state, whichever half was tapped.
            toggleEnableButton();
            return true;
        }
    }
    
    /**
     * If the toggle turns recording off while at least one search is stored, a confirmation dialog
     * opens: OK deletes all searches, while Cancel or Back turns recording back on. In every other
     * case, only the empty-state text is updated to match.
     */
    private void toggleEnableButton() {
        toggleRecentsEnabled();
        // show confirmation dialog if recent searches are disabled and there are some saved searches
        if(!recentsEnabled && searchWorker.getRecentSearchesCount() > 0) {
            showConfirmDisableRecentsDialog();
        } else {
            customizeNoSearchesMessage();
        }
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns the matching detector's result, or false for any other view, so unhandled
        // touches still reach the buttons.
        boolean retval = false;
        if(view == onSide) {
            retval = onGestureDetector.onTouchEvent(event);
        } else if (view == offSide) {
            retval = offGestureDetector.onTouchEvent(event);
        }
        return retval;
    }

    /* ******************************************************************************** */
    /** UI methods **/
    /* ******************************************************************************** */
    
    @Override
    protected void showNoSearches() {
        // The empty-state text is updated before the parent shows the container, so the text
        // matches the current flag.
        customizeNoSearchesMessage();
        super.showNoSearches();
    }
    
    /**
     * Toggles edit mode and redraws the recent search UI.
     */
    @Override
    protected void toggleEditButton() {
        // The UI is redrawn after edit mode flips, so the toggle bar appears or hides with it.
        super.toggleEditButton();
        setRecentSearchUi();
    }

    /** starts the next fragment for listing search results */
    private void startAdListFragment(Bundle query) {
        // Save category id to state
        StateUtils.saveSearchCategoryId(query.getString("?categoryId="));

        // The query bundle becomes the ad list fragment's arguments, and that fragment is pushed
        // onto the stack.
        BaseFragment newFragment = getAdListFragment();
        newFragment.setArguments(query);
        pushToStack(newFragment);
    }

    @Override
    public void onDeleteRecentSearch(String id, String gaLabel) {
        // The attempt event is logged before the delete, and the success event is logged only if
        // the worker returns normally. The UI is then refreshed so the count and the empty state
        // update.
        googleAnalyticsTrackEvent("HomeRecent", "HomeRecent", "RecentSearchDeleteAttempt", gaLabel);
        searchWorker.deleteRecentSearch(id);
        googleAnalyticsTrackEvent("HomeRecent", "HomeRecent", "RecentSearchDeleteSuccess", gaLabel);
        refreshRecentSearchesUi();
    }
    
    @Override
    public void onShowErrorDialog(String errorMessage) {
                
        // A null or empty message is replaced by the generic communication error text, formatted
        // with the brand name string.
        if(errorMessage == null || errorMessage.length() == 0) {
            errorMessage = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
        }
        String errorDialogName = "errorDialog";
        
        StyledGeneralDialogFragment errorDF = StyledGeneralDialogFragment.newInstance(errorDialogName, getString(R.string.Error),
                errorMessage, getString(R.string.OK), this.getClass());
        errorDF.hideAndShow(getActivity(), getFragmentManager(), errorDialogName);
    }    
    
    /** convenience method to refresh and redraw the recent searches UI */
    protected void refreshRecentSearchesUi() {
        // The data is refreshed before setRecentSearchUi, because that method reads the adapter's
        // count.
        searchAdapter.notifyDataSetChanged();
        forceRecentSearchesRefresh();
        setRecentSearchUi();
    }

    /** Convenience method to uniformly display the title/button of the recent search tab */
    protected void setRecentSearchUi() {
        // set the contents and visibility of the title
        composeAndSetTitleBarText();

        // An empty list forces edit mode off, so the toggle bar is always shown when there are no
        // searches. When searches exist, the bar shows only in edit mode.
        if(searchAdapter.getCount() == 0) {
            showNoSearches();
            isEdit = false;
        } else {
            showSearches();
        }

        // if not in edit mode and there are searches, hide the toggle bar
        if(!isEdit && searchAdapter.getCount() != 0) {
            hideToggleBar();
        }
        else {
            drawToggleState();
            showToggleBar();
        }
    }

    /**
     * Compose the text to be set for the title bar from the number of recent searches.
     */
    private void composeAndSetTitleBarText(){
        String singularFormatStr = getString(R.string.RecentSearchesSingularTitle);
        String pluralFormatStr = getString(R.string.RecentSearchesPluralTitle);


        String outputStr;
        // A count of 0 gives an empty title, 1 uses the singular format, and 5 uses the plural
        // format with 5. Any result longer than 36 characters is cut to 36, trimmed, and given
        // "...", so the title is at most 39 characters.
        int recentsCount = searchAdapter.getCount();

        if(recentsCount == 0){
            outputStr = "";
        }
        else if(recentsCount == 1){
            outputStr = String.format(singularFormatStr, recentsCount);
        } else {
            outputStr = String.format(pluralFormatStr, recentsCount);
        }

        if(outputStr.length() > 36)
        {
            outputStr = outputStr.substring(0, 36).trim().concat("...");
        }

        setContentsOnTitleBar(outputStr);
    }

    /**
     * Sets the text on title bar with visibility as true.
     * @param outputStr - String to be displayed in the title bar
     */
    private void setContentsOnTitleBar(String outputStr){
        //Set the result string and make the title visible
        TextView tv = (TextView) rootView.findViewById(R.id.title);
        // The title is made visible even when its text is empty.
        tv.setSelected(true);
        tv.setText(outputStr);
        tv.setVisibility(View.VISIBLE);
    }
    
    /**
     * Picks the header and instructions for the on or off state, so the empty screen explains the
     * current setting.
     */
    private void customizeNoSearchesMessage() {
        ((TextView)noSearchesLayout.findViewById(R.id.recent_search_empty_message)).setText(
                        recentsEnabled? R.string.RecentSearchNoItemsInstructionsToggleOn : R.string.RecentSearchNoItemsInstructionsToggleOff
                    );
        ((TextView)noSearchesLayout.findViewById(R.id.recent_search_empty_title)).setText(
                        recentsEnabled? R.string.RecentSearchNoItemsHeaderToggleOn : R.string.RecentSearchNoItemsHeaderToggleOff
                    );
    }
    
    private void showConfirmDisableRecentsDialog() {
        // RECENT_SEARCH_DIALOG is the name by which onClick and onKey recognise this dialog's
        // result. OK is the positive button and Cancel the negative one, and both are routed back
        // to this class.
        StyledGeneralDialogFragment df = StyledGeneralDialogFragment.newInstance(
                RECENT_SEARCH_DIALOG,
                getString(R.string.DisableRecentSearchesTitle), getString(R.string.DisableRecentSearchesMessage), getString(R.string.OK), this.getClass(),
                getString(R.string.Cancel), this.getClass(), null, null, false, null, -1, null, this.getClass(), null);
        df.hideAndShow(getActivity(), getFragmentManager(), RECENT_SEARCH_DIALOG);
    }
    
    /* ******************************************************************************** */
    /** Dialog callbacks **/
    /* ******************************************************************************** */
    
    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // On the disable dialog, OK deletes every stored search and redraws while recording stays
        // off; Cancel turns recording back on and keeps the searches. The per-item delete dialog
        // carries the item's id and analytics label in its callback bundle.
        if(RECENT_SEARCH_DIALOG.equals(dialogName)) {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                // delete all searches
                searchWorker.deleteAllRecentSearches();
                showNoSearches();
                refreshRecentSearchesUi();
                composeAndSetTitleBarText();
            } else if(which == DialogInterface.BUTTON_NEGATIVE) {
                // keep recent searches enabled
                setRecentsEnabled(true);
            }
        } else if("DeleteRecentSearchDialog".equals(dialogName)) {
            String label = callbackObject.getString("RecentSearchGALabel");
            if(which == DialogInterface.BUTTON_POSITIVE) {
                // delete the recent search
                String rsId = callbackObject.getString("recentSearchItemID");
                onDeleteRecentSearch(rsId, label);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                googleAnalyticsTrackEvent("HomeRecent", "HomeRecent", "RecentSearchDeleteCancel", label);
            }
        }
    }

    @Override
    public boolean onKey(String dialogName, int keyCode, KeyEvent event, Bundle callbackObject) {
        boolean handled = true;
        
        // Back on the disable dialog is treated like Cancel. Every key on that dialog is reported
        // as handled, while keys on other dialogs are reported as unhandled.
        if(RECENT_SEARCH_DIALOG.equals(dialogName)) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                setRecentsEnabled(true);
            }
        } else {
            handled = false;
        }
        
        return handled;
    }
    
    /** persist the user enabled preference to disk */
    private void persistRecentsEnabled() {
        // commit writes synchronously. The key is the same one that isEnabled reads.
        SharedPreferences.Editor edit = getActivity().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE).edit();
        edit.putBoolean("EnableRecentSearch", recentsEnabled);
        edit.commit();
    }
    
    /**
     * Static, so the preference can be read without an instance. It returns true when the value
     * has never been stored.
     */
    public static boolean isEnabled() {
        return AppHelper.getInstance().getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE)
                .getBoolean("EnableRecentSearch", true);
    }
}
