/*
 * Drives the post-ad and edit-ad step where the user picks an ad type (offered or wanted) and a
 * price type (fixed amount, free, contact seller or swap/trade), with an optional amount and
 * currency. On resume it loads the category's metadata, either through a network request or from
 * the local table, and copies it into the shared post data. showViews then builds the screen from
 * that metadata combined with configuration bitmasks. Each selection and amount change is written
 * straight into prefixed shared preferences under PostAdType, Price and PriceAmount, and the
 * screen reads those keys back to restore itself and to validate. After each change the next
 * button and the validation listener are recomputed from isInfoValidForNext, and showNextActivity
 * chooses between the attributes step and the preview.
 */
package com.ebay.app.fragments.postad;

import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.PostAdAttributeDBWorker;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.ChoicePickerDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.PostAdData;
import com.ebay.app.model.SupportedCurrency;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ApiErrorCode;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetCategoryAttributesPostRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Responsible for Price & Type Screen.
public class PostAdPriceAndTypeFragment extends PostAdSuperFragment implements BaseDialogFragment.OnClickListener, ChoicePickerDialogFragment.ChoicePickerListener,NetworkCallback {

    public ListView adTypeListView;
    private List<AttributeData> attributeList;
    private Button prevButton;
    private Button nextButton;
    private LinearLayout priceLayout;
    private View rootView;
    private TextView noAttribute;
    private CheckBox offeredCheck;
    private CheckBox seekCheck;
    private CheckBox fixedPriceCheck;
    private CheckBox freeCheck;
    private CheckBox contactSellerCheck;
    private CheckBox swapTradeCheck;

    private EditText fixedPriceText;
    private EditText contactPriceText;
    private Button fixedPriceCurrency;
    private Button contactSellerCurrency;
    /**
     * Mirror the selected price type. setPriceTypeData and displaySetPriceType leave at most one
     * of these four true, and isInfoValidForNext and savePriceType read these flags rather than
     * the checkboxes.
     */
    private boolean isFreeSelected = false;
    private boolean isContactSellerSelected = false;
    private boolean isSwapTradeSelected = false;
    private boolean isFixedSelected = false;
    /**
     * True while a network-retry dialog is handling the attributes request, so onResume does not
     * send a second one. It is saved across recreation in onSaveInstanceState and cleared by
     * onMessageSuccess.
     */
    private boolean retryInProgress = false;
    /**
     * Set to true only in drawViews; while true, showViews skips its early disabling of the next
     * button for an empty price.
     */
    private boolean isAttributeNotShown;
    /**
     * One-shot flags: when set, the next enable call keeps the text already in the field and only
     * moves the cursor to its end instead of overwriting it. The enable method clears the flag
     * again.
     */
    private boolean useExistingFixedPrice = false;
    private boolean useExistingContactPrice = false;

    // overlay views over the disabled inputs
    private View fixedPriceOverlay;
    private View contactPriceOverlay;

    private static final String TAG = PostAdPriceAndTypeFragment.class.getSimpleName();

    /**
     * Digit limits handed to DecimalDigitsInputFilter; they stay -1 until setDigitsLength runs in
     * showViews.
     */
    private int integerDigits = -1;
    private int fractionDigits = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation, because saved state restores only retryInProgress.
        isAttributeNotShown = false;
        if (savedInstanceState != null) {
            // Restoring the flag keeps a recreated fragment that is waiting on a retry dialog from
            // firing a duplicate request in onResume.
            retryInProgress = savedInstanceState.getBoolean("retryInProgress");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.postad_price_type, container, false);

        postAdTitleHack(rootView, getClass(), R.string.postStepTwoTitle);

        offeredCheck = (CheckBox) rootView.findViewById(R.id.adTypeOffer);
        // Both ad-type boxes act as a radio pair: clicking one unchecks the other and saves the
        // choice through setAdTypeData.
        initAdTypeCheckBox(offeredCheck);

        seekCheck = (CheckBox) rootView.findViewById(R.id.adTypeSeek);
        initAdTypeCheckBox(seekCheck);

        fixedPriceCheck = (CheckBox) rootView.findViewById(R.id.priceTypeFixed);
        // All four price-type boxes share one exclusive click handler that records the choice
        // through setPriceTypeData.
        initPriceTypeCheckBox(fixedPriceCheck);

        fixedPriceCurrency = (Button) rootView.findViewById(R.id.priceTypeFixedCurrency);
        fixedPriceText = (EditText) rootView.findViewById(R.id.fixedPrice);

        // A disabled EditText gets no clicks, so a view laid over it catches the tap instead; the
        // disable and enable methods show and hide it.
        fixedPriceOverlay = rootView.findViewById(R.id.fixedPriceOverlay);
        // when the overlay view is clicked then check the fixed price radio button
        fixedPriceOverlay.setOnClickListener(fixedPriceOverlayClickListener);

        fixedPriceCurrency.setText(getFixedPriceCurrencySymbol());
        // startCurrencyChoiceDialog iterates the locale currency map, so the picker button is
        // enabled only when that map exists.
        fixedPriceCurrency.setEnabled(AppConfig.getInstance().getLocaleCurrencies() != null);
        fixedPriceCurrency.setOnClickListener(fixedPriceCurrencyClickListener);

        freeCheck = (CheckBox) rootView.findViewById(R.id.priceTypeFree);
        initPriceTypeCheckBox(freeCheck);

        contactSellerCheck = (CheckBox) rootView.findViewById(R.id.priceTypeContactSeller);
        initPriceTypeCheckBox(contactSellerCheck);

        contactPriceText = (EditText) rootView.findViewById(R.id.contactSellerPrice);

        contactPriceOverlay = rootView.findViewById(R.id.contactSellerPriceOverlay);
        // when the overlay view is clicked then check the contact seller radio button
        contactPriceOverlay.setOnClickListener(contactPriceOverlayClickListener);

        contactSellerCurrency = (Button) rootView.findViewById(R.id.priceTypeContactCurrency);
        contactSellerCurrency.setEnabled(AppConfig.getInstance().getLocaleCurrencies() != null);
        contactSellerCurrency.setOnClickListener(contactSellerCurrencyListener);

        swapTradeCheck = (CheckBox) rootView.findViewById(R.id.priceTypeSwapTrade);
        initPriceTypeCheckBox(swapTradeCheck);

        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        // Stays disabled until showViews finds the restored selection valid.
        nextButton.setEnabled(false);
        prevButton = (Button) rootView.findViewById(R.id.previousButton);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Performing pre form submission validations.
                if (AppConfig.getInstance().IS_FIXED_PRICE_VALIDATION_REQUIRED) {
                    // check whether user has proper data
                    // for eg. if user clicks fixed price then its not null
                    checkingUserData();
                } else {
                    // validations are not require.
                    showNextActivity();
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trigger back press
                goBack();
            }
        });

        //hide back button in case of Edit Ad
        if(isEditAd){
            // When editing, the previous button is removed and the next button's margins are
            // zeroed so that it sits alone in the row.
            prevButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            lParams.setMargins(0, 0, 0, 0);
            nextButton.setLayoutParams(lParams);
        }

        // disable fixed price edittext by default
        disableFixedPriceEditText(true);

        // disable contact seller price edittext by default
        disableContactPriceEditText(true);

        if (!AppConfig.getInstance().IS_PRICE_TYPE_DISPLAYED) {
            String hint = getResources().getString(R.string.Optional);
            fixedPriceText.setHint(hint);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //hide the soft keyboard after a short delay.
        fixedPriceText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fixedPriceText.getWindowToken(), 0);
            }
        }, 100);

        // Hide soft keyboard
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // An edited ad whose list is marked dirty leaves this flow entirely, and returns before
        // any network observer is registered.
        if (isEditAd && isUserAdListDirty()) {
            clearStack();
            return;
        }
        // Registers this fragment for callbacks on its network tag and resumes that tag's traffic,
        // which onPause paused.
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, this);

        // Metadata is fetched when the post data holds no attributes or is marked dirty. Dirty
        // data also wipes the saved ad type, price type and amount so that earlier choices are not
        // restored; otherwise the screen is built at once from the metadata already held.
        if (getPostData().getAttributes() == null || getPostData().getDirty()) {
            if (getPostData().getDirty()) {
                putInSharedPrefs("PostAdType", "");
                putInSharedPrefs("Price", "");
                putInSharedPrefs("PriceAmount", "");
            }
            // While a retry is in progress no new request is sent here; onMessageSuccess clears
            // the flag once a result arrives.
            if (!retryInProgress)
                populatePostAttributes();
        } else {
            showViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fixedPriceText.getWindowToken(), 0);

        // Pausing the tag and removing the observer undoes the registration made in onResume.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests are cancelled only when the fragment is actually being removed. On a
        // configuration change they stay pending under the tag, so the next onResume can resume
        // them.
        if (isRemoving()) {
            AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("retryInProgress", retryInProgress);
    }

    // Requests the postad attributes for the selected category ID from the API.
    private void populatePostAttributes() {
        PostAdData d = getPostData();
        // The root category has no metadata to fetch, so no request is sent, no spinner is shown
        // and showViews is not reached from this path.
        if (!d.getCatId().equals(AppConfig.getInstance().CATEGORY_PARENT_ROOT)) {
            showProgressBar();
            // The response comes back through onSuccess or onError for this fragment's tag.
            new GetCategoryAttributesPostRequest(d.getCatId()).setTag(getNetworkTag()).sendMessage();
        }
    }

    // Network callbacks.
    @Override
    public void onSuccess(CommonApiBase<?> api) {
        // Only the attributes request is handled; any other API type reaching this callback is
        // ignored.
        if (api instanceof GetCategoryAttributesPostRequest) {
            onMessageSuccess((GetCategoryAttributesPostRequest) api);
        }
    }

    @Override
    public void onError(CommonApiBase<?> api) {
        if (api instanceof GetCategoryAttributesPostRequest) {
            onError((GetCategoryAttributesPostRequest) api);
        }
    }

    // Handles a successful attributes request.
    public void onMessageSuccess(GetCategoryAttributesPostRequest api) {
        PostAdData d = getPostData();
        // Any success ends a retry, so a later onResume is free to fetch again when needed.
        retryInProgress = false;
        CategoryMetadata metadata;
        // If the entry exists in db and has not changed in api
        if (api.httpStatus == 304) {
            PostAdAttributeDBWorker dbWorker = new PostAdAttributeDBWorker();
            metadata = dbWorker.getMetadata(d.getCatId());
        } else {
            // If data is present and new
            metadata = api.getResult();
            String etag = api.getEtag();
            // The ETag is cached under the request URL, and the metadata under the category, only
            // when both are present. Without both, a later request cannot be answered from the
            // table.
            if (etag != null && metadata != null) {
                CacheDBWorker etagDBWorker = new CacheDBWorker();
                etagDBWorker.updateValue(api.getURLString(), etag);
                PostAdAttributeDBWorker dbWorker = new PostAdAttributeDBWorker();
                dbWorker.insertMetadata(d.getCatId(), metadata, etag);
            }
        }

        // A null result leaves the post data unchanged; the spinner is still hidden and showViews
        // still builds from whatever types the post data already holds.
        if (metadata != null) {
            // Copies every per-category setting into the shared post data, which this screen and
            // later steps read instead of the metadata object.
            d.setAttributes(metadata.attributesList);

            d.setAdTypes(metadata.adTypes, metadata.adTypesDisplay);
            d.setPriceTypes(metadata.priceTypes, metadata.priceTypesDisplay);

            d.setMinTitleLength(metadata.minTitleLength);
            d.setMaxTitleLength(metadata.maxTitleLength);
            d.setMinDescriptionLength(metadata.minDescriptionLength);
            d.setMaxDescriptionLength(metadata.maxDescriptionLength);
            d.setIntegerDigits(metadata.integerDigits);

            d.setFractionDigits(metadata.fractionDigits);

            d.setAdTypeSupported(metadata.adTypeSupported);
            d.setPriceTypeSupported(metadata.priceTypeSupported);
            d.setEmailSupported(metadata.emailSupported);
            d.setPhoneSupported(metadata.phoneSupported);
            d.setAddressSupported(metadata.addressSupported);
            d.setFullAddressSupported(metadata.fullAddressSupported);
            d.setStreetSupported(metadata.streetSupported);
            d.setZipSupported(metadata.zipSupported);
        }

        hideProgressBar();
        showViews();
    }

    // error for api call back.
    public void onError(GetCategoryAttributesPostRequest api) {
        hideProgressBar();
        // The spinner is hidden in every case, but an interrupted request ends silently without a
        // dialog.
        if(!api.isInterrupted()){
            showErrorDialog(api);
        }
    }

    // Network retry failed, go back.
    @Override
    public void onNetworkRetryFailure(ClassifiedsApi<?> retryApi, Bundle callbackObject) {
        // When retrying fails, the fragment leaves this step through the activity's back handling.
        goBack();
    }

    private void showViews() {
		
        // Both flags come from the metadata copied in onMessageSuccess.
        boolean adTypeRequired = getPostData().isAdTypeSupported();
        boolean priceTypeRequired = getPostData().isPriceTypeSupported();
        Log.d(TAG, "adType required: " + adTypeRequired + " priceType required: " + priceTypeRequired);

        // With neither choice supported the step is skipped. A new ad pops itself off the back
        // stack by its tag and removes itself, while an edited ad stays in the stack. In both
        // cases the defaults OFFERED, SPECIFIED_AMOUNT and 0 are stored so later steps have
        // values, and the flow moves on.
        if(!adTypeRequired && !priceTypeRequired) {

            // if this is a new ad then there's no need to be on this screen so just
            // remove it from the stack and move on to the next screen
            if (!isEditAd) {
                // remove this fragment
                getFragmentManager().popBackStack( getNetworkTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getFragmentManager().beginTransaction().remove(this).commit();
            }

            // add default price type & ad type
            putInSharedPrefs("PostAdType", "OFFERED");
            putInSharedPrefs("Price", "SPECIFIED_AMOUNT");
            putInSharedPrefs("PriceAmount", "0");

            // move onto the next screen
            showNextActivity();
            return;
        }

        String pageName = isEditAd ? "EditAdType" : "PostAdType";
        sendPostFlowPageView(pageName);

        // With price validation on, a blank fixed field and no non-amount price type chosen, the
        // next button is disabled early. The final validity check at the end of this method sets
        // its state anyway.
        if (AppConfig.getInstance().IS_FIXED_PRICE_VALIDATION_REQUIRED) {
            if (!isAttributeNotShown) {
                if (fixedPriceText != null) {
                    if (fixedPriceText.getText().toString().length() == 0 && !isFreeSelected && !isContactSellerSelected && !isSwapTradeSelected) {

                        disableNextButton();
                    }
                }
            }
        }
        // Order matters here. The digit limits must exist before the filters are built, and the
        // saved ad type must be read before price rows are chosen for it. displaySetPriceType runs
        // after showPriceTypes so the saved price selection is applied after showPriceTypes may
        // have reset the flags and cleared the fields.
        setDigitsLength();
        initPriceEditText(fixedPriceText);
        initPriceEditText(contactPriceText);

        // Gets the saved ad type through getAdType (possibly OFFERED by default or null), and that
        // value selects which configuration mask filters the price rows.
        String adType = showAdTypes(adTypeRequired);
        setInitialValueOfPriceTypeCheckBox();
        showPriceTypes(adType);
        displaySetPriceType();

        if (isInfoValidForNext()) {
            enableNextButton();
        } else {
            disableNextButton();
        }
    }

    // update the ad type check boxes from the value saved in shared prefs
    private void setInitialValueOfPriceTypeCheckBox() {
        // Only an exact OFFERED or WANTED, ignoring case, checks a box; an empty saved value
        // leaves both unchecked.
        String prefix = getPrefsPrefix();
        String adType = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0).getString("PostAdType", "");
        // updating ad type check boxes.
        offeredCheck.setChecked(adType.equalsIgnoreCase("OFFERED"));
        seekCheck.setChecked(adType.equalsIgnoreCase("WANTED"));

    }

    private void showErrorDialog(ClassifiedsApi<?> api) {
        String dialogName = "errorDialog";
        String message = api.getErrorString();
        // A network failure hands the request to a retry dialog and marks retryInProgress, and
        // onNetworkRetryFailure goes back if that fails. Any other error shows a plain dialog
        // whose OK leaves the flow through onClick.
        if (api.getErrorCode() == ApiErrorCode.NetworkFailureError) {
            retryInProgress = true;
            startNetworkRetryDialog(api);
        } else {
            // An empty server message falls back to a generic message formatted with the brand
            // name string.
            if (message == null || message.length() == 0) {
                message = String.format(getString(R.string.CommunicationErrorMessage), getString(R.string.brand_name));
            }

            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(
                    dialogName, getString(R.string.Error), message, getString(R.string.OK), PostAdPriceAndTypeFragment.class);
            dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
        }
    }

    // When user clicks OK in the prompt.
    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // Only the error dialog leads anywhere: its OK clears the whole stack.
        if (dialogName.equals("errorDialog")) {
            clearStack();
        }
    }

    //Ad Type Check box initialization.
    private void initAdTypeCheckBox(CheckBox cb) {
        cb.setChecked(false);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Initialize all to false.
                offeredCheck.setChecked(false);
                seekCheck.setChecked(false);
                cb.setChecked(true);

                //Save selected Ad Type to local data store.
                setAdTypeData(cb);
            }
        });
    }

    // Price Type Check Box Initialization.
    private void initPriceTypeCheckBox(CheckBox cb) {
        cb.setChecked(false);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Initialize all to false.
                fixedPriceCheck.setChecked(false);
                freeCheck.setChecked(false);
                contactSellerCheck.setChecked(false);
                swapTradeCheck.setChecked(false);
                cb.setChecked(true);
                //save selected Price Type to local data store.
                setPriceTypeData(cb);
            }
        });
    }

    //Setting the Length & Decimals for digits.
    private void setDigitsLength() {
        // Server limits are used only when the configuration supports them and both are positive;
        // otherwise both come from configuration. For example, server values 7 and 0 fail the
        // test, so MAX_PRICE_LENGTH and MAX_PRICE_DECIMALS replace both.
        if (AppConfig.getInstance().SUPPORTS_PRICE_LENGTH && getPostData().getIntegerDigits() > 0 && getPostData().getFractionDigits() > 0) {
            integerDigits = getPostData().getIntegerDigits();
            fractionDigits = getPostData().getFractionDigits();
        } else {
            integerDigits = AppConfig.getInstance().MAX_PRICE_LENGTH;
            fractionDigits = AppConfig.getInstance().MAX_PRICE_DECIMALS;
        }
    }

    //Initializing the Edit text to the screen.
    private void initPriceEditText(EditText et) {
        et.setImeOptions(268443654);
        et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // setFilters replaces the whole filter array, so each showViews pass rebuilds the filter
        // with the current digit limits.
        et.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(integerDigits, fractionDigits)});
        // An unsigned key listener that accepts digits and a decimal point; the input filter then
        // enforces the digit counts.
        DigitsKeyListener myDigitListener = new DigitsKeyListener(false, true);
        et.setKeyListener(myDigitListener);
    }

    // Show ad types.
    private String showAdTypes(boolean adTypeRequired) {
        // The whole ad-type block is hidden when the category does not support ad types. Labels
        // come from the metadata display names through getLocaleAdType.
        View adTypeView = rootView.findViewById(R.id.adTypeContainer);
        adTypeView.setVisibility(adTypeRequired ? View.VISIBLE : View.GONE);
        if(adTypeRequired) {
            Utils.setInternalNameTextView(offeredCheck, getLocaleAdType("OFFERED"), "OFFERED");
            Utils.setInternalNameTextView(seekCheck, getLocaleAdType("WANTED"), "WANTED");

        }

        //Return the saved Ad Type from shared preferences.
        return getAdType();
    }

    // Show Price Types.
    private void showPriceTypes(String adType) {
        PostAdData d = getPostData();
        ArrayList<String> priceTypes = d.getPriceTypes();
        if (priceTypes == null) {
            priceTypes = new ArrayList<>();
        }

        // Every price row starts hidden. A row is shown only if the configuration mask for the ad
        // type allows it and the category's server list contains it.
        rootView.findViewById(R.id.priceTypeContainer).setVisibility(View.GONE);
        rootView.findViewById(R.id.price_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.free_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.contact_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.swap_container).setVisibility(View.GONE);

        // Labels are set even for rows that stay hidden; a type missing from the metadata gets an
        // empty label.
        Utils.setInternalNameTextView(freeCheck, getLocalePriceType("FREE"), "FREE");
        Utils.setInternalNameTextView(contactSellerCheck, getLocalePriceType("PLEASE_CONTACT"), "PLEASE_CONTACT");
        if (AppConfig.getInstance().SUPPORTS_CONTACT_SELLER_PRICE) {
            contactSellerCurrency.setText(getContactSellerCurrencySymbol());
            contactSellerCurrency.setEnabled(AppConfig.getInstance().getLocaleCurrencies() != null);
        } else {
            contactSellerCurrency.setVisibility(View.GONE);
        }
        Utils.setInternalNameTextView(swapTradeCheck, getLocalePriceType("SWAP_TRADE"), "SWAP_TRADE");

        int mask = 0;
        // WANTED selects the wanting mask; any other value, including null, falls to the offering
        // mask in the else branch.
        if (adType != null && adType.equals("WANTED")) {
            mask = AppConfig.getInstance().priceTypesWanting;
            if (AppConfig.supportsPriceTypeAmount(mask) && priceTypes.contains("SPECIFIED_AMOUNT")) {
                rootView.findViewById(R.id.price_container).setVisibility(View.VISIBLE);
            }
            if (AppConfig.supportsPriceTypeFree(mask) && priceTypes.contains("FREE")) {
                rootView.findViewById(R.id.free_container).setVisibility(View.VISIBLE);
            }
            if (AppConfig.supportsPriceTypeContact(mask) && priceTypes.contains("PLEASE_CONTACT")) {
                rootView.findViewById(R.id.contact_container).setVisibility(View.VISIBLE);
            }
            if (AppConfig.supportsPriceTypeSwap(mask) && priceTypes.contains("SWAP_TRADE")) {
                rootView.findViewById(R.id.swap_container).setVisibility(View.VISIBLE);
            }
            // The container is shown even when none of the rows inside it passed its check.
            rootView.findViewById(R.id.priceTypeContainer).setVisibility(View.VISIBLE);

            // When the mask allows no price type, or the category lists none, all flags are
            // cleared and both amount fields are disabled, which also empties them.
            if (AppConfig.supportsPriceTypeNone(mask) || priceTypes.size() == 0) {
                isFixedSelected = false;
                isFreeSelected = false;
                isContactSellerSelected = false;
                isSwapTradeSelected = false;
                disableContactPriceEditText(true);
                disableFixedPriceEditText(true);
            }

        } else {
            mask = AppConfig.getInstance().priceTypesOffering;
            if (AppConfig.supportsPriceTypeAmount(mask) && priceTypes.contains("SPECIFIED_AMOUNT")) {
                rootView.findViewById(R.id.price_container).setVisibility(View.VISIBLE);
            }
            if (AppConfig.supportsPriceTypeFree(mask) && priceTypes.contains("FREE")) {
                rootView.findViewById(R.id.free_container).setVisibility(View.VISIBLE);
            }
            if (AppConfig.supportsPriceTypeContact(mask) && priceTypes.contains("PLEASE_CONTACT")) {
                rootView.findViewById(R.id.contact_container).setVisibility(View.VISIBLE);
            }
            if (AppConfig.supportsPriceTypeSwap(mask) && priceTypes.contains("SWAP_TRADE")) {
                rootView.findViewById(R.id.swap_container).setVisibility(View.VISIBLE);
            }
            rootView.findViewById(R.id.priceTypeContainer).setVisibility(View.VISIBLE);
            if (AppConfig.supportsPriceTypeNone(mask) || priceTypes.size() == 0) {
                isFixedSelected = false;
                isFreeSelected = false;
                isContactSellerSelected = false;
                isSwapTradeSelected = false;
                disableContactPriceEditText(true);
                disableFixedPriceEditText(true);
            }
        }
    }

    // Setting up default price type from Shared preferences.
    // capturing selected price type.
    private void displaySetPriceType() {
        // Flags are cleared first, so exactly one or none ends up set from the saved Price value.
        // savePriceType writes that value as a localized resource string, so it is compared
        // against the same strings. Any other value, such as an empty one, leaves all flags false
        // and the fields as they are.
        String selectedPrice = getSavedPrice();
        String type = getSavedPriceType();
        isFreeSelected = false;
        isContactSellerSelected = false;
        isSwapTradeSelected = false;
        isFixedSelected = false;
        if (type.equals(getResources().getString(R.string.Free))) {
            // Free option is selected.
            isFreeSelected = true;
            disableFixedPriceEditText(true);
            disableContactPriceEditText(true);
            freeCheck.setChecked(true);
        } else if (type.equals(getResources().getString(R.string.BestOffer))) {
            // Contact seller option is selected.
            isContactSellerSelected = true;
            disableFixedPriceEditText(true);
            // Contact seller and fixed price re-enable their field with the saved amount, and
            // passing true also moves focus into it.
            enableContactPriceEditText(selectedPrice, true);
            contactSellerCheck.setChecked(true);
        } else if (type.equals(getResources().getString(R.string.SwapTrade))) {
            // Swap or Trade option is selected.
            isSwapTradeSelected = true;
            disableFixedPriceEditText(true);
            disableContactPriceEditText(true);
            swapTradeCheck.setChecked(true);
        } else if (type.equals(getResources().getString(R.string.FixedPrice))) {
            // Fixed price option is selected
            isFixedSelected = true;
            disableContactPriceEditText(true);
            enableFixedPriceEditText(selectedPrice, true);
            fixedPriceCheck.setChecked(true);
        }
    }

    // Get Saved Price(in numbers).
    private String getSavedPrice() {
        String prefix = getPrefsPrefix();
        String selectedPrice = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0).getString("PriceAmount", "");
        // Examples: "" stays "", "12.5" is returned unchanged, and "0" stays "0" only when zero
        // prices are supported, otherwise it becomes "".
        if (selectedPrice == null || selectedPrice.length() == 0) {
            // if its empty or length equals to zero then assign empty String.
            selectedPrice = "";
        } else if (selectedPrice.equals("0")) {
            if (AppConfig.getInstance().SUPPORTS_FIXED_PRICE_ZERO) {
                // if fixed price is coming as zero then return zero string.
                selectedPrice = "0";
            } else {
                // else return empty String for price
                selectedPrice = "";
            }
        }
        return selectedPrice;
    }

    // Get Saved Price Type.
    private String getSavedPriceType() {
        String type;
        PostAdData d = getPostData();
        ArrayList<String> priceTypes = d.getPriceTypes();
        // Without server price types, any saved Price value is ignored and treated as no
        // selection.
        if (priceTypes == null || priceTypes.size() == 0) {
            type = "";
        } else {
            // Read the saved price type from shared preferences.
            String prefix = getPrefsPrefix();
            type = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0).getString("Price", "");
        }
        return type;
    }

    // on clicking next on price and type it goes to the next screen
    // validates user information.
    public void checkingUserData() {
        // Any exception during validation is treated as invalid input and handled exactly like a
        // failed check.
        try { // checking user price info to determine next screen.
            if (!isInfoValidForNext()) {
                disableNextButton();
                showInvalidPriceWarning();
            } else {
                showNextActivity();
            }
        } catch (Exception e) {
            disableNextButton();
            showInvalidPriceWarning();
        }
    }

    private void setAdTypeData(CheckBox cb) {
        // Hide the keyboard when selecting amongst the options
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly.
        imm.hideSoftInputFromWindow(cb.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);


        String adType = null;

        if (cb == offeredCheck) {
            adType = "OFFERED";
        } else if (cb == seekCheck) {
            adType = "WANTED";
        }
        // The typed amounts are captured before the disable calls below, because those calls clear
        // both fields.
        String fixedPrice = fixedPriceText.getText().toString();
        String contactPrice = contactPriceText.getText().toString();

        // enable or disable price fields based on which fields show for this ad type
        disableFixedPriceEditText(true);
        disableContactPriceEditText(true);
        // If a fixed price was in use, its text is put back and the one-shot flag makes the next
        // enableFixedPriceEditText keep it. Otherwise the same happens for a contact price when
        // that feature is supported. No text watcher is attached after the disable calls, so
        // restoring the text does not save it.
        if (isFixedSelected && fixedPrice != null && !fixedPrice.equals("")) {
            useExistingFixedPrice = true;
            fixedPriceText.setText(fixedPrice);
        } else if (isContactSellerSelected && AppConfig.getInstance().SUPPORTS_CONTACT_SELLER_PRICE &&
                contactPrice != null && !contactPrice.equals("")) {
            useExistingContactPrice = true;
            contactPriceText.setText(contactPrice);
        }

        //Selecting the View to be visible based on Ad Type Clicked.
        showPriceTypes(adType);
        saveAdType(adType);
        savePriceType();

        if (isInfoValidForNext()) {
            enableNextButton();
        } else {
            disableNextButton();
        }
    }

    // Save selected price type data.
    private void setPriceTypeData(CheckBox cb) {
        // Hide the keyboard when selecting amongst the options
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cb.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Fixed price is selected
        if (cb == fixedPriceCheck) {
            isFixedSelected = true;
            isFreeSelected = false;
            isContactSellerSelected = false;
            isSwapTradeSelected = false;
            useExistingContactPrice = false;

            // enable fixed price input text-field
            disableContactPriceEditText(false);
            enableFixedPriceEditText("", true);
        }
        // Free Option is Selected
        if (cb == freeCheck) {
            isFixedSelected = false;
            isFreeSelected = true;
            isContactSellerSelected = false;
            isSwapTradeSelected = false;
            useExistingFixedPrice = false;
            useExistingContactPrice = false;

            disableFixedPriceEditText(true);
            disableContactPriceEditText(true);
        }

        // Contact Seller option is Selected
        else if (cb == contactSellerCheck) {
            isFixedSelected = false;
            isFreeSelected = false;
            isContactSellerSelected = true;
            isSwapTradeSelected = false;
            useExistingFixedPrice = false;

            // enable contact price input text-field
            disableFixedPriceEditText(false);
            enableContactPriceEditText("", true);
        }
        // Swap and Trade Option is selected.
        else if (cb == swapTradeCheck) {
            isFixedSelected = false;
            isFreeSelected = false;
            isContactSellerSelected = false;
            isSwapTradeSelected = true;
            useExistingFixedPrice = false;
            useExistingContactPrice = false;

            disableFixedPriceEditText(true);
            disableContactPriceEditText(true);
        }

        // The choice is persisted right away, and then the next button is updated from it.
        savePriceType();

        if (isInfoValidForNext()) {
            enableNextButton();
        } else {
            disableNextButton();
        }
    }

    // For Fixed Price to be disabled.
    private void disableFixedPriceEditText(boolean hideKeyboard) {
        // remove listeners
        fixedPriceText.setEnabled(false);
        // The watcher and click listener are attached only when IS_PRICE_TYPE_DISPLAYED, so they
        // are removed under the same condition. Removing them before setText("") keeps that change
        // from triggering savePriceType.
        if (AppConfig.getInstance().IS_PRICE_TYPE_DISPLAYED) {
            fixedPriceText.removeTextChangedListener(fixedPriceTextChangeListener);
            fixedPriceText.setOnClickListener(null);
        }
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fixedPriceText.getWindowToken(), 0);
        }
        fixedPriceText.setOnEditorActionListener(null);
        fixedPriceText.setOnFocusChangeListener(null);
        fixedPriceText.setOnTouchListener(null);
        fixedPriceText.setText("");
        fixedPriceText.setFocusableInTouchMode(false);
        fixedPriceText.clearFocus();

        // The overlay becomes visible and takes focus, so taps on the disabled field reach its
        // click listener and focus leaves the field.
        fixedPriceOverlay.setVisibility(View.VISIBLE);
        fixedPriceOverlay.requestFocus();
    }

    private void enableFixedPriceEditText(String selectedPrice, boolean requestFocus) {
        fixedPriceText.setEnabled(true);
        if (AppConfig.getInstance().IS_PRICE_TYPE_DISPLAYED) {
            // The watcher is attached before the text is set, so restoring a saved amount also
            // runs validation and savePriceType.
            fixedPriceText.addTextChangedListener(fixedPriceTextChangeListener);
            fixedPriceText.setOnClickListener(fixedPriceClickListener);
        }
        fixedPriceText.setOnEditorActionListener(priceTextEditorActionListener);
        fixedPriceText.setOnFocusChangeListener(priceTextFocusChangeListener);
        fixedPriceText.setOnTouchListener(priceTextTouchListener);

        // For example, after setAdTypeData has restored "25" with the flag set, the field keeps
        // "25" and the cursor goes to position 2. Without the flag, the passed price replaces the
        // text.
        if (useExistingFixedPrice) {
            useExistingFixedPrice = false;
            fixedPriceText.setSelection(fixedPriceText.getText().length());
        } else {

            // Set text.
            fixedPriceText.setText(selectedPrice);
            fixedPriceText.setSelection(selectedPrice.length());
        }
        fixedPriceText.setFocusableInTouchMode(true);
        fixedPriceOverlay.setVisibility(View.GONE);

        if (requestFocus)
            fixedPriceText.requestFocus();
    }

    // For Contact Seller's text to be disabled.
    private void disableContactPriceEditText(boolean hideKeyboard) {
        // remove listeners
        if (!AppConfig.getInstance().SUPPORTS_CONTACT_SELLER_PRICE){
            contactPriceText.setVisibility(View.GONE);
        } else {
            contactPriceText.setEnabled(false);
            if (AppConfig.getInstance().IS_PRICE_TYPE_DISPLAYED) {
                contactPriceText.removeTextChangedListener(contactPriceTextChangeListener);
                contactPriceText.setOnClickListener(null);
            }
            if (hideKeyboard) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contactPriceText.getWindowToken(), 0);
            }
            contactPriceText.setOnEditorActionListener(null);
            contactPriceText.setOnFocusChangeListener(null);
            contactPriceText.setOnTouchListener(null);
            contactPriceText.setText("");
            contactPriceText.setFocusableInTouchMode(false);
            contactPriceText.clearFocus();

            contactPriceOverlay.setVisibility(View.VISIBLE);
            contactPriceOverlay.requestFocus();
        }
    }

    // For Contact Seller's text to be enabled.
    private void enableContactPriceEditText(String selectedPrice, boolean requestFocus) {
        // As in the disable path, an unsupported contact price only hides the field.
        if (!AppConfig.getInstance().SUPPORTS_CONTACT_SELLER_PRICE){
            contactPriceText.setVisibility(View.GONE);
        } else {
            contactPriceText.setEnabled(true);
            if (AppConfig.getInstance().IS_PRICE_TYPE_DISPLAYED) {
                contactPriceText.addTextChangedListener(contactPriceTextChangeListener);
                contactPriceText.setOnClickListener(contactPriceClickListener);
            }
            contactPriceText.setOnEditorActionListener(priceTextEditorActionListener);
            contactPriceText.setOnFocusChangeListener(priceTextFocusChangeListener);
            contactPriceText.setOnTouchListener(priceTextTouchListener);
            if (useExistingContactPrice) {
                useExistingContactPrice = false;
                contactPriceText.setSelection(contactPriceText.getText().length());
            } else {

                // Set text for contact price text view.
                contactPriceText.setText(selectedPrice);
                contactPriceText.setSelection(selectedPrice.length());
            }
            contactPriceText.setFocusableInTouchMode(true);
            contactPriceOverlay.setVisibility(View.GONE);

            if (requestFocus)
                contactPriceText.requestFocus();
        }
    }

    /**
     * Returns false only when the price or the ad type is missing.
     */
    public boolean isInfoValidForNext() {
        boolean valid = true;
        boolean priceValid;
        PostAdData d = getPostData();
        ArrayList<String> priceTypes = d.getPriceTypes();

        // Asking User to select atleast one option.
        if (!isFreeSelected && !isContactSellerSelected && !isSwapTradeSelected && priceTypes!=null && priceTypes.size() != 0) {
            int mask;
            if (fixedPriceText == null || fixedPriceText.getText() == null || fixedPriceText.getText().toString().trim().length() == 0) {
                priceValid = false;
            } else {
                priceValid = true;
            }
            // A null ad type leaves the blank-amount result as it is, since no mask can be chosen.
            if(getAdType() != null ){
                if (getAdType().equals("WANTED")) {
                    mask = AppConfig.getInstance().priceTypesWanting;
                } else {
                    mask = AppConfig.getInstance().priceTypesOffering;
                }
                //checking for no price type support
                if (AppConfig.supportsPriceTypeNone(mask)) {
                    priceValid = true;
                }
            }
        } else {
            priceValid = true;
        }
        
        boolean typeValid = false;
        // valid if an ad type is selected, or ad types are not supported at all.
        String type = getAdType();
        // getAdType returns null only when nothing is saved and ad types are displayed. In that
        // case the type counts as valid only if the category does not support ad types.
        if ((type != null && type.length() > 0) || !getPostData().isAdTypeSupported() ) {
            typeValid = true;
        }

        if (!priceValid || !typeValid) {
            valid = false;
        }

        return valid;
    }

    /**
     * Start the activity that comes after PostAdPriceAndType depending on whether this is a new ad or an existing ad.
     */
    public void showNextActivity() {

        if (isEditAd) {
            // categoryChanged comes from this fragment's arguments; when editing, a changed
            // category sends the user through the attributes step again.
            boolean categoryChanged = this.getArguments().getBoolean("categoryChanged");
            if (categoryChanged) {
                BaseFragment fragment = new PostAdAttributesFragment();
                Bundle args = new Bundle();
                args.putBoolean("IsUserAd", isEditAd);
                args.putBoolean("categoryChanged", true);
                fragment.setArguments(args);
                
                // remove this screen from the back stack
                getFragmentManager().popBackStack( getNetworkTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getFragmentManager().beginTransaction().remove(this).commit();
                
                pushToStack(fragment);
            } else {
                // When editing an ad at the end of this screen, go straight to the preview
                clearStackToFragment(PostAdPreviewFragment.class.getName());
            }
        } else {
            // An attributes fragment already held by the manager under its class name is reused;
            // otherwise a new one is created.
            BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentByTag(PostAdAttributesFragment.class.getName());
            if (fragment == null) {
                // When posting a new ad at the end of this screen, go to the post ad attributes screen
                fragment = new PostAdAttributesFragment();
            }
            pushToStack(fragment);
        }
    }

    //Saves the selected ad type.
    public void saveAdType(String adType) {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
        PrefixPreferences.Editor editor = settings.edit();
        editor.putString("PostAdType", adType);
        editor.commit();
    }

    // Save Price Type final data.
    public void savePriceType() {
        // Checking for option of which button is selected.
        if (isFixedSelected) {
            String lPrice = fixedPriceText.getText().toString();
            try {
                // A zero-valued entry such as "0.00" is normalized to "0" when zero prices are
                // supported. The trim check avoids parsing an empty string, and a value such as
                // "." that fails to parse is kept as typed.
                if (AppConfig.getInstance().SUPPORTS_FIXED_PRICE_ZERO && lPrice.trim().length() != 0 && Double.parseDouble(lPrice) == 0) {
                    lPrice = "0";
                }
            } catch (NumberFormatException e) {
                // incomplete number such as "." is kept as typed
            }
            // With validation on, the amount is stored exactly as typed, even when empty, and
            // isInfoValidForNext blocks the step. Without validation, an empty amount is stored as
            // "0".
            if (AppConfig.getInstance().IS_FIXED_PRICE_VALIDATION_REQUIRED) {
                putInSharedPrefs("PriceAmount", lPrice);
            } else {
                if (lPrice.trim().length() == 0) {
                    putInSharedPrefs("PriceAmount", "0");
                } else {
                    putInSharedPrefs("PriceAmount", lPrice);
                }
            }
            putInSharedPrefs("Price", getResources().getString(R.string.FixedPrice));
        } else if (isFreeSelected) {
            putInSharedPrefs("Price", getResources().getString(R.string.Free));
            putInSharedPrefs("PriceAmount", "0");
        } else if (isContactSellerSelected) {
            String lPrice = contactPriceText.getText().toString();
            putInSharedPrefs("Price", getResources().getString(R.string.BestOffer));
            // The contact amount is stored trimmed and may be empty.
            putInSharedPrefs("PriceAmount", lPrice.trim());
        } else if (isSwapTradeSelected) {
            putInSharedPrefs("Price", getResources().getString(R.string.SwapTrade));
            putInSharedPrefs("PriceAmount", "");
        } else {
            // With no selection, both keys are cleared.
            putInSharedPrefs("Price", "");
            putInSharedPrefs("PriceAmount", "");
        }
    }

    // display invalid price warning to user.
    private void showInvalidPriceWarning() {
        String dialogName = "invalidPriceWarning";
        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(
                dialogName, getString(R.string.InvalidPrice), getString(R.string.InvalidPriceEnteredMessage),
                getString(R.string.YES), null);
        dialog.hideAndShow(getActivity(), getFragmentManager(), dialogName);
    }


    //Retrieving the attributes from the table. Depending on the attributes, choosing the fields to be displayed
    private void fetchAttributesFromTable(String catId) {
        PostAdAttributeDBWorker worker = new PostAdAttributeDBWorker();
        if (catId != null) {
            CategoryMetadata metadata = worker.getMetadata(catId);
            attributeList = metadata.attributesList;
        }

        drawViews();
    }

    //Save the Selected data to shared preferences
    private void putInSharedPrefs(String key, String value) {
        // Each call opens the prefixed store and commits one key synchronously.
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
        PrefixPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    // Enabling or disabling the views based on the Ad info.
    private void drawViews() {
        // If the attribute displaying None from backend ,this view is not clickable.
        if (attributeList != null) {
            if (attributeList.get(0).getShowPriceRange() == null) {
                adTypeListView.setVisibility(View.GONE);
                fixedPriceText.setVisibility(View.GONE);
                priceLayout.setVisibility(View.GONE);
                noAttribute.setVisibility(View.VISIBLE);
                isAttributeNotShown = true;

                // next button is enabled as attribute is set to none.
                enableNextButton();
            }

        }
        hideProgressBar();
    }

    // Trigger back button
    private void goBack() {
        getActivity().onBackPressed();
    }

    // Getting the value of Ad Type.
    private String getAdType() {
        String adType;
        String prefix = getPrefsPrefix();
        adType = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0).getString("PostAdType", "");

        // An unset ad type becomes null when the ad-type chooser is displayed, so validation fails
        // until the user picks one; otherwise it defaults to OFFERED.
        if(adType == null || adType.length() == 0){
            if(AppConfig.getInstance().IS_AD_TYPE_DISPLAYED){
                adType = null;
            } else {
                adType = "OFFERED";
            }
        }

        return adType;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.postad_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.cancel) {

            if(isEditAd) {
                // The cancel event uses different screen and action names for editing and posting,
                // with the same standard category, location and ad id labels.
                googleAnalyticsTrackEvent("EditAdType", gaPostCustomDimensions(), "EditAdType", "EditAdCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(
                        StateUtils.getSavedPostAdCategoryId(),
                        StateUtils.getSavedPostAdLocationId(),
                        getPostData().getID()
                ));
            } else {
                googleAnalyticsTrackEvent("PostAdType", gaPostCustomDimensions(), "PostAdType", "PostAdFreeCancel", GoogleAnalyticsWrapper.makeGAStandardLabelValues(
                        StateUtils.getSavedPostAdCategoryId(),
                        StateUtils.getSavedPostAdLocationId(),
                        getPostData().getID()
                ));
            }
            beginEventSent = false;

            //Checks whether Edit Ad, if so, goes to Preview Page on Cancel  otherwise clear the Stack.
            if (isEditAd) {
                clearStackToFragment(PostAdPreviewFragment.class.getName());
            } else {
                clearPostData();
                clearStack();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Notifies the validation listener, if one is set, under this fragment's tag before enabling
     * the button.
     */
    private void enableNextButton() {
        if (vl != null) {
            vl.onValidationChanged(getTag(), true);
        }
        nextButton.setEnabled(true);
    }

    /**
     * Same notification as enableNextButton, with false.
     */
    private void disableNextButton() {
        if (vl != null) {
            vl.onValidationChanged(getTag(), false);
        }
        nextButton.setEnabled(false);
    }

    // On price type screen when user clicks the fixed price on screen
    // fixed price check box becomes true and other disable.
    private View.OnClickListener  fixedPriceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.isEnabled()) {
                setPriceTypeData(fixedPriceCheck);

                if (!isInfoValidForNext()) {
                    disableNextButton();
                } else {
                    enableNextButton();
                }
            } else {
                fixedPriceCheck.setChecked(true);
            }
        }
    };

    // When user clicks on disabled Fixed price overlay then enable it.
    private View.OnClickListener fixedPriceOverlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ticks the boxes here; setPriceTypeData then sets the flags, enables the field and
            // saves the choice.
            fixedPriceCheck.setChecked(true);
            freeCheck.setChecked(false);
            contactSellerCheck.setChecked(false);
            swapTradeCheck.setChecked(false);

            // enabling and selecting fixed price radio button.
            setPriceTypeData(fixedPriceCheck);
        }
    };

    private View.OnClickListener contactPriceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v.isEnabled()) {
                setPriceTypeData(contactSellerCheck);

                if (!isInfoValidForNext()) {
                    disableNextButton();
                } else {
                    enableNextButton();
                }
            } else {
                contactSellerCheck.setChecked(true);
            }

        }
    };

    private View.OnClickListener contactPriceOverlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mirrors the fixed-price overlay for the contact-seller field.
            contactSellerCheck.setChecked(true);
            fixedPriceCheck.setChecked(false);
            freeCheck.setChecked(false);
            swapTradeCheck.setChecked(false);

            // enabling and selecting contact price radio button.
            setPriceTypeData(contactSellerCheck);
        }
    };

    private View.OnClickListener fixedPriceCurrencyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog name tells onChoiceSelect which field's currency to save, and the current
            // code preselects the list item.
            startCurrencyChoiceDialog("fixedPriceCurrency", getFixedPriceCurrencyCode());
        }

    };

    private View.OnClickListener contactSellerCurrencyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startCurrencyChoiceDialog("contactSellerCurrency", getContactSellerCurrencyCode());
        }
    };

    /**
     * types and typesDisplay are parallel lists: the display name at the index of the first match
     * is returned, or "" when there is no match or no type list.
     */
    private String getLocaleAdType(String id) {
        String adType = "";
        PostAdData d = getPostData();
        ArrayList<String> types = d.getAdTypes();
        ArrayList<String> typesDisplay = d.getAdTypesDisplay();
        if (types != null) {
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).equals(id)) {
                    adType =  typesDisplay.get(i);
                    break;
                }
            }
        }
        return adType;
    }

    /**
     * The same parallel-list lookup as getLocaleAdType, over the price types.
     */
    private String getLocalePriceType(String id) {
        String type = "";
        PostAdData d = getPostData();
        ArrayList<String> types = d.getPriceTypes();
        ArrayList<String> typesDisplay = d.getPriceTypesDisplay();
        if (types != null) {
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).equals(id)) {
                    type =  typesDisplay.get(i);
                    break;
                }
            }
        }
        return type;
    }

    /**
     * Code and symbol must both be present. If either is missing, the defaults replace both and
     * are written back, so later reads return the same pair.
     */
    private SupportedCurrency getFixedPriceCurrency() {
        final String symbolKey = "fixed-currency-symbol";
        final String codeKey = "fixed-currency-code";
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
        String code = settings.getString(codeKey, "");
        String symbol = settings.getString(symbolKey, "");
        if (code == null || code.length() == 0 || symbol == null || symbol.length() == 0) {
            symbol = SupportedCurrency.getDefaultCurrencySymbol();
            code = SupportedCurrency.getDefaultCurrencyCode();
            PrefixPreferences.Editor editor = settings.edit();
            editor.putString(symbolKey, symbol);
            editor.putString(codeKey, code);
            editor.commit();
        }

        return new SupportedCurrency(symbol, code);
    }

    private String getFixedPriceCurrencyCode() {
        SupportedCurrency currency =  getFixedPriceCurrency();
        return currency.currencyCode;
    }

    private String getFixedPriceCurrencySymbol() {
        SupportedCurrency currency =  getFixedPriceCurrency();
        return currency.localizedSymbol;
    }

    /**
     * The same read-or-default logic as getFixedPriceCurrency, under separate keys, so the two
     * fields keep independent currencies.
     */
    private SupportedCurrency getContactSellerCurrency() {
        final String symbolKey = "contact-seller-currency-symbol";
        final String codeKey = "contact-seller-currency-code";
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
        String code = settings.getString(codeKey, "");
        String symbol = settings.getString(symbolKey, "");
        if (code == null || code.length() == 0 || symbol == null || symbol.length() == 0) {
            symbol = SupportedCurrency.getDefaultCurrencySymbol();
            code = SupportedCurrency.getDefaultCurrencyCode();
            PrefixPreferences.Editor editor = settings.edit();
            editor.putString(symbolKey, symbol);
            editor.putString(codeKey, code);
            editor.commit();
        }

        return new SupportedCurrency(symbol, code);
    }

    private String getContactSellerCurrencyCode() {
        SupportedCurrency currency =  getContactSellerCurrency();
        return currency.currencyCode;
    }

    private String getContactSellerCurrencySymbol() {
        SupportedCurrency currency =  getContactSellerCurrency();
        return currency.localizedSymbol;
    }

    /**
     * Commits symbol and code together so the stored pair stays consistent.
     */
    private void saveCurrencySelection(String codeKey, String code, String symbolKey, String symbol) {
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, 0);
        PrefixPreferences.Editor editor = settings.edit();
        editor.putString(symbolKey, symbol);
        editor.putString(codeKey, code);
        editor.commit();
    }

    private void startCurrencyChoiceDialog(String dialogName, String code) {
        HashMap<String,String> currencies = AppConfig.getInstance().getLocaleCurrencies();
        HashMap<String, Integer> currenciesNames = AppConfig.getInstance().getLocaleCurrenciesNames();
        // Names and codes are built as parallel arrays in the map's key order, which a HashMap
        // does not fix. The codes array also goes into the callback bundle, so onChoiceSelect maps
        // the chosen position back through that same order.
        String[] currencyNames = new String[currencies.size()];
        String[] currencyCodes = new String[currencies.size()];
        // Preselects the current code's position, or the first item when the code is not in the
        // map.
        int selectedItemIndex = 0;
        int i = 0;
        for (String currencyCode: currencies.keySet()) {
            if (currencyCode.equals(code) ) {
                selectedItemIndex = i;
            }
            currencyCodes[i] = currencyCode;
            // Each label is the localized currency name and its symbol, formatted together through
            // the CurrencyChoice string.
            String currencyName = getString(currenciesNames.get(currencyCode));
            String currencySymbol = currencies.get(currencyCode);
            currencyNames[i] = getString(R.string.CurrencyChoice ,currencyName, currencySymbol);
            i++;
        }

        Bundle callbackObject = new Bundle();
        callbackObject.putStringArray("currencyCodes", currencyCodes);
        ChoicePickerDialogFragment dialog = ChoicePickerDialogFragment.newInstance(
                dialogName, getString(R.string.ChooseCurrency), currencyNames,
                currencyCodes, selectedItemIndex, callbackObject, getClass().getName());
        dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
    }

    @Override
    public void onChoiceSelect(String dialogName, int position, Bundle callbackObject) {
        String[] currencyCodes = callbackObject.getStringArray("currencyCodes");
        // position indexes the codes array that startCurrencyChoiceDialog stored in the bundle,
        // and the symbol is looked up again from configuration.
        String currencyCode = currencyCodes[position];
        String currencySymbol = AppConfig.getInstance().getLocaleCurrencies().get(currencyCode);
        Log.d(TAG, "dialogName " + dialogName + " position " + position + " code " + currencyCode + " symbol " + currencySymbol);
        // Any other dialog name is only logged.
        if (dialogName.equals("fixedPriceCurrency")) {
            saveCurrencySelection("fixed-currency-code", currencyCode, "fixed-currency-symbol", currencySymbol);
            fixedPriceCurrency.setText(currencySymbol);
        } else if (dialogName.equals("contactSellerCurrency")){
            saveCurrencySelection("contact-seller-currency-code", currencyCode, "contact-seller-currency-symbol", currencySymbol);
            contactSellerCurrency.setText(currencySymbol);
        }
    }

    public TextWatcher fixedPriceTextChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change while the watcher is attached, keeping the next button in step
            // with the text.
            if (!isInfoValidForNext()) {
                disableNextButton();
            } else {
                enableNextButton();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            // Without zero-price support a lone "0" is cleared. Example: typing 0 into an empty
            // field leaves it empty, while "10" stays because its length is 2. Clearing re-enters
            // this watcher with an empty string.
            if (!AppConfig.getInstance().SUPPORTS_FIXED_PRICE_ZERO && str.length() == 1) {
                if (str.equals("0")) {
                    fixedPriceText.setText("");
                }
            }
            // Non-empty text also drops the free flag before the state is saved.
            if (fixedPriceText.getText().toString().length() > 0) {
                isFreeSelected = false;
            }
            savePriceType();
        }
    };

    public TextWatcher contactPriceTextChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isInfoValidForNext()) {
                disableNextButton();
            } else {
                enableNextButton();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Here a lone "0" is always cleared, whatever the configuration, and the watcher runs
            // again on the emptied text.
            if (s.toString().equals("0")) {
                contactPriceText.setText("");
            }
            savePriceType();
        }
    };

    private TextView.OnEditorActionListener priceTextEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Returning true consumes the editor action after hiding the keyboard.
            return true;
        }
    };

    private View.OnFocusChangeListener priceTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            // Shows the keyboard on any focus change, since hasFocus is not checked.
            imm.showSoftInput(v, 0);
        }
    };

    private View.OnTouchListener priceTextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            // Only the down event asks for the keyboard.
            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                imm.showSoftInput(v, 0);
            }
            return true;// return true val so that text is not selected on touch
        }
    };

    // Filter class to limit the Digit length and decimals
    private class DecimalDigitsInputFilter implements InputFilter {

        /**
         * Compiled once per field, in the constructor, from the two limits.
         */
        private Pattern pattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {

            // Whole-text pattern: up to digitsBeforeZero digits matched possessively, then
            // optionally a point and up to digitsAfterZero digits. The second alternative accepts
            // an empty string or a lone point. With limits 5 and 2, "12345.67" and "." match,
            // while "123456" and "1.234" do not.
            pattern = Pattern.compile("[0-9]{0,"
                    + digitsBeforeZero
                    + "}+((\\.[0-9]{0,"
                    + digitsAfterZero + "})?)|(\\.)?");

        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String destString = dest.toString();
            // Builds the text as it would be after the edit: dest with the range dstart to dend
            // replaced by the inserted source characters.
            String resultingTxt = destString.substring(0, dstart)
                    + source.subSequence(start, end)
                    + destString.substring(dend);
            Matcher matcher = pattern.matcher(resultingTxt);
            // Returning "" drops the inserted characters, and null accepts the edit unchanged.
            // Example with 2 decimals: "12.34" plus "5" at the end gives "12.345", which fails, so
            // the keystroke is discarded. For a pure deletion the source is empty, so returning ""
            // still removes the range.
            if (!matcher.matches()) {
                return "";
            } else {
                return null;
            }

        }
    }
}
