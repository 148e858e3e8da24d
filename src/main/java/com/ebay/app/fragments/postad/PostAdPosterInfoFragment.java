/*
 * Drives the contact-details step of posting or editing an ad, collecting email, phone, a full
 * address or a street, and a zip code. Each block is shown or hidden from the support flags on the
 * PostAdData ("unsupported", "required", "optional"), and "required" fields get a red hint. On
 * resume each field is filled from the value kept in instance state, then the prefixed shared
 * preferences, then the cache database. The email field is then overridden by the logged-in
 * username. Every text change re-runs validation, which enables the next button and reports the
 * result to the validation listener. Leaving by next or previous writes the texts to both stores;
 * a pause writes only to the database.
 */
package com.ebay.app.fragments.postad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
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
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.fragments.BaseFragment;
import com.ebay.app.model.PostAdData;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.HashMap;

public class PostAdPosterInfoFragment extends PostAdSuperFragment {
    private PostAdData data;
    private View rootView;
    private EditText fullAddressEditText;
    private EditText streetEditText;
    private EditText zipEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private Button nextButton;
    private Button prevButton;
    /**
     * Values restored from the Bundle in onCreateView; setPosterInfoValuesInUI prefers them over
     * preferences and database, and showNextActivity nulls them so later resumes fall back to the
     * stored values.
     */
    private String savedEmail;
    private String savedPhone;
    private String savedFullAddress;
    private String savedStreet;
    private String savedZip;
    /**
     * Replaced with a fresh database map on every setPosterInfoValuesInUI call; being static it is
     * shared by all instances of this fragment.
     */
    private static HashMap<String, String> posterInfo;

    /**
     * The enum names are the keys of the map built by loadPosterInfoFromDB and read back in
     * setPosterInfoValuesInUI.
     */
    public static enum PosterInfo {
        EMAIL, PHONE, ADDRESS, STREET, ZIP
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sendPostFlowPageView(isEditAd ? "EditAdContact" : "PostAdContact");
        rootView = inflater.inflate(R.layout.postad_poster_info, container, false);
        // The setup methods below dereference data, so it must be obtained before they run.
        data = getPostData();

        emailEditText = (EditText) rootView.findViewById(R.id.emailEditbox);
        phoneEditText = (EditText) rootView.findViewById(R.id.phoneEditbox);
        fullAddressEditText = (EditText) rootView.findViewById(R.id.fullAddressEditBox);
        streetEditText = (EditText) rootView.findViewById(R.id.streetEditbox);
        zipEditText = (EditText) rootView.findViewById(R.id.zipcodeEditbox);
        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        prevButton = (Button) rootView.findViewById(R.id.previousButton);

        postAdTitleHack(rootView, getClass(), R.string.postStepContactTitle);

        // A key that onSaveInstanceState skipped because its field was unsupported comes back as
        // null here, which makes setPosterInfoValuesInUI fall through to preferences and the
        // database for that field.
        if (savedInstanceState != null) {
            savedEmail = savedInstanceState.getString("savedEmail");
            savedPhone = savedInstanceState.getString("savedPhone");
            savedFullAddress = savedInstanceState.getString("savedFullAddress");
            savedStreet = savedInstanceState.getString("savedStreet");
            savedZip = savedInstanceState.getString("savedZip");
        }

        setupEmail();
        setupPhone();
        setupFullAddress();
        setupStreet();
        setupZip();

        // Watchers are attached before onResume fills the fields, so each setText there re-runs
        // validation; onResume still validates once more after the email override.
        hookupControls();

        // Editing has no previous step, so the previous button is removed and the next button's
        // margins are zeroed to fill the row.
        if (isEditAd) {
            prevButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            lParams.setMargins(0, 0, 0, 0);
            nextButton.setLayoutParams(lParams);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When editing and isUserAdListDirty reports true, the stack is cleared instead of
        // refilling the form.
        if (isEditAd && isUserAdListDirty()) {
            clearStack();
        } else {
            // Order matters: stored values go in first, then populateSavedUserInfo may replace the
            // email with the logged-in username, and only then is the form validated against the
            // final texts.
            setPosterInfoValuesInUI();
            populateSavedUserInfo();
            setNextButtonState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause so typed values survive leaving the screen by any route; preferences
        // are written only by goBack and showNextActivity.
        savePosterInfoToDB();

        // Hide keyboard when exiting view
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each field may hold the focus, so the keyboard is hidden against every field's window
        // token.
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(fullAddressEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(streetEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(zipEditText.getWindowToken(), 0);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only supported fields are stored, and for the address the full address wins over the
        // street, matching the visibility rules in setupFullAddress and setupStreet; for example
        // full "optional" and street "required" stores only savedFullAddress.
        if (data != null) {
            if (!"unsupported".equals(data.getEmailSupported())) {
                savedInstanceState.putString("savedEmail", emailEditText.getText().toString());
            }
            if (!"unsupported".equals(data.getPhoneSupported())) {
                savedInstanceState.putString("savedPhone", phoneEditText.getText().toString());
            }
            if (!"unsupported".equals(data.getAddressSupported())) {
                if (!"unsupported".equals(data.getFullAddressSupported())) {
                    savedInstanceState.putString("savedFullAddress", fullAddressEditText.getText().toString());
                } else if (!"unsupported".equals(data.getStreetSupported())) {
                    savedInstanceState.putString("savedStreet", streetEditText.getText().toString());
                }
            }

            // The zip is stored whenever its own flag allows, independent of the address flags
            // that setupZip also checks.
            if (!"unsupported".equals(data.getZipSupported())) {
                savedInstanceState.putString("savedZip", zipEditText.getText().toString());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.postad_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel sends a mode-specific analytics event, then editing returns to the preview while
        // keeping the post data, and a new post clears the data and the whole stack; any other
        // item returns false so it is left to other handlers.
        if (item.getItemId() == R.id.cancel) {
            if (isEditAd) {
                googleAnalyticsTrackEvent("EditAdContact",
                        gaPostCustomDimensions(),
                        "EditAdContact",
                        "EditAdCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(
                                StateUtils.getSavedPostAdCategoryId(), StateUtils.getSavedPostAdLocationId(),
                                getPostData().getID()));
            } else {
                googleAnalyticsTrackEvent("PostAdContact",
                        gaPostCustomDimensions(),
                        "PostAdContact",
                        "PostAdFreeCancel",
                        GoogleAnalyticsWrapper.makeGAStandardLabelValues(
                                StateUtils.getSavedPostAdCategoryId(), StateUtils.getSavedPostAdLocationId(),
                                getPostData().getID()));
            }

            // Reset the begin-event guard
            beginEventSent = false;

            if (isEditAd) {
                clearStackToFragment(PostAdPreviewFragment.class.getName());
            } else {
                clearPostData();
                clearStack();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Both stores are written before going back so this step's values are restored when the user
     * returns.
     */
    private void goBack() {
        savePosterInfoToDB();
        saveUserDataInSharedPref();
        getActivity().onBackPressed();
    }

    /**
     * Method to associate the emailEditText field on the page
     */
    private void setupEmail() {
        // The flag is compared only with the literal "unsupported", so any other value, including
        // null, shows the block.
        if (!"unsupported".equals(data.getEmailSupported())) {
            rootView.findViewById(R.id.emailBlock).setVisibility(View.VISIBLE);
            setupEditText(emailEditText, data.getEmailSupported());
        } else {
            rootView.findViewById(R.id.emailBlock).setVisibility(View.GONE);
        }
    }

    private void setupPhone() {
        if (!"unsupported".equals(data.getPhoneSupported())) {
            rootView.findViewById(R.id.phoneBlock).setVisibility(View.VISIBLE);
            setupEditText(phoneEditText, data.getPhoneSupported());
        } else {
            rootView.findViewById(R.id.phoneBlock).setVisibility(View.GONE);
        }
    }

    private void setupFullAddress() {
        // Full address appears only when neither the general address flag nor its own flag is
        // "unsupported".
        if ("unsupported".equals(data.getAddressSupported()) || "unsupported".equals(data.getFullAddressSupported())) {
            rootView.findViewById(R.id.fullAddressBlock).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.fullAddressBlock).setVisibility(View.VISIBLE);
            setupEditText(fullAddressEditText, data.getFullAddressSupported());
        }
    }

    private void setupStreet() {
        // Street is the fallback for full address: shown only when address and street are
        // supported and full address is not; for example address "required", full "unsupported",
        // street "optional" shows the street block.
        if ("unsupported".equals(data.getAddressSupported()) || "unsupported".equals(data.getStreetSupported()) ||
                !"unsupported".equals(data.getFullAddressSupported())) {

            rootView.findViewById(R.id.streetBlock).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.streetBlock).setVisibility(View.VISIBLE);
            setupEditText(streetEditText, data.getStreetSupported());
        }
    }

    private void setupZip() {
        // Zip follows the same address and full-address rule as the street block, plus its own
        // flag.
        if ("unsupported".equals(data.getAddressSupported()) || "unsupported".equals(data.getZipSupported()) ||
                !"unsupported".equals(data.getFullAddressSupported())) {  // hide zip if full address is supported

            rootView.findViewById(R.id.zipBlock).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.zipBlock).setVisibility(View.VISIBLE);
            setupEditText(zipEditText, data.getZipSupported());
        }
    }

    /**
     * This method is responsible for marking the EditText fields on the page as required or optional.
     *
     * @param editText       - the editText to be configured
     * @param attributeValue - the value of the attribute from data
     */
    private void setupEditText(EditText editText, String attributeValue) {

        // This code will set the hint text and color for fields that are required and optional on the screen
        if ("required".equals(attributeValue)) {
            editText.setHint(R.string.Required);
            editText.setHintTextColor(getResources().getColor(R.color.red));
        } else if ("optional".equals(attributeValue)) {
            editText.setHint(R.string.Optional);
            editText.setHintTextColor(getResources().getColor(R.color.black));
        } else {
            editText.setHint("Unknown");
            editText.setHintTextColor(getResources().getColor(R.color.blue));
        }

    }

    // List of listeners to monitor when values are changed.
    public TextWatcher emailTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            setNextButtonState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public TextWatcher phoneTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            setNextButtonState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public TextWatcher fullAddressTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            setNextButtonState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public TextWatcher streetTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            setNextButtonState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public TextWatcher zipTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            setNextButtonState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    private void hookupControls() {
        emailEditText.addTextChangedListener(emailTextWatcher);

        // The phone field is limited to the characters in AppConfig PHONE_NUMBER_CHARS through the
        // key listener set after the input type.
        phoneEditText.setImeOptions(268435463);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEditText.setKeyListener(DigitsKeyListener.getInstance(AppConfig.getInstance().PHONE_NUMBER_CHARS));
        phoneEditText.addTextChangedListener(phoneTextWatcher);

        fullAddressEditText.setImeOptions(268435461);
        fullAddressEditText.addTextChangedListener(fullAddressTextWatcher);

        streetEditText.setImeOptions(268435461);
        streetEditText.addTextChangedListener(streetTextWatcher);

        zipEditText.setImeOptions(268435461);
        zipEditText.addTextChangedListener(zipTextWatcher);

        // Next saves and moves on; it starts disabled until the first validation in onResume or a
        // text change enables it.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextActivity();
            }
        });
        nextButton.setEnabled(false);

        // Previous goes through goBack, which saves both stores before popping.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * This method will notify the validation listener that the form is valid and enable the next button.
     */
    private void enableNextButton() {
        // The listener is optional; when set it receives this fragment's tag with the new
        // validity.
        if (vl != null) {
            vl.onValidationChanged(getTag(), true);
        }
        nextButton.setEnabled(true);
    }

    /**
     * This method will call the validation listener and set the isvalid flag to false.  This means the form does not contain the appropriate inputs.
     */
    private void disableNextButton() {
        // Only notify the parent if a listener is set
        if (vl != null) {
            vl.onValidationChanged(getTag(), false);
        }
        nextButton.setEnabled(false);
    }

    /**
     * This method will validate that the form is ready and enable or disable the next button depending on form validation.
     */
    private void setNextButtonState() {
        // All four checks must pass; the email and phone checks do not consult the support flags,
        // so those texts must pass even when their blocks are hidden.
        if (isEmailValid() && isPhoneValid() && isAddressValid(false) && isZipValid()) {
            enableNextButton();
        } else {
            disableNextButton();
        }
    }

    /**
     * Saves the entered info and moves on to the preview.
     */
    private void showNextActivity() {
        // Both stores are written before the kept values are cleared, so a later resume reads the
        // stored values rather than the old Bundle ones.
        savePosterInfoToDB();
        saveUserDataInSharedPref();

        savedEmail = null;
        savedPhone = null;
        savedFullAddress = null;
        savedStreet = null;
        savedZip = null;

        // Editing pops back to the existing preview, while a new post pushes a fresh preview
        // fragment.
        if (isEditAd) {
            clearStackToFragment(PostAdPreviewFragment.class.getName());
        } else {
            BaseFragment fragment = new PostAdPreviewFragment();
            pushToStack(fragment);
        }
    }

    /**
     * Method to set the Ad values for this Fragment if possible.
     */
    private void setPosterInfoValuesInUI() {

        // The preferences are scoped by getPrefsPrefix and use the same keys that
        // savePosterInfoToDB writes to the database.
        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Context.MODE_PRIVATE);
        posterInfo = loadPosterInfoFromDB();

        // Each field resolves in the same order: kept value, then the preferences key, then the
        // database map when that is null or empty, then an empty string; for example savedEmail
        // null, preference "" and database null gives "".
        String email;

        if (savedEmail != null) {
            email = savedEmail;
        } else {
            email = settings.getString("StepFiveAttributeEmail", null);
        }
        if (email == null || email.equals("")) {
            // try taking data from the DB
            email = posterInfo.get(PosterInfo.EMAIL.name());
        }
        if (email == null) {
            email = "";
        }

        // An email that is empty or equals the Optional hint text falls back to LoggedInAsUser
        // from the "LoginData" preferences, and if that is empty too the field is left as it was;
        // the other fields are always set.
        if (!email.equals("") && !email.equals(getString(R.string.Optional))) {
            emailEditText.setText(email);
        } else {
            SharedPreferences prefs = mContext.getSharedPreferences("LoginData", Context.MODE_PRIVATE);
            String username = prefs.getString("LoggedInAsUser", "");
            if (!username.equals("")) {
                emailEditText.setText(username);
            }
        }

        String phoneNumber;

        if (savedPhone != null) {
            phoneNumber = savedPhone;
        } else {
            phoneNumber = settings.getString("StepFiveAttributePhone", null);
        }
        if (phoneNumber == null || phoneNumber.equals("")) {
            // try taking data from the DB
            phoneNumber = posterInfo.get(PosterInfo.PHONE.name());
        }
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        phoneEditText.setText(phoneNumber);

        String fullAddress;

        if (savedFullAddress != null) {
            fullAddress = savedFullAddress;
        } else {
            fullAddress = settings.getString("StepFiveAttributeAddress", null);
        }
        if (savedFullAddress != null) {
            fullAddress = savedFullAddress;
        }
        if (fullAddress == null || fullAddress.equals("")) {
            // try taking data from the DB
            fullAddress = posterInfo.get(PosterInfo.ADDRESS.name());
        }
        if (fullAddress == null) {
            fullAddress = "";
        }
        fullAddressEditText.setText(fullAddress);

        String street;

        if (savedStreet != null) {
            street = savedStreet;
        } else {
            street = settings.getString("StepFiveAttributeStreet", null);
        }
        if (street == null || street.equals("")) {
            // try taking data from the DB
            street = posterInfo.get(PosterInfo.STREET.name());
        }

        if (street == null) {
            street = "";
        }
        streetEditText.setText(street);

        String zip;

        if (savedZip != null) {
            zip = savedZip;
        } else {
            zip = settings.getString("StepFiveAttributeZipCode", null);
        }
        if (zip == null || zip.equals("")) {
            // try taking data from the DB
            zip = posterInfo.get(PosterInfo.ZIP.name());
        }
        if (zip == null) {
            zip = "";
        }
        zipEditText.setText(zip);
    }

    private void populateSavedUserInfo() {
        // If logged in then set email address field as disabled
        if (!UserManager.getInstance().isLoggedIn()) {
            // When not logged in the email stays editable, and a tap hides then force-toggles the
            // soft keyboard; when logged in the text is replaced by the logged-in username and the
            // field is disabled.
            emailEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hide the keyboard, then toggle it back on
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
            emailEditText.setEnabled(true);
        } else {
            emailEditText.setText(UserManager.getInstance().getLoggedInUsername());
            emailEditText.setEnabled(false);
        }
    }

    private boolean isEmailValid() {

        String email = emailEditText.getText().toString();
        // Validity is decided entirely by Utils.isValidEmailAddress on the untrimmed text.
        return Utils.isValidEmailAddress(email);
    }

    private boolean isPhoneValid() {
        String phone = phoneEditText.getText().toString();
        // Validity is decided by the phone rule in AppConfig on the untrimmed text.
        return AppConfig.getInstance().validatePhoneNumber(phone);
    }

    /**
     * Returns true when the address is unsupported; otherwise only a "required" full address, or
     * if that is unsupported a "required" street, is checked, its trimmed length against
     * MINIMUM_FULL_ADDRESS_LENGTH; for example with a minimum of 5, "  12 A " trims to length 4
     * and fails, while optional fields pass even when empty.
     */
    private boolean isAddressValid(boolean tellUser) {
        boolean valid = true;

        if (!"unsupported".equals(data.getAddressSupported())) {
            // A missing view counts as invalid rather than throwing.
            if (fullAddressEditText == null || streetEditText == null || zipEditText == null) {
                valid = false;
            } else {
                String fullAddress = fullAddressEditText.getText().toString().trim();
                String street = streetEditText.getText().toString().trim();

                if (!"unsupported".equals(data.getFullAddressSupported())) {
                    if ("required".equals(data.getFullAddressSupported()) &&
                            fullAddress.length() < AppConfig.getInstance().MINIMUM_FULL_ADDRESS_LENGTH) {
                        valid = false;
                    }
                } else if (!"unsupported".equals(data.getStreetSupported())) {
                    if ("required".equals(data.getStreetSupported()) &&
                            street.length() < AppConfig.getInstance().MINIMUM_FULL_ADDRESS_LENGTH) {
                        valid = false;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Only a "required" zip is checked: the trimmed text must be non-empty and match
     * POSTAL_CODE_PATTERN as a whole, since matches() anchors both ends; the address flags that
     * can hide the block are not consulted here.
     */
    private boolean isZipValid() {
        String zip = zipEditText.getText().toString().trim();

        if (!"unsupported".equals(data.getZipSupported()) && "required".equals(data.getZipSupported())) {
            if (zip == null || zip.length() == 0) {
                return false;
            }

            return AppConfig.getInstance().POSTAL_CODE_PATTERN.matcher(zip).matches();
        }

        return true;
    }

    /**
     * All five fields are read whatever their visibility, so a hidden field stores its current
     * text, often empty.
     */
    private void savePosterInfoToDB() {

        String email = ((TextView) rootView.findViewById(R.id.emailEditbox)).getText().toString();
        String phoneNumber = ((TextView) rootView.findViewById(R.id.phoneEditbox)).getText().toString();
        String street = ((TextView) rootView.findViewById(R.id.streetEditbox)).getText().toString();
        String zipCode = ((TextView) rootView.findViewById(R.id.zipcodeEditbox)).getText().toString();
        String address = fullAddressEditText.getText().toString();

        CacheDBWorker worker = new CacheDBWorker();
        // Keys match the preference keys so setPosterInfoValuesInUI can fall back from one store
        // to the other.
        worker.updateValue("StepFiveAttributeEmail", email);
        worker.updateValue("StepFiveAttributePhone", phoneNumber);

        worker.updateValue("StepFiveAttributeStreet", street);
        worker.updateValue("StepFiveAttributeZipCode", zipCode);
        worker.updateValue("StepFiveAttributeAddress", address);

        worker.close();
    }

    /**
     * Static and self-contained, opening and closing its own worker; each value from getValue is
     * stored as returned, and the reader treats null and empty alike.
     */
    public static HashMap<String, String> loadPosterInfoFromDB() {
        HashMap<String, String> info = new HashMap<String, String>();
        CacheDBWorker worker = new CacheDBWorker();

        String email = worker.getValue("StepFiveAttributeEmail");
        String phoneNumber = worker.getValue("StepFiveAttributePhone");
        String street = worker.getValue("StepFiveAttributeStreet");
        String zipCode = worker.getValue("StepFiveAttributeZipCode");
        String address = worker.getValue("StepFiveAttributeAddress");

        info.put(PosterInfo.EMAIL.name(), email);
        info.put(PosterInfo.PHONE.name(), phoneNumber);
        info.put(PosterInfo.STREET.name(), street);
        info.put(PosterInfo.ZIP.name(), zipCode);
        info.put(PosterInfo.ADDRESS.name(), address);

        worker.close();
        return info;
    }


    /**
     * Stores the entered poster info in the prefixed shared preferences.
     */
    private void saveUserDataInSharedPref() {
        // Reads the same five texts as savePosterInfoToDB and writes them under the same keys into
        // the prefixed preferences that setPosterInfoValuesInUI consults before the database.
        String email = ((TextView) rootView.findViewById(R.id.emailEditbox)).getText().toString();
        String phoneNumber = ((TextView) rootView.findViewById(R.id.phoneEditbox)).getText().toString();
        String street = ((TextView) rootView.findViewById(R.id.streetEditbox)).getText().toString();
        String zipCode = ((TextView) rootView.findViewById(R.id.zipcodeEditbox)).getText().toString();
        String address = fullAddressEditText.getText().toString();

        String prefix = getPrefsPrefix();
        PrefixPreferences settings = PrefixPreferences.getSharedPreferences(getActivity(), prefix, Context.MODE_PRIVATE);
        PrefixPreferences.Editor editor = settings.edit();

        editor.putString("StepFiveAttributeEmail", email);
        editor.putString("StepFiveAttributePhone", phoneNumber);
        editor.putString("StepFiveAttributeStreet", street);
        editor.putString("StepFiveAttributeZipCode", zipCode);
        editor.putString("StepFiveAttributeAddress", address);

        // The edits take effect only once committed here.
        editor.commit();
    }
}
