/*
 * Builds and runs a classifieds search form: a keyword box with live suggestions, category,
 * location, sort, ad type, price type, price range, distance, an images-only flag and per-category
 * attribute rows, all backed by one SearchParameters object. onCreate fills that object from saved
 * state, a search-url argument or the last recent search, and onResume pushes it into the views
 * and, when the category changed, loads category metadata from the local store or the network.
 * Network replies come back through onSuccess and onError, which dispatch by request type;
 * metadata replies end in completeMetadataLoad, which rebuilds the option arrays and attribute
 * views. onResume registers the network observers and onPause removes them, copying on-screen
 * values back into searchParameters. The search button copies the form into a bundle and pushes an
 * ad list fragment.
 */
package com.ebay.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.adapters.RecentSearchAdapter;
import com.ebay.app.adapters.SearchSuggestionAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.SearchAttributeDBWorker;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.data.workers.UIManager;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.CategoryFilterDialog;
import com.ebay.app.fragments.dialogs.ChoicePickerDialogFragment;
import com.ebay.app.fragments.dialogs.EnumAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.LocationFilterDialog;
import com.ebay.app.fragments.dialogs.PriceRangeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.fragments.hosts.HostFragment;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.PriceRangeAttribute;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.model.SearchSuggestions;
import com.ebay.app.model.Suggestion;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.NetworkManager;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetCategoriesHistogramRequest;
import com.ebay.app.networking.api.GetCategoryMetadataSearchRequest;
import com.ebay.app.networking.api.SearchSuggestionsRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.AttributeLayoutInfo;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GaSearchCustomDimensions;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.widgets.CustomAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Search screen.
 */
public class SearchFragment extends BaseFragment implements EnumAttributeDialogFragment.EnumAttributeListener,
        PriceRangeAttributeDialogFragment.PriceRangeAttributeListener, BaseDialogFragment.OnClickListener,
        ChoicePickerDialogFragment.ChoicePickerListener, CompoundButton.OnCheckedChangeListener,
        LocationFilterDialog.LocationSelectionListener, CategoryFilterDialog.CategorySelectionListener,
        View.OnClickListener, NetworkCallback {

    private static final String TAG = SearchFragment.class.getSimpleName();

    // request code constants
    private static final int CATEGORY_FILTER = 100;
    /**
     * Request codes matched in onActivityResult; the chosen id is read from the SELECTED_ID extra
     * of the returned intent.
     */
    private static final int LOCATION_FILTER = 101;
    /**
     * Bundle key that startAdListFragment adds to the ad list arguments, holding the result of
     * isRefine().
     */
    public static final String FROM_REFINE_SEARCH = "from_refine_search";

    public static final int MINIMUM_KEYWORD_SEARCH_LENGTH = 1;
    public static final int MAXIMUM_VIEWABLE_SUGGESTIONS = 3;
    
    /**
     * Network tag for keyword suggestion requests, kept apart from getNetworkTag() so suggestions
     * can be cancelled, paused and observed without touching metadata or histogram requests.
     */
    public static final String SEARCH_SUGGESTION_TAG = "search_suggestion";

    /**
     * Argument key for a search url; when present, onCreate parses it into searchParameters
     * instead of using the browse category or the recent search.
     */
    public static final String SEARCH_PARAMS_URL = "search_params_url";

    /**
     * Container that UIManager fills with one child row per entry of searchAttributeList;
     * onEnumAttributeSelect, onPriceRangeSelected and fullClear reach a row with
     * getChildAt(listIndex), so list order and child order must stay the same.
     */
    private LinearLayout attributesLayout;

    /**
     * distanceValues is the raw resource array; distanceStrings is a "none selected" label
     * followed by each non-"0" value plus the unit. Both are indexed by distanceIndex, which lines
     * up when "0" is only the first resource entry: values {"0","5","10"} give labels {None, "5
     * unit", "10 unit"}, and index 2 means "10" in both.
     */
    public String[] distanceStrings = null;
    public String[] distanceValues = null;
    /**
     * Index 0 means no distance limit; getMaximumDistance turns it into an empty string.
     */
    private int distanceIndex = 0;

    /**
     * Parallel arrays built by completeMetadataLoad: keys are the labels shown to the user, values
     * are what gets stored in searchParameters.sortType; position i of one matches position i of
     * the other.
     */
    private String[] sortByKeys;
    private String[] sortByValues;
    /**
     * Same layout as the sort arrays, with "ALL" prepended at index 0; null when the category's
     * metadata marks ad type search as unsupported, which hides the tab.
     */
    private String[] adTypeKeys;
    private String[] adTypeValues;
    /**
     * Price type labels and values, built like the ad type arrays with "ALL" at index 0 and null
     * when unsupported.
     */
    private String[] priceTypeKeys;
    private String[] priceTypeValues;

    /**
     * Attributes of the current category after UIManager filtering and with the price range
     * attribute taken out. Stays null until metadata arrives; onResume redraws from it without
     * reloading only when it is non-null and the category did not change.
     */
    private ArrayList<AttributeData> searchAttributeList;

    /**
     * Location for which the category histogram was last requested; onResume compares it with
     * getLocationId() to decide whether to fetch again.
     */
    private String lastLocationId;

    /**
     * Price range attribute pulled out of the list by movePriceRange; drawViews shows the
     * standalone price range tab only when this is non-null.
     */
    private PriceRangeAttribute priceRangeAttribute;
    /**
     * Filter rows found in onCreateView. priceRangeLayout and distanceLayout are set to null there
     * when the config turns those features off, which is why every setter null-checks them.
     */
    private RelativeLayout priceTypeLayout;
    private RelativeLayout locationLayout;
    private RelativeLayout categoryLayout;
    private RelativeLayout priceRangeLayout;
    private RelativeLayout sortLayout;
    private RelativeLayout adTypeLayout;
    private RelativeLayout distanceLayout;


    private CheckBox requireImagesCheckbox;

    /**
     * Database helpers created in onCreate; the category, location and search workers are closed
     * again in onDestroy.
     */
    private CacheDBWorker cacheWorker;
    private CategoryDBWorker categoryWorker;
    private LocationDBWorker locationWorker;
    private SearchDBWorker searchWorker;

    /**
     * Slide animations for collapsing and expanding the advanced attributes block, loaded once in
     * onCreate.
     */
    private Animation hide;
    private Animation show;

    /**
     * Extra key holding the chosen id in results delivered to onActivityResult.
     */
    private static final String SELECTED_ID = "selectedId";

    private View rootView;
    private Button searchButton;
    private Button clearKeywordsButton;
    /**
     * Full-width row parameters height56 pixels tall with a 1 dp top margin, built in
     * onCreateView.
     */
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Position sentinel passed to the price range dialog from the standalone tab. Being negative
     * it never equals a real list index, so onPriceRangeSelected can tell it apart and write min
     * and max to searchParameters instead of to an attribute.
     */
    private final int BLANK_LIST_POSITION = -100;
    /**
     * Last category and location chooser dialogs shown, kept by the show methods.
     */
    private CategoryFilterDialog cfd;
    private LocationFilterDialog lfd;

    private SearchParameters searchParameters;
    private SearchSuggestionAdapter keywordAdapter;

    private CustomAutoCompleteTextView keywordEditText;
    /**
     * Live suggestion list handed to every SearchSuggestionAdapter; updates are made by clear and
     * addAll on this same object so the adapter and setDropDownHeight see the current entries.
     */
    private ArrayList<Suggestion> suggestions;

    /**
     * Whether the drop-down should be open; saved across recreation and read by the global layout
     * listener to reopen it.
     */
    private boolean showingSuggestions = false;
    /**
     * Starts as a dp count and is turned into pixels in onCreateView for the row height.
     */
    private int height56 = 56;
    /**
     * Scroll position to restore; -1 means none. drawViews scrolls to it once and then resets both
     * to -1.
     */
    private int savedScrollX = -1;
    private int savedScrollY = -1;
    /**
     * Whether the advanced block is expanded; starts true in refine mode and is captured in
     * onPause so onCreateView can restore it.
     */
    private boolean savedAdvancedOpen = false;

    /**
     * Last suggestion result; onSaveInstanceState saves it only while the popup is showing.
     */
    private SearchSuggestions searchSuggestions;
    /**
     * Keyword of the last non-empty suggestion reply. getKeywordSuggestions compares against it to
     * reopen the drop-down instead of sending a new request; most clicks reset it to "" to force a
     * fresh request.
     */
    private String prevKeyword = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Workers and animations are set up before any branch, since onResume and the views use
        // them.
        categoryWorker = new CategoryDBWorker();
        locationWorker = new LocationDBWorker();
        cacheWorker = new CacheDBWorker();
        searchWorker = new SearchDBWorker();
        hide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        show = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

        // Recreation path: every field written by onSaveInstanceState is read back. The suggestion
        // list becomes a fresh copy of the saved result, which holds entries only if the popup was
        // showing when state was saved.
        if (savedInstanceState != null) {
            savedScrollX = savedInstanceState.getInt("ScrollX");
            savedScrollY = savedInstanceState.getInt("ScrollY");
            lastLocationId = savedInstanceState.getString("lastLocationId");
            searchAttributeList = savedInstanceState.getParcelableArrayList("searchAttributeList");
            priceRangeAttribute = savedInstanceState.getParcelable("priceRangeAttribute");
            distanceIndex = savedInstanceState.getInt("distanceIndex");
            sortByKeys = savedInstanceState.getStringArray("sortByKeys");
            sortByValues = savedInstanceState.getStringArray("sortByValues");
            adTypeKeys = savedInstanceState.getStringArray("adTypeKeys");
            adTypeValues = savedInstanceState.getStringArray("adTypeValues");
            priceTypeKeys = savedInstanceState.getStringArray("priceTypeKeys");
            priceTypeValues = savedInstanceState.getStringArray("priceTypeValues");
            searchParameters = savedInstanceState.getParcelable("searchParameters");
            savedAdvancedOpen = savedInstanceState.getBoolean("savedAdvancedOpen");
            searchSuggestions = savedInstanceState.getParcelable("searchSuggestions");
            showingSuggestions = savedInstanceState.getBoolean("showingSuggestions");
            suggestions = new ArrayList<Suggestion>();
            suggestions.addAll(searchSuggestions.getSuggestions());
        } else {
            // Fresh start: parameters come, in order of priority, from a SEARCH_PARAMS_URL
            // argument, from a browse category argument, or from the recent search url kept in
            // StateUtils.
            if (this.getArguments() != null && this.getArguments().containsKey(SEARCH_PARAMS_URL)) {
                Bundle args = SearchParameters.getBundleFromSearchParametersUrl(getArguments().getString(SEARCH_PARAMS_URL), null, true);
                searchParameters = SearchParameters.getSearchParametersFromUrlBundle(args);
                // With CHECK_LOCATION_ID on, the location is taken from the separate
                // "?locationId=" argument rather than from the parsed url.
                if (AppConfig.getInstance().CHECK_LOCATION_ID){
                    searchParameters.locationId = getArguments().getString("?locationId=");
                }
            } else {
                // Browse mode starts from empty parameters holding only the "?categoryId="
                // argument, so this path needs arguments to be set.
                if (isBrowse()) {
                    searchParameters = new SearchParameters();
                    searchParameters.categoryId = getArguments().getString("?categoryId=");
                } else {
                    String recentSearchUrl = StateUtils.getRecentSearchUrl();
                    Bundle args = SearchParameters.getBundleFromSearchParametersUrl(recentSearchUrl, null, true);
                    searchParameters = SearchParameters.getSearchParametersFromUrlBundle(args);
                }
            }
            // Refine mode opens the advanced block by default; suggestions start empty.
            savedAdvancedOpen = isRefine();
            searchSuggestions = new SearchSuggestions();
            suggestions = searchSuggestions.getSuggestions();
            showingSuggestions = false;
        }
        // When the config does not support the free category, a stored search on id 55555 is moved
        // to the root category, and that choice is saved so later starts read the root id.
        if (! AppConfig.getInstance().SUPPORTS_FREE_CATEGORY) {
            String curSearchId = searchParameters.categoryId;
            Log.d(TAG, "current search: " + curSearchId);
            if (curSearchId != null && curSearchId.equals("55555")) {
                Log.w(TAG, "reset search category to root from free category");
                StateUtils.saveSearchCategoryId(AppConfig.getInstance().CATEGORY_PARENT_ROOT);
                searchParameters.categoryId = AppConfig.getInstance().CATEGORY_PARENT_ROOT;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GaSearchCustomDimensions dims = new GaSearchCustomDimensions(searchParameters);
        // The host can suppress one page view; the flag is cleared right after, so only this
        // creation skips the analytics event.
        if (! ((HostFragment)hostFragment).isSuppressPageView()) {
            if (isRefine())
                super.googleAnalyticsPageView("RefineMain", dims);
            else
                super.googleAnalyticsPageView("HomeSearch", dims);
        }
        ((HostFragment)hostFragment).setSuppressPageView(false);
        rootView = inflater.inflate(R.layout.search_layout, container, false);

        // Must run first: it assigns keywordEditText, which later steps and the layout listener
        // use.
        initKeywordEditor();
        attributesLayout = (LinearLayout) rootView.findViewById(R.id.attributeBlock);

        distanceLayout = (RelativeLayout) rootView.findViewById(R.id.distanceTab);
        priceRangeLayout = (RelativeLayout) rootView.findViewById(R.id.priceRangeTab);
        categoryLayout = (RelativeLayout) rootView.findViewById(R.id.categoryTab);
        locationLayout = (RelativeLayout) rootView.findViewById(R.id.locationTab);
        sortLayout = (RelativeLayout) rootView.findViewById(R.id.sortTab);
        adTypeLayout = (RelativeLayout) rootView.findViewById(R.id.adTypeTab);
        priceTypeLayout = (RelativeLayout) rootView.findViewById(R.id.priceTypeTab);

        TextView title = (TextView) rootView.findViewById(R.id.distanceTitleText);
        // Distance title formats the preferred unit string into the "maximum distance" template.
        String title_string = String.format(getString(R.string.maximumDistance), getString(R.string.preferred_unit));
        title.setText(title_string);

        // Turned-off features hide their row and null the field, so later null checks make those
        // rows inert.
        if (!AppConfig.getInstance().SUPPORTS_PRICE_RANGE) {
            priceRangeLayout.setVisibility(View.GONE);
            priceRangeLayout = null;
        }
        if (!AppConfig.getInstance().SUPPORTS_DISTANCE) {
            distanceLayout.setVisibility(View.GONE);
            distanceLayout = null;
        }

        // Converts the 56 dp row height and a 1 dp margin into pixels for the current screen.
        height56 = Utils.getScreenIndependantPixels(getActivity(), height56);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height56);
        int top = Utils.getScreenIndependantPixels(getActivity(), 1);
        layoutParams.setMargins(0, top, 0, 0);

        searchButton = (Button) rootView.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(startSearchButtonListener);
        clearKeywordsButton = (Button) rootView.findViewById(R.id.clearKeywords);
        clearKeywordsButton.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       performClearKeywords();
                                                   }
                                               }
        );
        Button clearButton = (Button) rootView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               showClearSearchConfirmDialog();
                                           }
                                       }
        );

        requireImagesCheckbox = (CheckBox) rootView.findViewById(R.id.show_images_only);
        // Checkbox reflects the parameters before the listener is attached, so the initial
        // setChecked does not call onCheckedChanged.
        requireImagesCheckbox.setChecked(searchParameters.requireImages);
        requireImagesCheckbox.setOnCheckedChangeListener(this);

        // Price range starts hidden; drawViews or setPriceType shows it once metadata or the price
        // type allows.
        hidePriceRangeTab();
        rootView.findViewById(R.id.extended_attributes_header).setOnClickListener(this);
        // Recent searches header is hidden here; rows carrying RecentSearchHolder tags are handled
        // by the last branch of onClick.
        rootView.findViewById(R.id.recent_searches_header).setVisibility(View.GONE);

        // Tabs are drawn with whatever option arrays exist now; on a fresh start the arrays are
        // null, so sort, ad type and price type rows stay hidden until completeMetadataLoad calls
        // the handlers again.
        showCategoriesTab();
        handleSortByTab();
        handleAdTypeTab();
        handlePriceTypeTab();
        showLocationsTab();
        showDistanceTab();

        // Collapses the advanced block without animation unless it was open before.
        if (!savedAdvancedOpen)
            toggleBlockVisibility(R.id.extended_attributes_block, R.id.arrow, false);

        // Runs on every layout pass: when the fragment is hidden or the drawer is open the
        // drop-down is closed; otherwise the adapter is rebuilt so the drop-down height tracks the
        // new layout, and the drop-down is reopened if state says it was showing.
        keywordEditText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (isVisible())
                            if (isDrawerOpen())
                                keywordEditText.dismissDropDown();
                            else {
                                setKeywordAdapter(keywordEditText.getText().toString(), false); // passing false, to avoid setting showingSuggestion, since this might be stale
                                if (suggestions != null
                                        && suggestions.size() > 0 && showingSuggestions)
                                    showKeywordDropDown();
                            }
                        else
                            keywordEditText.dismissDropDown();
                    }
                });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Requests are cancelled only when the fragment is really being removed; on recreation
        // they stay under their tags, paused since onPause, so onResume can resume them.
        categoryWorker.close();
        locationWorker.close();
        searchWorker.close();
        if (isRemoving()) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(SEARCH_SUGGESTION_TAG);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing both tags and removing the observer stops replies from reaching this fragment
        // while it is not resumed.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(SEARCH_SUGGESTION_TAG);
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);

        // Clearing focus from attribute rows before reading values.
        for (int i = 0; i < attributesLayout.getChildCount(); i++)
            attributesLayout.getChildAt(i).clearFocus();

        // Copies attributes, distance and keyword from the views back into the parameters so
        // onSaveInstanceState and the next onResume see what the user entered.
        if (searchParameters != null) {
            searchParameters.setAttributes(searchAttributeList);
            searchParameters.maximumDistance = getMaximumDistance();
            searchParameters.keyword = keywordEditText.getText().toString();
        }

        if (rootView != null) {
            View advanced = rootView.findViewById(R.id.extended_attributes_block);
            // Records whether the advanced block is expanded so onCreateView restores it.
            savedAdvancedOpen = advanced != null && advanced.getVisibility() == View.VISIBLE;
        }
        dismissKeywordKeyboard();
        showingSuggestions = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the keyboard after a short delay so it wins over focus changes made while the
        // screen appears.
        keywordEditText.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(getActivity() != null){//sometimes screen transitions can take longer than runnable and getActivity() will return null
					InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			        keyboard.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0);
				}
			}
		}, 100);
        // onResume runs after onCreateView, so this mode replaces the SOFT_INPUT_STATE_UNCHANGED
        // set in initKeywordEditor.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Search stays disabled while this fragment still has requests outstanding.
        searchButton.setEnabled(!this.hasRequests());
        // Observers are registered before resuming the tags, so replies held while paused are
        // delivered to this instance.
        NetworkManager netMgr = AppHelper.getInstance().getGeneralNetworkManager();
        netMgr.addTagObserver(getNetworkTag(), this);
        netMgr.addTagObserver(SEARCH_SUGGESTION_TAG, this);
        netMgr.resumeNetwork(getNetworkTag(), true, true, null);
        netMgr.resumeNetwork(SEARCH_SUGGESTION_TAG, true, true, null);

        hideLocationBreadcrumb();

        // Captured before getSelectedCategory, which replaces a null id with the root id; a null
        // category then counts as changed. Example: categoryId null gives lastCategoryId null, the
        // id becomes root, root.equals(null) is false, so metadata is loaded.
        String lastCategoryId = searchParameters.categoryId;
        setKeywordFromSearchParams();
        setDistance();
        setRequireImages();
        setSelectedLocation();
        getSelectedCategory();

        // Unchanged category with a known attribute list only redraws; anything else loads
        // metadata.
        if (searchParameters.categoryId != null && searchParameters.categoryId.equals(lastCategoryId) && searchAttributeList != null) {
            drawViews();
        } else {
            // Refine first tries the local metadata store, after mapping the free id 55555 to root
            // with OFFERED and FREE preset; other modes always send a network request.
            if (isRefine()) {
                if (searchParameters != null && searchParameters.categoryId != null &&
                        searchParameters.categoryId.equals("55555")) {
                    searchParameters.categoryId = CategoryDBWorker.rootCategoryId;
                    searchParameters.adType = "OFFERED";
                    searchParameters.priceType = "FREE";
                }
                CategoryMetadata metadata = new SearchAttributeDBWorker().getMetadata(searchParameters.categoryId);
                if (metadata != null) {
                    completeMetadataLoad(metadata);
                } else {
                    populateSearchAttributes(searchParameters.categoryId);
                }
            } else {
                populateSearchAttributes(searchParameters.categoryId);
            }
        }

        // Histogram is fetched again only when the location moved, and only outside refine;
        // without histogram support updateHistogram just stores the location.
        if (lastLocationId == null || !lastLocationId.equals(getLocationId())) {
            lastLocationId = getLocationId();
            if (!isRefine()) {
                updateHistogram(lastLocationId);
            }
        }

        // Final label refresh; setSelectedLocation runs again to show any location that
        // updateHistogram stored synchronously.
        setCategoryName();
        setSelectedLocation();
        setPriceType();
        // Next touch on the keyword box will request fresh suggestions.
        prevKeyword = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the live scroll view when the view exists, otherwise carries forward the pending
        // values from the last restore.
        if (rootView != null) {
            ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollview);
            outState.putInt("ScrollX", sv.getScrollX());
            outState.putInt("ScrollY", sv.getScrollY());
        } else {
            outState.putInt("ScrollX", savedScrollX);
            outState.putInt("ScrollY", savedScrollY);
        }
        View advanced = null;
        if (rootView != null) {
            advanced = rootView.findViewById(R.id.extended_attributes_block);
        }
        outState.putBoolean("savedAdvancedOpen", advanced != null && advanced.getVisibility() == View.VISIBLE);
        // Suggestions are saved only while the popup is visible; otherwise an empty result is
        // saved so the restored drop-down starts empty.
        if (keywordEditText != null && keywordEditText.isPopupShowing()) {
            outState.putParcelable("searchSuggestions", searchSuggestions);
        } else {
            outState.putParcelable("searchSuggestions", new SearchSuggestions());
        }
        if (keywordEditText != null){
            outState.putBoolean("showingSuggestions", keywordEditText.isPopupShowing());
            showingSuggestions = keywordEditText.isPopupShowing();
        }                

        // Remaining fields mirror what onCreate reads back under the same keys.
        outState.putString("lastLocationId", lastLocationId);
        outState.putParcelableArrayList("searchAttributeList", searchAttributeList);
        outState.putParcelable("priceRangeAttribute", priceRangeAttribute);
        outState.putInt("distanceIndex", distanceIndex);
        outState.putStringArray("sortByKeys", sortByKeys);
        outState.putStringArray("sortByValues", sortByValues);
        outState.putStringArray("adTypeKeys", adTypeKeys);
        outState.putStringArray("adTypeValues", adTypeValues);
        outState.putStringArray("priceTypeKeys", priceTypeKeys);
        outState.putStringArray("priceTypeValues", priceTypeValues);
        outState.putParcelable("searchParameters", searchParameters);
    }

    /***** Listeners *****/
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // Each tab click resets prevKeyword and closes the drop-down, then dispatches on the
        // view's identity.
        public void onClick(View v) {
            prevKeyword = "";
            hideKeywordDropDown();
            if (v == locationLayout) {
                showLocationChooser();
            } else if (v == categoryLayout) {
                showCategoryChooser();
            } else if (v == sortLayout) {
                showSortDialog();
            } else if (v == adTypeLayout) {
                showAdTypeDialog();
            } else if (v == priceTypeLayout) {
                showPriceTypeDialog();
            }
        }
    };

    /**
     * Click listener for when the 'Search' button is clicked
     */
    private View.OnClickListener startSearchButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            prepareForAdListActivity();
        }
    };

    /**
     * Handles the advanced header, the standalone price range tab and recent search rows. Any
     * other view routed here must carry a RecentSearchHolder tag.
     */
    @Override
    public void onClick(View v) {
        prevKeyword = "";
        if (v.getId() == R.id.extended_attributes_header) {
            hideKeywordDropDown();
            toggleBlockVisibility(R.id.extended_attributes_block, R.id.arrow, true);
        } else if (v == priceRangeLayout) {
            // Current prices are passed as text, with negative (unset) values sent as empty
            // strings; BLANK_LIST_POSITION marks that the result belongs to the tab, not to an
            // attribute.
            PriceRangeAttributeDialogFragment dialog = PriceRangeAttributeDialogFragment.newInstance(null, searchParameters.minPrice >= 0 ?
                    Integer.toString(searchParameters.minPrice) : "", searchParameters.maxPrice >= 0 ? Integer.toString(searchParameters.maxPrice) : "",
                    BLANK_LIST_POSITION, getClass().getName());
            dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
        } else {
            // Start loading the list of ads.
            RecentSearchAdapter.RecentSearchHolder tag = (RecentSearchAdapter.RecentSearchHolder) v.getTag();
            SearchParameters sp = searchWorker.getSearchParams(tag.searchId);
            searchWorker.updateRecentSearch(sp);
            Bundle bundledParams = new Bundle();
            sp.writeToBundle(bundledParams);
            startAdListFragment(bundledParams);
        }
    }
    /**
     * Clicked on extended attributes (advanced refine) header. Toggle.
     */
    private void toggleBlockVisibility(int id, int arrow, boolean animate) {
        // Hiding with animation leaves the block visible until HideListener.onAnimationEnd sets it
        // GONE, so the slide is seen; the arrow shows collapse when hidden and expand when shown.
        View v = rootView.findViewById(id);
        if (v.getVisibility() == View.VISIBLE) {
            if (animate) {
                v.startAnimation(hide);
                hide.setAnimationListener(new HideListener(id, arrow));
            }
            else {
                rootView.findViewById(id).setVisibility(View.GONE);
                ((ImageView) rootView.findViewById(arrow)).setImageResource(R.drawable.arrow_collapse);
            }
        } else {
            v.setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(arrow)).setImageResource(R.drawable.arrow_expand);
            if (animate)
                v.startAnimation(show);
        }
    }

    /**
     * Clear the current stack to the relavent fragment (or clear it completely if we are in Refine) and then call startAdListFragment.
     */
    private void prepareForAdListActivity() {

        // Being offline blocks the search only when CLEAR_STACK_ON_REFINE is on; otherwise it
        // proceeds without a network check.
        if (AppConfig.getInstance().CLEAR_STACK_ON_REFINE && !AppHelper.getInstance().getGeneralNetworkManager().networkAvailable(getActivity())) {
            showErrorDialog(getString(R.string.NoNetworkError));
        } else {
            // Before pushing results, the stack is cut back to the browse fragment in browse mode
            // or emptied in refine mode.
            if (isBrowse() && AppConfig.getInstance().CLEAR_STACK_ON_REFINE) {
                clearStackToFragment(BrowseFragment.class.getName());
            } else if (isRefine() && AppConfig.getInstance().CLEAR_STACK_ON_REFINE) {
                clearStack();
            }
            // Copies the live form values into the parameters so the bundle matches the screen.
            searchParameters.keyword = keywordEditText.getText().toString();
            searchParameters.maximumDistance = getMaximumDistance();
            searchParameters.setAttributes(searchAttributeList);

            // A refine search with an id updates its existing recent entry; every other search is
            // saved as a new entry.
            if (AppConfig.getInstance().SUPPORTS_RECENT_SEARCHES && RecentSearchFragment.isEnabled()) {
                if (isRefine() && searchParameters.getId() != null) {
                    searchWorker.updateRecentSearch(searchParameters);
                } else {
                    searchWorker.saveRecentSearch(searchParameters);
                }
            }
            // Suggestion state is reset so returning to this screen starts with an empty
            // drop-down.
            searchSuggestions = new SearchSuggestions();
            suggestions.clear();
            Bundle bundledParams = new Bundle();
            searchParameters.writeToBundle(bundledParams);
            startAdListFragment(bundledParams);

        }
    }

    /**
     * Start loading the list of ads with a Bundle containing the appropriate ?name=value pairs
     */
    private void startAdListFragment(Bundle query){
        // Persists the category as the current search category before handing the bundle to the ad
        // list fragment from getAdListFragment.
        StateUtils.saveSearchCategoryId(searchParameters.categoryId);
        query.putBoolean(FROM_REFINE_SEARCH, isRefine());

        BaseFragment newFragment = getAdListFragment();
        newFragment.setArguments(query);
        pushToStack(newFragment);

    }

    /***** Private - Tabs  *****/
    private void showLocationsTab() {
        // Location tab is always shown; its value text is filled by setSelectedLocation.
        locationLayout.setVisibility(View.VISIBLE);
        locationLayout.setOnClickListener(buttonClickListener);
        ((TextView) locationLayout.findViewById(R.id.titleText)).setText(R.string.Location);
    }

    private void handleSortByTab() {
        // Sort row is hidden when there are no sort labels. After completeMetadataLoad the keys
        // are never empty, because missing metadata yields {""}.
        if (sortByKeys == null || sortByKeys.length == 0){
            sortLayout.setVisibility(View.GONE);
        } else {
            sortLayout.setVisibility(View.VISIBLE);
        }
        sortLayout.setOnClickListener(buttonClickListener);
        ((TextView) sortLayout.findViewById(R.id.titleText)).setText(R.string.sortBy);
        setSortBy();
    }

    private void handleAdTypeTab() {
        // && binds tighter than ||, so the tab hides when the category is the free id 55555 or
        // when there are no ad type labels.
        if (searchParameters.categoryId != null && 
                searchParameters.categoryId.equals("55555") || (adTypeKeys == null || adTypeKeys.length == 0)){
            setAdTypeTabVisibility(false);
        } else {
            setAdTypeTabVisibility(true);
        }
        adTypeLayout.setOnClickListener(buttonClickListener);
        ((TextView) adTypeLayout.findViewById(R.id.titleText)).setText(R.string.AdType);
        setAdType();
    }

    private void handlePriceTypeTab() {
        // Same rule as the ad type tab: hidden for the free category or when there are no price
        // type labels.
        if (searchParameters.categoryId != null && 
                searchParameters.categoryId.equals("55555") || (priceTypeKeys == null || priceTypeKeys.length == 0)){
            setPriceTypeTabVisibility(false);
        } else {
            setPriceTypeTabVisibility(true);
        }
        priceTypeLayout.setOnClickListener(buttonClickListener);
        ((TextView) priceTypeLayout.findViewById(R.id.titleText)).setText(R.string.PriceType);
        setPriceType();
    }
    /***** Private - Set values *****/
    @SuppressWarnings("deprecation")
	private void setKeyword(String keyword) {
        // Watcher is detached around setText so a programmatic keyword does not trigger a
        // suggestion request; prevKeyword is cleared so the next touch fetches again.
        keywordEditText.removeTextChangedListener(keywordEditTextWatcher);
        keywordEditText.setText(keyword);
        prevKeyword = "";
        keywordEditText.addTextChangedListener(keywordEditTextWatcher);
        setClearKeywordsButtonVisibility();
    }
    
    @SuppressWarnings("deprecation")
	private void setKeywordFromSearchParams() {
        // Same detach pattern as setKeyword, but prevKeyword is kept. This is also where the
        // watcher is first attached, since initKeywordEditor only removes it.
        keywordEditText.removeTextChangedListener(keywordEditTextWatcher);
        keywordEditText.setText(searchParameters.keyword);
        keywordEditText.addTextChangedListener(keywordEditTextWatcher);
        setClearKeywordsButtonVisibility();
    }

    /**
     * Given a view containing an internal ID and a localizable value set the text correctly.
     */
    private void setValueText(ViewGroup parent, String value, String itemId) {
        // Shows the display value while passing the internal id to Utils.setInternalNameTextView;
        // a null parent (a turned-off row) is skipped.
        if (parent != null) {
            TextView tv = (TextView) parent.findViewById(R.id.valueText);
            Utils.setInternalNameTextView(tv, value, itemId);
        }
    }

    /**
     * Set the sort by value
     */
    private void setSortBy() {
        // A missing or unknown sort type falls back to the first value, so the label always
        // matches an option. Example: "PRICE_ASCENDING" removed for the free category is not
        // found, so sortType becomes sortByValues[0].
        if (sortLayout != null && sortByValues != null && sortByValues.length != 0 && sortByKeys != null && sortByKeys.length != 0) {
            if (searchParameters.sortType == null)
                searchParameters.sortType = sortByValues[0];
            if (findSortByIndex() == -1)
                searchParameters.sortType = sortByValues[0];
            int index = findSortByIndex();
            if (index >= 0)
                setValueText(sortLayout, sortByKeys[index], sortByValues[index]);
        }
    }

    /**
     * Set ad type
     */
    private void setAdType() {
        // Only a null ad type is defaulted to the first value ("ALL"); an unknown value stays and
        // the label is left unchanged.
        if (adTypeLayout != null && adTypeValues != null && adTypeValues.length != 0 && adTypeKeys != null && adTypeKeys.length != 0) {
            if (searchParameters.adType == null)
                searchParameters.adType = adTypeValues[0];
            int index = findAdTypeIndex();
            if (index >= 0)
                setValueText(adTypeLayout, adTypeKeys[index], adTypeValues[index]);
        }
    }

    /**
     * Set price type
     */
    private void setPriceType() {
        if (priceTypeLayout != null && priceTypeValues != null && priceTypeValues.length != 0 && priceTypeKeys != null && priceTypeKeys.length != 0) {
            // Price type decides the price range tab: PLEASE_CONTACT shows it when negotiable
            // ranges are supported; otherwise FREE, SWAP_TRADE and PLEASE_CONTACT hide it and
            // reset both prices to -1 (unset); any other type shows it.
            if (searchParameters.priceType == null)
                searchParameters.priceType = priceTypeValues[0];
            if (AppConfig.getInstance().SUPPORTS_NEGOTIABLE_PRICE_RANGE && searchParameters.priceType.equals("PLEASE_CONTACT")) {
                showPriceRangeTab();
            } else {
                if (searchParameters.priceType.equals("FREE") || searchParameters.priceType.equals("SWAP_TRADE") ||
                        searchParameters.priceType.equals("PLEASE_CONTACT")) {
                    hidePriceRangeTab();
                    searchParameters.minPrice = -1;
                    searchParameters.maxPrice = -1;
                } else {
                    showPriceRangeTab();
                }
            }
            int index = findPriceTypeIndex();
            if (index >= 0)
                setValueText(priceTypeLayout, priceTypeKeys[index], priceTypeValues[index]);
        }
    }

    private void setRequireImages() {
        requireImagesCheckbox.setChecked(searchParameters.requireImages);
    }

    private void setDistance() {
        // List mode maps the stored distance to an index; edit mode puts the raw text into the
        // field.
        if (distanceLayout != null) {
            if (AppConfig.getInstance().USE_SEARCH_DISTANCE_LIST) {
                setDistanceIndex();
                setDistanceListTabValue();
            } else {
                EditText et = (EditText) distanceLayout.findViewById(R.id.distanceEdit);
                et.setText(searchParameters.maximumDistance);
            }
        }
    }

    private void setSelectedLocation() {
        // Names are looked up for the effective location first; outside refine,
        // searchParameters.locationId is then overwritten with the globally current location.
        String locationName = locationWorker.getLocationHierarchyString(getLocationId());
        String locationIdName = locationWorker.getLocationIdName(getLocationId());

        if (searchParameters != null && !isRefine() && !isRefineSavedSearch())
            searchParameters.locationId = LocationDBWorker.getCurrentLocationId();
        if (locationLayout != null) {
            TextView tv = (TextView) locationLayout.findViewById(R.id.valueText);

            Utils.setInternalNameTextView(tv, locationName, locationIdName);
        }
    }

    private void showCategoriesTab() {
        categoryLayout.setOnClickListener(buttonClickListener);
        ((TextView) categoryLayout.findViewById(R.id.titleText)).setText(R.string.inWhichCategory);
    }

    /***** Private - Distance Tab *****/
    private void showDistanceTab() {
        // Config chooses between a fixed list of distances and a free numeric field.
        if (AppConfig.getInstance().USE_SEARCH_DISTANCE_LIST)
            createDistanceListTab();
        else
            createDistanceEditTab();
    }

    private void createDistanceListTab() {
        rootView.findViewById(R.id.distanceEdit).setVisibility(View.GONE);
        if (distanceLayout != null) {
            distanceLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDistanceListDialog();
                }
            });
        }
        // Builds labels from the resource values. Example: values {"0","10","25"} give {None, "10
        // unit", "25 unit"}.
        distanceValues = getResources().getStringArray(R.array.DistanceListValues);
        ArrayList<String> tempStrings = new ArrayList<String>();
        tempStrings.add(getString(R.string.NoneSelected));
        for (String distance : distanceValues) {
            if (!distance.equals("0"))
                tempStrings.add(distance + " " + AppConfig.getInstance().DISTANCE_UNIT);
        }
        distanceStrings = tempStrings.toArray(new String[tempStrings.size()]);
    }

    private void setDistanceListTabValue() {
        TextView tv = (TextView) rootView.findViewById(R.id.distanceString);

        // Index 0 and a missing label array both show "none selected" with the first raw value.
        if (distanceStrings != null) {
            if (distanceIndex == 0) {
                Utils.setInternalNameTextView(tv, getString(R.string.NoneSelected), distanceValues[distanceIndex]);
            } else {
                Utils.setInternalNameTextView(tv, distanceStrings[distanceIndex], distanceValues[distanceIndex]);
            }
        } else {
            Utils.setInternalNameTextView(tv, getString(R.string.NoneSelected), distanceValues[0]);
        }
    }

    private void setDistanceIndex() {
        // Empty or null distance, or one not in the list, leaves index 0. Example: "25" in
        // {"0","10","25"} sets index 2.
        distanceIndex = 0;
        if (searchParameters.maximumDistance == null || searchParameters.maximumDistance.length() == 0)
            return;
        for (int i = 0; i < distanceValues.length; i++) {
            if (searchParameters.maximumDistance.equals(distanceValues[i])) {
                distanceIndex = i;
                break;
            }
        }
    }

    private void showDistanceListDialog() {
        ChoicePickerDialogFragment dialog = ChoicePickerDialogFragment
                .newInstance("distanceDialog", String.format(getString(R.string.maximumDistance), getString(R.string.preferred_unit)),
                        distanceStrings, distanceValues, distanceIndex, null, getClass().getName());
        dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
    }

    private void createDistanceEditTab() {
        rootView.findViewById(R.id.distanceString).setVisibility(View.GONE);
        if (distanceLayout != null) {
            final EditText et = (EditText) distanceLayout.findViewById(R.id.distanceEdit);
            // Rejects a whole insertion if any character is not a digit by returning ""; returning
            // null keeps the input as typed.
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isDigit(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            et.setFilters(new InputFilter[] { filter });
            et.addTextChangedListener(new TextWatcher() {
                private String validDistance = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Catches digit strings that do not fit an int, such as "99999999999", and puts
                // back the last parsable text. The watcher is removed while editing s so the reset
                // does not call itself, then the error dialog is shown.
                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null || s.toString().length() == 0 || s.toString().trim().length() == 0)
                        return;
                    try {
                        Integer.parseInt(s.toString());
                        validDistance = et.getText().toString();
                    } catch (NumberFormatException e) {
                        et.removeTextChangedListener(this);
                        s.clear();
                        s.append(validDistance);
                        et.addTextChangedListener(this);
                        showNumberFormatErrorDialog();
                    }
                }
            });
        }
    }

    /**
     * Empty string means no limit: index 0 in list mode, or an empty field, or the distance row
     * being turned off.
     */
    private String getMaximumDistance() {
        String s = "";
        if (distanceLayout != null){
            if (AppConfig.getInstance().USE_SEARCH_DISTANCE_LIST)
                s = distanceIndex == 0 ? "" : distanceValues[distanceIndex];
            else {
                final EditText et = (EditText) distanceLayout.findViewById(R.id.distanceEdit);
                s = et.getText().toString();
            }
        }
        return s;
    }

    /***** Private - Price Range Tab *****/
    private void showPriceRangeTab() {
        // Only for the standalone tab; it becomes clickable and shows the current range text,
        // where -1 marks a side as unset.
        if (priceRangeLayout != null) {
            priceRangeLayout.setOnClickListener(this);
            priceRangeLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) priceRangeLayout.findViewById(R.id.titleText);
            tv.setText(R.string.PriceRange);

            setPriceRangeText(AttributeData.buildPriceRangeText(getActivity(), searchParameters.minPrice, searchParameters.maxPrice, true));
        }
    }

    private void hidePriceRangeTab() {
        if (priceRangeLayout != null)
            priceRangeLayout.setVisibility(View.GONE);
    }

    /**
     * Show or hide Ad Type Tab based flag
     */
    private void setAdTypeTabVisibility(boolean visible) {
        if (adTypeLayout != null)
            adTypeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Show or hide Price Type Tab based flag
     */
    private void setPriceTypeTabVisibility(boolean visible) {
        if (priceTypeLayout != null)
            priceTypeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Null range text shows the "optional" label.
     */
    private void setPriceRangeText(String text) {
        if (priceRangeLayout != null) {
            TextView tv = (TextView) priceRangeLayout.findViewById(R.id.valueText);
            if (text == null)
                tv.setText(R.string.Optional);
            else
                tv.setText(text);
        }
    }

    @SuppressWarnings("unused")
	private void setCategoryName() {
        // Category with no hierarchy name (for example the root) shows the "all ads" label.
        TextView tv = (TextView) categoryLayout.findViewById(R.id.valueText);
        String categoryName = categoryWorker.getCategoryHierarchyString(searchParameters.categoryId);
        String categoryIdName = categoryWorker.getCategoryIdName(searchParameters.categoryId);
        if (categoryName == null)
            categoryName = getString(R.string.AllAds);
        Utils.setInternalNameTextView(tv, categoryName, categoryIdName);
    }

    /**
     * Has a side effect: a null category is replaced by the root id in searchParameters.
     */
    private String getSelectedCategory() {
        if (searchParameters.categoryId == null)
            searchParameters.categoryId = CategoryDBWorker.rootCategoryId;
        return searchParameters.categoryId;
    }

    /***** Private - Dialogs *****/
    private void showErrorDialog(ClassifiedsApi<?> api) {
        showErrorDialog(api.getErrorString());
    }

    private void showErrorDialog(String message) {
        String s;
        // Empty or null message falls back to a generic communication error naming the brand.
        if (message == null || message.length() == 0)
            s = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
        else
            s = message;

        String dialogName = "errorDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error), s, getString(R.string.OK), getClass());

        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    /**
     * Confirming this dialog reaches onClick(String, int, Bundle), which runs fullClear.
     */
    private void showClearSearchConfirmDialog() {
        String dialogName = "clearSearchAndConfirmDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.ClearAll_Question),
                getString(R.string.NewSearch), getString(R.string.OK), getClass(), getString(R.string.Cancel), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    private void showNumberFormatErrorDialog() {
        String dialogName = "numberFormatErrorDialog";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(dialogName, getString(R.string.Error),
                getString(R.string.NumberFormatError), getString(R.string.OK), getClass());
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }

    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        if (dialogName.equals("clearSearchAndConfirmDialog")) {
            fullClear();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.show_images_only)
            searchParameters.requireImages = isChecked;
    }

    /***** Private - Choice Picker Dialogs  *****/
    private int findSortByIndex() {
        // Returns -1 when the current value is null or not among the options; the show dialog
        // methods pass that index on unchanged.
        for (int i = 0; i < sortByValues.length; i++) {
            if (sortByValues[i].equals(searchParameters.sortType))
                return i;
        }
        return -1;
    }

    private int findAdTypeIndex() {
        for (int i = 0; i < adTypeValues.length; i++) {
            if (adTypeValues[i].equals(searchParameters.adType))
                return i;
        }
        return -1;
    }

    private int findPriceTypeIndex() {
        for (int i = 0; i < priceTypeValues.length; i++) {
            if (priceTypeValues[i].equals(searchParameters.priceType))
                return i;
        }
        return -1;
    }

    protected void showSortDialog() {
        ChoicePickerDialogFragment dialog = ChoicePickerDialogFragment.newInstance("sortByDialog", getString(R.string.sortBy), sortByKeys,
                sortByValues, findSortByIndex(), null, getClass().getName());
        dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
    }

    protected void showAdTypeDialog() {
        ChoicePickerDialogFragment dialog = ChoicePickerDialogFragment.newInstance("adTypeDialog", getString(R.string.AdType), adTypeKeys,
                adTypeValues, findAdTypeIndex(), null, getClass().getName());
        dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
    }

    protected void showPriceTypeDialog() {
        ChoicePickerDialogFragment dialog = ChoicePickerDialogFragment.newInstance("priceTypeDialog", getString(R.string.PriceType),
                priceTypeKeys, priceTypeValues, findPriceTypeIndex(), null, getClass().getName());
        dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
    }

    @Override
    public void onChoiceSelect(String dialogName, int position, Bundle callbackObject) {
        // position indexes the same arrays handed to the dialog. The distance choice only moves
        // distanceIndex; its value is read later by getMaximumDistance.
        if (dialogName.equals("sortByDialog")) {
            searchParameters.sortType = sortByValues[position];
            setSortBy();
        } else if (dialogName.equals("distanceDialog")) {
            distanceIndex = position;
            setDistanceListTabValue();
        } else if (dialogName.equals("adTypeDialog")) {
            searchParameters.adType = adTypeValues[position];
            setAdType();
        } else if (dialogName.equals("priceTypeDialog")) {
            searchParameters.priceType = priceTypeValues[position];
            setPriceType();
        }
    }

    /***** Attribute Generation  *****/

    private void drawViews() {
        // Selections stored in searchParameters are applied to the list first, then
        // loadSavedAttributes may overwrite them from the cache for the same category, before
        // UIManager draws the rows.
        searchParameters.loadAttributes(searchAttributeList);
        if (priceRangeAttribute != null) {
            showPriceRangeTab();

        } else {
            hidePriceRangeTab();
        }
        if (searchAttributeList != null && searchAttributeList.size() > 0) {

            loadSavedAttributes();
            UIManager.getInstance().createAttributesView(this.searchAttributeList, this.attributesLayout, getLayoutInflater(null), this);

        } else {
            attributesLayout.removeAllViews();
        }
        if (savedScrollX != -1) {
            // Scroll is restored in a posted runnable so it runs after the new rows are laid out.
            rootView.post(new Runnable() {

                @Override
                public void run() {
                    rootView.findViewById(R.id.scrollview).scrollTo(savedScrollX, savedScrollY);
                    savedScrollX = savedScrollY = -1;
                }
            });
        }
    }

    private void loadSavedAttributes() {
        // Cached selections apply only when the cached category matches the current one; a parse
        // failure is logged and leaves the list as loaded.
        String id = cacheWorker.getValue("SearchLastCategory");
        if (id != null && id.equals(searchParameters.categoryId)) {
            try {
                String values = cacheWorker.getValue("SearchLastAttributes");

                AttributeData.loadFromString(values, searchAttributeList);
            } catch (Exception e) {
                Log.e(TAG, "loadSavedAttributes failed." , e);
            }
        }
    }

    /**
     * Returns the first PriceRangeAttribute in the list, or null for a null, empty or price-free
     * list.
     */
    private PriceRangeAttribute getPriceRangeAttribute(List<AttributeData> list) {
        PriceRangeAttribute attribute = null;
        if (list != null && list.size() != 0) {
            for (AttributeData data : list) {
                if (data instanceof PriceRangeAttribute) {
                    attribute = (PriceRangeAttribute) data;
                    break;
                }
            }
        }
        return attribute;
    }

    /***** Clear Code  *****/
    private void shallowClear(boolean clearKeyword) {

        // Resets filters to their first entries, which is "ALL" for ad and price type. When called
        // from selectNewCategory the new metadata is still pending, so these resets use the old
        // arrays until completeMetadataLoad replaces them.
        if (clearKeyword) {
            prevKeyword = "";
            keywordEditText.setText("");
            searchParameters.keyword = "";
        }
        if (AppConfig.getInstance().SUPPORTS_KEYWORD_SUGGESTIONS)
            suggestions.clear();

        if (priceTypeValues != null) {
            searchParameters.priceType = priceTypeValues[0];
            setValueText(priceTypeLayout, priceTypeKeys[0], priceTypeValues[0]);

        }
        if (adTypeValues != null) {
            searchParameters.adType = adTypeValues[0];
            setValueText(adTypeLayout, adTypeKeys[0], adTypeValues[0]);
        }

        searchParameters.minPrice = -1;
        searchParameters.maxPrice = -1;
        setPriceRangeText(AttributeData.buildPriceRangeText(getActivity(), searchParameters.minPrice, searchParameters.maxPrice, true));
        if (sortByValues != null && sortByValues.length > 0) {
            searchParameters.sortType = sortByValues[0];
            setValueText(sortLayout, sortByKeys[0], sortByValues[0]);
        }

        if (AppConfig.getInstance().USE_SEARCH_DISTANCE_LIST) {
            //distance
            distanceIndex = 0;
            setDistanceListTabValue();
        } else {
            if (distanceLayout != null)
                ((EditText) distanceLayout.findViewById(R.id.distanceEdit)).setText("");
        }
    }

    private void fullClear() {
        // Clears the saved recent search url and the drawn attribute state; boolean rows are
        // unchecked through the child at the same index as the attribute.
        StateUtils.saveRecentSearchUrl("");
        UIManager.getInstance().setBooleanSelectedString("");
        UIManager.getInstance().resetAttributesView(attributesLayout, mContext);
        requireImagesCheckbox.setChecked(false);
        if (searchAttributeList != null) {
            for (int i = 0; i < searchAttributeList.size(); i++) {

                AttributeData attribute = searchAttributeList.get(i);
                attribute.setSelectedOption(null);
                if (attribute.getType() == AttributeData.AttributeType.BOOLEAN) {
                    ((CheckBox) attributesLayout.getChildAt(i).findViewById(R.id.booleanCheckBox)).setChecked(false);

                }
            }
        }
        // Filters other than attributes are reset only when RESET_SEARCH is on; the search then
        // returns to the root category by requesting its metadata.
        if (AppConfig.getInstance().RESET_SEARCH)
            shallowClear(true);
        searchParameters.attrs = new Hashtable<>();
        populateSearchAttributes(CategoryDBWorker.rootCategoryId);
    }

    /***** Locations  ******/
    private void showLocationChooser(String curLocId) {
        // Logs a page view for the chooser before showing the location dialog on the given id.
        GaSearchCustomDimensions dims = new GaSearchCustomDimensions(searchParameters);
        if (isRefine())
            super.googleAnalyticsPageView("RefineLocationBrowse", dims);
        else
            super.googleAnalyticsPageView("LocationBrowse", dims);

        lfd = LocationFilterDialog.newInstance(curLocId, false, getClass().getName(), isRefine());
        lfd.show(getActivity(), getFragmentManager(), LocationFilterDialog.class.getName());
    }

    /**
     * Use the same code for clicking the location tab that doesn't have a current location and clicking the breadcrumb which does.
     */
    private void showLocationChooser() {
        showLocationChooser(getLocationId());
    }

    /***** Categories  *****/

    private void showCategoryChooser(String curCatId) {
        GaSearchCustomDimensions dims = new GaSearchCustomDimensions(searchParameters);
        if (isRefine())
            googleAnalyticsPageView("RefineCategory", dims);
        else
            googleAnalyticsPageView("Category", dims);
        // Category dialog opens on the given id; the choice comes back through onCategorySelected.
        cfd = CategoryFilterDialog.newInstance(curCatId, false, getClass().getName());
        cfd.show(getActivity(), getFragmentManager(), CategoryFilterDialog.class.getName());
    }

    private void showCategoryChooser() {
        showCategoryChooser(searchParameters.categoryId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null data, null extras or a missing id are ignored.
        Bundle b = null;
        if (data != null) {
            b = data.getExtras();

        }
        switch (requestCode) {
        case CATEGORY_FILTER:
            if (b != null) {
                String finalId = b.getString(SELECTED_ID);
                if (finalId != null) {
                    onCategorySelected(finalId);
                }
            }
            break;
        case LOCATION_FILTER:
            if (b != null) {
                String id = b.getString(SELECTED_ID);
                if (id != null) {
                    onLocationSelected(id);
                }
            }
            break;

        default:
            break;
        }
    }

    public void updateHistogram(String locationId) {
        // With histogram support the new location is committed only when the request succeeds;
        // without it the location is stored and shown at once.
        if (AppConfig.getInstance().SUPPORTS_HISTOGRAM) {
            showBlockingProgressBar();

            GetCategoriesHistogramRequest api = new GetCategoriesHistogramRequest(locationId, CategoryDBWorker.rootCategoryId);
            api.setTag(getNetworkTag()).sendMessage();
        } else {
            LocationDBWorker.saveCurrentLocationId(locationId);
            searchParameters.locationId = locationId;
            setSelectedLocation();
        }
    }

    /**
     * Category histogram for the selected location has been received.
     */
    public void onMessageSuccess(GetCategoriesHistogramRequest api) {
        // Progress is hidden only when nothing else is pending; then the histogram is stored and
        // the location saved globally and in the parameters.
        if (!hasOtherRequests())
            hideBlockingProgressBar();
        AppHelper.getInstance().setCategoryHistogram(categoryWorker, (Hashtable) api.getResult(), api.locationId, CategoryDBWorker.rootCategoryId);
        LocationDBWorker.saveCurrentLocationId(api.locationId);
        searchParameters.locationId = api.locationId;
        setSelectedLocation();
        searchButton.setEnabled(true);
    }

    public void onError(GetCategoriesHistogramRequest api) {
        hideBlockingProgressBar();
        // A server-side error clears the stored histogram without a dialog; any other error shows
        // a dialog and re-enables search.
        if (api.getErrorCode() == ApiErrorCode.ServerSideError) {
            AppHelper.getInstance().setCategoryHistogram(null);
        } else {
            showErrorDialog(api);
            searchButton.setEnabled(true);
        }
    }

    @Override
    public void onLocationSelected(String locationId) {
        GaSearchCustomDimensions dims = new GaSearchCustomDimensions(searchParameters);
        String s;
        if (isRefine())
            s = "RefineLocationBrowse";
        else
            s = "LocationBrowse";
        // Event records the old and new location before updateHistogram changes
        // searchParameters.locationId.
        googleAnalyticsTrackEvent(s, dims, s, "LocationSelected", "catID=[" + searchParameters.categoryId + "];newLocId=[" + locationId +"];oldLocId=[" + searchParameters.locationId + "];");
        updateHistogram(locationId);
    }

    @Override
    public void onLocationSelectionCancel() {
    }

    @SuppressLint("DefaultLocale")
	@Override
    public void onCategorySelected(String newCategoryId) {
        // Attribute values are dropped first so the previous category's selections do not carry
        // over.
        searchParameters.attrs = new Hashtable<>();
        selectNewCategory(newCategoryId);
    }

    private void selectNewCategory(String newCategoryId) {
        // Choosing the current category again sends no request. The free id 55555 always forces
        // OFFERED and FREE, which hides the price range through setPriceType.
        if (newCategoryId != null && !newCategoryId.equals(searchParameters.categoryId)) {
            populateSearchAttributes(newCategoryId);
            shallowClear(false);
            requireImagesCheckbox.setChecked(false);
        }
        if (newCategoryId != null && newCategoryId.equals("55555")) {
            searchParameters.adType = "OFFERED";
            searchParameters.priceType = "FREE";
            setAdType();
            setPriceType();
        }
    }

    /***** AttributeListener  *****/
    @Override
    public void onEnumAttributeSelect(int attributePos, int selectedPos) {

        String dispStr;
        String str = "";
        boolean isMultiOption;

        // Search style "in" marks a multi-option attribute, which is stored and shown as the "none
        // selected" label. For single options, -1 stores that label and shows "All"; otherwise the
        // option value and display text at selectedPos are used.
        if (searchAttributeList.get(attributePos).getSearchStyle() != null
                && searchAttributeList.get(attributePos).getSearchStyle().equals("in")) {
            isMultiOption = true;
        } else {
            isMultiOption = false;
        }

        if (isMultiOption) {
            if (str.length() == 0)
                str = getString(R.string.NoneSelected);
            dispStr = str;
        } else {
            if (selectedPos == -1) {
                str = getString(R.string.NoneSelected);
                dispStr = getString(R.string.All);
            } else {
                str = searchAttributeList.get(attributePos).getOptionsList().get(selectedPos);
                dispStr = searchAttributeList.get(attributePos).getOptionsListDisplayString().get(selectedPos);
            }
        }

        AttributeData attribute = searchAttributeList.get(attributePos);
        attribute.setSelectedOption(str);
        UIManager.getInstance().setBooleanSelectedString(dispStr);

        View v = attributesLayout.getChildAt(attributePos);
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.choiceText);
            Utils.setInternalNameTextView(tv, dispStr, str);
        }

        // A dependent child attribute is handed the new parent value and reset to "none selected"
        // in both its row and its data.
        AttributeData child = UIManager.getInstance().getDependency(attribute);
        if (child != null) {
            AttributeLayoutInfo childLayout = UIManager.getInstance().getViewForAttribute(child);
            if (childLayout != null) {
                int pos = childLayout.position;
                AttributeData childAttr = searchAttributeList.get(pos);
                childAttr.setParentValue(attribute);
                TextView tv = (TextView) childLayout.layout.findViewById(R.id.choiceText);
                tv.setText(getString(R.string.NoneSelected));
                childAttr.setSelectedOption(getString(R.string.NoneSelected));
            }
        }
    }

    @Override
    public void onPriceRangeSelected(int attributePos, int min, int max) {
        // From the standalone tab the prices go straight into the parameters. For an attribute,
        // negatives become empty sides: min 100 and max -1 give "100,"; min 0 and max 0 clear the
        // selection to null.
        if (attributePos == BLANK_LIST_POSITION) {
            searchParameters.maxPrice = max;
            searchParameters.minPrice = min;
            setPriceRangeText(AttributeData.buildPriceRangeText(getActivity(), searchParameters.minPrice, searchParameters.maxPrice, true));
        } else {
            String str = (min >= 0 ? min : "") + "," + (max >= 0 ? max : "");
            String dispStr = AttributeData.buildPriceRangeText(getActivity(), min, max, false);
            if (min == 0 && max == 0)
                str = null;
            searchAttributeList.get(attributePos).setSelectedOption(str);
            TextView tv = (TextView) attributesLayout.getChildAt(attributePos).findViewById(R.id.choiceText);

            if (tv != null) {
                if (dispStr == null)
                    dispStr = getString(R.string.NoneSelected);
                tv.setText(dispStr);
            }
        }
    }

    private String getLocationId() {
        // Refine modes use the location in the parameters; other modes use the globally current
        // location.
        return isRefine() || isRefineSavedSearch() ? searchParameters.locationId : LocationDBWorker.getCurrentLocationId();
    }

    /***** Network Stuff  *****/

    /**
     * Helper to get the search attributes.
     */
    private void populateSearchAttributes(final String categoryId) {
        if (categoryId != null) {
            // If there is already a request outstanding don't start another.
            if (AppHelper.getInstance().getGeneralNetworkManager().activeOperationsForTag(getNetworkTag(), null, true).size() > 0)
                return;
            if (AppHelper.getInstance().getGeneralNetworkManager().waitingOperationsForTag(getNetworkTag(), null).size() > 0)
                return;
            // Blocks input and disables search until the reply or error handler re-enables it.
            showBlockingProgressBar();
            searchButton.setEnabled(false);
            // Free id 55555 requests root metadata; the callback object marks the request so the
            // reply restores 55555 and removes price options.
            GetCategoryMetadataSearchRequest api = new GetCategoryMetadataSearchRequest(categoryId.equals("55555") ? CategoryDBWorker.rootCategoryId : categoryId);

            api.setTag(getNetworkTag());
            if (categoryId.equals("55555")) 
                api.setCallbackObject(categoryId);
            api.sendMessage();
        }
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Dispatches by request type to the matching handler; other types are ignored.
        if (api instanceof GetCategoryMetadataSearchRequest) {
            onMessageSuccess((GetCategoryMetadataSearchRequest) api);
        } else if (api instanceof GetCategoriesHistogramRequest) {
            onMessageSuccess((GetCategoriesHistogramRequest) api);
        } else if (api instanceof SearchSuggestionsRequest) {
            onMessageSuccess((SearchSuggestionsRequest) api);
        }
    }

    @Override
    public void onError(CommonApiBase<?> api) {
        // Interrupted requests are ignored. Network failures of non-suggestion requests open the
        // retry dialog; a failed suggestion request only closes the drop-down; other errors go to
        // the typed handlers.
        if (!api.isInterrupted()) {
            ClassifiedsApi<?> capi = (ClassifiedsApi<?>) api;
            if ((capi.getErrorCode() == ApiErrorCode.NetworkFailureError) && ! (capi instanceof SearchSuggestionsRequest))
                startNetworkRetryDialog(capi);
            else {
                if (capi instanceof SearchSuggestionsRequest){
                    hideKeywordDropDown();  
                } 
                if (api instanceof GetCategoryMetadataSearchRequest) {
                    this.onError((GetCategoryMetadataSearchRequest) api);
                } else if (api instanceof GetCategoriesHistogramRequest) {
                    this.onError((GetCategoriesHistogramRequest) api);
                }
            }
        }
    }

    @Override
	protected void startNetworkRetryDialog(ClassifiedsApi<?> api) {
        // don't ask user to retry for failed keyword lookups
        if (! (api instanceof SearchSuggestionsRequest))
            super.startNetworkRetryDialog(api);
    }

    @Override
    public void onNetworkRetrySuccess(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // Retry resends the same request object after resetting it, so its tag and callback object
        // stay the same.
        if (retryApi != null)
            retryApi.resetMessage().sendMessage();
    }

    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // Giving up on a retry restores the screen to an idle, searchable state.
        hideBlockingProgressBar();
        searchButton.setEnabled(true);
    }

    /**
     * Populate the search attributes and set the category name
     * 
     * @param req
     */
    public void onMessageSuccess(GetCategoryMetadataSearchRequest req) {
        // Analytics records a category change before the parameters are updated, so the old id is
        // still available.
        String categoryId = req.getCategoryId();
        if (!hasOtherRequests())
            hideBlockingProgressBar();
        if (req.isInterrupted())
            Log.w(TAG, "GetCategoryMetadataSearchRequest '" + req.url + "' interrupted");
        else {
            if (!categoryId.equals(searchParameters.categoryId)) {
                GaSearchCustomDimensions dims = new GaSearchCustomDimensions(searchParameters);
                String s;
                if (isRefine())
                    s = "RefineCategory";
                else
                    s = "Category";
                googleAnalyticsTrackEvent(s, dims, s, "CategorySelected", "newCatId=["+ categoryId +"];oldCatId=[" + searchParameters.categoryId + "];locID=[" + searchParameters.locationId +"];");
            }

            // Old attributes are dropped before the new category id is saved to state and to the
            // parameters.
            searchAttributeList = null;
            priceRangeAttribute = null;

            StateUtils.saveSearchCategoryId(categoryId);
            searchParameters.categoryId = categoryId;
            CategoryMetadata metadata;

            // 304 means the cached copy is current, so metadata is read from the local store; if
            // none is stored, the cache entry for the request url is overwritten and metadata
            // stays null, leading completeMetadataLoad to its defaults.
            if (req.httpStatus == 304) {
                metadata = new SearchAttributeDBWorker().getMetadata(searchParameters.categoryId);
                if (metadata == null)
                    cacheWorker.updateValue(req.getURLString(), "");
            } else {
                metadata = req.getResult();
                String etag = req.getEtag();
                // Fresh metadata is cached together with its etag only when both are present.
                if (etag != null && metadata != null) {
                    cacheWorker.updateValue(req.getURLString(), etag);
                    new SearchAttributeDBWorker().insertMetadata(searchParameters.categoryId, metadata, etag);
                }
            }
            // For the free category remove the price sort types and the price range attribute
            if (req.callbackObject != null && req.callbackObject.equals("55555")) {
                searchParameters.categoryId = "55555";
                StateUtils.saveSearchCategoryId("55555");
                if (metadata != null) {
                    int asc = metadata.sortTypes.indexOf("PRICE_ASCENDING");
                    if (asc > -1){
                        metadata.sortTypes.remove(asc);
                        metadata.sortTypesDisplay.remove(asc);
                    }
                    int desc = metadata.sortTypes.indexOf("PRICE_DESCENDING");
                    if (desc > -1){
                        metadata.sortTypes.remove(desc);
                        metadata.sortTypesDisplay.remove(desc);
                    }
                    Iterator<AttributeData> iter = metadata.attributesList.iterator();
                    while(iter.hasNext()){
                        AttributeData a = iter.next();
                        if (a instanceof PriceRangeAttribute)
                            iter.remove();
                    }
                }
            } 
            setCategoryName();
            searchButton.setEnabled(true);
            completeMetadataLoad(metadata);

        }
    }

    public void onError(GetCategoryMetadataSearchRequest req) {
        hideBlockingProgressBar();
        showErrorDialog(req);
        searchButton.setEnabled(true);
    }

    /**
     * Complete the process of getting refine search attributes. May use the metadata from the DB or from the API.
     * 
     * @param metadata
     */
    private void completeMetadataLoad(CategoryMetadata metadata) {

        // Without metadata the sort options fall back to one blank label and DATE_DESCENDING,
        // which is also forced into sortType.
        if (metadata != null && metadata.sortTypesDisplay != null)
            sortByKeys = metadata.sortTypesDisplay.toArray(new String[metadata.sortTypesDisplay.size()]);
        else
            sortByKeys = new String[] { "" };
        if (metadata != null && metadata.sortTypes != null)
            sortByValues = metadata.sortTypes.toArray(new String[metadata.sortTypes.size()]);
        else {
            sortByValues = new String[] { "DATE_DESCENDING" }; // assumption that the most popular sort and possibly only one supported is by date.
            searchParameters.sortType = sortByValues[0]; // otherwise none selected by default
        }
        // Option arrays are reset, so a category that does not support ad or price type ends with
        // null arrays and "ALL" in the parameters, which hides those tabs.
        adTypeKeys = null;
        adTypeValues = null;
        priceTypeKeys = null;
        priceTypeValues = null;

        if (metadata != null && !"unsupported".equals(metadata.adTypeSearchSupported)) {
            // Copies of the metadata lists get "ALL" at index 0, leaving the metadata object
            // unchanged. Example: [OFFERED, WANTED] becomes values [ALL, OFFERED, WANTED].
            ArrayList<String> adTypesDisplay = new ArrayList<String>(metadata.adTypesDisplay);
            ArrayList<String> adTypes = new ArrayList<String>(metadata.adTypes);
            adTypesDisplay.add(0, getString(R.string.All));
            adTypes.add(0, "ALL");
            adTypeKeys = adTypesDisplay.toArray(new String[adTypesDisplay.size()]);
            adTypeValues = adTypes.toArray(new String[adTypes.size()]);
        } else {
            searchParameters.adType = "ALL";
        }

        if (metadata != null && !"unsupported".equals(metadata.priceTypeSearchSupported)) {
            ArrayList<String> priceTypesDisplay = new ArrayList<String>(metadata.priceTypesDisplay);
            ArrayList<String> priceTypes = new ArrayList<String>(metadata.priceTypes);
            priceTypesDisplay.add(0, getString(R.string.All));
            priceTypes.add(0,  "ALL");
            priceTypeKeys = priceTypesDisplay.toArray(new String[priceTypesDisplay.size()]);
            priceTypeValues = priceTypes.toArray(new String[priceTypes.size()]);
        } else {
            searchParameters.priceType = "ALL";
        }
        // Order matters: the price range is moved out before drawViews checks it, and the tab
        // handlers run last because setPriceType can change the visibility that drawViews set.
        searchAttributeList = UIManager.removeFilteredAttributes(null, metadata != null ? metadata.attributesList : null);

        movePriceRange();

        drawViews();
        handleSortByTab();
        handleAdTypeTab();
        handlePriceTypeTab();
    }

    /**
     * Move the price range attribute out of the standard list.
     */
    private void movePriceRange() {
        // Removes the price range from the list so it gets its own tab instead of an attribute
        // row.
        priceRangeAttribute = getPriceRangeAttribute(searchAttributeList);

        if (priceRangeAttribute != null)
            searchAttributeList.remove(priceRangeAttribute);
    }

    /**
     * Returns false in this class, so the fragment takes the home search paths; subclasses may
     * override these mode checks.
     */
    @SuppressLint("Override")
	protected boolean isBrowse() {
        return false;
    }

    @SuppressLint("Override")
	protected boolean isRefine() {
        return false;
    }

    @SuppressLint("Override")
	protected boolean isRefineSavedSearch() {
        return false;
    }

    /***** Keyword Suggestions *****/
    private void initKeywordEditor(){
        keywordEditText = (CustomAutoCompleteTextView) rootView.findViewById(R.id.keywordString);
        // Back in the keyword box closes the drop-down.
        keywordEditText.onBackPressedListener(new CustomAutoCompleteTextView.OnBackPressedListener() {
            @Override public void onBackPressed() {
                hideKeywordDropDown();
            }
        });

        if (AppConfig.getInstance().SUPPORTS_KEYWORD_SUGGESTIONS) {
            prevKeyword = "";
            keywordEditText.setFocusable(true);
            keywordEditText.setFocusableInTouchMode(true);
            setDropDownHeight();
            keywordEditText.removeTextChangedListener(keywordEditTextWatcher);
            // Threshold 0 lets the drop-down show for any text length. The watcher stays off here
            // and is attached later by setKeywordFromSearchParams in onResume.
            keywordEditText.setThreshold(0);
            
            keywordEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A finger lift while the popup shows only marks it closed; any other touch
                    // event requests suggestions. Returning false lets the box handle the touch
                    // normally.
                    if (event.getAction() == MotionEvent.ACTION_UP && keywordEditText.isPopupShowing()) {
                        showingSuggestions = false;
                    } else {
                        getKeywordSuggestions();
                    }
                    return false;
                }
            });
            
            keywordEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		// Guards against positions outside the current list. The choice either starts
            		// the search at once or fills the keyword and switches to the suggested
            		// category, then the suggestions are cleared.
            		if (position >= 0 && position <= suggestions.size() - 1){
                        Suggestion suggestion = suggestions.get(position);
                        String screenName;
                        if (isRefine()) {
                            screenName = "RefineMain";
                        } else {
                            screenName = "HomeSearch";
                        }
                        googleAnalyticsTrackEvent(screenName, screenName, "KeywordSelected", GoogleAnalyticsWrapper.makeGAStandardLabelValues(searchParameters.categoryId, searchParameters.locationId, null) +";searchTerm=" + suggestion.keyword);
                        dismissKeywordKeyboard();
                        if (AppConfig.getInstance().START_SEARCH_ON_SUGGESTION_SELECT){
                            // This is if we are selecting the suggestion row to start the search
                            startSuggestionSearch(suggestion);
                        } else {
                            // Only fill in the keyword to allow the user to select additional filters
                            String categoryId = suggestion.categoryId;
                            String keyword = suggestion.keyword;
                            setKeyword(keyword);
                            keywordEditText.setSelection(keyword.length());
                            if (categoryId != null && ! categoryId.equals(searchParameters.categoryId)) 
                                selectNewCategory(categoryId);
                        }
                        suggestions.clear();
                        showingSuggestions = false;
                    }
                }
            });
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        }
    }

    /**
     * Hides the soft keyboard for the keyword box's window.
     */
    private void dismissKeywordKeyboard() {
        InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(keywordEditText.getWindowToken(), 0);
    }

    /**
     * Recomputes the drop-down height and binds a new adapter over the shared list. Only a network
     * reply passes updateState true; the layout listener passes false.
     */
    private void setKeywordAdapter(String keyword, boolean updateState) {
        if (AppConfig.getInstance().SUPPORTS_KEYWORD_SUGGESTIONS) {
            setDropDownHeight();

            keywordAdapter = new SearchSuggestionAdapter(getActivity(), R.layout.search_completion_row_layout, getSelectedCategory(),
                    categoryWorker, keyword, suggestions);
            keywordAdapter.setNotifyOnChange(true);
            keywordEditText.setAdapter(keywordAdapter);
            keywordAdapter.notifyDataSetChanged();
            if (updateState)
                showingSuggestions = suggestions != null && suggestions.size() > 0;
        }
    }

    private void showKeywordDropDown(){
        keywordEditText.showDropDown();
        showingSuggestions = true;
    }

    /**
     * This can also be called specifically from the search fragment activity
     * The purpose of this call could be to drop the keyword drop down entirely
     * or to just reset some state related to the showing of the suggestions.
     */
    public void hideKeywordDropDown(){
        keywordEditText.dismissDropDown();
        showingSuggestions = false;
    }

    /**
     * Test whether the current keyword is valid for suggestions.
     * 
     * @return
     */
    private boolean isValidForSuggestions() {
        // Empty text counts as valid so clearing the box still reaches getKeywordSuggestions,
        // which closes the drop-down.
        String keyword = keywordEditText.getText().toString().trim();
        if (keyword.length() == 0)
            return true;
        Log.d(TAG, "keyword '" + keyword + "'");
        // Fails when the keyword starts with any of the listed punctuation: "-abc" fails, "a-b"
        // passes this test.
        if (keyword.matches("^[;:+%*'&\"\\-\\(\\)]+.*")) {
            Log.e(TAG, "fails forbidden character test");
            return false;
        }
        if (keyword.contains("*")) {
            Log.e(TAG, "fails wildcard test");
            return false;
        }
        if (AppConfig.getInstance().SUPPORTS_PHONE_NUMBER_VALIDATION) {
            if (AppConfig.getInstance().validatePhoneNumber(keyword)) {
                Log.e(TAG, "fails phone number test");
                return false;
            }
        }
        if (Utils.isValidEmailAddress(keyword)) {
            Log.e(TAG, "fails email test");
            return false;
        }
        if (keyword.startsWith("http")) {
            Log.e(TAG, "fails HTTP test");
            return false;
        }

        return true;
    }

    /**
     * Start a search because one of the suggestions was selected.
     * The category ID may be present if the keyword search appended it.
     * In the latter case, we move an existing category ID to replace
     * that in the search parameters. Then set the keyword and proceed.
     */
    private void startSuggestionSearch(Suggestion suggestion) {
        // The suggested category replaces the current one only when it is non-empty and the config
        // allows suggestion categories.
        if (suggestion.categoryId != null && suggestion.categoryId.length() > 0 && AppConfig.getInstance().SUPPORTS_KEYWORD_SUGGESTION_CATEGORY) {
            searchParameters.categoryId = suggestion.categoryId;
        } 
        prepareForAdListActivity();
    }

    /**
     * Send off a query to the API for keyword suggestions.
     * The screen will be updated if there is anything to add.
     * 
     * @return true if a suggestion request was sent, false otherwise.
     */
    private boolean getKeywordSuggestions() {
        // An unchanged non-empty keyword reopens the existing drop-down without a request.
        String keyword = keywordEditText.getText().toString();
        if (keyword.equals(this.prevKeyword) && keyword.length() != 0) {
            Log.d(TAG, "Keyword hasn't changed, not getting new search suggestion.");
            showKeywordDropDown();
            return false;
        }
        // Relies on keywordAdapter, which the layout listener creates on the first layout pass.
        // Pending suggestion requests are cancelled so only the reply for the latest text arrives.
        keywordAdapter.setDropDownState(false);
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(SEARCH_SUGGESTION_TAG);
        if (keyword.length() < 1) {
            suggestions.clear();
            hideKeywordDropDown();
            return false;
        } else {
            // The request uses the current category (root when none is set) and the configured
            // result limit.
            new SearchSuggestionsRequest(getSelectedCategory(), keyword, AppConfig.getInstance().KEYWORD_SUGGESTION_LIMIT).setTag(SEARCH_SUGGESTION_TAG)
                .sendMessage(); // KeyWord Suggestions
        }
        return true;
    }

    /**
     * This is how much room we will give the suggestions.
     */
    private void setDropDownHeight() {
        int bottomKeyword = keywordEditText.getBottom();
        int topBar = rootView.findViewById(R.id.bottom_bar).getTop();
        int maxHeight = topBar - bottomKeyword - 10;
        double combinedHeight = 0.0;
        double elementHeight = getResources().getDimension(R.dimen.search_suggestion_dropdown_item_height);
        double lineHeight = Math.round(0.67 * getResources().getDisplayMetrics().density);
        for (@SuppressWarnings("unused") Suggestion s:suggestions) {
            combinedHeight = combinedHeight + elementHeight + lineHeight;
        }
        double offsetHeight = 16 * getResources().getDisplayMetrics().density;
        int fullHeight = (int) Math.ceil(combinedHeight + (offsetHeight - lineHeight));

        if (maxHeight < fullHeight)
            keywordEditText.setDropDownHeight(maxHeight);
        else 
            keywordEditText.setDropDownHeight(fullHeight);

    }

    /**
     * Keyword has been changed
     */
    private TextWatcher keywordEditTextWatcher = new TextWatcher() {

        // Runs for each text change while attached. Requests are skipped while a drop-down item is
        // being filled in or the text fails isValidForSuggestions; the clear button is always
        // updated.
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (AppConfig.getInstance().SUPPORTS_KEYWORD_SUGGESTIONS) {
                boolean performingCompletion = keywordEditText.isPerformingCompletion();
                if (isValidForSuggestions() && !performingCompletion) {
                    getKeywordSuggestions();
                }
            }
            setClearKeywordsButtonVisibility();
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void afterTextChanged(Editable text) { }
    };

    /**
     * Keyword suggestions have been received, set the state to allow a drop-down.
     * @param api
     */
    public void onMessageSuccess(SearchSuggestionsRequest api) {
        // An empty reply clears and hides the list and resets prevKeyword so the same text is
        // asked again. Otherwise the keyword is remembered for reuse and the shared list is
        // refilled before a new adapter is bound.
        if (api.isInterrupted()) {
            Log.e(TAG, "SearchSuggestionRequest '" + api.url + "' interrupted!");
        } else {
            this.searchSuggestions = api.getResult();
            if (searchSuggestions.size() == 0) {
                Log.w(TAG, "Received 0 suggestions for keyword '" + api.getKeyword() + "'");
                suggestions.clear();
                hideKeywordDropDown();
                prevKeyword = "";
            } else {
                prevKeyword = api.getKeyword();
                Log.i(TAG, "Received " + searchSuggestions.size() + " suggestions for '" + api.getKeyword() + "'");
                suggestions.clear();
                suggestions.addAll(searchSuggestions.getSuggestions());
                setKeywordAdapter(api.getKeyword(), true);
            }
        }
    }

    /**
     * Clears the box and hides the clear button; prevKeyword is reset so the next text fetches
     * suggestions.
     */
    private void performClearKeywords(){
        keywordEditText.setText("");
        clearKeywordsButton.setVisibility(View.GONE);
        prevKeyword = "";
    }

    private void setClearKeywordsButtonVisibility() {
        // Clear button is shown only while the keyword box has text.
        clearKeywordsButton.setVisibility(keywordEditText.getText().toString().equals("") ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Finishes an animated collapse: the block and its arrow ids are stored so the block is set
     * GONE and the arrow changed only when the slide ends.
     */
    private class HideListener implements Animation.AnimationListener {
        
        private int viewId;
        private int arrowId;

        public HideListener(int id, int arrow){
            viewId = id;
            arrowId = arrow;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            rootView.findViewById(viewId).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(arrowId)).setImageResource(R.drawable.arrow_collapse);
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {}
        
        @Override
        public void onAnimationStart(Animation animation) {}
        
    }
}
