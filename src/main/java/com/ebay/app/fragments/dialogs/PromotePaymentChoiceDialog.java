/*
 * Collects a payment choice for a promotion: either a saved card found among the passed payment
 * methods, or a new card typed into a form. newInstance packs the methods, any earlier choice and
 * a listener fragment tag into the arguments. onCreateView wires the views and reads the
 * arguments. onResume applies the earlier choice once, then rebuilds the input filters and reruns
 * validation. Picking a card type goes through CreditCardChoiceDialogFragment and comes back via
 * onCardChosen. Per-card rules (number check, display format, pattern, lengths) are fetched by
 * reflection from static methods on the chosen card's class, and Done or the saved card row hands
 * the result to the listener found by tag.
 */
package com.ebay.app.fragments.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DateKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.purchases.CreditCardDisplayInfo;
import com.ebay.app.model.purchases.CreditCardPaymentMethod;
import com.ebay.app.model.purchases.PaymentMethodBase;
import com.ebay.app.model.purchases.SavedCreditCardPaymentMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the card choice listener so the card type dialog can report the selected type back
 * through onCardChosen.
 */
public class PromotePaymentChoiceDialog extends BaseDialogFragment
                implements CreditCardChoiceDialogFragment.CreditCardChoiceDialogListener {
    private static final String TAG = PromotePaymentChoiceDialog.class.getSimpleName();

    /**
     * Security code length limit used until a card type is chosen and its own length is read.
     */
    private static int DEFAULT_SECURITY_CODE_MAX_LENGTH = 4;
    /**
     * Seven characters fit the normalized MM/YYYY form.
     */
    private static int EXPIRATION_DATE_MAX_LENGTH = 7;

    /**
     * Read from the arguments on every view creation; searched for a saved card and for the method
     * whose name equals the chosen card's apiString.
     */
    private ArrayList<PaymentMethodBase> paymentMethods = null;
    /**
     * Holds the earlier choice from the arguments until the first onResume consumes it, and later
     * the result handed to the listener.
     */
    private PaymentMethodBase paymentChoice = null;

    private View rootView = null;
    private RelativeLayout cardTypeLayout;
    private EditText cardHoldersName;
    private EditText cardNumber;
    private EditText expirationDate;
    private EditText securityCode;
    private CheckBox saveCard;
    private Button doneButton;

    /**
     * Set either by methodsHaveSavedCard or by restoring an earlier saved-card choice;
     * returnSavedCard hands it out as is.
     */
    private PaymentMethodBase savedCard = null;
    private CreditCardDisplayInfo savedCardInfo = null;
    /**
     * Null until a card type is chosen; while null the form fields and Done stay disabled and
     * every reflective lookup fails.
     */
    private CreditCardDisplayInfo chosenCardInfo = null;

    public interface PromotePaymentChoiceDialogListener {
        public void onPaymentChoice(PaymentMethodBase paymentChoice);
    }

    /**
     * The listener is passed as a fragment tag, not an object, so it survives recreation and is
     * looked up in returnResult.
     */
    public static PromotePaymentChoiceDialog newInstance(ArrayList<PaymentMethodBase> promotePaymentMethods,
                                                  PaymentMethodBase chosenPaymentMethod,
                                                  String listener) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("paymentMethods", promotePaymentMethods);
        args.putParcelable("paymentChoice", chosenPaymentMethod);
        args.putString("listener", listener);

        PromotePaymentChoiceDialog dialog = new PromotePaymentChoiceDialog();
        dialog.setArguments(args);

        return dialog;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.promote_payment_choice_dialog, container, false);

        cardTypeLayout = (RelativeLayout)rootView.findViewById(R.id.card_type_layout);
        cardHoldersName = (EditText)rootView.findViewById(R.id.card_holders_name);
        cardNumber = (EditText)rootView.findViewById(R.id.card_number);
        expirationDate = (EditText)rootView.findViewById(R.id.expiration_date);
        securityCode = (EditText)rootView.findViewById(R.id.security_code);
        saveCard = (CheckBox)rootView.findViewById(R.id.save_card_checkbox);

        // With saved cards disallowed the option is hidden and forced off, so a new card is never
        // flagged for saving.
        if (!AppConfig.getInstance().ALLOW_SAVED_CREDIT_CARD) {
            rootView.findViewById(R.id.save_card_layout).setVisibility(View.GONE);
            saveCard.setChecked(false);
        }

        cardTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCardTypeDialog();
            }
        });

        // One watcher on all four fields reruns validateInputForm after every edit.
        cardHoldersName.addTextChangedListener(formInputWatcher);
        cardNumber.addTextChangedListener(formInputWatcher);
        expirationDate.addTextChangedListener(formInputWatcher);
        securityCode.addTextChangedListener(formInputWatcher);

        // Reformat the card number for display whenever focus changes and the number is valid.
        cardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus; if the number is invalid, or no card type
                // is chosen so the reflective check fails, the text stays as typed.
                if (validCreditCardNumber()) {
                    String number = getCardNumberDisplayString(cardNumber.getText().toString());
                    cardNumber.setText(number);
                }
            }
        });
        // On losing focus, expand two digit years to four digits and add a separator when missing;
        // a valid date is then normalized to MM/YYYY.
        expirationDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String date = expirationDate.getText().toString();
                if (date != null && !hasFocus) {
                    // Any separator: a two digit year is widened by rewriting the last two
                    // characters, e.g. "12/25" becomes "12/2025" and "1-25" becomes "1-2025"; a
                    // four digit year is left alone.
                    if (date.matches("^.*(/|-).*$")) {
                        String[] midBreak = date.split("/|-");
                        if (midBreak.length == 2 && midBreak[1].length() == 2) {
                            midBreak[1] = "20" + midBreak[1];
                            String modifiedDate = date.substring(0, date.length() - 2);
                            modifiedDate += midBreak[1];
                            expirationDate.setText(modifiedDate);
                        }
                    } else if (date.matches("^(0[1-9]|1[0-2])(\\d{2})$")) {
                        String year = date.substring(date.length() - 2,date.length());
                        String month = date.substring(0, 2);
                        expirationDate.setText(month + "/20" + year);
                    } else if (date.matches("^(0[1-9]|1[0-2])(\\d{4})$")) {
                        String year = date.substring(date.length() - 4,date.length());
                        String month = date.substring(0, 2);
                        expirationDate.setText(month + "/" + year);
                    }
                }

                // Runs regardless of focus direction, normalizing any valid date, e.g. "1-2025"
                // strips to "12025", is padded to "012025" and shown as "01/2025".
                if (validExpirationDate()) {
                    date = getExpirationDateDisplayString(expirationDate.getText().toString());
                    expirationDate.setText(date);
                }
            }
        });

        // DateKeyListener limits which characters can be typed, the length filter caps the text,
        // and ExpirationDateFilter rejects edits whose result has the wrong shape.
        expirationDate.setFilters(new InputFilter[] {
                new DateKeyListener(),
                new InputFilter.LengthFilter(EXPIRATION_DATE_MAX_LENGTH),
                new ExpirationDateFilter()
        });

        // Replaced in onResume by setCreditCardInputFilter once the card type is known.
        securityCode.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(DEFAULT_SECURITY_CODE_MAX_LENGTH)
        });

        rootView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton = (Button)rootView.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnNewCard();
            }
        });

        Bundle args = getArguments();
        paymentMethods = args.getParcelableArrayList("paymentMethods");
        // The earlier choice is taken only on first creation, so after recreation the field
        // contents restored by the views are not overwritten.
        if (savedInstanceState == null) {
            paymentChoice = args.getParcelable("paymentChoice");
        }

        RelativeLayout savedCardLayout = (RelativeLayout)rootView.findViewById(R.id.saved_card_layout);
        // methodsHaveSavedCard also sets savedCard and savedCardInfo as a side effect; without a
        // saved card the row is hidden and the save hint text changes.
        if (!methodsHaveSavedCard()) {
            rootView.findViewById(R.id.saved_card_full_layout).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.save_card_info_text)).setText(R.string.SaveCardInfoNoSaveCard);
        } else {
            savedCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnSavedCard();
                }
            });
        }

        // Only the two display infos are kept in saved state; savedCard is found again from the
        // arguments by methodsHaveSavedCard above.
        if (savedInstanceState != null) {
            savedCardInfo = savedInstanceState.getParcelable("savedCardInfo");
            chosenCardInfo = savedInstanceState.getParcelable("chosenCardInfo");
        }

        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();

        // Runs on the first resume only, filling the fields from the passed choice. It must come
        // first so chosenCardInfo is set before the card is displayed, filters are built and the
        // form is validated.
        if (paymentChoice != null) {
            restorePaymentChoice();
            paymentChoice = null;
        }

        // displayChosenCard does nothing for a null card, so before any choice the default card
        // type view stays.
        displaySavedCard();
        displayChosenCard(chosenCardInfo);
        setCreditCardInputFilter();
        validateCreditCard();
        validateInputForm();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable("savedCardInfo", savedCardInfo);
        savedInstanceState.putParcelable("chosenCardInfo", chosenCardInfo);
    }

    /**
     * Dismisses any dialog of this class already under the tag before showing this one; with a
     * null manager nothing is shown.
     */
    public void hideAndShow(Activity activity, FragmentManager fm, String tag) {
        if (fm != null) {
            Fragment frag = fm.findFragmentByTag(tag);

            if (frag != null && frag instanceof PromotePaymentChoiceDialog) {
                ((PromotePaymentChoiceDialog)frag).dismiss();
            }

            this.show(activity, fm, tag);
        }
    }

    private void restorePaymentChoice() {
        // The type string separates saved cards; any other type is cast, so it must be a
        // CreditCardPaymentMethod.
        if (!paymentChoice.getType().equals("saved credit card")) {
            CreditCardPaymentMethod method = (CreditCardPaymentMethod)paymentChoice;

            // The card type is found by matching the method name to apiString; with no match
            // chosenCardInfo stays null and the form stays disabled.
            for (CreditCardDisplayInfo info : AppConfig.getInstance().getAvailableCreditCards()) {
                if (info.apiString.equals(paymentChoice.getName())) {
                    chosenCardInfo = info;
                    break;
                }
            }

            cardHoldersName.setText(method.getNameOnCard());
            // chosenCardInfo must be set above first, since the display format comes from its
            // class.
            cardNumber.setText(getCardNumberDisplayString(method.getCardNumber()));
            expirationDate.setText(getExpirationDateDisplayString(method.getExpirationDate()));
            securityCode.setText(method.getVerificationCode());
            saveCard.setChecked(method.getSaveCard());
        } else {
            // A saved-card choice only records the card and its display info; the form fields stay
            // empty.
            savedCard = paymentChoice;
            setSavedCardInfo(savedCard);
        }
    }

    private void returnNewCard() {
        // Null when no card type is chosen or no passed method carries its name; then nothing
        // happens and the dialog stays open.
        PaymentMethodBase inputMethod = getUserPaymentMethod();

        if (inputMethod != null) {
            String nameOnCard = cardHoldersName.getText().toString();
            String number = getCardNumberDisplayString(cardNumber.getText().toString());
            String expiration = getExpirationDateDisplayString(expirationDate.getText().toString());
            String code = securityCode.getText().toString();

            try {
                // The card class is built through its no-argument constructor; any failure is
                // logged and the dialog stays open without a result.
                CreditCardPaymentMethod creditCard = (CreditCardPaymentMethod)chosenCardInfo.classType.newInstance();
                creditCard.setPaymentMethod(inputMethod);
                creditCard.setCardInfo(nameOnCard, number,
                                       expiration, code);
                creditCard.setSaveCard(saveCard.isChecked());

                paymentChoice = creditCard;

                returnResult();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to instantiate fragment.", e);
            }
        }
    }

    private void returnSavedCard() {
        paymentChoice = savedCard;
        returnResult();
    }

    /**
     * The listener is looked up by the tag from the arguments; the fragment under that tag must
     * implement the interface. If none is found the choice is dropped, but the dialog is still
     * dismissed.
     */
    private void returnResult() {
        String listener = getArguments().getString("listener");

        PromotePaymentChoiceDialogListener listenerFragment = null;

        if (listener != null) {
            listenerFragment = (PromotePaymentChoiceDialogListener)getFragmentManager().findFragmentByTag(listener);
        }

        if (listenerFragment != null) {
            listenerFragment.onPaymentChoice(paymentChoice);
        }

       dismiss();
    }

    /**
     * Wraps the first saved-card method in a SavedCreditCardPaymentMethod and sets its display
     * info; false for a null or empty list or when saved cards are disallowed.
     */
    private boolean methodsHaveSavedCard() {
        boolean hasSavedCard = false;

        if (paymentMethods != null && paymentMethods.size() != 0) {
            if (AppConfig.getInstance().ALLOW_SAVED_CREDIT_CARD) {
                for (PaymentMethodBase method : paymentMethods) {
                    if (method.getType().equals("saved credit card")) {
                        savedCard = new SavedCreditCardPaymentMethod(method);
                        setSavedCardInfo(savedCard);
                        hasSavedCard = true;
                        break;
                    }
                }
            }
        }

        return hasSavedCard;
    }

    private void setSavedCardInfo(PaymentMethodBase card) {
        // The card type is the first word of the name, e.g. "Visa ending 1234" gives "Visa"; it
        // must equal an apiString, or, when the payflow flag is on, appear in one ignoring case.
        // No match leaves savedCardInfo null, so displaySavedCard shows nothing.
        String cardType = card.getName().split(" ")[0];
        savedCardInfo = null;
        for (CreditCardDisplayInfo info : AppConfig.getInstance().getAvailableCreditCards()) {
            if (cardType.equals(info.apiString) ||
                    (AppConfig.getInstance().SUPPORTS_PAYFLOW_PAYPAL_PAYMENT && (info.apiString.toLowerCase().contains(cardType.toLowerCase())))) {
                savedCardInfo = info;
                break;
            }
        }
    }

    private void displaySavedCard() {
        if (savedCard != null && savedCardInfo != null) {
            TextView cardText = (TextView)rootView.findViewById(R.id.saved_card_info);
            ImageView cardImage = (ImageView)rootView.findViewById(R.id.saved_card_type_image);

            cardText.setText(savedCard.getName());
            cardImage.setImageResource(savedCardInfo.cardDrawableResource);
        }
    }

    /**
     * Returns the first method whose name equals the chosen apiString.
     */
    private PaymentMethodBase getUserPaymentMethod() {
        if (chosenCardInfo != null) {
            for (PaymentMethodBase base : paymentMethods) {
                if (base.getName().equals(chosenCardInfo.apiString)) {
                    return base;
                }
            }
        }

        return null;
    }

    private void showCardTypeDialog() {

        // This dialog's own tag goes to the card choice dialog, which is shown under a fixed tag.
        CreditCardChoiceDialogFragment dialog = CreditCardChoiceDialogFragment.newInstance(getTag());
        dialog.hideAndShow(getActivity(), getFragmentManager(), "cardChoiceDialog");
    }

    /**
     * Every form field is locked until a card type is chosen.
     */
    private void validateCreditCard()  {
        boolean enabled = (chosenCardInfo != null);

        cardHoldersName.setEnabled(enabled);
        cardNumber.setEnabled(enabled);
        expirationDate.setEnabled(enabled);
        securityCode.setEnabled(enabled);
        saveCard.setEnabled(enabled);
    }

    /**
     * Checks short-circuit in order; Done is enabled only when all pass.
     */
    private void validateInputForm() {
        if (validCreditCard() && validCardHolderName()
                && validCreditCardNumber() && validExpirationDate()
                && validSecurityCode()) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(false);
        }
    }

    private boolean validCreditCard() {
        return chosenCardInfo != null;
    }

    private boolean validCardHolderName() {
        String name = cardHoldersName.getText().toString();

        return name.length() > 0;
    }

    private boolean validCreditCardNumber() {
        // Spaces and dashes are stripped first, so "4111 1111-1111 1111" is checked as sixteen
        // digits. The static isCardValid is invoked with a null receiver; any failure, including a
        // null chosenCardInfo, counts as invalid.
        String number = cardNumber.getText().toString().replaceAll(" ", "").replaceAll("-", "");
        boolean valid = false;

        try {
            Method method = chosenCardInfo.classType.getMethod("isCardValid", String.class);
            valid = (Boolean)method.invoke(null, number);
        } catch (Exception e) {
            // Do nothing.
        }

        return valid;
    }

    private String getCardNumberDisplayString(String number) {
        // On any reflective failure the stripped digits are returned without formatting.
        String cardNumber = number.replaceAll(" ", "").replaceAll("-", "");

        try {
            Method method = chosenCardInfo.classType.getMethod("getCardNumberDisplayString", String.class);
            cardNumber = (String)method.invoke(null, cardNumber);
        } catch (Exception e) {
            // Do nothing.
        }

        return cardNumber;
    }

    /**
     * Input must hold at least two characters after removing separators; a five character result
     * is taken as a one digit month, e.g. "1/2025" gives "01/2025".
     */
    private String getExpirationDateDisplayString(String date) {
        String number = date.replaceAll("-", "").replaceAll("/", "");

        if (number.length() == 5) {
            number = "0" + number;
        }

        return number.substring(0, 2) + "/" + number.substring(2);
    }

    private boolean validExpirationDate() {
        boolean valid = false;
        String date = expirationDate.getText().toString();
        // Accepts "MM/YYYY", "MM-YYYY" or six bare digits, which are split as "122025" into "12"
        // and "2025"; the year must be exactly four digits and the month one or two.
        String[] parts = date.split("/|-");

        if (parts.length == 1) {
            if (date.length() == 6) {
                parts = (date.substring(0, 2) + "/" + date.substring(2)).split("/|-");
            } else {
                return valid;
            }
        } else if (parts.length != 2) {
            return valid;
        }

        if (parts[0].length() != 0 && parts[1].length() != 0 &&
                parts[0].length() <= 2 && parts[1].length() == 4) {
            Integer month = Integer.parseInt(parts[0]);
            Integer year = Integer.parseInt(parts[1]);

            if (month >= 0 && month <= 12) {
                // Calendar.MONTH is zero based, hence the +1. A card stays valid through its
                // expiry month, e.g. the current month of the current year passes and the month
                // before fails.
                Calendar cal = Calendar.getInstance();
                int currentMonth = cal.get(Calendar.MONTH) + 1;
                int currentYear = cal.get(Calendar.YEAR);

                if ((year == currentYear && month >= currentMonth) ||
                        year > currentYear) {
                    valid = true;
                }
            }
        }

        return valid;
    }

    private boolean validSecurityCode() {
        boolean valid = false;

        if (chosenCardInfo != null) {
            String code = securityCode.getText().toString();
            // If the length lookup fails it stays 0, so only an empty code matches.
            int securityCodeLength = 0;
            Class<?> cardClass = chosenCardInfo.classType;

            try {
                // getDeclaredMethod finds only methods declared on the card class itself, not
                // inherited ones.
                Method method = cardClass.getDeclaredMethod("getSecurityCodeLength");
                securityCodeLength = (Integer) method.invoke(null);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to get security code length.", e);
            }

            valid = code.length() == securityCodeLength;
        }

        return valid;
    }

    private TextWatcher formInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing.
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing.
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Detach from the card number field while the form is validated.
            cardNumber.removeTextChangedListener(this);
            validateInputForm();
            // Reattached right away so later card number edits still trigger validation.
            cardNumber.addTextChangedListener(this);
        }
    };

    /**
     * A null card leaves the current display unchanged.
     */
    private void displayChosenCard(CreditCardDisplayInfo card) {
        if (card != null) {
            ((TextView) cardTypeLayout.findViewById(R.id.card_type_name)).setText(card.displayStringResource);
            ((ImageView) cardTypeLayout.findViewById(R.id.card_type_image)).setImageResource(card.cardDrawableResource);
        }
    }

    private void setCreditCardInputFilter() {
        String inputPattern = "";
        int maxCardLength = 0;
        int securityCodeLength = 0;

        // With no card type, the empty pattern matches only empty text and the length limit is 0,
        // so nothing can be typed into the card number; failed lookups below keep the same empty
        // values with the same effect.
        if (chosenCardInfo == null) {
            cardNumber.setFilters(new InputFilter[] {new CreditCardNumberFilter(inputPattern),
                    new InputFilter.LengthFilter(maxCardLength)});
            securityCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(DEFAULT_SECURITY_CODE_MAX_LENGTH)});
        } else {
            Class<?> cardClass = chosenCardInfo.classType;

            try {
                Method method = cardClass.getDeclaredMethod("getCardNumberPattern");
                inputPattern = (String) method.invoke(null);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to setup credit card pattern.", e);
            }

            try {
                Method method = cardClass.getDeclaredMethod("getMaxCardNumberLength");
                maxCardLength = (Integer) method.invoke(null);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to setup credit card number length.", e);
            }

            cardNumber.setFilters(new InputFilter[]{new CreditCardNumberFilter(inputPattern),
                    new InputFilter.LengthFilter(maxCardLength)});

            try {
                Method method = cardClass.getDeclaredMethod("getSecurityCodeLength");
                securityCodeLength = (Integer) method.invoke(null);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Unable to setup security code length.", e);
            }

            securityCode.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(securityCodeLength)
            });

            // Filters apply only to later edits, so existing text is cut by hand when the new
            // card's code is shorter, e.g. "1234" becomes "123" for a three digit code.
            String currentCode = securityCode.getText().toString();

            if (currentCode != null && currentCode.length() > securityCodeLength) {
                securityCode.setText(currentCode.substring(0, securityCodeLength));
            }

            // The hint follows the length; any length other than 3 or 4 gets no new hint and is
            // logged.
            if (securityCodeLength == 3) {
                securityCode.setHint(R.string.SecurityCodeHintThreeDigits);
            } else if (securityCodeLength == 4) {
                securityCode.setHint(R.string.SecurityCodeHintFourDigits);
            } else {
                Log.e(TAG, "Invalid security code length?");
            }
        }
    }

    @Override
    public void onCardChosen(CreditCardDisplayInfo card) {
        displayChosenCard(card);
        // The filters and both validations below read chosenCardInfo, so it must be assigned
        // before they run.
        chosenCardInfo = card;
        setCreditCardInputFilter();
        validateCreditCard();
        validateInputForm();
    }

    /**
     * Builds the text as it would be after the edit and rejects the whole edit by returning ""
     * unless it fully matches the card's pattern; returning null keeps the edit as typed.
     */
    private class CreditCardNumberFilter implements InputFilter {
        private Pattern pattern;

        public CreditCardNumberFilter(String inputPattern) {
            pattern = Pattern.compile(inputPattern);
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String destText = dest.toString();
            // The pattern sees the full text including display spaces, so it must allow the
            // formatted form.
            String resultText = destText.substring(0, dstart) + source.subSequence(start, end) + destText.substring(dend);

            Matcher matcher = pattern.matcher(resultText);

            if (!matcher.matches()) {
                return "";
            }

            return null;
        }
    }

    private class ExpirationDateFilter implements InputFilter {
        /**
         * Accepts one or two digits with an optional separator and up to four digits, or up to six
         * bare digits, so partial input like "1" or "12/" can still be typed; "12/20255" is
         * rejected.
         */
        private Pattern pattern = Pattern.compile("[0-9]{1,2}+(([-/][0-9]{0,4})?)|[0-9]{0,6}");

        public ExpirationDateFilter() {}

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            String destText = dest.toString();
            String resultText = destText.substring(0, dstart) + source.subSequence(start, end) + destText.substring(dend);

            Matcher matcher = pattern.matcher(resultText);

            if (!matcher.matches()) {
                return "";
            }

            return null;
        }
    }
}
