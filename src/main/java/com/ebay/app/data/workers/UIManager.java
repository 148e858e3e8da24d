/*
 * Builds one inflated row per attribute for a search form or a post-ad form and sets up each row's
 * controls according to the attribute's type. The single shared instance keeps state between
 * building and clicking: the static objectList, the host activity and fragment, a map from each
 * attribute to its row, and a map from child to parent attribute. Each row's integer tag is an
 * index into objectList. The click listeners use it to open enum, price-range, date or date-range
 * dialogs, while text watchers, key listeners and the checkbox listener write the user's input
 * back into the AttributeData. A build must run before any listener fires, and only the Fragment
 * overloads set the fragment the dialogs are shown through; static helpers filter attribute lists
 * by app config.
 */
package com.ebay.app.data.workers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.exceptions.BlankOptionalAttributeException;
import com.ebay.app.fragments.SearchFragment;
import com.ebay.app.fragments.dialogs.DateRangeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.DateTimeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.EnumAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.PriceRangeAttributeDialogFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.AttributeData;
import com.ebay.app.model.AttributeData.AttributeType;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.AttributeLayoutInfo;
import com.ebay.app.util.PostAdHelpers;
import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class to keep all the app UI related stuff in one place
 * 
 */
public final class UIManager {
    private static final String TAG = UIManager.class.getSimpleName();

    /**
     * Created on the first call to getInstance; the private constructor makes that the only way to
     * obtain an instance.
     */
    private static UIManager instance = null;

    private UIManager() {
    }

    /**
     * Returns the one shared instance, creating it on the first call, so every caller sees the
     * context, fragment and maps left by the most recent build.
     */
    public static final UIManager getInstance() {
        if (instance == null) {
            instance = new UIManager();
        }
        return instance;
    }
    
    /**
     * Host activity from the latest build; listeners use it for toasts and strings, and notify it
     * when it implements RequiredAttributeChangedListener. cleanUp sets it to null.
     */
    private Activity context;
    /**
     * Set only by the Fragment overloads; dialogs are shown through its activity and fragment
     * manager, and its class name is handed to each dialog.
     */
    private Fragment fragment;
    /**
     * The last list handed to a build or to getAttributesViews; row tags and dialog positions are
     * indexes into this list.
     */
    private static List<AttributeData> objectList;
    /**
     * Maps each attribute that was given a row to that row's view and position; it is cleared at
     * the start of each build, not replaced.
     */
    private Map<AttributeData, AttributeLayoutInfo> attributeLayoutMap;
    /**
     * Child attribute to parent attribute; created on first need and only ever added to by
     * buildDependencyMap.
     */
    private Map<AttributeData, AttributeData> dependentMap;
    /**
     * False after a search build and true after a post-ad build; the enum click listener passes
     * its negation to the enum dialog.
     */
    private boolean callFromPostAd = false;
    /**
     * Reset to empty at each search build and then overwritten by every enum that has a selection,
     * so it ends up holding the last such enum's selected option; it is passed to the enum dialog.
     */
    public static String booleanSelectedString;
    public static boolean isEditTextFocus = false;
    
    public String getBooleanSelectedString() {
    	return booleanSelectedString;
    }
    
    /**
     * Writes the static field, so the value is shared by every user of the class, not held per
     * instance.
     */
    public void setBooleanSelectedString(String booleanStr) {
    	UIManager.booleanSelectedString = booleanStr;
    }
    
    public final View createBrowseView(int position) {
        return null;
    }
    
    public final View createSearchView() {
        return null;
    }
    
    /**
     * Returns the list stored by the latest build or getAttributesViews call, the same list object
     * the listeners index into.
     */
    public static final List<AttributeData> getObjectList() {
        return objectList;
    }

    /**
     * Remembers the fragment so the click listeners can show dialogs through it, then builds using
     * the fragment's activity as context.
     */
    public final void createAttributesView(final List<AttributeData> objectList, final LinearLayout layout, final LayoutInflater inflater, final Fragment fragment) {
    	this.fragment = fragment;
    	createAttributesView(objectList, layout, inflater, fragment.getActivity());
    }
    
    /**
     * Builds the search form: it resets the shared state, stores the list, records dependencies
     * and empties both the row map and the layout, then inflates a row for each attribute with a
     * non-null display string. Attributes with a RANGE search style (other than dates) get a
     * price-range row; all others are set up by type.
     */
    public final void createAttributesView(final List<AttributeData> objectList, final LinearLayout layout, final LayoutInflater inflater, final Activity context) {
        this.context = context;
        LinearLayout child;
        
        // Cleared before the loop so an enum selection from an earlier build is not carried over
        // into this one.
        UIManager.booleanSelectedString = "";
        callFromPostAd = false;
        int position = 0;
        
        // Stored before any row exists, because every listener attached below reads attributes
        // back out of this static list by position.
        UIManager.objectList = objectList;
        buildDependencyMap(UIManager.objectList);

        // The map object is kept between builds and only emptied, so callers holding the map see
        // the new rows.
        if (null == attributeLayoutMap) {
            attributeLayoutMap = new HashMap<AttributeData, AttributeLayoutInfo>();
        } else {
            attributeLayoutMap.clear();
        }

        // Removing the old rows first means calling this twice rebuilds the form rather than
        // appending duplicate rows.
        layout.removeAllViews();
        // Holds the attributes seen so far, keyed by name; a later attribute with the same name
        // replaces the earlier entry.
        Map<String, AttributeData> postedAttributes = new HashMap<String, AttributeData>();
        
        for (AttributeData attribute : objectList) {
            postedAttributes.put(attribute.getName(), attribute);
            
            /* this is a post-processing step for the dependent attribute setup */
            String parentName = attribute.getDependentParent();
            // A parent is linked here only if it appears earlier in the list, since
            // postedAttributes holds only attributes already visited; an empty parent name is
            // ignored.
            if (parentName != null && parentName.length() > 0) {
                AttributeData parentAttribute = postedAttributes.get(parentName);
                if (parentAttribute != null) {
                    attribute.setParentValue(parentAttribute);
                }
            } 
            
            // Attributes with a null display string get no row but still advance position, as the
            // closing comment of the loop explains.
            String displayString = attribute.getDisplayString();
            if (displayString != null) {
                AttributeData thisObject = attribute;
                child = (LinearLayout) inflater.inflate(R.layout.search_attribute_item, null);
                
                // Unsupported attributes are still built, tagged and added to the layout, only
                // hidden, so the row map has entries for them too.
                if(!thisObject.isSupported()) {
                    child.setVisibility(View.GONE);
                }

                // set the view as the index here for easy reference back to the row
                child.setTag(position);
                
                // Records the row and its list index so getViewForAttribute can find the row for
                // this attribute later.
                AttributeLayoutInfo layoutInfo = new AttributeLayoutInfo(child, position);
                attributeLayoutMap.put(attribute, layoutInfo);

                TextView tempTextView = (TextView) child.findViewById(R.id.titleText);
                Utils.setInternalNameTextView(tempTextView, displayString, attribute.getName());
                AttributeType type = thisObject.getType();
                
                String searchStyle = thisObject.getSearchStyle();
                // Date attributes never take the range branch here, even with a RANGE search
                // style; they go to the type switch, which has no DATE case and hides the row.
                if (searchStyle != null && searchStyle.equalsIgnoreCase("RANGE") && 
                        type != AttributeType.DATE) {
                    EditText et = (EditText) child.findViewById(R.id.editText);
                    et.setVisibility(View.GONE);
                    
                    final View booleanArea = child.findViewById(R.id.booleanArea);
                    booleanArea.setVisibility(View.GONE);
                    
                    child.setFocusable(true);
                    child.setOnClickListener(rangeListener);
                    TextView et2 = (TextView) child.findViewById(R.id.choiceText);

                    // The selected option is read as "low,high". Splitting with limit -1 keeps
                    // empty parts: "100," gives low 100 and high -1, ",500" gives low -1 and high
                    // 500, and "250" gives low 250 and high -1. A part that is not an integer
                    // makes Integer.parseInt throw NumberFormatException out of this method.
                    if (StringUtils.isNotEmpty(thisObject.getSelectedOption())) {
                        String[] range = thisObject.getSelectedOption().split(",", -1);

                        if (range.length > 0) {
                            int low = -1;
                            int high = -1;

                            if (!range[0].equals("")) {
                                low = Integer.parseInt(range[0]);
                            }

                            if (range.length > 1) {
                                if (!range[1].equals("")) {
                                    high = Integer.parseInt(range[1]);
                                }
                            }
                            
                            // A bound left at -1 was missing or empty in the stored text; both
                            // bounds are handed to buildPriceRangeText to produce the row's
                            // summary.
                            String str = AttributeData.buildPriceRangeText(context, low, high, false);
                            et2.setText(str);
                        }
                    }

                    // If no range text was set above, for example because the selected option was
                    // empty, the row falls back to the NoneSelected label.
                    String optionName = (String) et2.getText();

                    if (null == optionName || optionName.length() == 0) {
                        et2.setText(context.getString(R.string.NoneSelected));
                    }
                } else {
                    EditText et;
                    String str;
                    switch (type) {
                        // Text rows store the attribute in the EditText tag so the key listener
                        // can find it. Because the watcher is added before setText, the initial
                        // setText already runs afterTextChanged and writes the text back into the
                        // attribute. A null selected option becomes empty text and so is written
                        // back as "".
                        case STRING:
                            child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                            child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                            
                            et = (EditText) child.findViewById(R.id.editText);
                            et.setTag(thisObject);
                            
                            et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                            
                            et.setOnKeyListener(editTextKeyListener);
                            et.addTextChangedListener(new AttributeEditTextWatcher(attribute, null));
                            et.setText(thisObject.getSelectedOption());
                            break;

                        // Whole-number rows differ from text rows only in the numeric input type;
                        // the same watcher and key listener keep the attribute in step with the
                        // field.
                        case LONG:
                        case SHORT:
                        case INTEGER:
                            child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                            child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                            
                            et = (EditText) child.findViewById(R.id.editText);
                            et.setInputType(InputType.TYPE_CLASS_NUMBER);
                            et.setTag(thisObject);
                            et.setOnKeyListener(editTextKeyListener);
                            et.addTextChangedListener(new AttributeEditTextWatcher(attribute, null));
                            et.setText(thisObject.getSelectedOption());
                            break;

                        // Decimal rows add the decimal flag to the number class so a fraction
                        // point can be typed.
                        case FLOAT:
                            child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                            child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                            
                            et = (EditText) child.findViewById(R.id.editText);
                            et.setInputType(InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            et.setTag(thisObject);
                            et.setOnKeyListener(editTextKeyListener);
                            et.addTextChangedListener(new AttributeEditTextWatcher(attribute, null));
                            et.setText(thisObject.getSelectedOption());
                            break;

                        // Enum rows have no text field; clicking the row opens the choice dialog.
                        // A dependent child carries its parent under the depAttrKey tag, which the
                        // click listener checks before opening the dialog.
                        case ENUM:
                            child.findViewById(R.id.editText).setVisibility(View.GONE);
                            child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                            child.setFocusable(true);
                            child.setOnClickListener(enumClickListener);
                            
                            if (dependentMap != null) {
                                AttributeData parentAttributeData = dependentMap.get(thisObject);

                                if (parentAttributeData != null) {
                                    child.setTag(R.string.depAttrKey, parentAttributeData);
                                }
                            }
                            
                            if (thisObject.getSelectedOption() != null) {
                                // Overwritten for every enum that has a selection, so after the
                                // loop it holds the last one's value.
                                UIManager.booleanSelectedString = thisObject.getSelectedOption();
                                
                                // a comma separated selection is shown as it is
                                if (thisObject.getSelectedOption().contains(",")) {
                                    TextView selected = (TextView) child.findViewById(R.id.choiceText);
                                    selected.setText(thisObject.getSelectedOption());
                                } else {
                                    // Index i is used in both the display list and the option
                                    // list, so the two lists must line up entry for entry. There
                                    // is no break, so if an option value appears twice the later
                                    // display string is shown.
                                    for (int i = 0; i < thisObject.getOptionsListDisplayString().size(); i++) {
                                        if (thisObject.getOptionsList().get(i).equals(thisObject.getSelectedOption())) {
                                            String optionDisplayString = thisObject.getOptionsListDisplayString().get(i);
                                            String optionString = thisObject.getOptionsList().get(i);
                                            TextView selected = (TextView) child.findViewById(R.id.choiceText);
                                            Utils.setInternalNameTextView(selected, optionDisplayString, optionString);
                                        }
                                    }
                                }
                            }
                            
                            // An enum with no selection, or one whose selection matches no option,
                            // shows the NoneSelected label.
                            str = (String) ((TextView) child.findViewById(R.id.choiceText)).getText();
                            if (null == str || str.length() == 0) {
                                ((TextView) child.findViewById(R.id.choiceText)).setText(context.getString(R.string.NoneSelected));
                            }
                            break;

                        // Boolean rows hide the title and show the display string next to the
                        // checkbox instead. The change listener is attached after setChecked, so
                        // setting the initial state does not write anything back into the
                        // attribute.
                        case BOOLEAN:
                            child.findViewById(R.id.titleText).setVisibility(View.GONE);
                            child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                            child.findViewById(R.id.editText).setVisibility(View.GONE);
                            child.setFocusable(false);
                            
                            TextView booleanCheckBoxText = (TextView) child.findViewById(R.id.booleanCheckBoxText);
                            booleanCheckBoxText.setText(thisObject.getDisplayString());
                            CheckBox checkBox = (CheckBox) child.findViewById(R.id.booleanCheckBox);
                            boolean checked;
                            checked = thisObject.getBooleanOption(thisObject.getSelectedOption());
                            checkBox.setChecked(checked);
                            checkBox.setTag(thisObject);
                            checkBox.setOnCheckedChangeListener(checkedChangeListener);
                            break;
                            
                        // Unhandled types are logged and their rows hidden; the row is still added
                        // to the layout and the row map.
                        default:
                            Log.i(TAG, "SEARCH: ignoring attribute '" + attribute.getName() + "' type '" + type + "'");
                            child.setVisibility(View.GONE);
                            break;
                    }
                }
                // Rows are added in list order, so layout child order follows objectList order,
                // minus attributes that had no display string.
                layout.addView(child);
            }
            // Positions count every attribute, built or not, so a row's tag is its index in
            // objectList, which the listeners read with objectList.get(position).
            position++;
        }
    }
    
    /**
     * Remembers the fragment so the click listeners can show dialogs, then builds the post-ad form
     * using the fragment's activity.
     */
    public final void createAttributesViewForPostAd(final ArrayList<AttributeData> objectList, final RequiredAttributeChangedListener listener, final LinearLayout layout, final LayoutInflater inflater, final Fragment fragment, boolean newCategorySelected, final PrefixPreferences sharedPreferenceEditor) {
    	this.fragment = fragment;
    	createAttributesViewForPostAd(objectList, listener, layout, inflater, fragment.getActivity(), newCategorySelected, sharedPreferenceEditor);
    }
    
    /**
     * Builds the post-ad form. When newCategorySelected is true, each row restores the value saved
     * under StepThreeAttributeValue at the index where findPreferenceByName found the attribute's
     * name. Otherwise required rows are seeded with the Required label as their selected option,
     * and enum and date rows also get Optional. The shared booleanSelectedString is not reset
     * here.
     */
    public final void createAttributesViewForPostAd(final ArrayList<AttributeData> objectList, final RequiredAttributeChangedListener listener, final LinearLayout layout, final LayoutInflater inflater, final Activity context, boolean newCategorySelected, final PrefixPreferences sharedPreferenceEditor) {
        Resources res = context.getResources();
        LinearLayout child;
        int position = 0;

        this.context = context;
        // Marks the build as post-ad, so the enum click listener later passes false for the
        // negated flag.
        callFromPostAd = true;
        UIManager.objectList = objectList;
        buildDependencyMap(UIManager.objectList);
        
        if (null == attributeLayoutMap) {
            attributeLayoutMap = new HashMap<AttributeData, AttributeLayoutInfo>();
        } else {
            attributeLayoutMap.clear();
        }
        
        layout.removeAllViews();
        
        // These localized labels serve as hints and also as placeholder selected values; later
        // checks compare stored and selected values against them to tell a placeholder from a real
        // choice.
        String optional = res.getString(R.string.Optional);
        String required = res.getString(R.string.Required);
        String prevAttributeValue;
               
        for (AttributeData thisObject : objectList) {
            // findPreferenceByName returns -1 when the name was never saved, and that index builds
            // the key StepThreeAttributeValue-1.
            int prefIndex = findPreferenceByName(sharedPreferenceEditor, thisObject.getName());
            String displayString = thisObject.getDisplayString();
            
            if (displayString != null) {
                
                child = (LinearLayout) inflater.inflate(R.layout.search_attribute_item, null);
                if(!thisObject.isSupported()) {
                    child.setVisibility(View.GONE);
                }
                
                // set the view as the index here for easy reference back to the row
                child.setTag(position);

                AttributeLayoutInfo layoutInfo = new AttributeLayoutInfo(child, position);
                attributeLayoutMap.put(thisObject, layoutInfo);
                TextView tempTextView = (TextView) child.findViewById(R.id.titleText);
                Utils.setInternalNameTextView(tempTextView, displayString, thisObject.getName());

                AttributeType type = thisObject.getType();
                EditText et;
                
                switch (type) {
                    case STRING:
                        child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                        child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                        
                        et = (EditText) child.findViewById(R.id.editText);
                        et.setTag(thisObject);
                        
                        // Required fields get a red Required hint and optional fields a black
                        // Optional hint; the later branches may set the hint again.
                        if (thisObject.isRequired()) {
                            et.setHint(required);
                            et.setHintTextColor(res.getColor(R.color.red));
                        } else {
                            et.setHint(optional);
                            et.setHintTextColor(res.getColor(R.color.black));
                        }
                        
                        if(newCategorySelected) {
                            prevAttributeValue = sharedPreferenceEditor.getString("StepThreeAttributeValue" + prefIndex, "");
                            // No value is restored when the stored text is empty, the literal
                            // "null", or the Optional or Required label. Any of these leaves the hint showing.
                            if (prevAttributeValue != null && !prevAttributeValue.equals("") &&
                                        !prevAttributeValue.equals("null") && !prevAttributeValue.equals(optional) &&
                                        !prevAttributeValue.equals(required)) {
                                // The watcher is attached only after this setText, so restoring
                                // the text does not notify the listener; the restored value is
                                // written into the attribute directly on the next line.
                                et.setText(prevAttributeValue);
                                thisObject.setSelectedOption(prevAttributeValue);
                            }
                        } else if (thisObject.isRequired()) {
                            et.setHint(required);
                            et.setHintTextColor(context.getResources().getColor(R.color.red));
                            thisObject.setSelectedOption(required);
                        }
                        
                        et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        
                        et.setOnKeyListener(editTextKeyListener);
                        // In post-ad mode the watcher carries the listener, so every text change
                        // both updates the attribute and calls attributeChanged.
                        et.addTextChangedListener(new AttributeEditTextWatcher(thisObject, listener));
                        break;

                    case LONG:
                    case SHORT:
                    case INTEGER:
                        child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                        child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                        
                        et = (EditText) child.findViewById(R.id.editText);
                        et.setInputType(InputType.TYPE_CLASS_NUMBER);
                        et.setTag(thisObject);

                        if (thisObject.isRequired()) {
                            et.setHint(required);
                            et.setHintTextColor(res.getColor(R.color.red));
                        } else {
                            et.setHint(optional);
                            et.setHintTextColor(res.getColor(R.color.black));
                        }

                        if(newCategorySelected) {
                            prevAttributeValue = sharedPreferenceEditor.getString("StepThreeAttributeValue" + prefIndex, "");
                            // Unlike text rows, numeric rows skip only empty and "null" stored
                            // values; a stored Optional or Required label would be put into the
                            // field.
                            if (prevAttributeValue != null && !prevAttributeValue.equals("") &&
                                    !prevAttributeValue.equals("null")) {
                                et.setText(prevAttributeValue);
                                thisObject.setSelectedOption(prevAttributeValue);
                            }
                        } else if(thisObject.isRequired()) {
                            et.setHint(required);
                            thisObject.setSelectedOption(required);
                        }

                        et.setOnKeyListener(editTextKeyListener);
                        et.addTextChangedListener(new AttributeEditTextWatcher(thisObject, listener));
                        break;

                    case FLOAT:
                        child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                        child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                        
                        et = (EditText) child.findViewById(R.id.editText);
                        et.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        et.setTag(thisObject);
                        if (thisObject.isRequired()) {
                            et.setHint(required);
                            et.setHintTextColor(res.getColor(R.color.red));
                        } else {
                            et.setHint(optional);
                            et.setHintTextColor(res.getColor(R.color.black));
                        }
                        
                        if(newCategorySelected) {
                            prevAttributeValue = sharedPreferenceEditor.getString("StepThreeAttributeValue" + prefIndex, "");
                            if (prevAttributeValue!= null && !prevAttributeValue.equals("") &&
                                    !prevAttributeValue.equals("null")) {
                                et.setText(prevAttributeValue);
                                thisObject.setSelectedOption(prevAttributeValue);
                            }
                        } else if(thisObject.isRequired()) {
                            et.setHint(required);
                            thisObject.setSelectedOption(required);
                        }
                        
                        et.setOnKeyListener(editTextKeyListener);
                        et.addTextChangedListener(new AttributeEditTextWatcher(thisObject, listener));
                        break;

                    // Unlike the search build, the post-ad build links the child to its parent
                    // here from dependentMap, whatever the parent's place in the list.
                    case ENUM:
                        TextView selected;
                        String str;
                        
                        child.findViewById(R.id.editText).setVisibility(View.GONE);
                        child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                        child.setFocusable(true);
                        child.setOnClickListener(enumClickListener); 
                        
                        if (dependentMap != null) {
                            AttributeData parentAttributeData = dependentMap.get(thisObject);
                            
                            if (parentAttributeData != null) {
                                thisObject.setParentValue(parentAttributeData);
                                child.setTag(R.string.depAttrKey, parentAttributeData);
                            }
                        }                    

                        selected = (TextView) child.findViewById(R.id.choiceText);
                        if(newCategorySelected) {
                            prevAttributeValue = sharedPreferenceEditor.getString("StepThreeAttributeValue" + prefIndex, "");
                            // With no usable stored value, the row falls back to the Required or
                            // Optional label. For example, an optional enum with nothing saved
                            // gets Optional as its selected option and is shown in black.
                            if(prevAttributeValue == null || prevAttributeValue.equals("") || 
                                    prevAttributeValue.equals("null")) {
                                if(thisObject.isRequired()) {
                                    prevAttributeValue = required;
                                } else {
                                    prevAttributeValue = optional;
                                }
                            }
                            if(prevAttributeValue.equals(required)) {
                                selected.setTextColor(res.getColor(R.color.red));
                            } else {
                                selected.setTextColor(res.getColor(R.color.black));
                            }
                            // The selected option must be set before the two lookups below,
                            // because getOptionFromSelectedString works from it and takes no
                            // argument.
                            thisObject.setSelectedOption(prevAttributeValue);
                            String optionDisplayString = thisObject.getOptionDisplayFromOption(prevAttributeValue);
                            String optionString = null;
                            // The option value is looked up only when the value is not the
                            // Required label. If that lookup throws
                            // BlankOptionalAttributeException, optionString stays null and only
                            // the display string is passed on.
                            if(!prevAttributeValue.equals(required)) {
                                try {
                                     optionString = thisObject.getOptionFromSelectedString();
                                 } catch (BlankOptionalAttributeException nsae) {}
                             }
                            Utils.setInternalNameTextView(selected, optionDisplayString, optionString);
                        } else {
                            // Without a restore, enum rows show the Required or Optional label as
                            // their text and store that label as the selected option.
                            if(thisObject.isRequired()) {
                                selected.setText(required);
                                thisObject.setSelectedOption(required);
                                selected.setHintTextColor(res.getColor(R.color.red));
                            }
                            else {
                                selected.setText(optional);
                                selected.setHintTextColor(res.getColor(R.color.black));
                                thisObject.setSelectedOption(optional);
                            }
                        }
                            
                        break;

                    case BOOLEAN:
                        child.findViewById(R.id.titleText).setVisibility(View.GONE);
                        child.findViewById(R.id.choiceText).setVisibility(View.GONE);
                        child.findViewById(R.id.editText).setVisibility(View.GONE);
                        child.setFocusable(false);
                        
                        tempTextView = (TextView) child.findViewById(R.id.booleanCheckBoxText);
                        tempTextView.setText(thisObject.getDisplayString());
                        
                        CheckBox checkBox = (CheckBox) child.findViewById(R.id.booleanCheckBox);
                        // Booleans are restored only for a new category; the stored string, even
                        // an empty one, becomes the selected option before getBooleanOption turns
                        // it into the checkbox state. The listener is attached afterwards, so this
                        // setChecked does not write back.
                        if(newCategorySelected) {
                            prevAttributeValue = sharedPreferenceEditor.getString("StepThreeAttributeValue" + prefIndex, "");
                            thisObject.setSelectedOption(prevAttributeValue);
                            boolean checked;
                            checked = thisObject.getBooleanOption(thisObject.getSelectedOption());
                            checkBox.setChecked(checked);
                        }
                        checkBox.setTag(thisObject);
                        checkBox.setOnCheckedChangeListener(checkedChangeListener);

                        break;
                        
                    case DATE:
                        // A RANGE subtype opens the two-date dialog; any other subtype, including
                        // null, opens the single-date dialog.
                        final String subType = thisObject.getSubType();
                        child.findViewById(R.id.editText).setVisibility(View.GONE);
                        child.findViewById(R.id.booleanArea).setVisibility(View.GONE);
                        child.setFocusable(true);
                        
                        if(subType != null && subType.equals("RANGE")) {
                            child.setOnClickListener(dateRangeClickListener);    
                        } else {
                            child.setOnClickListener(dateClickListener);
                        }
                        
                        selected = (TextView) child.findViewById(R.id.choiceText);
                        if(newCategorySelected) {
                            prevAttributeValue = sharedPreferenceEditor.getString("StepThreeAttributeValue" + prefIndex, "");
                            // A stored value is used only if it is not empty, not "null", not a
                            // placeholder label, and, for ranges, has two non-empty, non-"null"
                            // parts. That last check guarantees split below yields at least two
                            // elements.
                            if (prevAttributeValue != null && !prevAttributeValue.equals("")  && 
                                    !prevAttributeValue.equals("null") && 
                                    !prevAttributeValue.equals(required) && !prevAttributeValue.equals(optional) &&
                                    !(subType != null && subType.equals("RANGE") && isIncompleteDateRange(prevAttributeValue))) {
                                // Range values go into rangeStart and rangeEnd, not the selected
                                // option, and are shown converted as "start - end". For example,
                                // the stored text "A,B" sets start A and end B; any parts after
                                // the second comma are ignored.
                                if(subType != null && subType.equals("RANGE")) {
                                    String startDate;
                                    String endDate;
                                    String[] split = prevAttributeValue.split(",");
                                    startDate = split[0];
                                    endDate = split[1];
                                    thisObject.setRangeStart(startDate);
                                    thisObject.setRangeEnd(endDate);
                                    
                                    startDate = Utils.convertAPIDateToLocaleDate(startDate);
                                    endDate = Utils.convertAPIDateToLocaleDate(endDate);
                                    
                                    selected.setText(startDate + " - " + endDate);
                                } else {
                                    selected.setText(Utils.convertAPIDateToLocaleDate(prevAttributeValue));
                                    thisObject.setSelectedOption(prevAttributeValue);
                                }
                            } else {
                                // Rejected or missing stored values fall back to the Required or
                                // Optional label, shown red or black and stored as the selected
                                // option, as for enums.
                                if(thisObject.isRequired()) {
                                    prevAttributeValue = required;
                                } else {
                                    prevAttributeValue = optional;
                                }
                                if(prevAttributeValue.equals(required)) {
                                    selected.setTextColor(res.getColor(R.color.red));
                                } else {
                                    selected.setTextColor(res.getColor(R.color.black));
                                }
                                selected.setText(prevAttributeValue);
                                thisObject.setSelectedOption(prevAttributeValue);
                            }
                        } else {
                            // Without a restore, the choice between labels comes from
                            // getRequiredOption compared case-insensitively with the Required
                            // label, rather than from isRequired as in the other types.
                            str = thisObject.getRequiredOption();
                            if(str != null && str.equalsIgnoreCase(required)) {
                                selected.setText(required);
                                selected.setHintTextColor(res.getColor(R.color.red));
                                thisObject.setSelectedOption(required);
                            } else {
                                selected.setText(optional);
                                selected.setHintTextColor(res.getColor(R.color.black));
                                thisObject.setSelectedOption(optional);
                            }
                        }
                        break;
                        
                    // Unhandled types are only logged; their row keeps the layout's default views
                    // and is still added.
                    default:
                        Log.i(TAG, "POST: ignoring attribute '" + thisObject.getName() + "' type '" + type + "'");
                        break;
                }

                layout.addView(child);
            }
            // Positions count every attribute, built or not, so a row's tag is its index in
            // objectList, which the listeners read with objectList.get(position).
            position++;
        }
    }
    
    /**
     * Splitting with limit -1 keeps empty parts, so "A," gives ["A", ""] and counts as incomplete,
     * as do "A" (one part) and "null,B". Only two non-empty, non-"null" first parts pass.
     */
    private boolean isIncompleteDateRange(String value) {
        String[] split = value.split(",", -1);
        return split.length < 2 || split[0].length() == 0 || split[1].length() == 0
                || split[0].equals("null") || split[1].equals("null");
    }
    
    /**
     * Scans the saved names from index 0 up to the stored StepThreeAttributeSize and returns the
     * first index whose name matches exactly. It returns -1 when the size is 0 or the name is
     * absent.
     */
    private int findPreferenceByName (PrefixPreferences sharedPreferenceEditor, String name) {
        int index = -1;
        String prevAttrName;
        int length = sharedPreferenceEditor.getInt("StepThreeAttributeSize", 0);
        for(int i = 0; i < length; i++) {
            prevAttrName = sharedPreferenceEditor.getString("StepThreeAttributeName" + i, "");
            if(prevAttrName.equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Every child of the layout must be a LinearLayout that contains both an editText and a
     * choiceText view. Clearing an editText that has a watcher attached runs the watcher, which
     * writes "" into its attribute. The choice text only changes on screen, and checkboxes are
     * left untouched.
     */
    public final void resetAttributesView(final LinearLayout layout, final Context context) {

        int i;

        for (i = 0; i < layout.getChildCount(); i++) {
            LinearLayout child = (LinearLayout) layout.getChildAt(i);
            EditText et = (EditText) child.findViewById(R.id.editText);
            TextView et2 = (TextView) child.findViewById(R.id.choiceText);

            et.setText("");
            et2.setText(context.getString(R.string.NoneSelected));
        }
    }
        
    /**
     * Collects one {type, name, display string, value} array per attribute whose type is not
     * UNKNOWN, in list order, and returns an empty list for a null input. The given list also
     * replaces the static objectList that the listeners index into.
     */
    public final ArrayList<String[]> getAttributesViews(final ArrayList<AttributeData> objectList, final LinearLayout layout, final LayoutInflater inflater, final Activity context) {
        ArrayList<String[]> values = new ArrayList<String[]>();
        
        UIManager.objectList = objectList;
        
        if (objectList != null) {
            for (AttributeData thisObject : objectList) {
                AttributeType type = thisObject.getType();
                if (type != AttributeType.UNKNOWN) {
                    switch (type) {
                        case BOOLEAN:
                            values.add(new String[] { type.toString(), thisObject.getName(),
                                    thisObject.getDisplayString(), thisObject.getSelectedOption() });
                            break;
                            
                        // Date ranges are reported as "start,end" from rangeStart and rangeEnd.
                        // String concatenation turns a null end into the text "null", so a missing
                        // end gives "A,null", which the post-ad restore treats as incomplete.
                        case DATE:
                            String subType = thisObject.getSubType();
                            if(subType != null && subType.equals("RANGE")) {
                                String startDate = thisObject.getRangeStart();
                                String endDate = thisObject.getRangeEnd();
                                values.add(new String[] { type.toString(), thisObject.getName(),
                                        thisObject.getDisplayString(), (startDate + "," + endDate) });
                            } else {
                                // A single date reports getSelectedDate as it is, so a null value
                                // stays null in the array.
                                String date = thisObject.getSelectedDate();
                                values.add(new String[] { type.toString(), thisObject.getName(),
                                        thisObject.getDisplayString(), date });
                            }
                            break;
                            
                        // Prefixing "" turns null fields into the text "null", which matches the
                        // "null" checks the post-ad restore applies to stored values.
                        default:
                            values.add(new String[] { "" + type.toString(), "" + thisObject.getName(),
                                    "" + thisObject.getDisplayString(), "" + thisObject.getSelectedOption() });
                            break;
                    }
                }
            }
        }

        return values;
    }
    
    /**
     * Only the context is released; fragment, objectList and both maps keep their references until
     * the next build.
     */
    public void cleanUp() {
        // avoid memory leaks by setting up our reference to null
        context = null;
    }
    
    /**
     * Copies each finished text change into the attribute's selected option; in search builds the
     * listener is null, in post-ad builds it is notified after every change.
     */
    private class AttributeEditTextWatcher implements TextWatcher {
        private AttributeData attributeData;
        private RequiredAttributeChangedListener listener;
        
        public AttributeEditTextWatcher(AttributeData thisObject, RequiredAttributeChangedListener listener) {
            super();
            this.attributeData = thisObject;
            this.listener = listener;
        }
        
        public void afterTextChanged (Editable s) {
            // Programmatic setText calls also come through here, so any text set on the field
            // after the watcher is attached is written into the attribute.
            attributeData.setSelectedOption(s.toString());
            if(listener != null) {
                listener.attributeChanged();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }
    }
        
    /**
     * attributeChanged is called after text changes in post-ad rows and on key presses in required
     * fields. putInSharedPrefs is called on key presses in optional fields and before the enum
     * dialog opens, whenever the host activity implements this interface.
     */
    public interface RequiredAttributeChangedListener {
        public void attributeChanged();
        public void putInSharedPrefs();
    };
    

    /**
     * The enum click listener will be called whenever the user selects on a drop-down box.
     * 
     * All queries are onto the _objectList_ variable so that we don't get stale data into this construction.
     */
    private final View.OnClickListener enumClickListener = new View.OnClickListener() {
        // Opens the enum choice dialog for the clicked row. A dependent child is blocked with an
        // error dialog until its parent holds a real value. Any exception, including a row tag
        // that is not an Integer, is caught and logged.
        public final void onClick (View v) {
            hideKeywordDropDownInSearchUi();

            try {
                int position = (Integer) v.getTag();

                // a dependent attribute can only be chosen once its parent has a value
                AttributeData parentAttributeData = (AttributeData) v.getTag(R.string.depAttrKey);
                
                // The parent's value counts only if it is non-empty and is neither the Required
                // nor the Optional label. For example, a post-ad parent still holding the Required
                // placeholder triggers the error dialog and the method returns without opening the
                // enum dialog.
                if (parentAttributeData != null) {
                    if (objectList != null) {
                        try {
                            AttributeData thisObjectData = objectList.get(position);  
                            String parentData = parentAttributeData.getSelectedOption();
                            
                            if ((parentData != null && parentData.length() != 0) && !parentData.equals(AppHelper.getInstance().getString(R.string.Required) )&& !parentData.equals(AppHelper.getInstance().getString(R.string.Optional) )) {
                                // Passes the parent to the child so the child can narrow its
                                // options to that parent's current value.
                                thisObjectData.setParentValue(parentAttributeData);
                            } else {
                                final String tag = "dependentAttributeErrorDialog";
                                String message = fragment.getString(R.string.DependentAttributeError, 
                                        parentAttributeData.getDisplayString(), 
                                        thisObjectData.getDisplayString());
                                
                                StyledGeneralDialogFragment errorDialog = StyledGeneralDialogFragment.newInstance(tag,
                                        fragment.getString(R.string.Error),
                                        message,
                                        fragment.getString(R.string.OK),
                                        null);
                                
                                errorDialog.hideAndShow(fragment.getActivity(), fragment.getFragmentManager(), tag);
                                return;
                            }
                        } catch (Exception e) {
                            // A failure during the dependency check is only logged; execution
                            // continues and the enum dialog still opens.
                            Log.e(TAG, "clickListener dependency issue", e);
                        }
                    }
                }
                
                // Load updated string field
                if (objectList != null) {
                    if (objectList.get(position) != null) {
                        if (objectList.get(position).getOptionsListDisplayString() != null) {
                            if (context != null) {
                                // The host is asked to save to preferences before the dialog
                                // opens, only when the current context implements the listener
                                // interface.
                                if (context instanceof RequiredAttributeChangedListener) {
                                    RequiredAttributeChangedListener listener = (RequiredAttributeChangedListener)context;
                                    listener.putInSharedPrefs();
                                }
                            }
                            
                            // The dialog receives the row position, the negated post-ad flag (true
                            // after a search build), the shared booleanSelectedString and the
                            // fragment's class name.
                            EnumAttributeDialogFragment dlg = EnumAttributeDialogFragment.newInstance(position, !callFromPostAd, UIManager.booleanSelectedString, fragment.getClass().getName());
                            dlg.show(fragment.getActivity(), fragment.getFragmentManager(),  dlg.getClass().getName());
                        } else {
                            // The same NoAttributes toast is shown whether the attribute has no
                            // display options, the list slot is null, or the list itself is null.
                            Toast.makeText(context, context.getString(R.string.NoAttributes), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.NoAttributes), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.NoAttributes), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "OnClickListener error.", e);
            }
       }
    };
    
    /**
     * Opens the price-range dialog with the current bounds taken from the selected option.
     * "100,500" gives low "100" and high "500", "100" gives low "100" and high "", and ",500"
     * gives low "" and high "500".
     */
    private final View.OnClickListener rangeListener = new View.OnClickListener() {
        public final void onClick (View v) {
            hideKeywordDropDownInSearchUi();

            try {
                int position = (Integer) v.getTag();

                // Load updated string field
                if (objectList != null) {

                    if (objectList.get(position) != null) {

                        AttributeData a = objectList.get(position);
                        
                        String low = "";
                        String high = "";
                        
                        String selectedValue = a.getSelectedOption();
                        
                        if (selectedValue != null && selectedValue.length() > 0) {
                            int index = selectedValue.indexOf(",");

                            if (index == -1) {
                                low = selectedValue;
                            } else {
                                // format is normally low, high
                                high = selectedValue.substring(index + 1);
                                low = selectedValue.substring(0,index);
                            }   
                        } 

                        PriceRangeAttributeDialogFragment dialog = PriceRangeAttributeDialogFragment.newInstance(a.getDisplayString(), low, high, position, fragment.getClass().getName());
                        dialog.show(fragment.getActivity(), fragment.getFragmentManager(), dialog.getClass().getName());
                    } else {
                        Toast.makeText(context, context.getString(R.string.NoAttributes), Toast.LENGTH_SHORT).show();    
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.NoAttributes), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "rangeListener exception", e);
            }
        }
    };

    /**
     * Finds the attribute through the checkbox tag set at build time and stores the new checked
     * state in it.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AttributeData a = (AttributeData) buttonView.getTag();
            a.setBooleanOption(isChecked);
        }
    };
    
    /**
     * Opens the single-date dialog set to the attribute's current selected date. Calendar.MONTH is
     * zero-based and is passed as is, unlike the range listener, which adds one. This listener has
     * no try/catch, so a failure here is not caught.
     */
    private final View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            
            int position = (Integer) v.getTag();
            
            hideKeywordDropDownInSearchUi();
                        
            if (objectList != null && objectList.get(position) != null) {
                AttributeData attributeData = objectList.get(position); 
                int year, month, day;
                
                String currentDate = attributeData.getSelectedDate();
                Calendar currentCal = Utils.convertAPIDateStringToCalendar(currentDate);
                
                year = currentCal.get(Calendar.YEAR);
                month = currentCal.get(Calendar.MONTH);
                day = currentCal.get(Calendar.DAY_OF_MONTH);

                DateTimeAttributeDialogFragment dialog = DateTimeAttributeDialogFragment.newInstance(position, year, month, day, fragment.getClass().getName());
                
                dialog.show(fragment.getActivity(), fragment.getFragmentManager(), dialog.getClass().getName());
            }
        }
    };
    
    /**
     * Opens the range dialog with the current start and end dates, each converted to a Calendar;
     * both months are passed as Calendar.MONTH + 1, so January is sent as 1.
     */
    private final View.OnClickListener dateRangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            
            hideKeywordDropDownInSearchUi();
                        
            if (objectList != null && objectList.get(position) != null) {
                AttributeData attributeData = objectList.get(position);
                
                int year, month, day, yearEnd, monthEnd, dayEnd;
                
                String currentStart = attributeData.getRangeStart();
                String currentEnd = attributeData.getRangeEnd();
                
                Calendar startCurrent = Utils.convertAPIDateStringToCalendar(currentStart);
                
                year = startCurrent.get(Calendar.YEAR);
                month = startCurrent.get(Calendar.MONTH);
                day = startCurrent.get(Calendar.DAY_OF_MONTH);
                
                Calendar endCurrent = Utils.convertAPIDateStringToCalendar(currentEnd);
                
                yearEnd = endCurrent.get(Calendar.YEAR);
                monthEnd = endCurrent.get(Calendar.MONTH);
                dayEnd = endCurrent.get(Calendar.DAY_OF_MONTH);
                
                DateRangeAttributeDialogFragment dialog = DateRangeAttributeDialogFragment.newInstance(attributeData.getDisplayString(), position, 
                        year, (month + 1), day, yearEnd, (monthEnd + 1), dayEnd, fragment.getClass().getName());
                
                dialog.show(fragment.getActivity(), fragment.getFragmentManager(), dialog.getClass().getName());
            }
            
        }
    };
    
    /**
     * Runs on every key-down before the EditText handles the key, so the text copied into the
     * attribute is the text before that key. The watcher records the updated text afterwards.
     * Returning false lets the EditText process the key normally.
     */
    private View.OnKeyListener editTextKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                EditText et = (EditText) v;
                
                AttributeData attributeData = (AttributeData) et.getTag();
                
                // When the context implements the interface, a required field triggers
                // attributeChanged and an optional field triggers putInSharedPrefs.
                boolean isRequired = attributeData.isRequired();
                
                String str = et.getEditableText().toString();
                attributeData.setSelectedOption(str);
                // notify the listener, which is the parent activity if it implements it
                if(context != null) {
                    if (context instanceof RequiredAttributeChangedListener) {
                        // notify the listener that we have changed
                        if (isRequired) {
                            RequiredAttributeChangedListener listener = (RequiredAttributeChangedListener)context;
                            listener.attributeChanged();
                        } else {
                            RequiredAttributeChangedListener listener = (RequiredAttributeChangedListener)context;
                            listener.putInSharedPrefs();
                        }
                    }
                }
            }
            return false;
        }
    };
    /*
     * Created to build a Dependency map of parent and dependent child attributes
     */
    public void buildDependencyMap(List<AttributeData> allAttributes) {
        // Records child to parent for every attribute that names a parent and has dependent
        // attribute data, provided the parent is found by name in the same list, wherever it sits.
        // A null list does nothing, and existing entries are never removed.
        if (allAttributes != null) {
            for (AttributeData attribute : allAttributes) {
                String dependentParent = attribute.getDependentParent();

                if (dependentParent != null) {
                    if (attribute.getDependentAttributeData() != null) {
                        AttributeData parentAttributeData = findAttribute(allAttributes, dependentParent);

                        if (parentAttributeData != null) {
                            if (dependentMap == null) {
                                dependentMap = new HashMap<AttributeData, AttributeData>();
                            }
                            dependentMap.put(attribute, parentAttributeData);
                        }
                    }
                }
            }
        }
    }

    /* 
     * Find the parent attribute by child attributes name
     */
    private AttributeData findAttribute(List<AttributeData> allAttributes, String name) {
        // Returns the first attribute whose name equals the given name, skipping null entries and
        // null names, or null when none matches.
        AttributeData foundAttributeData = null;
        for (AttributeData attributeData : allAttributes) {
            if (attributeData != null && attributeData.getName() != null && attributeData.getName().equals(name)) {
                foundAttributeData = attributeData;
                break;
            }
        }
        return foundAttributeData;
    }
    
    /* 
     * Find the child attribute by parent attributes 
     */
    public AttributeData getDependency(AttributeData parentAttribute) {
        // Reverse lookup: returns a child whose parent is this exact object, compared by identity.
        // If several children share the parent, which one is returned depends on HashMap iteration
        // order. It returns null before any dependency is recorded.
        if(dependentMap != null) {
            Iterator<AttributeData> mapIter = dependentMap.keySet().iterator();
            AttributeData tempAttr;
            AttributeData foundAttribute = null;
            while(mapIter.hasNext()) {
                tempAttr = mapIter.next();
                if(dependentMap.get(tempAttr) == parentAttribute) {
                    foundAttribute = tempAttr;
                    break;
                }
            }
            return foundAttribute;
        }
        
        return null;
    }

    /**
     * Returns null before the first build; otherwise the lookup goes through the HashMap, which
     * relies on AttributeData's equals and hashCode.
     */
    public AttributeLayoutInfo getViewForAttribute(AttributeData attribute) {
        if (null == attributeLayoutMap) {
            return null;
        }

        return attributeLayoutMap.get(attribute);
    }

    /*
     * Create a new list excluding unsupported attributes
     */
    public static ArrayList<AttributeData> removeUnsupportedAttributeTypes(ArrayList<AttributeData> objectList) {
        // Builds a new list that keeps list order and drops every attribute whose type appears in
        // the configured unsupported-type list.
        ArrayList<AttributeData> retVal = new ArrayList<AttributeData>();
        
        ArrayList<AttributeData.AttributeType> filterAttributes = AppConfig.getInstance().getUnsupportedAttributeTypes();
        
        for (AttributeData attributeData : objectList) {
            if (!filterAttributes.contains(attributeData.getType())) {
                retVal.add(attributeData);
            }
        }
        return retVal;
    }

    /**
     * Used to strip out attributes that we don't want to allow our app to use via the
     * app config API. Otherwise, we keep all attributes intact.
     * 
     * @param objectList
     *            List of attributes on a post ad form or a search page.
     * @return A possibly modified list of attributes.
     */
    public static ArrayList<AttributeData> removeFilteredAttributes(String prefix, ArrayList<AttributeData> objectList) {
        // Returns the input list itself when the config filter list or the input is null;
        // otherwise it returns a new list. Attributes with a null name are never added to the new
        // list, and attributes named in the filter are dropped, ignoring case.
        ArrayList<AttributeData> retval = objectList;
        ArrayList<String> filterAttributes = AppConfig.getInstance().getFilterAttributesByName();
        
        if (filterAttributes != null && objectList != null) {
            retval = new ArrayList<AttributeData>();
            
            for (AttributeData thisAttribute : objectList) {
                boolean found = false;
                String thisAttributeName = thisAttribute.getName();
                
                if (thisAttributeName != null) {
                    for (String attributeName : filterAttributes) {
                        if (thisAttribute.getName() != null) {
                            if (thisAttributeName.equalsIgnoreCase(attributeName)) {
                                Log.d(TAG, "removing attribute '" + thisAttributeName + "' because of filter rule");
                                found = true;
                            } 
                        } 
                    }

                    // go and look up this attribute in our set of flags. if found, see if we should allow it or not to
                    // be in the retval.
                    Hashtable<String, Integer> attributeRules = AppConfig.getInstance().getPostAttributeRules();
                    // Rule masks are checked only for attributes that survived the name filter,
                    // and only when the config has a rule table.
                    if (!found && attributeRules != null) {
                        int currentPriceAndAdType = PostAdHelpers.getAdTypeAndPriceMask(prefix);
                        // For example, a rule mask of 0b0110 against a current mask of 0b0100
                        // gives 0b0100, which differs from the rule, so the attribute is removed;
                        // a current mask of 0b1110 keeps it. A missing rule becomes 0, which
                        // always passes.
                        Integer ruleMask = attributeRules.get(thisAttributeName);
                        
                        if (ruleMask == null) {
                            ruleMask = 0;
                        }

                        Log.d(TAG, "attribute " + thisAttributeName + " ruleMask " + ruleMask);
                        
                        // rules are additive so that means that the current price and ad type bitmask, for those permitted, must at least 
                        // match what was passed into us.
                        if ((ruleMask & currentPriceAndAdType) != ruleMask) {
                            Log.e(TAG, "removing attribute '" + thisAttributeName + "' because of attribute rule");
                            found = true;
                        } 
                    }

                    if (!found) {
                        retval.add(thisAttribute);
                    }
                }
            }
        }
        
        return retval;
    }
    
    /**
     * The Search UI may show an autocomplete drop down for the keyword field above the
     * attribute options. If a drop down is seen on the UI, we should close it instead.
     */
    private void hideKeywordDropDownInSearchUi() {
        // Every click listener calls this first; it acts only when the remembered fragment is a
        // SearchFragment, and does nothing on the post-ad form or when no fragment is set.
        if (fragment instanceof SearchFragment) {
            SearchFragment frag = (SearchFragment) fragment;
            
            frag.hideKeywordDropDown();
        }
    }
}
