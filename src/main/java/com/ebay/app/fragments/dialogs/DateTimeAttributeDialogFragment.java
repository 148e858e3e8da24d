/*
 * Wraps a platform date or time picker in a dialog fragment and forwards the user's choice to
 * another fragment found by tag. Each factory stores the picker type and its initial values in the
 * arguments. onCreateDialog reads them to build a DatePickerDialog or TimePickerDialog, with this
 * class as the set listener. onDateSet and onTimeSet dismiss the dialog, look up the listener
 * fragment and pass back the caller's attribute position with the chosen values; dates leave with
 * 1-based months.
 */
package com.ebay.app.fragments.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ebay.app.R;

public class DateTimeAttributeDialogFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private static final String DIALOG_ID = "dialogId";
    private static final String ATTRIBUTE_POSITION = "attributePosition";
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String LISTENER = "Listener";

    /**
     * Values stored under DIALOG_ID to choose the dialog type; onCreateDialog returns null for any
     * other value.
     */
    private static final int DATE_PICKER = 1;
    private static final int TIME_PICKER = 2;

    public interface DateTimeAttributeListener {
        public void onDateAttributeSelected(int attributePos, int year, int month, int day);
        public void onTimeAttributeSelected(int attributePos, int hour, int minute);
    }

    /**
     * month is 0-based, as DatePickerDialog expects; the date range dialog subtracts 1 from its
     * 1-based month before calling this.
     */
    public static DateTimeAttributeDialogFragment newInstance(int attributePosition, int year, int month, int day, String listenerTag) {
        DateTimeAttributeDialogFragment frag = new DateTimeAttributeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, DATE_PICKER);
        bundle.putInt(ATTRIBUTE_POSITION, attributePosition);
        bundle.putInt(YEAR, year);
        bundle.putInt(MONTH, month);
        bundle.putInt(DAY, day);
        bundle.putString(LISTENER, listenerTag);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * hour is 0 to 23, as TimePickerDialog takes it, even though the picker is shown in 12-hour
     * form.
     */
    public static DateTimeAttributeDialogFragment newInstance(int attributePosition, int hour, int minute, String listenerTag) {
        DateTimeAttributeDialogFragment frag = new DateTimeAttributeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_ID, TIME_PICKER);
        bundle.putInt(ATTRIBUTE_POSITION, attributePosition);
        bundle.putInt(HOUR, hour);
        bundle.putInt(MINUTE, minute);
        bundle.putString(LISTENER, listenerTag);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
    }
    
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        Bundle bundle = getArguments();
        int id = bundle.getInt(DIALOG_ID);
        switch(id) {
            case DATE_PICKER:
                // Only the keys written by the matching factory are read; any missing key would
                // read as 0.
                dialog = new DatePickerDialog(getActivity(), this, bundle.getInt(YEAR), bundle.getInt(MONTH), bundle.getInt(DAY));
                break;
            case TIME_PICKER:
                // false turns off the 24-hour view.
                dialog = new TimePickerDialog(getActivity(), this, bundle.getInt(HOUR), bundle.getInt(MINUTE), false);
                break;
            default:
                break;
        }
        return dialog;
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String listenerTag = getArguments().getString(LISTENER);
        int attributePosition = getArguments().getInt(ATTRIBUTE_POSITION);
        DateTimeAttributeListener listener = null;

        // Dismissal comes before the callback. The listener must be a fragment in the same
        // fragment manager that implements DateTimeAttributeListener, or the cast throws
        // ClassCastException.
        dismiss();

        if (listenerTag != null) {
            listener = (DateTimeAttributeListener) getFragmentManager().findFragmentByTag(listenerTag);
        }
        if (listener != null) {
            listener.onTimeAttributeSelected(attributePosition, hourOfDay, minute);
        }
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String listenerTag = getArguments().getString(LISTENER);
        int attributePosition = getArguments().getInt(ATTRIBUTE_POSITION);
        DateTimeAttributeListener listener = null;

        // Same order and lookup rules as onTimeSet.
        dismiss();

        if (listenerTag != null) {
            listener = (DateTimeAttributeListener) getFragmentManager().findFragmentByTag(listenerTag);
        }
        if (listener != null) {
            // The picker reports 0-based months; adding 1 turns March from 2 into 3, the form the
            // listener expects.
            listener.onDateAttributeSelected(attributePosition, year, monthOfYear + 1, dayOfMonth);
        }
    }
}
