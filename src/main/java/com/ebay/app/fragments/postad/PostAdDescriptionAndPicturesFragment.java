/*
 * Runs the post-ad step where the user enters a title and a description and attaches up to eight
 * photos. Each text change goes through a TextWatcher that saves the field to prefixed preferences
 * and re-runs validation. Validation enables or disables the Next button and reports the result
 * through onValidationChanged. Photo slots are drawn from the post data's picture list, and a tap
 * opens a dialog chosen by the slot's current label. Camera, gallery and editor results return
 * through onActivityResult, which appends or replaces an AdPicture and saves the list. Remote
 * images are downloaded asynchronously and added in onMessageSuccess, and warnings raised while a
 * result is handled wait for onResume.
 */
package com.ebay.app.fragments.postad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.MultiButtonDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.AdPicture;
import com.ebay.app.networking.api.DownloadFileRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.ImageCache;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class PostAdDescriptionAndPicturesFragment extends PostAdSuperFragment implements View.OnClickListener,
        MultiButtonDialogFragment.MultiButtonDialogListener, BaseDialogFragment.OnClickListener {
    private static final String TAG = PostAdDescriptionAndPicturesFragment.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the three sources
     * apart by these values.
     */
    private static final int USE_GALLERY = 0;
    private static final int USE_PHOTO_EDITOR = 1;
    private static final int TAKE_PICTURE = 2;

    private View rootView;
    private TextView description;
    private TextView title;
    private EditText titleEditText;
    private EditText descriptionEditText;
    private Button nextButton;
    private Button prevButton;

    private ImageCache iCache;
    /**
     * Index (0 to 7) of the photo slot the user last tapped, set by assignViewId. Removal, editing
     * and editor results all act on the picture at this index, so it must be set before any of
     * those dialogs or activities run.
     */
    private int viewId = 0;
    /**
     * Per-slot flags that clearBitmaps reads by slot index to decide which ImageViews hold a
     * bitmap it should recycle.
     */
    private SparseBooleanArray realPhotos = new SparseBooleanArray();
    /**
     * File the camera writes into. It is kept in the saved instance state so a TAKE_PICTURE result
     * can still find the file after the fragment is recreated.
     */
    private Uri captureUri; // TAKE_PICTURE activity
    /**
     * Guards against opening a second image-select dialog while one is showing. It is cleared
     * again on a button click or on dismissal.
     */
    private boolean addPhotoInProgress;
    private boolean hasPhotoEditor;
    /**
     * Time the external editor was launched. findNewestGalleryPhoto uses it when the editor
     * returns RESULT_CANCELED.
     */
    private Date photoEditorStarted;
    private View currentHandleView;
    /**
     * Title and message resource ids of a warning queued by showWarningDelayed. The value -1 in
     * either field means nothing is queued.
     */
    private int delayedDialogTitle = -1;
    private int delayedDialogMessage = -1;

    /**
     * Slot layouts in display order. Position in this array is the slot index used by viewId,
     * drawPhotos and clearBitmaps.
     */
    private int[] photoResourceIds = { // if more than 8, add them here
        R.id.photo1,
        R.id.photo2,
        R.id.photo3,
        R.id.photo4,
        R.id.photo5,
        R.id.photo6,
        R.id.photo7,
        R.id.photo8 };
    
    // -1 means no limit has been set
    private int minTitleLength = -1;
    private int maxTitleLength = -1;
    private int minDescriptionLength = -1;
    private int maxDescriptionLength = -1;    
    /**
     * Tri-state camera probe result: -1 not yet probed, 1 camera usable, 0 not usable. It is saved
     * across recreation so hasCamera opens the cameras only once.
     */
    private int cachedCameraDetection = -1;

    private TextWatcher titleTextChangeListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) { }        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }        
        // Every edit writes the current title to preferences and re-validates both fields, so the
        // Next button tracks each keystroke.
        public void afterTextChanged(Editable s) {
            saveTitle();
            validateFields();
        }
    };


    private TextWatcher descriptionTextChangeListener = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void afterTextChanged(Editable s) {
            saveDescription();
            validateFields();
        }
    };


    /**
     * Restores the capture file, the tapped slot, the camera probe and the editor start time. It
     * then checks whether any app handles ACTION_EDIT for images, which decides whether slots
     * offer the edit option.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("captureUri")) {
                this.captureUri = savedInstanceState.getParcelable("captureUri");
            }

            if (savedInstanceState.containsKey("currentHandleViewId")) {
                assignViewId(savedInstanceState.getInt("currentHandleViewId"));
            }
            
            cachedCameraDetection = savedInstanceState.getInt("cachedCameraDetection");
            // When no editor time was saved, onSaveInstanceState stores 0, so this restores the
            // epoch, and any gallery image then counts as newer.
            photoEditorStarted = new Date(savedInstanceState.getLong("photoEditorStarted"));
        }

        iCache = new ImageCache(getActivity());
        
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("image/*");
        hasPhotoEditor = Utils.isIntentAvailable(getActivity(), intent);
        Log.i(TAG, "hasPhotoEditor: " + hasPhotoEditor);
    }

    
    /**
     * Builds the view, fills both fields from preferences and wires the buttons and photo slots.
     * Slots start hidden and Next starts disabled; onResume's validation and drawing reveal them.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup ctr, Bundle data) {
        rootView = inf.inflate(R.layout.postad_step_four, ctr, false);

        sendPostFlowPageView(isEditAd ? "EditAdDescription" : "PostAdDescription");
        
        titleEditText = (EditText) rootView.findViewById(R.id.titleEditbox);
        descriptionEditText = (EditText) rootView.findViewById(R.id.descriptionEditbox);

        // The fields are filled before the watchers are attached, so this initial setText does not
        // write the values back or validate.
        loadTitleView();
        loadDescriptionView();
        
        titleEditText.addTextChangedListener(titleTextChangeListener);
        descriptionEditText.addTextChangedListener(descriptionTextChangeListener);

        description = (TextView) rootView.findViewById(R.id.descriptionHeader);
        title = (TextView) rootView.findViewById(R.id.titleHeader);

        postAdTitleHack(rootView, getClass(), R.string.postStepDetailsTitle);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setEnabled(false);
        prevButton = (Button) rootView.findViewById(R.id.previousButton);

        if (isEditAd) {
            prevButton.setVisibility(View.GONE);
            
            // Clear the next button's margins
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            lParams.setMargins(0, 0, 0, 0);
            nextButton.setLayoutParams(lParams);
        }
        
        // Each slot gets a "n of max" caption, with n being the 1-based position, and routes taps
        // to onClick(View).
        for (int i = 0; i < photoResourceIds.length; i++) {
            LinearLayout photoLayout = (LinearLayout) rootView.findViewById(photoResourceIds[i]);

            TextView tv = (TextView) photoLayout.findViewById(R.id.image_no);
            String str = getString(R.string.PhotoCount, i + 1, AppConfig.getInstance().POST_AD_MAXIMUM_PICTURES);
            tv.setText(str);

            photoLayout.setOnClickListener(this);
            photoLayout.setVisibility(View.GONE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View v) {
                showNextActivity();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        
        setMinMaxLengths();
        setHintTextColor();

        // In word-count mode the description header shows the running count instead of the length
        // hint set by setMinMaxLengths.
        if (AppConfig.getInstance().COUNT_WORDS_IN_POST_DESCRIPTION) {
            updateDescriptionWordCount();
        }

        return rootView;
    }



    /**
     * When editing and the user's ad list has changed, the whole stack is cleared instead of
     * refreshing this page. Otherwise fields and photos are reloaded and any queued warning is
     * shown once, then the queue is reset.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isEditAd && isUserAdListDirty()) {  //If the user's ad list has changed
            clearStack();
        }
        else {
            // The watchers are attached now, so the setText calls in loadTitleView and
            // loadDescriptionView also trigger a save and a re-validation.
            validateFields();
            loadTitleView();
            loadDescriptionView();
            loadPhotoView();       
        
            if ((delayedDialogTitle != -1) && (delayedDialogMessage != -1)) {
                showWarning(delayedDialogTitle, delayedDialogMessage);
                delayedDialogTitle = -1;
                delayedDialogMessage = -1;
            }
        }
    }
    

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the view id is stored; onCreate maps it back to a slot index through assignViewId.
        if (currentHandleView != null) {
            outState.putInt("currentHandleViewId", currentHandleView.getId());
        }

        if (captureUri != null) {
            outState.putParcelable("captureUri", captureUri);
        }
        
        outState.putInt("cachedCameraDetection", cachedCameraDetection);
        outState.putLong("photoEditorStarted", (photoEditorStarted != null) ? photoEditorStarted.getTime() : 0);
    }

    
    
    /**
     * Hides the soft keyboard for both fields so it does not stay open after leaving the page.
     */
    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
    }
    
    
    /**
     * Sets the field hints. In bipolar mode each hint is a red "Required" followed by a gray " -
     * hint" text. Otherwise the whole hint is red.
     */
    @SuppressWarnings("deprecation")
    private void setHintTextColor() {
        if (AppConfig.getInstance().SHOW_BIPOLAR_EDITTEXT_HINTS) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            appendHint(sb, getString(R.string.Required), getResources().getColor(R.color.red));
            appendHint(sb, " - " + getString(R.string.PostAdTitleHint), getResources().getColor(R.color.text_gray));
            titleEditText.setHint(sb);

            SpannableStringBuilder sb1 = new SpannableStringBuilder();
            appendHint(sb1, getString(R.string.Required), getResources().getColor(R.color.red));
            appendHint(sb1, " - " + getString(R.string.PostAdDescriptionHint), getResources().getColor(R.color.text_gray));
            descriptionEditText.setHint(sb1);
        }
        else {
            titleEditText.setHintTextColor(getResources().getColor(R.color.red));
            descriptionEditText.setHintTextColor(getResources().getColor(R.color.red));
        }
    }


    /**
     * Appends the hint with a color span covering only the appended range. The start is taken
     * before appending, so "Required" (8 chars) then " - Title" gives spans 0–8 and 8–16. A null
     * builder or hint does nothing.
     */
    private void appendHint(SpannableStringBuilder sb, String hint, int color) {
        if ((sb == null) || (hint == null)) {
            return;
        }

        int start = sb.length();
        int end = start + hint.length();
        sb.append(hint);
        sb.setSpan(new ForegroundColorSpan(color), start, end, 0);
    }

    
    /**
     * Picks title and description limits from the post data when the config says they are
     * supported, otherwise from AppConfig. Any negative value falls back to the AppConfig default.
     * The limits then drive the header text, a hard input cap on the title, and validateTitle and
     * validateDescription.
     */
    private void setMinMaxLengths() {
        if (AppConfig.getInstance().SUPPORTS_MIN_MAX_TITLE_LENGTH) {
            minTitleLength = this.getPostData().getMinTitleLength();
            maxTitleLength = this.getPostData().getMaxTitleLength();
        }
        else {
            minTitleLength = AppConfig.getInstance().MINIMUM_TITLE_LENGTH;
            maxTitleLength = AppConfig.getInstance().MAXIMUM_TITLE_LENGTH;            
        }
        
        if (minTitleLength < 0) {   //If there is no valid min title length, set it to the default
            minTitleLength = AppConfig.getInstance().MINIMUM_TITLE_LENGTH;
        }
        
        if (maxTitleLength < 0) {   //If there is no valid max title length, set it to the default
            maxTitleLength = AppConfig.getInstance().MAXIMUM_TITLE_LENGTH;
        }
        
        String formatStr;

        // The header mentions the minimum only when it is positive and hints are enabled, with a
        // singular form for 1. For example, min 5 formats the plural string with 5; String.format
        // ignores the argument when the plain Title string is used.
        if ((minTitleLength > 0) && (AppConfig.getInstance().SHOW_POST_AD_FIELD_LENGTH_HINTS)) {
            if (minTitleLength == 1) {
                formatStr = getString(R.string.TitleWithMinimumSingular);
            }
            else {
                formatStr = getString(R.string.TitleWithMinimum);
            }
        }
        else {
            formatStr = getString(R.string.Title);
        }

        String str = String.format(formatStr, minTitleLength);
        title.setText(str);

        // The length filter stops typing past the maximum. A max of 0 or -1 leaves the title
        // unrestricted.
        if (maxTitleLength > 0) {  //We'll restrict input length when we can
            InputFilter[] inputFilters = { new InputFilter.LengthFilter(maxTitleLength) };
            titleEditText.setFilters(inputFilters);
        }
        
        // In description word-count mode the length limits are never loaded, so both stay -1,
        // validateDescription is not used, and the header is set by updateDescriptionWordCount.
        if (!AppConfig.getInstance().COUNT_WORDS_IN_POST_DESCRIPTION) {
            if (AppConfig.getInstance().SUPPORTS_MIN_MAX_DESCRIPTION_LENGTH) {
                minDescriptionLength = this.getPostData().getMinDescriptionLength();
                maxDescriptionLength = this.getPostData().getMaxDescriptionLength();
            }
            else {
                minDescriptionLength = AppConfig.getInstance().MINIMUM_DESCRIPTION_LENGTH;
                maxDescriptionLength = AppConfig.getInstance().MAXIMUM_DESCRIPTION_LENGTH;            
            }

            if (minDescriptionLength < 0) {  //If there is no valid min description length, set it to the default
                minDescriptionLength = AppConfig.getInstance().MINIMUM_DESCRIPTION_LENGTH;
            }

            if (maxDescriptionLength < 0) {  //If there is no valid max description length, set it to the default
                maxDescriptionLength = AppConfig.getInstance().MAXIMUM_DESCRIPTION_LENGTH;
            }
            
            if ((minDescriptionLength > 0) && (AppConfig.getInstance().SHOW_POST_AD_FIELD_LENGTH_HINTS)) {
                if (minDescriptionLength == 1) {
                    formatStr = getString(R.string.DescriptionWithMinimumSingular);
                }
                else {
                    formatStr = getString(R.string.DescriptionWithMinimum);
                }
            }
            else {
                formatStr = getString(R.string.Description);
            }

            str = String.format(formatStr, minDescriptionLength);
            description.setText(str);
        }
    }


    /**
     * Reads the title saved under the prefixed preferences key. A missing key yields an empty
     * field.
     */
    private void loadTitleView() {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Activity.MODE_PRIVATE);

        String title = settings.getString("StepFourAttributeTitle", "");
        titleEditText.setText(title, TextView.BufferType.SPANNABLE);
    }
    
    
    private void loadDescriptionView() {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Activity.MODE_PRIVATE);

        String description = settings.getString("StepFourAttributeDescription", "");
        descriptionEditText.setText(description, TextView.BufferType.SPANNABLE);
    }


    /**
     * Loads the picture list from preferences only when the post data has none in memory yet, so
     * in-memory edits are not overwritten, then redraws the slots.
     */
    private void loadPhotoView() {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Activity.MODE_PRIVATE);

        if (this.getPostData().getAdImages() == null) {
            this.getPostData().loadAdImages(settings);
        }
        
        drawPhotos();
    }


    /**
     * Shows one slot per existing picture, then one "Add a photo" slot, and hides the rest. For
     * example, with 3 pictures, slots 0–2 show images and removal labels, slot 3 shows the
     * placeholder, and slots 4 onward are gone. The label text set here is what onClick(View)
     * later compares to choose a dialog. Nothing is drawn while the list is null.
     */
    private void drawPhotos() {
        ArrayList<AdPicture> pics = getPostData().getAdImages();
        if (pics != null) {
            for (int i = 0; i < AppConfig.getInstance().POST_AD_MAXIMUM_PICTURES; i++) {
                View photoLayout = rootView.findViewById(photoResourceIds[i]);

                TextView tv = (TextView) photoLayout.findViewById(R.id.image_text);
                ImageView iv = (ImageView) photoLayout.findViewById(R.id.image);
                
                if (i < pics.size()) {
                    AdPicture pic = pics.get(i);
                    String url = pic.getUrlForRel(AppConfig.getInstance().AD_LIST_PICTURE_REL);

                    photoLayout.setVisibility(View.VISIBLE);
                    // Only pictures without a server URL, meaning local files, get the edit
                    // option, and only when an editor app exists.
                    if (hasPhotoEditor && (url == null)) {
                        tv.setText(R.string.EditRemovePhoto);
                    }
                    else {
                        tv.setText(R.string.RemovePhoto);
                    }
                    
                    /*
                     * Only show the cached image when the picture hasn't been modified.
                     */
                    BitmapDrawable photoBitmap;
                    // A clean picture with a URL loads through the image cache. An edited or local
                    // one is drawn from a thumbnail of its file path; if no thumbnail is produced,
                    // the ImageView keeps its previous drawable.
                    if (pic.isClean() && (url != null)) {
                        iCache.setImage(iv, pic.getUrlForRel(AppConfig.getInstance().AD_LIST_PICTURE_REL));
                    }
                    else {
                        String subDirectory = getString(R.string.app_name);
                        photoBitmap = Utils.getThumbnailBitmap(getActivity(), pic.getPath(), subDirectory);
                        if (photoBitmap != null) {
                            iv.setImageDrawable(photoBitmap);
                        }
                    }
                }
                else if (i == pics.size()) {
                    photoLayout.setVisibility(View.VISIBLE);
                    tv.setText(R.string.AddAPhoto);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.image_placeholder));
                }
                else {
                    photoLayout.setVisibility(View.GONE);
                }
            }
        }
    }



    /**
     * Recycles slot bitmaps before leaving. When editing, it pops back to the preview; when
     * posting, it pushes the poster-info step.
     */
    public void showNextActivity() {
        clearBitmaps();

        if (isEditAd) {//If it's edit ad we need to go back to the preview screen
            clearStackToFragment(PostAdPreviewFragment.class.getName());
        } else {
            BaseFragment fragment = new PostAdPosterInfoFragment();
            pushToStack(fragment);
        }

    }


    /**
     * Checks title and description, each by word count or by length depending on config, and Next
     * is enabled only when both pass. In word-count mode the header is refreshed first so the
     * shown count matches the check.
     */
    private void validateFields() {
        boolean descriptionIsValid = true, titleIsValid = true;

        if (AppConfig.getInstance().COUNT_WORDS_IN_POST_DESCRIPTION) {
            updateDescriptionWordCount();
            descriptionIsValid = validateDescriptionWordCount();
        }
        else {
            descriptionIsValid = validateDescription();
        }

        if (AppConfig.getInstance().COUNT_WORDS_IN_POST_TITLE) {
            updateTitleWordCount();
            titleIsValid = validateTitleWordCount();
        }
        else {
            titleIsValid = validateTitle();
        }

      if (titleIsValid && descriptionIsValid){
          enableNextButton();
      } else {
          disableNextButton();
      }
    }

    /**
     * Compares the trimmed length with the limits. A max of -1 means only the minimum applies, and
     * both at -1 means any length passes. For example, with min 5 and max 80, "  Bike  " trims to
     * 4 and fails.
     */
    public boolean validateTitle(){
        boolean valid = true;

        int titleLength = titleEditText.getText().toString().trim().length();
        
        if ((minTitleLength != -1) || (maxTitleLength != -1)) {
            if (maxTitleLength == -1) {
                if (titleLength < minTitleLength) {
                    valid = false;
                }
            }
            else if ((titleLength < minTitleLength) || (titleLength > maxTitleLength)) {
                valid = false;
            }
        }
        
        return valid;
    }



    /**
     * Same rules as validateTitle, applied to the description and its limits.
     */
    public boolean validateDescription(){
        boolean valid = true;
        
        int descriptionLength = descriptionEditText.getText().toString().trim().length();

        if ((minDescriptionLength != -1) || (maxDescriptionLength != -1)) {
            if (maxDescriptionLength == -1) {
                if (descriptionLength < minDescriptionLength) {
                    valid = false;
                }
            }
            else if ((descriptionLength < minDescriptionLength) || (descriptionLength > maxDescriptionLength)) {
                valid = false;
            }
        }
        
        return valid;
    }



    /**
     * Splits the trimmed text on runs of whitespace. With unique set, repeated words count once,
     * so "red red bike" gives 2 instead of 3. A null or empty string gives 0.
     */
    private int wordCount(String str, boolean unique) {
        final int count;
        if (str == null || str.length() == 0) {
            count = 0;
        }
        else {
            String[] words = str.trim().split("\\s+");
            if (unique) {
                HashSet<String> h = new HashSet<String>();
                Collections.addAll(h, words);
                count = h.size();
            }
            else {
                count = words.length;
            }
        }
        return count;
    }


    /**
     * Shows "count of minimum" while fewer unique words than the minimum are entered, and the
     * plain header once the minimum is reached.
     */
    private void updateDescriptionWordCount() {
         final int count = wordCount(descriptionEditText.getText().toString(), true);
         if (count < AppConfig.getInstance().POST_AD_MINIMUM_DESCRIPTION_WORDCOUNT) {
            description.setText(getString(R.string.PostAdStepFourDescriptionWithLimit,
                        count, AppConfig.getInstance().POST_AD_MINIMUM_DESCRIPTION_WORDCOUNT));
         }
         else {
            description.setText(R.string.Description);
         }
    }

    private void updateTitleWordCount() {
         final int count = wordCount(titleEditText.getText().toString(), true);
         if (count < AppConfig.getInstance().POST_AD_MINIMUM_TITLE_WORDCOUNT) {
            title.setText(getString(R.string.PostAdStepFourTitleWithLimit,
                        count, AppConfig.getInstance().POST_AD_MINIMUM_TITLE_WORDCOUNT));
         }
         else {
            title.setText(R.string.Title);
         }
    }


    /**
     * Passes when the unique word count reaches the configured minimum. The same count drives the
     * header in updateDescriptionWordCount.
     */
    private boolean validateDescriptionWordCount() {
        final String text = descriptionEditText.getText().toString();
        return wordCount(text, true) >= AppConfig.getInstance().POST_AD_MINIMUM_DESCRIPTION_WORDCOUNT;
    }

    private boolean validateTitleWordCount() {
        final String text = titleEditText.getText().toString();
        return wordCount(text, true) >= AppConfig.getInstance().POST_AD_MINIMUM_TITLE_WORDCOUNT;
    }


    /**
     * Runs on every title keystroke and commits synchronously, so the draft survives the fragment
     * being destroyed.
     */
    private void saveTitle() {
        String title = titleEditText.getText().toString();

        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Activity.MODE_PRIVATE);
        PrefixPreferences.Editor editor = settings.edit();
        editor.putString("StepFourAttributeTitle", title);
        editor.commit();
    }


    private void saveDescription() {
        String description = descriptionEditText.getText().toString();

        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Activity.MODE_PRIVATE);
        PrefixPreferences.Editor editor = settings.edit();
        editor.putString("StepFourAttributeDescription", description);
        editor.commit();
    }

    /**
     * Writes the whole picture list through the post data into the prefixed preferences. It is
     * called after every add, replace or remove.
     */
    private void savePhotos() {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Activity.MODE_PRIVATE);
        PrefixPreferences.Editor editor = settings.edit();
        getPostData().saveAdImages(editor);
        editor.commit();
    }

    
    /**
     * Records the tapped slot, hides the keyboard and picks a dialog from the label drawPhotos
     * gave the slot: edit-or-remove, remove only, or choose a new image for the "Add a photo"
     * slot.
     */
    @Override
    public void onClick(View v) { // set the view ID and open the matching photo dialog
        currentHandleView = v;
        assignViewId();

        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
        
        LinearLayout photoLayout = (LinearLayout) rootView.findViewById(photoResourceIds[viewId]);

        TextView tv = (TextView) photoLayout.findViewById(R.id.image_text);
        String str = tv.getText().toString();

        if (str.equals(getString(R.string.EditRemovePhoto))) {
            showEditRemoveDialog(photoLayout, viewId);
        }
        else if (str.equals(getString(R.string.RemovePhoto))) {
            showRemovePhotoDialog();
        } 
        else {
            showImageSelectDialog();
        }
    }

    private void assignViewId() {
        assignViewId(currentHandleView.getId());
    }

    /**
     * Maps a slot layout id to its index 0–7. An unknown id leaves viewId unchanged.
     */
    private void assignViewId(int nativeId) {
        if (nativeId == R.id.photo1) {
            viewId = 0;
        }
        else if (nativeId == R.id.photo2) {
            viewId = 1;
        }
        else if (nativeId == R.id.photo3) {
            viewId = 2;
        }
        else if (nativeId == R.id.photo4) {
            viewId = 3;
        }
        else if (nativeId == R.id.photo5) {
            viewId = 4;
        }
        else if (nativeId == R.id.photo6) {
            viewId = 5;
        }
        else if (nativeId == R.id.photo7) {
            viewId = 6;
        }
        else if (nativeId == R.id.photo8) {
            viewId = 7;
        }
    }


    /**
     * Callback from the confirmation dialog. Removing relies on viewId still pointing at the slot
     * that opened the dialog, then the list is saved and redrawn so later slots shift down.
     */
    @Override
    public void onClick(String dialogName, int which, Bundle savedData) {
        if (dialogName.equals("showRemovePhotoDialog")) {
            getPostData().getAdImages().remove(viewId);
            savePhotos();
            drawPhotos();
        }
    }

    private void showImageSelectDialog() {
        if (!addPhotoInProgress) {
            MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance(R.layout.click_picture_dialog,
                    getString(R.string.photoDialogTitle), this.getClass().getName());
            dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
            addPhotoInProgress = true;
        }
    }

    /**
     * Handles buttons from both multi-button dialogs and clears the in-progress guard before
     * dispatching.
     */
    @Override
    public void onMultiButtonDialogClick(View arg, DialogInterface dialog,
                                         Object callbackObject) {
        addPhotoInProgress = false;

        if (arg.getId() == R.id.edit_photo) {
            startPhotoEditor();
        }
        else if (arg.getId() == R.id.remove_photo) {
            showRemovePhotoDialog();
        }
        else if (arg.getId() == R.id.start_camera) {
            startCamera();
        }
        else if (arg.getId() == R.id.use_gallery) {
            startGallery();
        }
    }

    /**
     * Hides the camera button in the image-select dialog when no usable camera was found.
     */
    @Override
    public void onMultiButtonDialogCreate(MultiButtonDialogFragment dialog,
                                          View rootView, Object callbackObject)
    {
        if (rootView.getId() == R.id.click_picture_dialog) {
            boolean canStartCamera = hasCamera();
            if (!canStartCamera) {
                View startCameraButton = rootView.findViewById(R.id.start_camera);
                startCameraButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onMultiButtonDialogDismiss(MultiButtonDialogFragment dialog,
                                           View rootView, Object callbackObject)
    {
        addPhotoInProgress = false;
    }


    /**
     * Returns the cached probe when available. Otherwise it checks the camera features, whether an
     * app resolves ACTION_IMAGE_CAPTURE, and whether a front or rear camera actually opens. A
     * camera counts only when it both exists and opens, and an intent handler is also required
     * unless getDeviceFeaturesEnabled forces true.
     */
    @TargetApi(9)
    public boolean hasCamera() {
        PackageManager pm = getActivity().getPackageManager();

        boolean hasCamera;
        if (cachedCameraDetection != -1) {
            hasCamera = (cachedCameraDetection == 1);
        }
        else {
            boolean hasRearCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean hasFrontCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean hasIntent = list.size() > 0;
            boolean frontCameraCanOpen = false;
            
            // Opening and releasing a camera confirms it is usable. Any exception simply leaves
            // the can-open flag false.
            if (hasFrontCamera) {
                try {
                    /* enumerate the cameras and check that a front-facing one can actually be opened */
                    int cameraCount = Camera.getNumberOfCameras();
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    for (int i=0; i < cameraCount; i++) {                    
                        Camera.getCameraInfo(i, info);
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            Camera camera = Camera.open(i);
                            camera.release();
                            frontCameraCanOpen = true;
                            break;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            
            boolean rearCameraCanOpen = false;
            if (hasRearCamera) {
                try {
                    Camera camera = Camera.open();
                    if (camera != null) {
                        camera.release();
                        rearCameraCanOpen = true;
                    }
                }
                catch (Exception e) {
                }
            }
            

            Log.e(TAG, "hasCamera: hasRearCamera " + hasRearCamera + " hasFrontCamera " + hasFrontCamera + " rearCameraCanOpen "
                    + rearCameraCanOpen + " frontCameraCanOpen " + frontCameraCanOpen + " hasIntent " + hasIntent);
            

            boolean frontCameraOk = ((hasFrontCamera && frontCameraCanOpen) ? true : false);
            boolean rearCameraOk = ((hasRearCamera && rearCameraCanOpen) ? true : false);

            hasCamera = (((frontCameraOk || rearCameraOk) && hasIntent) || AppHelper.getInstance().getDeviceFeaturesEnabled());
            cachedCameraDetection = (hasCamera ? 1 : 0);
        }

        return hasCamera;
    }

    /**
     * Needs mounted external storage. It creates the target file, remembers its URI in captureUri
     * and asks the camera app to write there, so the result intent carries no image data of its
     * own.
     */
    private void startCamera() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.e(TAG, "SD card not mounted");
            showWarning(R.string.Photos, R.string.NoSDCardError);
        }
        else {
            File externalFile = Utils.createExternalDirectoryFile(getString(R.string.app_name), "IMG_");

            if (externalFile != null) {
                try {
                    captureUri = Uri.fromFile(externalFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                    getParentFragment().startActivityForResult(intent, TAKE_PICTURE);
                }
                catch (Exception e) {
                    Log.e(TAG, "unable to start intent ACTION_IMAGE_CAPTURE");
                    Toast.makeText(getActivity(), getString(R.string.NoCamera), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens any app that returns image content. If no such app exists, a warning dialog is shown.
     */
    private void startGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            getParentFragment().startActivityForResult(intent, USE_GALLERY);
        }
        catch (ActivityNotFoundException e) {
            showWarning(R.string.Error, R.string.NoGalleryApp);
        }
    }


    /**
     * Opens the local file of the picture at viewId in an external editor and records the start
     * time for the cancel path of onActivityResult.
     */
    private void startPhotoEditor() {
        AdPicture picture = getPostData().getAdImages().get(viewId);

        photoEditorStarted = new Date();
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri uri = Uri.fromFile(new File(picture.getPath()));
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("finishActivityOnSaveCompleted", true);
            getParentFragment().startActivityForResult(intent, USE_PHOTO_EDITOR);
        }
        catch (ActivityNotFoundException e) {
            showWarning(R.string.Error, R.string.NoPhotoEditorApp);
        }
    }


    /**
     * Gallery and editor successes deliver a URI: an http URI, or one whose path lookup throws, is
     * downloaded asynchronously, and otherwise the resolved local path is used. A camera success
     * uses the file in captureUri. An editor cancel treats a gallery image added after the editor
     * started as the edited result. Slots are not redrawn here; onResume runs loadPhotoView
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        boolean addPathToImages = false;
        String toSave = null;

        if (((requestCode == USE_GALLERY) || (requestCode == USE_PHOTO_EDITOR)) && (resultCode == Activity.RESULT_OK)) {
            if (imageReturnedIntent != null) {
                Uri selectedImage = imageReturnedIntent.getData();

                Log.d(TAG, "selectedImage '" + selectedImage + "'");

                if (selectedImage != null) {
                    if (Utils.isHttpUri(selectedImage)) {
                        showProgressBar();
                        addPathToImages = false;
                        File file = Utils.createExternalDirectoryFile(getString(R.string.app_name), "remote_");
                        new DownloadFileRequest(selectedImage, file).sendMessage(this, "onMessageSuccess");
                    }
                    else {
                        try {
                            String path = Utils.getRealPathFromURI(getActivity(), selectedImage, getString(R.string.app_name));
                            // A URI with no local path stops here and queues a warning for
                            // onResume instead of adding anything.
                            if (path == null) {
                                showWarningDelayed(R.string.Photos, R.string.PhotoWarningNonLocal);
                                return;
                            }
                            addPathToImages = true;
                            toSave = path;
                        }
                        catch (Exception e) {
                            showProgressBar();
                            addPathToImages = false;
                            new DownloadFileRequest(selectedImage, Utils.createExternalDirectoryFile(getString(R.string.app_name), "remote_"))
                                .sendMessage(this, "onMessageSuccess");
                        }
                    }
                }
            }
        }
        else if ((requestCode == TAKE_PICTURE) && (resultCode == Activity.RESULT_OK)) {
            toSave = captureUri.getPath();
            addPathToImages = true;
        }
        else if ((requestCode == USE_PHOTO_EDITOR) && (resultCode == Activity.RESULT_CANCELED)) {
            Uri newestPhotoUri = findNewestGalleryPhoto(photoEditorStarted);
            if (newestPhotoUri != null) {
                try {
                    String path = Utils.getRealPathFromURI(getActivity(), newestPhotoUri, getString(R.string.app_name));
                    if (path == null) {
                        showWarningDelayed(R.string.Photos, R.string.PhotoWarningNonLocal);
                        return;
                    }
                    addPathToImages = true;
                    toSave = path;
                }
                catch (Exception e) {
                    showProgressBar();
                    addPathToImages = false;
                    new DownloadFileRequest(newestPhotoUri, Utils.createExternalDirectoryFile(getString(R.string.app_name), "remote_"))
                        .sendMessage(this, "onMessageSuccess");
                }
            }
        }


        /*
         * Store the local photo path, replacing the edited picture or adding a new one
         */
        if ((toSave != null) && (addPathToImages)) {
            // An editor result replaces the path of the picture at viewId and marks it dirty, so
            // drawPhotos shows the local thumbnail instead of the cached server image. Every other
            // source appends a new picture.
            if (requestCode == USE_PHOTO_EDITOR) {
                AdPicture pic = getPostData().getAdImages().get(viewId);
                pic.setPath(toSave);
                pic.setDirty();
            }
            else {
                getPostData().getAdImages().add(new AdPicture(toSave));
            }
            savePhotos();
        }
    }

    /**
     * Download callback: always appends the downloaded file as a new picture, whichever request
     * started it, then saves and redraws.
     */
    public void onMessageSuccess(DownloadFileRequest req) {
        hideProgressBar();
        getPostData().getAdImages().add(new AdPicture(req.getResult()));
        savePhotos();
        drawPhotos();
    }

    /**
     * A failed download hides the spinner and queues a warning for the next onResume.
     */
    public void onError(DownloadFileRequest req) {
        hideProgressBar();
        showWarningDelayed(R.string.Photos, R.string.PhotoWarningFallbackMessage);
    }


    /**
     * Shows a one-button dialog under a fixed name; hideAndShow is called with that name each
     * time.
     */
    public void showWarning(int title, int message) {
        String dialogName = "errorDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(title),
                getString(message), getString(R.string.OK), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    
    /**
     * Only stores the ids; onResume shows the dialog and resets both to -1.
     */
    public void showWarningDelayed(int title, int message) { //run on resume
        delayedDialogTitle = title;
        delayedDialogMessage = message;
    }

    /**
     * A picture without a local path cannot be opened in the editor, so only the removal
     * confirmation is offered. Otherwise the edit-or-remove dialog opens, and its buttons reach
     * onMultiButtonDialogClick.
     */
    public void showEditRemoveDialog(LinearLayout photoLayout, int viewId) {
        AdPicture picture = getPostData().getAdImages().get(viewId);

        if ((picture.getPath() == null) || (picture.getPath().length() == 0)) {
            showRemovePhotoDialog();
        }
        else {
            MultiButtonDialogFragment dialog = MultiButtonDialogFragment.newInstance(R.layout.edit_remove_photo_dialog,
                        getString(R.string.editRemoveDialogTitle), this.getClass().getName());
            dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
        }
    }


    /**
     * Yes routes back to onClick(String, int, Bundle) under the name "showRemovePhotoDialog",
     * which removes the picture at viewId.
     */
    public void showRemovePhotoDialog() { 
        String dialogName = "showRemovePhotoDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.RemovePhoto),
                getString(R.string.RemovePhotoAlertMessage), getString(R.string.YES), PostAdDescriptionAndPicturesFragment.class,
                getString(R.string.NO), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

  
    /**
     * Walks the slots with a counter kept in step with photoResourceIds. For each slot flagged in
     * realPhotos it recycles the bitmap if not already recycled, then clears the ImageView and its
     * click listener.
     */
    private void clearBitmaps() {
        int count = 0;

        if (realPhotos != null) {
            for (int id : photoResourceIds) {
                if (realPhotos.get(count++)) {
                    View cur = rootView.findViewById(id);
                    if (cur != null) {
                        ImageView iv = (ImageView) cur.findViewById(R.id.image);
                        if (iv != null) {
                            BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
                            if (drawable != null) {
                                if ((drawable.getBitmap() != null) && !drawable.getBitmap().isRecycled()) {
                                    drawable.getBitmap().recycle();
                                }
                            }
                            iv.setImageBitmap(null);
                            iv.setOnClickListener(null);
                        }
                    }
                }
            }
        }
    }

    private void goBack() {
        getActivity().onBackPressed();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inf) {
        inf.inflate(R.menu.postad_menu, menu);
    }

    /**
     * Cancel logs an analytics event tagged as edit or post, then resets beginEventSent. Editing
     * returns to the preview with the data kept, while posting discards the post data and clears
     * the stack. Returning true marks the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        if (item.getItemId() == R.id.cancel) {
            if (isEditAd) {
                googleAnalyticsTrackEvent("EditAdDescription", gaPostCustomDimensions(), "EditAdDescription",
                        "EditAdCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(StateUtils.getSavedPostAdCategoryId(),
                        StateUtils.getSavedPostAdLocationId(), getPostData().getID()));
            }
            else {
                googleAnalyticsTrackEvent("PostAdDescription", gaPostCustomDimensions(), "PostAdDescription",
                        "PostAdFreeCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(StateUtils.getSavedPostAdCategoryId(),
                        StateUtils.getSavedPostAdLocationId(), getPostData().getID()));
            }
            
            beginEventSent = false; 


            if (isEditAd) {
                clearStackToFragment(PostAdPreviewFragment.class.getName());
            }
            else {
                clearPostData();
                clearStack();
            }

            result = true;
        }

        return result;
    }
    
    

    /**
     * Reports the passing state through vl's onValidationChanged with this fragment's tag, when vl
     * is set, and enables Next.
     */
    private void enableNextButton(){
        if (vl != null){
            vl.onValidationChanged(getTag(), true);
        }
        nextButton.setEnabled(true);
    }


    private void disableNextButton(){
        if (vl != null){
            vl.onValidationChanged(getTag(), false);
        }
        nextButton.setEnabled(false);
    }

    /**
     * Clearing the fields fires the watchers, so empty strings are saved and validation runs
     * again.
     */
    public void resetData() {
        titleEditText.setText("");
        descriptionEditText.setText("");
    }



    /*
     * Return the newest gallery image URI if it was added after this date
     */
    private Uri findNewestGalleryPhoto(Date newerThanDate) {
        // The query orders by DATE_ADDED ascending, so the last row is the newest image. Its
        // DATE_ADDED is in seconds and is multiplied by 1000 before comparing; for example, 1500
        // becomes 1500000 ms. Only an image added strictly after the given date yields a URI,
        // otherwise null is returned.
        String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE
        };
        String selection = "";
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Images.Media.DATE_ADDED;


        Uri imageUri = null;
        Cursor c = getActivity().managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if ((c != null) && (c.getCount() > 0)) {
            Log.d(getClass().getSimpleName(), "findNewestGalleryPhoto: found " + c.getCount() + " images");

            int rowId = 0;
            String filePath = null;
            String dateAddedStr = null;
            Date dateAdded = null;
            long size = 0;
            c.moveToLast();
            rowId = c.getInt(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            dateAddedStr = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
            dateAdded = new Date(Long.parseLong(dateAddedStr)*1000L);  // convert seconds to msecs
            size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            Log.d(getClass().getSimpleName(), "image: rowId " + rowId + " filePath '" + filePath + "' dateAdded '" + dateAdded + "' size " + size);

            if (dateAdded.after(newerThanDate)) {
                imageUri = Uri.fromFile(new File(filePath));
            }
            else {
                Log.w(getClass().getSimpleName(), "image: not newer than needed");
            }
        }
        else {
            Log.e(getClass().getSimpleName(), "no gallery photos found");
        }

        return imageUri;
    }

}
