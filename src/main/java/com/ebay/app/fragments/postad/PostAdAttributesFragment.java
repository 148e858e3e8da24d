/*
 * Collects the category-specific attributes of an ad during the post or edit flow, and enables the
 * next button only when every shown attribute holds a valid choice. On resume it either redraws
 * attributes the post data already holds, or requests the category's attribute metadata when none
 * are held or the data is dirty. The success callback reads that metadata from the local database
 * on a 304 reply, or stores the fresh result and its etag, then copies its limits into the post
 * data and draws the rows. Drawing filters the list through UIManager, builds one row per
 * attribute, and skips straight to the next step if nothing is left. Picker callbacks and
 * UIManager change events update the AttributeData at a position, refresh its row, recheck
 * validity and save the values to prefixed shared preferences.
 */
package com.ebay.app.fragments.postad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.PostAdAttributeDBWorker;
import com.ebay.app.data.workers.UIManager;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.DateRangeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.DateTimeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.EnumAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.PostAdData;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetCategoryAttributesPostRequest;
import com.ebay.app.util.AttributeLayoutInfo;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment class is used to take post ad attributes info, i.e artist, brand, mileage, color etc.
 *
 */

public class PostAdAttributesFragment extends PostAdSuperFragment implements UIManager.RequiredAttributeChangedListener,
        EnumAttributeDialogFragment.EnumAttributeListener, DateTimeAttributeDialogFragment.DateTimeAttributeListener,
        DateRangeAttributeDialogFragment.DateRangeAttributeListener, BaseDialogFragment.OnClickListener,
        PostAdData.PostAdCategoryListener {
    public static boolean POSTAD_STEP_THREE_BACK_FLOW = false;
    private View rootView;
    private LinearLayout blockLayout;
    private Button nextButton;
    private Button prevButton;
    /**
     * Filtered attributes currently drawn. The dialog callbacks index both this list and
     * blockLayout's children with the same pos, so the two must stay in step. It is null until the
     * first draw, and the validity and keyboard checks do nothing while it is null.
     */
    private ArrayList<AttributeData> postAttributeList = null;
    /**
     * Set by onActivityResult so that the next onResume neither reloads nor rechecks the
     * attributes; onResume clears it again afterwards.
     */
    private boolean isActivityResultPassed = false;
    /**
     * A value of -1 means no scroll position is waiting to be restored; drawViews applies a
     * pending position once and then resets both fields to -1.
     */
    private int savedScrollX = -1;
    private int savedScrollY = -1;

    /**
     * Restores scroll offsets saved by onSaveInstanceState; getInt gives 0 if a key is absent.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            savedScrollX = savedInstanceState.getInt("ScrollX");
            savedScrollY = savedInstanceState.getInt("ScrollY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.postad_step_three, container, false);
        hideProgressBar();
        postAdTitleHack(rootView, getClass(), R.string.postStepAttributesTitle);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextActivity();
            }
        });
        // Starts disabled; only checkRequiredAttributes turns it on, once all attributes are
        // valid.
        nextButton.setEnabled(false);

        // If the fragment is in edit mode then hide the back button.
        prevButton = (Button) rootView.findViewById(R.id.previousButton);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // Zeroing the next button's margins lets it sit flush in the space left by the hidden
        // previous button.
        if (isEditAd) {
            prevButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams lParams;
            lParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            lParams.setMargins(0, 0, 0, 0);
            nextButton.setLayoutParams(lParams);
        }

        // Container into which UIManager draws one row per attribute.
        blockLayout = (LinearLayout) rootView.findViewById(R.id.block2);

        return rootView;
    }

    /**
     * Save the x,y scroll positions.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With a live view the current scroll is saved. Otherwise the still-pending restored
        // values are passed on, so the position survives being recreated again before any rows
        // were drawn.
        if (rootView != null) {
            ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollview);
            outState.putInt("ScrollX", sv.getScrollX());
            outState.putInt("ScrollY", sv.getScrollY());
        } else {
            outState.putInt("ScrollX", savedScrollX);
            outState.putInt("ScrollY", savedScrollY);
        }
    }

    /**
     * Hides the soft keyboard for text-entry attribute rows before the fragment leaves the screen.
     */
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        checkEditTextViews(imm);
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // If we are in edit mode then don't allow users to edit attributes if UserAds List is dirty.
        if (isEditAd && isUserAdListDirty()) {
            clearStack();
        } else {
            // Example: with attributes already held and clean post data, drawViews(true) redraws
            // them and sends a page view. With no attributes, the fetch path later calls
            // drawViews(false), which sends none.
            if (!isActivityResultPassed) {
                if (getPostData().getAttributes() == null || getPostData().getDirty()) {
                    populatePostAttributes();
                } else {
                    drawViews(true);
                }

                // This runs before any fetch reply arrives, so it sees the list from the previous
                // draw; drawViews checks again once the new rows exist.
                checkRequiredAttributes();
            }

            isActivityResultPassed = false; // Reset
        }
    }

    /**
     * Post data reports a new category, so the attribute metadata is fetched again for it.
     */
    public void onCategoryChanged() {
        populatePostAttributes();
    }

    private void showNextActivity() {
        // First, clear any EditText focus.
        for (int i = 0; i < blockLayout.getChildCount(); i++) {
            blockLayout.getChildAt(i).clearFocus();
        }

        // The check here only sets the button state; the navigation below runs either way, after
        // the current values are saved.
        checkRequiredAttributes();
        putInSharedPrefs();

        // In edit mode the stack unwinds to the preview; otherwise the description and pictures
        // step is pushed with an empty arguments bundle.
        if (isEditAd) {
            // Go to preview page
            clearStackToFragment(PostAdPreviewFragment.class.getName());
        } else {
            BaseFragment nextFragment = new PostAdDescriptionAndPicturesFragment();

            Bundle args = new Bundle();
            nextFragment.setArguments(args);

            pushToStack(nextFragment);
        }

    }

    /**
     * Stops at the first attribute without a valid option. Example: if the second of three is
     * invalid, the button is disabled and the third is never checked. The button is enabled only
     * after the loop passes every attribute, and it is left untouched while the list is null.
     */
    private void checkRequiredAttributes() {
        if (postAttributeList != null) {
            // Loop over the other elements ensuring they have valid choices
            for (AttributeData attr : postAttributeList) {
                if (!attr.hasValidOption()) {
                    disableNextButton();
                    return;
                }
            }
            enableNextButton();
        }
    }

    private void populatePostAttributes() {
        // Get category Id of post
        PostAdData postData = getPostData();
        // No request is sent for the root parent category, so no rows are drawn by this call.
        if (!postData.getCatId().equals(AppConfig.getInstance().CATEGORY_PARENT_ROOT)) {
            // get category attribute data
            showProgressBar();
            // The success handler is named by a string, so it must stay in step with the
            // onMessageSuccess method name.
            new GetCategoryAttributesPostRequest(postData.getCatId()).sendMessage(this, "onMessageSuccess");
        }
    }

    /**
     * On a 304 the cached metadata for the category comes from the database. Otherwise the reply's
     * result is used, and it is persisted only when both an etag and metadata are present.
     * drawViews runs even when metadata is null, drawing whatever attributes the post data already
     * holds.
     */
    public void onMessageSuccess(GetCategoryAttributesPostRequest req) {
        PostAdData postData = getPostData();
        CategoryMetadata metadata = null;

        if (req.httpStatus == 304) {
            PostAdAttributeDBWorker dbWorker = new PostAdAttributeDBWorker();
            metadata = dbWorker.getMetadata(postData.getCatId());
        } else {
            metadata = req.getResult();

            // Store new data in database
            String etag = req.getEtag();
            if (etag != null && metadata != null) {
                // Update the etag in the cache
                CacheDBWorker cacheWorker = new CacheDBWorker();
                // The etag is stored against this request's URL string in the cache table.
                cacheWorker.updateValue(req.getURLString(), etag);

                // Insert the new metadata
                PostAdAttributeDBWorker dbWorker = new PostAdAttributeDBWorker();
                dbWorker.insertMetadata(postData.getCatId(), metadata, etag);
            }
        }

        if (metadata != null) {
            // Store required, maxlength, etc from CategoryMetadata
            postData.setAttributes(metadata.attributesList);
            postData.setAdTypes(metadata.adTypes, metadata.adTypesDisplay);
            postData.setPriceTypes(metadata.priceTypes, metadata.priceTypesDisplay);
            postData.setMinTitleLength(metadata.minTitleLength);
            postData.setMaxTitleLength(metadata.maxTitleLength);
            postData.setMinDescriptionLength(metadata.minDescriptionLength);
            postData.setMaxDescriptionLength(metadata.maxDescriptionLength);
            postData.setIntegerDigits(metadata.integerDigits);
            postData.setFractionDigits(metadata.fractionDigits);
            postData.setAdTypeSupported(metadata.adTypeSupported);
            postData.setPriceTypeSupported(metadata.priceTypeSupported);
        }
        // false: this path sends no page view.
        drawViews(false);
    }

    /**
     * On failure the progress bar is hidden and an error dialog is shown; its OK button ends the
     * activity through onClick.
     */
    public void onError(GetCategoryAttributesPostRequest req) {
        hideProgressBar();
        showErrorDialog(req);
    }

    /**
     * fetchAttributesFromTable() will store the post data's attribute list in the ad request data for future use.
     */
    private void fetchAttributesFromTable(String catId) {
        // Does nothing when the helper holds no request data map.
        HashMap<String, Object> data = getHelper().getAdRequestData();
        if (data != null) {
            data.put("AttributeData", getPostData().getAttributes());
            getHelper().setAdRequestData(data);
        }
    }

    /**
     * putInSharedPrefs(): to save that attribute value list in shared preference table.
     */
    public void putInSharedPrefs() {
        String prefix = this.getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Context.MODE_PRIVATE);
        PrefixPreferences.Editor editor = settings.edit();

        // Each array holds type, name, title and value in that order, as read from the drawn rows.
        List<String[]> attributeVals = UIManager.getInstance().getAttributesViews(postAttributeList, blockLayout, getLayoutInflater(null), getActivity());
        for (int i = 0; i < attributeVals.size(); i++) {
            String[] vals = attributeVals.get(i);
            editor.putString("StepThreeAttributeType" + i, vals[0]);
            editor.putString("StepThreeAttributeName" + i, vals[1]);
            editor.putString("StepThreeAttributeTitle" + i, vals[2]);
            editor.putString("StepThreeAttributeValue" + i, vals[3]);
        }
        editor.putInt("StepThreeAttributeSize", attributeVals.size());
        editor.commit();
    }

    private void showErrorDialog(ClassifiedsApi<?> api) {
        String dialogName = "errorDialog";
        String msg = api.getErrorString();
        // When the API gives no error text, a generic communication message formatted with the
        // brand name is used instead.
        if (msg == null || msg.length() == 0) {
            msg = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
        }

        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), msg, getString(R.string.OK), PostAdAttributesFragment.class);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    @Override
    public void onClick(String dialogName, int buttonClicked, Bundle dialogData) {
        // Only the error dialog ends the activity; other dialog names, such as dateRangeError, do
        // nothing here.
        if (dialogName.equals("errorDialog")) {
            getActivity().finish();
        }
    }

    private void drawViews(boolean sendPageView) {
        // Guarded so that a network reply arriving after the fragment is detached or has no view
        // does nothing.
        if (isAdded() && rootView != null) {
            // Make sure post data contains attributes.
            if (getPostData().getAttributes() != null && getPostData().getAttributes().size() > 0) {
                String prefix = getPrefsPrefix();
                PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Context.MODE_PRIVATE);

                ArrayList<AttributeData> attributeList = getPostData().getAttributes();
                // Unsupported types are removed first, then attributes filtered for this
                // preferences prefix; the result becomes the drawn list.
                ArrayList<AttributeData> validAttributes = UIManager.removeUnsupportedAttributeTypes(attributeList);
                postAttributeList = UIManager.removeFilteredAttributes(getPrefsPrefix(), validAttributes);
                // The saved settings are handed over so that the drawn rows can take values stored
                // by earlier visits.
                UIManager.getInstance().createAttributesViewForPostAd(postAttributeList, this, blockLayout, getLayoutInflater(null), this, true, settings);
            } else {
                // No attributes are held, so any list drawn for an earlier category is dropped.
                postAttributeList = new ArrayList<AttributeData>();
                UIManager.isEditTextFocus = false;
            }

            // If there are no views because there are no attributes, jump to the next ad step.
            if (postAttributeList == null || postAttributeList.size() == 0) {
                // If attributes aren't displayed, then remove PostAdAttributesFragment from Backstack
                if (!isEditAd) {
                    // 1 pops inclusively
                    getFragmentManager().popBackStack(getClass().getName(), 1);
                    // The fragment is also removed directly, so that going back from the next step
                    // skips this empty screen. In edit mode it stays, and showNextActivity returns
                    // to the preview.
                    getFragmentManager().beginTransaction().remove(this).commit();
                }

                showNextActivity();
            } else if (sendPageView) {
                // Only send a page view when requested
                sendPostFlowPageView(isEditAd ? "EditAdDetails" : "PostAdDetails");
            }

            // After attributes settle, show the next button.
            if (nextButton != null) {
                nextButton.setVisibility(View.VISIBLE);
            }
            // Runs after the rows are built, so the button reflects the freshly drawn list.
            checkRequiredAttributes();

            // Restore the saved scroll position once the views are laid out.
            if (savedScrollX != -1) {
                // Posting defers the scroll until after the rows are laid out; resetting the
                // fields afterwards makes the restore happen once.
                rootView.post(new Runnable() {
                    public void run() {
                        rootView.findViewById(R.id.scrollview).scrollTo(savedScrollX, savedScrollY);
                        savedScrollX = -1;
                        savedScrollY = -1;
                    }
                });
            }

            hideProgressBar();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skip reloading the attributes in the next onResume.
        isActivityResultPassed = true;
    }

    private void checkEditTextViews(InputMethodManager imm) {
        if (postAttributeList == null) {
            return;
        }
        for (AttributeData att : postAttributeList) {
            AttributeData.AttributeType type = att.getType();
            // Six text-like types count as needing the keyboard hidden; the EditText used is the
            // first view with that id found in blockLayout.
            if (type == AttributeData.AttributeType.STRING || type == AttributeData.AttributeType.SHORT || type == AttributeData.AttributeType.INTEGER || type == AttributeData.AttributeType.FLOAT || type == AttributeData.AttributeType.LONG || type == AttributeData.AttributeType.NUMBER) {
                EditText et = (EditText) blockLayout.findViewById(R.id.editText);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
        }
    }

    private void goBack() {
        // Go back to previous activity.
        getActivity().onBackPressed();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.postad_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the cancel item is handled. It returns true; every other item returns false.
        boolean CallBase = false;

        switch (item.getItemId()) {
            case R.id.cancel:
                if (isEditAd) {
                    // The analytics label carries the saved category id, the saved location id and
                    // the ad's id.
                    googleAnalyticsTrackEvent("EditAdDetails",
                            gaPostCustomDimensions(),
                            "EditAdDetails",
                            "EditAdCancel",
                            GoogleAnalyticsWrapper.makeGAStandardLabelValues(StateUtils.getSavedPostAdCategoryId(),
                                    StateUtils.getSavedPostAdLocationId(),
                                    getPostData().getID()));
                } else {
                    googleAnalyticsTrackEvent("PostAdDetails",
                            gaPostCustomDimensions(),
                            "PostAdDetails",
                            "PostAdFreeCancel",
                            GoogleAnalyticsWrapper.makeGAStandardLabelValues(StateUtils.getSavedPostAdCategoryId(),
                                    StateUtils.getSavedPostAdLocationId(),
                                    getPostData().getID()));
                }
                // Resetting this flag lets a later flow send its begin event again.
                beginEventSent = false;

                // If the fragment is in edit mode then on pressing the cancel button, all the changes should be discarded and stack should pop to Preview page.
                if (isEditAd) {
                    clearStackToFragment(PostAdPreviewFragment.class.getName());
                } else {
                    // A new post discards its data and empties the whole stack, leaving the flow.
                    clearPostData();
                    clearStack();
                }
                CallBase = true;
                break;
        }

        return CallBase;
    }

    private void enableNextButton() {
        // The validation listener, if any, hears this fragment's tag and the new state before the
        // button changes.
        if (vl != null) {
            vl.onValidationChanged(getTag(), true);
        }
        nextButton.setEnabled(true);
    }

    private void disableNextButton() {
        if (vl != null) {
            vl.onValidationChanged(getTag(), false);
        }
        nextButton.setEnabled(false);
    }

    /* RequiredAttributeChangedListener */
    @Override
    public void attributeChanged() {
        checkRequiredAttributes();
        putInSharedPrefs();
    }

    /* EnumAttributeListener */
    @Override
    public void onEnumAttributeSelect(int pos, int choice) {
        AttributeData attr = postAttributeList.get(pos);
        String option;
        String optionDisp;
        if (choice == -1) {
            if (attr.isRequired()) {
                option = getResources().getString(R.string.Required);
            } else {
                option = getResources().getString(R.string.Optional);
            }
            optionDisp = option;
        } else {
            option = attr.getOptionsList().get(choice);
            optionDisp = attr.getOptionsListDisplayString().get(choice);
        }
        attr.setSelectedOption(option);

        // Check if the option has a dependent attribute
        AttributeData child = UIManager.getInstance().getDependency(attr);
        TextView tv;
        if (child != null) {
            AttributeLayoutInfo childLayout = UIManager.getInstance().getViewForAttribute(child);
            if (childLayout != null) {
                int childPos = childLayout.position;
                // The child's position from its layout info is used as an index into
                // postAttributeList, as with pos.
                AttributeData childAttr = postAttributeList.get(childPos);
                childAttr.setParentValue(attr);

                // Reset the dependent attribute's displayed value
                tv = (TextView) childLayout.layout.findViewById(R.id.choiceText);
                if (tv != null) {
                    if (childAttr.isRequired()) {
                        tv.setText(R.string.Required);
                        tv.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        tv.setText(R.string.Optional);
                        tv.setTextColor(getResources().getColor(R.color.black));
                    }
                }

                // Remove from place in shared prefs if it exists incase the value was deleted.
                // If the prefs are out of synch they will be updated later.
                String prefix = getPrefsPrefix();
                PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Context.MODE_PRIVATE);
                PrefixPreferences.Editor editor = settings.edit();
                // Only the child's value key is removed; putInSharedPrefs at the end rewrites the
                // values from the current views.
                editor.remove("StepThreeAttributeValue" + childPos);
                editor.commit();
            }
        }

        // The row's text turns red only while it shows the Required text.
        tv = (TextView) blockLayout.getChildAt(pos).findViewById(R.id.choiceText);
        if (tv != null) {
            Utils.setInternalNameTextView(tv, optionDisp, option);
            if (optionDisp.equals(getResources().getString(R.string.Required))) {
                tv.setTextColor(getResources().getColor(R.color.red));
            } else {
                tv.setTextColor(getResources().getColor(R.color.black));
            }
        }

        checkRequiredAttributes();
        putInSharedPrefs();
    }

    @Override
    public void onDateAttributeSelected(int pos, int year, int month, int day) {
        // Two forms of one date: a locale string for the row text and an API string stored on the
        // attribute.
        String localStrDate = Utils.createLocaleDateString(year, month, day);
        String attrStrDate = Utils.createAPIDateString(year, month, day);
        postAttributeList.get(pos).setSelectedDate(attrStrDate);

        TextView tv = (TextView) blockLayout.getChildAt(pos).findViewById(R.id.choiceText);
        if (tv != null) {
            tv.setText(localStrDate);
            if (localStrDate.equals(getResources().getString(R.string.Required))) {
                tv.setTextColor(getResources().getColor(R.color.red));
            } else {
                tv.setTextColor(getResources().getColor(R.color.black));
            }
        }
        checkRequiredAttributes();
        putInSharedPrefs();
    }

    /* DateTimeAttributeListener */
    @Override
    public void onTimeAttributeSelected(int pos, int hour, int minute) {

    }

    /* DateRangeAttributeListener */
    @Override
    public void onDateRangeSelected(int pos, int sYear, int sMonth, int sDay, int eYear, int eMonth, int eDay) {
        // The range is stored as two API date strings and shown as "start - end" in locale form.
        AttributeData attr = postAttributeList.get(pos);

        String localStart = Utils.createLocaleDateString(sYear, sMonth, sDay);
        String localEnd = Utils.createLocaleDateString(eYear, eMonth, eDay);

        String attrStart = Utils.createAPIDateString(sYear, sMonth, sDay);
        String attrEnd = Utils.createAPIDateString(eYear, eMonth, eDay);

        attr.setRangeStart(attrStart);
        attr.setRangeEnd(attrEnd);

        TextView tv = (TextView) blockLayout.getChildAt(pos).findViewById(R.id.choiceText);
        if (tv != null) {
            String localStr = localStart + " - " + localEnd;
            tv.setText(localStr);
            if (localStr.equals(getResources().getString(R.string.Required))) {
                tv.setTextColor(getResources().getColor(R.color.red));
            } else {
                tv.setTextColor(getResources().getColor(R.color.black));
            }
        }

        checkRequiredAttributes();
        putInSharedPrefs();
    }

    @Override
    public void onDateRangeError(int pos, int sYear, int sMonth, int sDay, int eYear, int eMonth, int eDay) {
        String dialogName = "dateRangeError";

        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), getString(R.string.DateRangeError), getString(R.string.OK), PostAdAttributesFragment.class);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    @Override
    protected void showProgressBar() {
        // Skipped when the fragment is detached or has no view, since both bars live inside
        // rootView.
        if (!this.isDetached() && rootView != null) {
            rootView.findViewById(R.id.postad_three_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideProgressBar() {
        if (!this.isDetached() && rootView != null) {
            rootView.findViewById(R.id.postad_three_progress).setVisibility(View.GONE);
        }
    }
}
