/*
 * Shows a dialog where the user enters a minimum and maximum whole number, either as a price range
 * (no title argument) or as a titled attribute range. newInstance packs the inputs into the
 * fragment arguments, and onCreateView reads them back and fills both fields. A shared text
 * watcher enables or disables Done as either field changes. Done parses both fields, puts them in
 * order, saves them to preferences in price range mode, hides the keyboard and hands the pair to
 * the listener fragment named in the arguments.
 */
package com.ebay.app.fragments.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ebay.app.R;

public class PriceRangeAttributeDialogFragment extends BaseDialogFragment {

	
	
	private View rootView;
	private Button doneButton;
	private EditText minText;	
	private EditText maxText;	
	/**
	 * Opaque index copied from the arguments and passed back unchanged with the result, so the
	 * caller can tell which row the range belongs to.
	 */
	private int position;
	/**
	 * Stays true unless a title argument is present, and decides both the dialog title and whether
	 * Done writes the values to shared preferences.
	 */
	private boolean priceRange = true;
	
	/**
	 * Pass a null title to get price range mode. The keys used here must match those read in
	 * onCreateView and returnResult.
	 */
	public static PriceRangeAttributeDialogFragment newInstance(String title, String minText, String maxText, int position, String listener){
		PriceRangeAttributeDialogFragment fragment = new PriceRangeAttributeDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("MIN", minText);
		bundle.putString("MAX", maxText);
		bundle.putInt("POSITION", position);
		//listener identifies the fragment that the selection will be returned to when the dialog is dismissed
		bundle.putString("Listener", listener);
		fragment.setArguments(bundle);
		
        return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
    }
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		rootView = inflater.inflate(R.layout.search_price_range_layout, container, false);
        doneButton = (Button) rootView.findViewById(R.id.done);
        minText = (EditText) rootView.findViewById(R.id.minEditText);
        // Stops the keyboard from switching to its full-screen extract editor, for example in
        // landscape, so the dialog stays visible while typing.
        minText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        minText.addTextChangedListener(editBoxChangeListener);
        maxText = (EditText) rootView.findViewById(R.id.maxEditText);
        maxText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        maxText.addTextChangedListener(editBoxChangeListener);
        
        TextView minTitleText = (TextView) rootView.findViewById(R.id.minTitleText);
        TextView maxTitleText = (TextView) rootView.findViewById(R.id.maxTitleText);
        
        Bundle args = getArguments();

        String bundleStr;
        // With no arguments both fields start empty, priceRange stays true, no title is set and
        // position stays 0.
        if (args != null) {
            maxText.setText(args.getString("MAX"));
            minText.setText(args.getString("MIN"));
            this.position = args.getInt("POSITION");
            String title = args.getString("title");
            if(title != null) {
            	priceRange = false;
            	this.getDialog().setTitle(title);
            	bundleStr = getString(R.string.min);
            	if (bundleStr != null)
            		minTitleText.setText(bundleStr);
            	
            	bundleStr = getString(R.string.max);
            	if (bundleStr != null)
            		maxTitleText.setText(bundleStr);
            } else {
            	this.getDialog().setTitle(R.string.PriceRange);
            }
        }
        
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable minEditable = minText.getText();
                // -1 marks an empty field. For example, min "abc" becomes 0, and an empty max
                // stays -1.
                int iMin = -1;
                if (minEditable != null && minEditable.length() > 0) {
                    iMin = 0;
                    try {
                        // Input that is not a valid int falls back to 0.
                        iMin = Integer.valueOf(minEditable.toString());
                    } catch (NumberFormatException e) {
                        
                    }
                }
                Editable maxEditable = maxText.getText();
                int iMax = -1;
                if (maxEditable != null && maxEditable.length() > 0) {
                    // Text too large for an int, such as "99999999999", throws
                    // NumberFormatException and so also ends up as Integer.MAX_VALUE.
                    iMax = Integer.MAX_VALUE;
                    try {
                        // Input that is not a valid int falls back to Integer.MAX_VALUE.
                        iMax = Integer.valueOf(maxEditable.toString());
                    } catch (NumberFormatException e) {

                    }
                }

                // swap min and max if they are both present and out of order
                if(iMax > -1 && iMin > -1) {
                    // Min 500 and max 100 become 100 and 500. A negative entry such as "-5" fails
                    // the check above, so no swap is made.
                    if (iMax < iMin) {
                        int swap = iMin;
                        iMin = iMax;
                        iMax = swap;
                    }
                }

		
				if(priceRange ) {
					Activity act = getActivity();
					// Mode 0 is private storage. commit writes synchronously, and -1 is stored for
					// an empty field.
					SharedPreferences settings = act.getSharedPreferences("EbayPrefs", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("MIN", iMin);
					editor.putInt("MAX", iMax);
					editor.commit();
					
					
				}
                
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden here, while the field's window token is still attached,
                // before returnResult dismisses the dialog.
                imm.hideSoftInputFromWindow(minText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                returnResult(position , iMin,iMax);
            }

        });
        
        return rootView;
    }
	
    private TextWatcher editBoxChangeListener = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Done is enabled when both fields are empty, when one field is empty and the other
            // parses as a non-negative int, or when both are filled, which is not parsed at all.
            // Min "" with max "-3" disables it, while min "abc" with max "5" enables it.
            boolean enabled = false;
            try {
                String sMin = minText.getText().toString().trim(); 
                String sMax = maxText.getText().toString().trim();
                if(sMin.length() == 0 && sMax.length() == 0) {
                    enabled = true;
                } else if(sMin.length() == 0) {
                    int lMax = Integer.parseInt(sMax);
                    if(lMax >= 0) enabled = true; 
                } else if(sMax.length() == 0) {
                    int lMin = Integer.parseInt(sMin);
                    if(lMin >= 0) enabled = true;
                } else {
                    enabled = true;
                }
            } catch(Exception e) {
                // Nothing to do here - assume false
            }
            // Runs on every edit in either field, so the button always reflects both current
            // values.
            doneButton.setEnabled(enabled);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    
    
    //Dismiss the dialog and pass the selected range to the listening fragment
    private void returnResult(int position,int minVal, int maxVal) {
        // The listener tag is read from the arguments that newInstance set. If the tag is absent
        // or no fragment carries it, the result is silently dropped.
        String tag = getArguments().getString("Listener");
    	PriceRangeAttributeListener fragment = null;
    	this.dismiss();
    	if (tag != null) {
    		// The cast throws ClassCastException if the tagged fragment does not implement
    		// PriceRangeAttributeListener.
    		fragment = (PriceRangeAttributeListener) getFragmentManager().findFragmentByTag(tag);
        }
        if (fragment != null) {
        	fragment.onPriceRangeSelected(position,minVal,maxVal);
        }
    }

	public interface PriceRangeAttributeListener {
		/**
		 * Either value is -1 when its field was left empty, and both are already ordered when both
		 * are present.
		 */
		public void onPriceRangeSelected(int position,int minVal,int maxVal);
	}
	
	public enum InputType {
	    STRING,
	    DECIMAL,
	    INTEGER;
	}

}
