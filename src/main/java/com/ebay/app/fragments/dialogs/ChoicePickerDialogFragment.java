package com.ebay.app.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.util.Utils;

/**
 * This is a generic implementation to show a dropdown list of choices for users to select.
 *
 */
public class ChoicePickerDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * A single-choice list. The value reported to the listener is the clicked position, not the
     * string from values.
     */
    private View rootView;
    private OptionsAdapter adapter;

    private String dialogName;
    private String title;
    private String[] items;
    private String[] values;
    private int selectedIndex;
    private Bundle callbackObject;

    /**
     * values must be at least as long as options, because the adapter indexes both arrays with the
     * same position. listenerTag names the fragment that receives the choice.
     */
    public static ChoicePickerDialogFragment newInstance(String dialogName, String title,
            String[] options, String[] values, int initialSelection, Bundle callbackObject, String listenerTag) {
        Bundle b = new Bundle();
        b.putString("dialogName", dialogName);
        b.putString("title", title);
        b.putStringArray("items", options);
        b.putStringArray("values", values);
        b.putInt("selectedIndex", initialSelection);
        b.putBundle("callbackObject", callbackObject);
        b.putString("listener", listenerTag);

        ChoicePickerDialogFragment cpdf = new ChoicePickerDialogFragment();
        cpdf.setArguments(b);
        return cpdf;
    }

    /**
     * The constructor sets no-title with the default theme. onCreate() then replaces the theme
     * with ClassifiedsDialogStyle.
     */
    public ChoicePickerDialogFragment() {
        // base constructor style must be no title
        setStyle(STYLE_NO_TITLE,0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the classifieds dialog style is set after creation
        setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.attribute_select_options_list, container, false);

        // get the parameters to this dialog and use them properly
        Bundle b = getArguments();
        // Without arguments, the fields keep their defaults: null strings and arrays, and index 0.
        if (b != null) {
            dialogName = b.getString("dialogName");
            title = b.getString("title");
            items = b.getStringArray("items");
            values = b.getStringArray("values");
            selectedIndex = b.getInt("selectedIndex");
            callbackObject = b.getBundle("callbackObject");
        }

        // populate the title bar if we have one
        if (title != null) {
            // A null title hides the whole titleBar instead of showing empty text.
            TextView textView = (TextView)rootView.findViewById(R.id.titleBarText);
            textView.setText(title);
        }
        else
            rootView.findViewById(R.id.titleBar).setVisibility(View.GONE);

        // now set up the list of items
        if (items != null) {
            // With null items no adapter is set, so the list stays empty and onItemClick never
            // fires.
            ListView lv = (ListView)rootView.findViewById(R.id.attrList);
            lv.setOnItemClickListener(this);

            // set up the adapter for the items
            adapter = new OptionsAdapter(getActivity(), items, values);
            // A negative or out-of-range index leaves no radio button checked.
            adapter.setSelectedPosition(selectedIndex);
            lv.setAdapter(adapter);
        }

        return rootView;
    }

    /**
     * Simple listener which is to be implemented by clients wanting to be notified of
     * changes to the value of a list style attribute.
     *
     */
    public interface ChoicePickerListener {
        /**
         * Called when the user has selected an index item from the list.
         *
         * @param dialogName The name of the dialog that triggered this event.
         * @param index The index item that was selected.
         * @param callbackObject The callback object provided by the client.
         */
        void onChoiceSelect(String dialogName, int index, Bundle callbackObject);
    }

    private void returnResult(int positionIndex) {
        if (getFragmentManager() != null) {
            // This cast throws ClassCastException if the tagged fragment does not implement
            // ChoicePickerListener. When detached, getFragmentManager() is null: no callback is
            // made, but dismiss still runs.
            ChoicePickerListener l =
                    (ChoicePickerListener)getFragmentManager().findFragmentByTag(getArguments().getString("listener"));
            if (l != null)
                l.onChoiceSelect(dialogName, positionIndex, callbackObject);
        }
        // This goes through BaseDialogFragment.dismiss(), which leaves the dialog open unless the
        // activity is resumed.
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

        // Checks the tapped row first, so the new selection is drawn before the result is posted.
        adapter.setSelectedPosition(position);

        // the Runnable is here to allow some time for the ListView to redraw before we handle the return
        view.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the view's message queue after the current event, once the list has
                // had a chance to redraw.
                returnResult(position);
            }
        });
    }

    /**
     *
     * This is the adapter to show the items in this list.
     *
     */
    class OptionsAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String[] list;
        private String[] values;
        private int selectedPosition = -1;

        OptionsAdapter(Context context, String[] l, String[] v) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            list = l;
            values = v;
        }

        public void setSelectedPosition(int index) {
            selectedPosition = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // list drives the count. values is read at the same positions, so it must be at least
            // this long.
            return list.length;
        }

        @Override
        public Object getItem(int position) {
            return list[position];
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every row is inflated again on each call.
            RelativeLayout layout = (RelativeLayout)inflater.inflate(
                    R.layout.attribute_select_options_list_item, parent, false);
            RadioButton rb = (RadioButton)layout.findViewById(R.id.booleanCheckBox);
            Utils.setInternalNameTextView(rb, list[position], values[position]);
            rb.setChecked(position == selectedPosition);

            return layout;
        }
    }
}
