package com.ebay.app.fragments.postad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.CategoryFilterDialog;
import com.ebay.app.fragments.dialogs.LocationFilterDialog;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.util.PostAdHelpers;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This fragment displays the UI for the first step in ad posting, entering the category and post location information.
 * 
 */
public class PostAdStepOneFragment extends PostAdSuperFragment implements LocationFilterDialog.LocationSelectionListener, CategoryFilterDialog.CategorySelectionListener
{
    private LinearLayout blockLayout;

    private LinearLayout categoryLayout;
    private LinearLayout locationLayout;
    private LinearLayout helpLayout;
    private BaseDialogFragment cfd;
    private BaseDialogFragment lfd;
    
    private Button nextButton;
    
    private View rootView;
    private String selectedCategoryName;
    
    // This is used to keep track of which L1 category was associated with the ad while editing. It is inspected when a new
    // category is selected, and allows us to identify when the L1 category has been changed.
    private String initialL1CategoryId = null;
    private CategoryDBWorker categoryHelper = new CategoryDBWorker();   // We should have only one category worker throughout the lifetime of this Fragment.

    private boolean isUserAd = false;
    private String userAdLocation = null;

    private boolean enableCancel = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        String pageName;
        if( isEditAd )
            pageName = "EditAdCatLoc";
        else
            pageName = "PostAdCatLoc";

        rootView = inflater.inflate(R.layout.postad_step_one, container, false);
        this.blockLayout = (LinearLayout) rootView.findViewById(R.id.content_block);
        this.helpLayout = (LinearLayout) rootView.findViewById(R.id.help);
        nextButton = (Button)rootView.findViewById(R.id.Next_Bottom_Button);
        
        TextView free_title = (TextView)rootView.findViewById(R.id.free_title);
        free_title.setText(String.format(getString(R.string.ApplicationIsFreeTitle),getString(R.string.app_name)));

        postAdTitleHack(rootView, getClass(), R.string.postStepOneTitle);

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNextActivity();
            }
        });

        // Next stays disabled until the category and location refresh in onResume finds both
        // values.
        nextButton.setEnabled(false);

        // locationLayout stays null when this flag is off. Every later use of it is guarded by the
        // same flag, in onResume and in the cancel path.
        if(AppConfig.getInstance().ADD_LOCATION_ELEMENT)
        {
          // Inflate and add location capability
            locationLayout = (LinearLayout)this.getLayoutInflater(null).inflate(R.layout.search_category_item, null);
            locationLayout.setTag(R.string.Location);
            blockLayout.addView(locationLayout);
            locationLayout.setOnClickListener(onClickListener);
        }
        
        // Inflate and add category capability
        categoryLayout = (LinearLayout)this.getLayoutInflater(null).inflate(R.layout.search_category_item, null);
        categoryLayout.setTag(R.string.Category);
        blockLayout.addView(categoryLayout);

        // When these checks fail, the category row is still shown but has no click listener, so
        // the category cannot be changed.
        if ( !isEditAd || AppConfig.getInstance().ALLOW_EDIT_AD_CATEGORY_CHANGE )
        {
            // If category changes on promoted ads are allowed, there are no active features, or the only active
            // feature is the listing fee, then allow the category to be chosen
            if ( AppConfig.getInstance().ALLOW_CHANGE_CATEGORY_ON_PROMOTED_AD
                 || getPostData().getActiveFeatures() == null
                 || getPostData().getActiveFeatures().size()== 0 )
            {
                categoryLayout.setOnClickListener(onClickListener);
            }
            else
            {
                // When there are active features, the category stays changeable only if the
                // listing fee is the only one.
                if ( getPostData().getActiveFeatures() != null
                      && getPostData().getActiveFeatures().size() == 1
                      && getPostData().getActiveFeatures().contains( AppConfig.getInstance().AD_LISTING_FEE) )
                {
                    categoryLayout.setOnClickListener(onClickListener);
                }
            }
        }

        addDivider();

        // Check if in user ad edit mode
        if (getArguments() != null)
        {
            isUserAd = getArguments().getBoolean("IsUserAd", false);
            userAdLocation = getArguments().getString("UserAdLocation");
        }

        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
        
        // Values saved in the prefixed preferences win. The saved post-flow defaults are passed as
        // the fallback for when the key is absent.
        getPostData().setLocationId(settings.getString("PostAdLocation", StateUtils.getSavedPostAdLocationId()));
        getPostData().setCategoryId(settings.getString("PostAdCategory", StateUtils.getSavedPostAdCategoryId()));

        // beginEventSent is static, so the begin event is logged once for all step instances until
        // the flag is reset. The cancel path sets it itself after logging its own begin event.
        if(!beginEventSent && !temporarilySupressPostFlowGaActivity)
        {
            googleAnalyticsTrackEvent(pageName, 
                    gaPostCustomDimensions(), 
                    pageName, 
                    "PostAdFreeBegin",
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues(getPostData().getCatId(), getPostData().getLocationId(), getPostData().getID()));
            beginEventSent = true;
        }
        if(!temporarilySupressPostFlowGaActivity)
        {
            sendPostFlowPageView(pageName);
        }
        // The suppression flag covers one view creation only; it is reset here whether or not it
        // was set.
        temporarilySupressPostFlowGaActivity = false;
        

        // Cancel is only active if we already have a valid category selection.
        enableCancel = getPostData() != null 
                       && getPostData().getCatId() != null 
                       && !getPostData().getCatId().equals("") 
                       && !getPostData().getCatId().equals("0"); 
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Clear the page view name present in the super class since this is the first step in ad posting
        clearRecentPostFlowPageViewName();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // If we are editing an ad and the user ad list has become dirty, the post flow state may be out of sync,
        // so clear the stack entirely.
        if ( isEditAd && isUserAdListDirty() )
        {
            clearStack();
            return;
        }
        
        this.hideHelpTab(AppConfig.getInstance().HIDE_POST_HELP);
        
        if(AppConfig.getInstance().ADD_LOCATION_ELEMENT)
        {
            this.showLocationsTab();
        }
        // Category is refreshed after location on purpose. setSelectedLocation can enable Next
        // only once selectedCategoryName is set, and that field is still null on the first resume.
        // So this call is the one that enables Next when both values exist.
        this.showCategoryTab();
    }

    @Override
    public void onDestroy()
    {
        // The shared category worker is closed before the superclass tears the fragment down; no
        // category lookups may follow.
        categoryHelper.close();
        super.onDestroy();
    }
    
    private void setSelectedCategory()
    {
        String prefix = getPrefsPrefix();
        String catId = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0).getString("PostAdCategory", null);
        // This falls back to the saved default id when the preference is absent or empty.
        if( catId == null || catId.equals("") )
        {
            catId = StateUtils.getSavedPostAdCategoryId();
        }
        // The literal text "null" and the root category id are treated as no selection, just like
        // null and "".
        if ( catId != null && !catId.equals("null") && !catId.equals("") && !catId.equals(AppConfig.getInstance().CATEGORY_PARENT_ROOT))
        {
            String locationName = getSelectedLocation();
            getPostData().setCategoryId(catId);
            selectedCategoryName = this.categoryHelper.getCategoryHierarchyString(catId);

            if (locationName != null && !locationName.equals(""))
            {
                // Next is enabled only when a saved location id resolves to a non-empty name,
                // whether or not the location row exists.
                enableNextButton();
            }
        }
        else
        {
            // No category selected yet, so display the required marker.
            selectedCategoryName = this.getResources().getString(R.string.Required);
            // While nothing is selected, post data holds the root category id instead of a chosen
            // one.
            getPostData().setCategoryId(AppConfig.getInstance().CATEGORY_PARENT_ROOT);
            disableNextButton();
        }
        TextView tv = (TextView) categoryLayout.findViewById(R.id.valueText);

        String internalName = null;
        if ( catId != null )
            internalName = categoryHelper.getCategoryIdName(catId);

        if ( internalName != null )
            Utils.setInternalNameTextView(tv, selectedCategoryName, internalName);
        else
            tv.setText(selectedCategoryName);

        // The colour is chosen by comparing the shown text with the Required string, not by
        // inspecting catId.
        if (this.getResources().getString(R.string.Required).equals(selectedCategoryName))
        {
            tv.setTextColor(this.getResources().getColor(R.color.red));
        }
        else
        {
            tv.setTextColor(this.getResources().getColor(R.color.black));
        }

        if ( isEditAd )
        {
            // Get the L1 category id associated with the currently chosen category id.
            initialL1CategoryId = this.categoryHelper.getL1CategoryIdForCategory(catId);
        }
    }

    private void enableNextButton()
    {
        // vl is null when neither the activity nor the parent fragment implements
        // ValidationListener. The fragment tag tells the listener which step changed.
        if (vl != null)
            vl.onValidationChanged(getTag(), true);
        nextButton.setEnabled(true);
    }

    private void disableNextButton()
    {
        if (vl != null)
            vl.onValidationChanged(getTag(), false);
        nextButton.setEnabled(false);
    }

    private void showNextActivity()
    {
        // The current category is saved as the default before navigating, in both post and edit
        // mode.
        StateUtils.savePostAdCategoryId(getPostData().getCatId());

        if (isEditAd) {

            // Clear the stack before continuing.
            clearStackToFragment(PostAdPreviewFragment.class.getName());
        }
        else
        {
            // An existing next-step fragment is looked up by its class-name tag and reused, so it
            // keeps its state. A new one is made only when none is found.
            BaseFragment next =  (BaseFragment)getFragmentManager().findFragmentByTag(PostAdPriceAndTypeFragment.class.getName());
            if (next == null)
                next = new PostAdPriceAndTypeFragment();
            pushToStack(next);
        }
    }

    /**
     * This method decides whether to show or hide the help tab.
     */
    private void hideHelpTab(boolean isHidden)
    {
        // A true argument hides the help block. The detail message inside it follows its own
        // config flag independently.
        this.helpLayout.setVisibility(isHidden? View.GONE : View.VISIBLE);

        View messageView = helpLayout.findViewById(R.id.free_message);
        messageView.setVisibility(AppConfig.getInstance().HIDE_POST_HELP_DETAIL ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the location layout header title and displays the selected location
     */
    private void showLocationsTab()
    {
        TextView tv = (TextView) locationLayout.findViewById(R.id.titleText);
        tv.setText(R.string.Location);

        // Display the selected location
        setSelectedLocation();
    }

    /**
     * Sets the category layout header title and displays the selected category
     */
    private void showCategoryTab()
    {
        TextView tv = (TextView) categoryLayout.findViewById(R.id.titleText);
        tv.setText(R.string.Category);
        setSelectedCategory();
    }
    
    private void addDivider()
    {
        // Row separator added at runtime.
        LinearLayout rl = new LinearLayout(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(lp);
        rl.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rowseparator));
        
        blockLayout.addView(rl);
    }

    /**
     * Fetches the location name for the locally saved location id, null if no value saved
     * 
     * @return location name
     */
    private String getSelectedLocation()
    {
        String ret = null;
        LocationDBWorker helper = new LocationDBWorker();

        String prefix = getPrefsPrefix();
        String locationId = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0).getString("PostAdLocation", null);

        if (locationId == null || locationId.equals(""))
        {
            locationId = StateUtils.getSavedPostAdLocationId();

            if (locationId == null || locationId.equals(""))
                return ret;
        }
        ret = helper.getLocationName(locationId);
        return ret;
    }
    
    private String getSelectedLocationIdName()
    {
        String ret = null;
        LocationDBWorker helper = new LocationDBWorker();
        String prefix = getPrefsPrefix();
        String locationId = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0).getString("PostAdLocation", null);
        if( locationId == null || locationId.equals("") )
        {
            locationId = StateUtils.getSavedPostAdLocationId();
            if( locationId == null || locationId.equals("") )
                return ret;
        }

        ret = helper.getLocationIdName(locationId); 
        return ret;
    }

    private void showCategoryChooser (String categoryId)
    {
        String pageName;
        if( isEditAd )
            pageName = "EditAdCategory";
        else
            pageName = "PostAdCategory";
        googleAnalyticsPageView(pageName, gaPostCustomDimensions());
        cfd = CategoryFilterDialog.newInstance(categoryId, true, getClass().getName());
        cfd.show(this.getActivity(), this.getFragmentManager(), CategoryFilterDialog.class.getName());
    }

    private void showCategoryChooser()
    {
        showCategoryChooser(getPostData().getCatId());
    }

    private void showLocationChooser (String locationId)
    {
        String pageName;
        if( isEditAd )
            pageName = "EditAdLocationBrowse";
        else
            pageName = "PostAdLocationBrowse";
        googleAnalyticsPageView(pageName, gaPostCustomDimensions());

        lfd = LocationFilterDialog.newInstance(locationId, true, getClass().getName());
        lfd.show(this.getActivity(), this.getFragmentManager(), LocationFilterDialog.class.getName());
    }

    private void showLocationChooser()
    {
        // The user ad's own location is used only for a user ad with a known location. Otherwise
        // the chooser opens at the saved default location id, not the preference value.
        if (isUserAd && userAdLocation != null)
        {
            showLocationChooser(userAdLocation);
        }
        else
        {
            showLocationChooser(StateUtils.getSavedPostAdLocationId());
        }
    }

    /**
     * Displays the previously selected location in the location layout header
     */
    private void setSelectedLocation()
    {
        String locationName = getSelectedLocation();
        String internalName = getSelectedLocationIdName();
        TextView tv = (TextView) locationLayout.findViewById(R.id.valueText);
        
        if (locationName != null && !locationName.equals(""))
        {
            Utils.setInternalNameTextView(tv, locationName, internalName);
            tv.setTextColor(this.getResources().getColor(R.color.black));

            // Next is enabled only after a category refresh has set a real name. The name is null
            // before the first refresh and the Required text when none is chosen.
            if ( selectedCategoryName != null && !selectedCategoryName.equals(this.getResources().getString(R.string.Required)))
            {
                enableNextButton();
            }
        }
        else
        {
            tv.setText(this.getResources().getString(R.string.Required));
            tv.setTextColor(this.getResources().getColor((R.color.red)));
            disableNextButton();
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Rows are told apart by their Integer tag, which is the string resource id set when
            // they are inflated. A view clicked here without such a tag would fail the cast.
            int tag = (Integer) v.getTag();
            if (tag == R.string.Category)
            {
                showCategoryChooser();
            }
            else if (tag == R.string.Location)
            {
                showLocationChooser();
            }
        }
    };

    @Override
    public void onPrepareOptionsMenu (Menu menu)
    {
        // Cancel is only enabled if the user has made a valid previous category selection
        MenuItem item = menu.findItem(R.id.cancel);
        // The cancel item is inflated in onCreateOptionsMenu. In edit mode it is hidden, but its
        // enabled state is still set here.
        item.setEnabled(enableCancel);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.postad_menu, menu);
        if ( this.isEditAd)
        {
            MenuItem item = menu.findItem(R.id.cancel);
            item.setVisible(false);
        }
    }

    /**
     * This will be called every time an option is selected in the top navigation
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = false;

        if (item.getItemId() == R.id.cancel)
        {
            // This is logged before any state is cleared, so the ids are those of the abandoned
            // post.
            googleAnalyticsTrackEvent( 
                    "PostAdCatLoc",
                    gaPostCustomDimensions(), 
                    "PostAdCatLoc", 
                    "PostAdFreeCancel",
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues(StateUtils.getSavedPostAdCategoryId(), StateUtils.getSavedPostAdLocationId(), getPostData().getID()));

            // Clear the cancel enabled state
            enableCancel = false;

            // If posting, clear the stack altogether. However if editing the ad, display the preview screen in editing
            // mode.
            if ( isEditAd )
            {
                // Clear the stack before continuing.
                clearStackToFragment(PostAdPreviewFragment.class.getName());
            }
            else
            {
                // Post data and preferences are cleared first. The rows are then re-read so they
                // show whatever defaults remain before the stack is cleared. The location row is
                // refreshed only when it exists.
                clearPostData();
                setSelectedCategory();
                if (AppConfig.getInstance().ADD_LOCATION_ELEMENT)
                {
                    setSelectedLocation();
                }
                clearStack();
            }

            // The begin event is marked as sent and logged here directly, so the next onCreateView
            // does not log a second one.
            beginEventSent = true;

            googleAnalyticsTrackEvent( "PostAdCatLoc",
                                       gaPostCustomDimensions(),
                                       "PostAdCatLoc",
                                       "PostAdFreeBegin",
                                       GoogleAnalyticsWrapper.makeGAStandardLabelValues(StateUtils.getSavedPostAdCategoryId(), StateUtils.getSavedPostAdLocationId(), getPostData().getID())
                                        );

            handled = true;
        }

        return handled;
    }
    
   
    @Override
    public void onCategorySelected(String categoryId)
    {
        // This is set before validation, so Cancel becomes enabled even when the selection is then
        // rejected by a warning.
        enableCancel = true;
        // The category has changed if the new category's L1 parent differs from the initial L1 category. This only matters
        // while editing an ad and when category changes on edited ads are not allowed.
        if ( initialL1CategoryId != null 
                && !initialL1CategoryId.equals(this.categoryHelper.getL1CategoryIdForCategory(categoryId))
                &&  !AppConfig.getInstance().ALLOW_EDIT_AD_CATEGORY_CHANGE )
        {
            showNoCategoryChangeWarning();
        }
        else if(isPostCategoryBlacklisted(categoryId))
        {
            showCategoryBlacklistWarning();
        }
        else
        {
            String pageName;
            if( isEditAd )
                pageName = "EditAdCategory";
            else
                pageName = "PostAdCategory";

            // This is logged before the preferences are updated, so oldCatId still reads the
            // previous category.
            googleAnalyticsTrackEvent( pageName,
                                       gaPostCustomDimensions(),
                                       pageName,
                                       "CategorySelected",
                                       "newCatId=[" + categoryId + "];" +
                                       "oldCatId=[" + getPostFlowCategoryId() + "];" +
                                       "locID=[" + getPostFlowLocationId() + "];"
                                       );
            getPostData().setCategoryId(categoryId); 
            String prefix = getPrefsPrefix();
            PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
            PrefixPreferences.Editor editor = settings.edit();
            // Attributes saved for the previous category are cleared in the same commit that
            // stores the new category id.
            PostAdHelpers.clearSavedAttributes(settings, editor);
            editor.putString("PostAdCategory", categoryId);

            // Commit the edits, this comes before StateUtils
            editor.commit();

            // When the ad is being edited, only update the preferences; the category is not saved as the default.
            if( !isEditAd )
                StateUtils.savePostAdCategoryId(categoryId);
            this.setSelectedCategory();
        }
    }
    
    /**
     * Check to see if the category id being posted on is in the configured post category blacklist.
     */
    private boolean isPostCategoryBlacklisted(String categoryId)
    {
        // This is an exact string match, and a null or empty blacklist blocks nothing. categoryId
        // must be non-null when the list has entries.
        boolean ret = false; 
        String[] postCategoryBlacklist = AppConfig.getInstance().postCategoryBlacklist;
        if (postCategoryBlacklist != null && postCategoryBlacklist.length != 0)
        {
            for(String blackCategoryId : postCategoryBlacklist)
            {
                if(categoryId.equals(blackCategoryId))
                {
                    ret = true; 
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * A warning explaining that the newly selected category parent differs to the previous category parent.
     */
    private void showNoCategoryChangeWarning()
    {
        String dialogName = "noCategoryChange";
        String title = getString(R.string.NoCategoryChangeTitle);
        String message = getString(R.string.NoCategoryChangeMessage);
        String posButton = getString(R.string.OK);
        
        StyledGeneralDialogFragment fragment = StyledGeneralDialogFragment.newInstance(dialogName, title, message, posButton, null);
        fragment.hideAndShow(getActivity(), getFragmentManager(), dialogName);        
    }
    
    
    /**
     * A warning saying you can't post in this category because it is blocked.
     */
    private void showCategoryBlacklistWarning()
    {
        URL url = null;
        try
        {
             // When the site name parses as a URL, only its host part goes into the message.
             url = new URL(AppConfig.getInstance().MAIN_SITE_NAME);
        }
        catch (MalformedURLException e)
        {
            // Not fatal: the full site name is displayed instead of the host.
        }
        
        String dialogName = "categoryBlacklisted";
        String title = getString(R.string.NoCategoryChangeTitle);
        String message = getString(R.string.PostCategoryBlacklistedMessage, (url != null? url.getHost() : AppConfig.getInstance().MAIN_SITE_NAME));
        String posButton = getString(R.string.OK);
        
        StyledGeneralDialogFragment fragment = StyledGeneralDialogFragment.newInstance(dialogName, title, message, posButton, null);
        fragment.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }
    
  
    @Override
    public void onLocationSelected(String locationId)
    {
        String pageName;
        if( isEditAd )
            pageName = "EditAdLocationBrowse";
        else
            pageName = "PostAdLocationBrowse";

        // This is logged before the new id is stored, so oldLocId still reads the previous
        // location.
        googleAnalyticsTrackEvent( pageName, 
                                   gaPostCustomDimensions(),
                                   pageName,
                                   "LocationSelected",
                                   "catID=[" + getPostFlowCategoryId() + "];" +
                                   "newLocId=[" + locationId + "];" +
                                   "oldLocId=[" + getPostFlowLocationId() + "];"
                                  );
        
        getPostData().setLocationId(locationId); 

        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
        PrefixPreferences.Editor editor = settings.edit();

        // When the ad is being edited, only update the preferences; the location is not saved as the default.
        editor.putString("PostAdLocation", locationId);
        editor.commit();

        if( !isEditAd )
            StateUtils.savePostAdLocationId(locationId);
        this.setSelectedLocation();
    }

    @Override
    public void onLocationSelectionCancel() {
    }

}
