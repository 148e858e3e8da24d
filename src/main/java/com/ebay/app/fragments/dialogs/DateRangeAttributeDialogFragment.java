/*
 * Shows a dialog with start and end date buttons and reports the chosen range, keyed by an
 * attribute position, to a fragment found by tag. Each date button opens a
 * DateTimeAttributeDialogFragment picker. The picker's onDateAttributeSelected callback writes the
 * new date into the start or end fields, relabels the button and enables OK only while
 * validateInput passes. Months are kept 1-based in the fields and arguments and are made 0-based
 * only when handed to the picker or to Calendar. Tapping OK validates again, then either dismisses
 * and calls onDateRangeSelected or stays open and calls onDateRangeError.
 */
package com.ebay.app.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.util.Utils;

import java.util.Calendar;

public class DateRangeAttributeDialogFragment extends BaseDialogFragment implements View.OnClickListener, DateTimeAttributeDialogFragment.DateTimeAttributeListener {
    private Button startButton, endButton, okButton, cancelButton;
    private View rootView;
    /**
     * Ids passed to the picker as its attribute position; the picker hands them back as dialogID,
     * so onDateAttributeSelected knows which end of the range to update.
     */
    private static final int START = 0;
    private static final int END = 1;
    private String title;
    /**
     * Current range with months 1 to 12, seeded from the arguments and kept across recreation
     * through onSaveInstanceState.
     */
    private int startYear, startMonth, startDay;
    private int endYear, endMonth, endDay;
    /**
     * Tag of the fragment that receives results; when null, neither a selection nor an error
     * reaches anyone.
     */
    private String listenerTag;

    /**
     * Bundle keys shared by the arguments and the saved state, so in onCreate a saved START_* or
     * END_* entry overrides the argument with the same key.
     */
    private static final String TITLE = "title";
    private static final String START_YEAR = "start_year";
    private static final String START_MONTH = "start_month";
    private static final String START_DAY = "start_day";
    private static final String END_YEAR = "end_year";
    private static final String END_MONTH = "end_month";
    private static final String END_DAY = "end_day";
    private static final String ATTRIBUTE_POSITION = "attributePosition";
    private static final String LISTENER = "Listener";

    public interface DateRangeAttributeListener {
        public void onDateRangeSelected(int attributePos, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);
        public void onDateRangeError(int attributePos, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);
    }

    /**
     * Months are expected 1-based, the same form the picker reports back. attributePosition is not
     * used by the dialog itself; it is only echoed to the listener.
     */
    public static DateRangeAttributeDialogFragment newInstance(String attributeTitle, int attributePosition,
                                                               int initDateYearStart, int initDateMonthStart, int initDateDayStart,
                                                               int initDateYearEnd, int initDateMonthEnd, int initDateDayEnd,
                                                               String listenerTag) {
        DateRangeAttributeDialogFragment frag = new DateRangeAttributeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ATTRIBUTE_POSITION, attributePosition);
        bundle.putString(TITLE, attributeTitle);
        bundle.putInt(START_YEAR, initDateYearStart);
        bundle.putInt(START_MONTH, initDateMonthStart);
        bundle.putInt(START_DAY, initDateDayStart);
        bundle.putInt(END_YEAR, initDateYearEnd);
        bundle.putInt(END_MONTH, initDateMonthEnd);
        bundle.putInt(END_DAY, initDateDayEnd);
        bundle.putString(LISTENER, listenerTag);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);

        // Arguments come from newInstance and must be present, since every field is read from
        // them.
        Bundle bundle = getArguments();
        title = bundle.getString(TITLE);
        startYear = bundle.getInt(START_YEAR);
        startMonth = bundle.getInt(START_MONTH);
        startDay = bundle.getInt(START_DAY);
        endYear = bundle.getInt(END_YEAR);
        endMonth = bundle.getInt(END_MONTH);
        endDay = bundle.getInt(END_DAY);
        listenerTag = bundle.getString(LISTENER);
        // After recreation, dates the user had picked replace the initial ones, and each missing
        // saved key falls back to the argument value.
        if (savedInstanceState != null) {
            startYear = savedInstanceState.getInt(START_YEAR, startYear);
            startMonth = savedInstanceState.getInt(START_MONTH, startMonth);
            startDay = savedInstanceState.getInt(START_DAY, startDay);
            endYear = savedInstanceState.getInt(END_YEAR, endYear);
            endMonth = savedInstanceState.getInt(END_MONTH, endMonth);
            endDay = savedInstanceState.getInt(END_DAY, endDay);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(START_YEAR, startYear);
        outState.putInt(START_MONTH, startMonth);
        outState.putInt(START_DAY, startDay);
        outState.putInt(END_YEAR, endYear);
        outState.putInt(END_MONTH, endMonth);
        outState.putInt(END_DAY, endDay);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.date_range_dialog, container, false);
        TextView titleTV = (TextView)rootView.findViewById(R.id.title);
        titleTV.setText(title);

        startButton = (Button)rootView.findViewById(R.id.start_date_button);
        startButton.setOnClickListener(this);
        endButton = (Button)rootView.findViewById(R.id.end_date_button);
        endButton.setOnClickListener(this);
        okButton = (Button)rootView.findViewById(R.id.done);
        okButton.setOnClickListener(this);
        cancelButton = (Button)rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        // Labels are built from the 1-based fields directly.
        String startDateStr = Utils.createLocaleDateString(startYear, startMonth, startDay);
        String endDateStr = Utils.createLocaleDateString(endYear, endMonth, endDay);
        startButton.setText(startDateStr);
        startButton.setOnClickListener(this);
        endButton.setText(endDateStr);
        endButton.setOnClickListener(this);

        // OK starts disabled when the initial range already fails validation, for example a start
        // date in the past.
        okButton.setEnabled(validateInput());
        
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done) {
            returnResult();
        } else if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.start_date_button) {
            // startDateTime - 1 because the date picker assumes 0 based months
            startDateDialog(START, startYear, startMonth - 1, startDay);
        } else if (v.getId() == R.id.end_date_button) {
            // endDate - 1 because the date picker assumes 0 based months
            startDateDialog(END, endYear, endMonth - 1, endDay);
        }
    }

    /**
     * Uses this dialog's class name as the listener tag. The picker looks that name up with
     * findFragmentByTag, so its result only comes back here if this fragment was added under that
     * tag in the same fragment manager.
     */
    private void startDateDialog(int id, int year, int monthOfYear, int dayOfMonth) {
        DateTimeAttributeDialogFragment dialog = DateTimeAttributeDialogFragment.newInstance(id, year, monthOfYear, dayOfMonth, getClass().getName());
        dialog.show(getActivity(), getFragmentManager(), dialog.getClass().getName());
    }

    private void returnResult() {
        Bundle bundle = getArguments();
        int attributePosition = bundle.getInt(ATTRIBUTE_POSITION);
        DateRangeAttributeListener listener = null;

        // Validated again at tap time rather than relying on the button state; on failure the
        // dialog stays open and the listener gets onDateRangeError instead.
        if (!validateInput()) {
            returnError();
            return;
        }

        dismiss();

        if (listenerTag != null) {
            // The fragment under listenerTag must implement DateRangeAttributeListener, or this
            // cast throws ClassCastException.
            listener = (DateRangeAttributeListener) getFragmentManager().findFragmentByTag(listenerTag);
        }
        if (listener != null) {
            listener.onDateRangeSelected(attributePosition, startYear, startMonth, startDay, endYear, endMonth, endDay);
        }
    }

    /**
     * Each Calendar keeps the current time of day and only has year, month (made 0-based) and day
     * replaced. Because startDate and endDate are read after today, a date equal to today passes.
     * With today 10 March: 10 to 12 March is valid, a start of 9 March fails, and 12 to 11 March
     * fails. Start and end may be the same day.
     */
    private boolean validateInput() {
        Calendar today = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        startDate.set(Calendar.YEAR, startYear);
        startDate.set(Calendar.MONTH, startMonth - 1);
        startDate.set(Calendar.DAY_OF_MONTH, startDay);
        endDate.set(Calendar.YEAR, endYear);
        endDate.set(Calendar.MONTH, endMonth - 1);
        endDate.set(Calendar.DAY_OF_MONTH, endDay);
        if (startDate.compareTo(today) < 0) {
            return false;
        }
        if (endDate.compareTo(today) < 0) {
            return false;
        }
        if (endDate.compareTo(startDate) < 0) {
            return false;
        }
        return true;
    }

    private void returnError() {
        Bundle bundle = getArguments();
        int attributePosition = bundle.getInt(ATTRIBUTE_POSITION);
        DateRangeAttributeListener listener = null;

        // Same lookup and cast rule as in returnResult; the dates sent are the current, failing
        // ones.
        if (listenerTag != null) {
            listener = (DateRangeAttributeListener) getFragmentManager().findFragmentByTag(listenerTag);
        }
        if (listener != null) {
            listener.onDateRangeError(attributePosition, startYear, startMonth, startDay, endYear, endMonth, endDay);
        }
    }

    @Override
    public void onDateAttributeSelected(int dialogID, int year, int monthOfYear, int dayOfMonth) {
        Button dateButton = null;
        if (dialogID == START) {
            startYear = year;
            startMonth = monthOfYear;
            startDay = dayOfMonth;
            dateButton = startButton;
        } else if (dialogID == END) {
            endYear = year;
            endMonth = monthOfYear;
            endDay = dayOfMonth;
            dateButton = endButton;
        }
        String dispStr = Utils.createLocaleDateString(year, monthOfYear, dayOfMonth);
        if (dateButton != null) {
            dateButton.setText(dispStr);
        }

        // Re-checked after every pick, so moving the start past the end disables OK until the end
        // is moved too.
        okButton.setEnabled(validateInput());
    }

    @Override
    public void onTimeAttributeSelected(int dialogID, int hourOfDay, int minuteOfHour) {};
}
