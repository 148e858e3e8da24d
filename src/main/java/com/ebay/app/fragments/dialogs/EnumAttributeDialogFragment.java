/*
 * Shows a single-choice radio list for one attribute, taken from UIManager's shared object list at
 * the index passed in the arguments. onCreateView builds the list and can put a header row first,
 * labelled "All" in search and "None" otherwise, which stands for no selection. It also marks the
 * option matching the attribute's stored value. A tap updates the radio buttons, then posts
 * returnResult. That method finds the listener fragment by the tag stored in the arguments, turns
 * the list position back into an option index and dismisses the dialog.
 */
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
import com.ebay.app.data.workers.UIManager;
import com.ebay.app.model.AttributeData;
import com.ebay.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EnumAttributeDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	public interface EnumAttributeListener {
		public void onEnumAttributeSelect(int index, int position);
	}
	
	private View rootView;
	private RadioButton headerButton;
	private int attributeIndex;
	private boolean isSearchAd;
	/**
	 * Stays true except when the dialog is not opened from search and the attribute is required;
	 * it decides both whether the header row exists and whether positions are shifted by one.
	 */
	private boolean createHeader = true;
	/**
	 * Remains -1 when no option matches the attribute's stored value, which leaves the header
	 * checked and no adapter row checked.
	 */
	private int selectedIndex = -1;
	private OptionsAdapter adapter;
	
	/**
	 * The listener argument is the fragment tag that returnResult later looks up, so the caller
	 * must register that fragment under the same tag.
	 */
	public static EnumAttributeDialogFragment newInstance(int index, boolean searchAd, String boolStr, String listener) {
		EnumAttributeDialogFragment eadf = new EnumAttributeDialogFragment();
		Bundle b = new Bundle();
		b.putInt("POSITION", index);
		b.putBoolean("From Ad List", searchAd);
		b.putString("boolStr", boolStr);
        b.putString("Listener", listener); // So that the EnumAttributeListener can be retrieved on return
        eadf.setArguments(b);
        return eadf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.attribute_select_options_list, container, false);
		attributeIndex = 0;
		Bundle b = getArguments();
		if(b != null) {
			attributeIndex = b.getInt("POSITION");
			isSearchAd = b.getBoolean("From Ad List");
		}
		
		//Retrieving the attributes list	
		List <AttributeData> objectList = UIManager.getObjectList();
		
		if (objectList != null) {
			adapter = null;	
			AttributeData attrData = objectList.get(attributeIndex);

			ListView listView = (ListView) rootView.findViewById(R.id.attrList);

			setContentsOnTitleBar(attrData.getDisplayString());

			ArrayList <String> optionsList = attrData.getOptionsList();
			ArrayList <String> optionsDisplayList = attrData.getOptionsListDisplayString();
			if (optionsList != null) {
				int size = optionsList.size();
				for(int i=0; i<size; ++i) {
					// Matches on the internal option value rather than the display string; if
					// values repeat, the last match wins.
					if(optionsList.get(i).equals(attrData.getSelectedOption())) {
						selectedIndex = i;
					}
				}
				// Display strings and internal values are paired by position, so the two lists
				// must line up index for index.
				adapter = new OptionsAdapter(getActivity(), optionsDisplayList, optionsList);
			} else {
				adapter = new OptionsAdapter(getActivity(), new ArrayList<String>(), new ArrayList<String>());
			}
			listView.setOnItemClickListener(this);

			//no header option for required attributes outside of search
			if (!isSearchAd) {
				if(objectList.get(attributeIndex).isRequired()){
					createHeader = false;
				}
			}

			if (createHeader) {
				RelativeLayout layout1=(RelativeLayout)inflater.inflate(R.layout.attribute_select_options_list_item, null);
				headerButton = (RadioButton) layout1.findViewById(R.id.booleanCheckBox);
				if (isSearchAd) {
					headerButton.setText(getResources().getString(R.string.All));
				} else {
					headerButton.setText(getResources().getString(R.string.None));
				}
				
				if(selectedIndex == -1) {
					headerButton.setChecked(true);
				}

				listView.addHeaderView(layout1);
			}
			
			// Adapter positions never include the header, so the option index is used as is.
			adapter.setSelectedPosition(selectedIndex);
			listView.setAdapter(adapter);
		}
		
		return rootView;
	}
	
	/**
	 * Allows the result of an attribute selection to be extracted by the parent fragment / activity 
	 * @param attributeIndex The index of the attribute the user has selected a value for
	 * @param selectedIndex The index of the value the user selected for the specified attribute
	 */
	private void returnResult(int attributeIndex, int selectedIndex) {
        String listener_key = this.getArguments().getString("Listener");
        if (listener_key != null) {
            // If the tag finds no fragment, nothing is reported, but the dialog is still dismissed
            // below.
            EnumAttributeListener listener = (EnumAttributeListener) getFragmentManager().findFragmentByTag(listener_key);
    		if(createHeader) {
    			// With a header, tapping list position 3 reports option 2, and tapping the header
    			// reports -1.
    			selectedIndex -= 1; // Since we have a header, need to subtract from the index to get the correct value
    		}
            if(listener != null) {
                listener.onEnumAttributeSelect(attributeIndex, selectedIndex);
            }
        }
        dismiss();
	}
	

	@Override
    public void onResume() {
        super.onResume();
        
        googleAnalyticsPageView("Other");
	}

	/**
	 * A null display string hides the whole title bar instead of showing an empty title.
	 */
	private void setContentsOnTitleBar(String str){
		if(str != null){
			((TextView) rootView.findViewById(R.id.titleBarText)).setText(str);
		}else{
			rootView.findViewById(R.id.titleBar).setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {		
		//adjusting the position value to take care of the header
		int selected = position;
		if (createHeader) {
			// Position 0 is the header, so selected becomes -1; no adapter row matches it, and the
			// header button is checked on the next line.
			selected--;
		}
		
		adapter.setSelectedPosition(selected);

		if(createHeader) {
			headerButton.setChecked(selected == -1);
		}
		// Delay returning the result so that when the view scrolls back to top after dialog close
		// the new result will be set, rather than the old one being reloaded 

		view.post(new Runnable() {
		    @Override
		    public void run() {
		    		// Passes the raw list position, because returnResult does its own header
		    		// adjustment; subtracting here as well would shift the result twice.
		    		returnResult(attributeIndex, position);
		    }
		});
	}
	
	/**
	 * Draws each option as a radio button, checked only at selectedPosition. The row count comes
	 * from the display list, and each row also reads the same position in the internal-value list.
	 */
	class OptionsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<String> attributeNames;
		private ArrayList<String> names;
		private int selectedPosition = -1;
		
		OptionsAdapter (Context context, ArrayList<String> l, ArrayList<String> n){
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			attributeNames = l; 
			names = n;
		}
		
		public void setSelectedPosition(int index) {
			selectedPosition = index;
			// Redraws the rows so that the previously checked row is cleared.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return attributeNames.size();
		}

		@Override
		public Object getItem(int position) {
			return attributeNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.attribute_select_options_list_item, parent, false);
			}
			
			RadioButton rb = (RadioButton) convertView.findViewById(R.id.booleanCheckBox);
			Utils.setInternalNameTextView(rb, attributeNames.get(position), names.get(position));
			// Both branches are needed because recycled rows may still carry the checked state of
			// another position.
			if(position == selectedPosition) {
				rb.setChecked(true);
			} else {
				rb.setChecked(false);
			}
			return convertView;
		}
	}
}
