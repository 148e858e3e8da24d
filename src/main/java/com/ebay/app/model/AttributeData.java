/*
 * Describes one category attribute: its type, options with parallel display strings, required or
 * optional or unsupported flag, selected value or date range, and optional dependence on a parent
 * attribute. Form code reads the value through getOptionFromSelectedString and checks it with
 * hasValidOption. Both ask isRequired, which defers to DependentAttributeData once setParentValue
 * has recorded the parent's choice. State is carried by Parcel and can be partly restored from a
 * "||"-joined string with loadFromString.
 */
package com.ebay.app.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.R;
import com.ebay.app.data.workers.UIManager;
import com.ebay.app.exceptions.BlankOptionalAttributeException;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttributeData implements Serializable, Parcelable {

	/**
	 * Ad type flags use the low bits; AD_TYPE_ALL is 15 and so covers bits 0 to 3.
	 */
	public static final int AD_TYPE_NONE = 0;
	public static final int AD_TYPE_OFFERED = 1;
	public static final int AD_TYPE_WANTED = 1 << 1;
	public static final int AD_TYPE_ALL = 15;

	public static final int PRICE_TYPE_NONE = 0;
	/**
	 * Price flags use bits 4 to 7 so they never overlap ad type flags and can share one int;
	 * PRICE_TYPE_ALL is 16+32+64+128 = 240.
	 */
	public static final int PRICE_TYPE_AMOUNT = 1 << 4;
	public static final int PRICE_TYPE_FREE = 1 << 5;
	public static final int PRICE_TYPE_CONTACT = 1 << 6;
	public static final int PRICE_TYPE_SWAP = 1 << 7;
	public static final int PRICE_TYPE_ALL = PRICE_TYPE_AMOUNT | PRICE_TYPE_FREE | PRICE_TYPE_CONTACT | PRICE_TYPE_SWAP;
	
    private static final long serialVersionUID = 1L;
    public static final String OPTIONAL = "optional";
    public static final String REQUIRED = "required";
    public static final String UNSUPPORTED = "unsupported";
    public static final String SUPPORTED = "supported";
    private ArrayList<String> optionsList;
    /**
     * Parallel to optionsList by index; getOptionDisplayFromOption relies on the same positions.
     */
    private ArrayList<String> optionsListDisplayString;
    private ArrayList<String> categoryIdList;
    private int categoryListGroupId;
    private String searchStyle;
    /**
     * Compared with the OPTIONAL, REQUIRED and UNSUPPORTED constants; null counts as supported but
     * not required.
     */
    private String requiredOption;
    private String displayString;
    private String name;
    private String priceRange;
    /**
     * Carried only by parcels and toString; the date getter and setter store dates in
     * selectedOption.
     */
    private String selectedDate;
    private String dateRangeStart;
    private String dateRangeEnd;
    private String subType;
    private AttributeType type;
    private String selectedOption;
    //Dependent Attributes
    private String parentValue;
    private DependentAttributeData dependentAttributeData;
    /**
     * Holds only non-empty strings, because setDependentParent ignores null and empty input.
     */
    private String dependentParent;
    
    public AttributeData() {
    	// Starts as UNKNOWN so toString and the parcel ordinal never meet a null type.
    	type = AttributeType.UNKNOWN;
    }
    
    public String getRequiredOption() {
		return requiredOption;
	}

	public void setRequiredOption(String requiredOption) {
		this.requiredOption = requiredOption;
	}

    public final String getDisplayString() {
		return displayString;
	}

	public final void setDisplayString(String displayString) {
		this.displayString = displayString;
	}

	public final AttributeType getType() {
		return type;
	}

	public final void setType(AttributeType type) {
		this.type = type;
	}
	
	public final void setType(String type) {
		// Unrecognised or null names become UNKNOWN through fromString.
		this.type = AttributeType.fromString(type);
	}
	
	
	public final String getSubType() {
		// A null subType is returned as an empty string, so callers may compare it without null
		// checks.
		return subType == null ? "" : subType;
	}
	
	public final void setSubType(String subType) {
		this.subType = subType;
	}
			
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final ArrayList<String> getOptionsList() {
		return optionsList;
	}

	public final void setOptionsList(ArrayList<String> optionsList) {
		this.optionsList = optionsList;
	}

	public final void setSelectedOption(String selectedOption) {
		this.selectedOption = selectedOption;
	}

	public final String getSelectedOption() {
		return selectedOption;
	}
	
	public final void setShowPriceRange(String priceRange) {
		this.priceRange = priceRange;
	}
	
	public final String getShowPriceRange() {
        return priceRange;
    }
	
	public final void setSearchStyle(String searchStyle) {
        this.searchStyle = searchStyle;
    }
	
	public final String getSearchStyle() {
		return searchStyle;
	}

	public final void setCategoryIdList(ArrayList<String> categoryIdList) {
		this.categoryIdList = categoryIdList;
	}

	public final ArrayList<String> getCategoryIdList() {
		return categoryIdList;
	}

	public final void setCategoryListGroupId(int categoryListGroupId) {
		this.categoryListGroupId = categoryListGroupId;
	}

	public final int getCategoryListGroupId() {
		return categoryListGroupId;
	}

	public final void setOptionsListDisplayString(
			ArrayList<String> optionsListDisplayString) {
		this.optionsListDisplayString = optionsListDisplayString;
	}

	public final ArrayList<String> getOptionsListDisplayString() {
		return optionsListDisplayString;
	}
	
	public final String getSelectedDate() {
		// Dates share selectedOption with ordinary selections.
		return selectedOption;
	}
	
	public final void setSelectedDate(String selectedOption) {
		this.selectedOption = selectedOption;	
	}
	
	public boolean isSupported() {
		// Only an explicit UNSUPPORTED marks the attribute unsupported.
		return !UNSUPPORTED.equals(requiredOption);	
	}
	
	public void setDependentAttributeData(DependentAttributeData dependentAttributeData) {
    	this.dependentAttributeData = dependentAttributeData;
    }
	
	public DependentAttributeData getDependentAttributeData() {
		return dependentAttributeData;
	}
	

	public void setRangeStart(String selectedOption) {
		dateRangeStart = selectedOption;
	}

	public String getRangeStart() {
		return dateRangeStart;
	}

	public void setRangeEnd(String selectedOption) {
		dateRangeEnd = selectedOption;	
	}
	
	public String getRangeEnd() {
		return dateRangeEnd;
	}

	public final String toString() {
		return categoryIdList + " : " + displayString + " : " + type.toString() + " : " + name + " : " +
    			optionsList + " : " + optionsListDisplayString + " : " + priceRange + " : " + selectedDate +
    			" : " + searchStyle;
    }


	/**
	 * Returns the value to submit, or throws when there is none. For a DATE attribute of subtype
	 * RANGE, both ends must be non-empty and are joined with a comma, so start s and end e give
	 * "s,e". An attribute that is not required and holds null or the localized Optional label
	 * throws, so the placeholder is never sent. Any remaining null or empty value also throws.
	 */
	public final String getOptionFromSelectedString() throws BlankOptionalAttributeException {
		String selectedOption = getSelectedOption();
		
		String optionalString = AppHelper.getInstance().getString(R.string.Optional);

		if (subType != null && subType.equals("RANGE") && type==AttributeType.DATE) {		    	
			if (dateRangeStart == null || dateRangeStart.length() == 0 || dateRangeEnd == null || dateRangeEnd.length() == 0) {		    		
				throw new BlankOptionalAttributeException();	
			} else {
				selectedOption = dateRangeStart + "," + dateRangeEnd;
			}			 		
		}
		
		if(!isRequired() && (selectedOption == null || selectedOption.equalsIgnoreCase(optionalString))){
			throw new BlankOptionalAttributeException();
		}
		
		if(selectedOption == null || selectedOption.length() == 0) 
			throw new BlankOptionalAttributeException();
		
        String value = selectedOption;
        return value;
	}

	/**
	 * A dependent attribute's requirement depends on the parent value; otherwise only the REQUIRED
	 * constant makes it required.
	 */
	public boolean isRequired() {
		if(dependentAttributeData != null && parentValue != null)
			return dependentAttributeData.isRequired(parentValue);
		
		return AttributeData.REQUIRED.equals(requiredOption);
	}
	
	/**
	 * Maps a stored option to the display string at the same index, so options ["1","2"] with
	 * displays ["One","Two"] turn "2" into "Two". It returns the input when there is no list or no
	 * match.
	 */
	public		String getOptionDisplayFromOption(String selectedOption) {
		int i = 0;
		if(getOptionsList() == null) return selectedOption;
		for(String listOption : getOptionsList()) {
			if(listOption.equals(selectedOption)) {
				return getOptionsListDisplayString().get(i);
			}
			i++;
		}
		return selectedOption;
	}
	
	/**
	 * Selects the first option spelled "1" or "true" (or "0" or "false" for a false value) and
	 * leaves the selection unchanged when none matches; optionsList must be non-null.
	 */
	public void setBooleanOption(boolean tValue) {
		int i = 0;
    	for(String strOption : optionsList) {
        	if(tValue) {
        		if ("1".equals(strOption) || "true".equals(strOption)) {
            		selectedOption = optionsList.get(i);
            		return;
            	}    
        	} else {
        		if("0".equals(strOption) || "false".equals(strOption)) {
            		selectedOption = optionsList.get(i);
            		return;
            	}
        	}
        	i++;
    	}
	}
	
	public boolean getBooleanOption(String strOption) {
		// Only "true" and "1" count as true; null and every other string give false.
		return ("true".equals(strOption)||"1".equals(strOption));
	}
	
	/**
	 * Returns the position in the display list, or -1 when the list is null or holds no match; the
	 * argument must be non-null once the list exists.
	 */
	public int getOptionDisplayIndex(String selectedOption) {
		int i = 0;
		if(getOptionsListDisplayString() == null) return -1;
		for(String listOption : getOptionsListDisplayString()) {
			if(selectedOption.equals(listOption))
				return i;
			i++;
		}
		return -1;
	}
	
	/**
	 * Only an ENUM attribute without options is hidden; every other type is shown.
	 */
	public boolean isDisplay() {
		return type != AttributeType.ENUM 
				|| (optionsList != null && optionsList.size() != 0);
	}

	
	/**
	 * Acts only on ENUM attributes that have a dependent parent, and then needs
	 * dependentAttributeData to be set. It swaps in the options for the parent's selection,
	 * records that selection for isRequired, and clears the current selection if it is not in the
	 * new list, so a value from the old list is not kept.
	 */
	public void setParentValue(AttributeData parent) {
		String parentOption = parent.selectedOption;
		if (dependentParent != null && type==AttributeType.ENUM) {
			optionsList = dependentAttributeData.getOptionsList(parentOption);
			optionsListDisplayString = dependentAttributeData.getOptionsListDisplayString(parentOption);
			parentValue = parentOption;
			
			if (selectedOption != null && optionsList != null) {
				boolean found = false;
				for (String option : optionsList) {
					if (selectedOption.equals(option)) {
						found = true;
						break;
					}
				}
				if (!found) {
					selectedOption = null;
				}
			}
		}
	}
	
	public void setDependentParent(String dp) {
		if (dp != null && dp.length() > 0)
			dependentParent = dp;
	}
	
	public String getDependentParent() {
		return dependentParent == null ? "" : dependentParent;
	}
	
	public boolean hasDependentParent() {
		// True only for a non-empty parent name, which matches what setDependentParent accepts.
		return dependentParent != null && dependentParent.length() > 0;
	}
	
	/**
	 * Attributes that are not required are always valid. A required DATE RANGE needs both ends
	 * filled. Otherwise a required dependent found through UIManager fails the check at once if
	 * its selection is empty, the text "null", or the localized Required label, and then this
	 * attribute's own selection is tested the same way.
	 */
	public boolean hasValidOption() {
		boolean valid = true;
		
		String requiredString = AppHelper.getInstance().getString(R.string.Required);
		
		if (isRequired()) {
			// getSubType never returns null, so the null test below always passes.
			String subType = getSubType();
			
			if (subType != null && subType.equals("RANGE") && getType()==AttributeType.DATE) {
				if (getRangeStart() == null || getRangeStart().length() == 0 || getRangeEnd() == null || getRangeEnd().length() == 0) {		    		
					valid = false;			
				}
			} else {
			    
			    // If this attribute has a dependent and that dependent is required
			    // We need to report that if it is null or empty or if "required" is displayed
			    // then we should invalidate the form showing the dependent data
			    AttributeData dep = UIManager.getInstance().getDependency(this);
                if(dep != null && dep.isRequired()) {
	                String optionDependent = dep.getSelectedOption();
	                if(optionDependent == null || optionDependent.length() == 0 || optionDependent.equalsIgnoreCase("null") || optionDependent.equalsIgnoreCase(requiredString)) {
	                    return false;
	                }
		      }
			    
				if (selectedOption == null || selectedOption.length() == 0 || selectedOption.equalsIgnoreCase("null") || selectedOption.equalsIgnoreCase(requiredString)) {		    		
					valid = false;
				}
			}
		}
		
		return valid;
	}

	/**
	 * Parcels store the ordinal, so the order of these constants decides how a parcelled type is
	 * read back.
	 */
	public static enum AttributeType {
		NUMBER, LONG, ENUM, DATE, STRING, SHORT, BOOLEAN, RANGE, INTEGER, FLOAT, DATETIME, UNKNOWN;

		/**
		 * Upper-cases before valueOf, so "enum" gives ENUM. Unknown or null names throw inside and
		 * map to UNKNOWN.
		 */
		public static AttributeType fromString(String name) {
			try {
				return AttributeType.valueOf(name.toUpperCase());
			} catch (Exception e) {
				return AttributeType.UNKNOWN;
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the exact order writeToParcel writes; null lists come back empty because the writer
	 * records a size of 0 for them.
	 */
	public AttributeData(Parcel in) {
		dependentAttributeData = in.readParcelable(DependentAttributeData.class.getClassLoader());
		dependentParent = in.readString();

		int size = in.readInt();
		categoryIdList = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) { categoryIdList.add(in.readString()); }
		categoryListGroupId = in.readInt();
		displayString = in.readString();
		name = in.readString();

		size = in.readInt();
		optionsList = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) { optionsList.add(in.readString()); }

		size = in.readInt();
		optionsListDisplayString = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) { optionsListDisplayString.add(in.readString()); }

		requiredOption = in.readString();
		searchStyle = in.readString();
		selectedOption = in.readString();
		priceRange = in.readString();
		selectedDate = in.readString();
		dateRangeStart = in.readString();
		dateRangeEnd = in.readString();
		subType = in.readString();
		type = AttributeType.values()[in.readInt()];
		parentValue = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each write here must keep its position relative to the reads in the Parcel constructor.
		out.writeParcelable(dependentAttributeData, 0);
		out.writeString(dependentParent);

		out.writeInt(categoryIdList != null ? categoryIdList.size() : 0);
		if (categoryIdList != null) {
			for (String s : categoryIdList) {
				out.writeString(s);
			}
		}
		out.writeInt(categoryListGroupId);
		out.writeString(displayString);
		out.writeString(name);

		out.writeInt(optionsList != null ? optionsList.size() : 0);
		if (optionsList != null) {
			for (String s : optionsList) {
				out.writeString(s);
			}
		}
		out.writeInt(optionsListDisplayString != null ? optionsListDisplayString.size() : 0);
		if (optionsListDisplayString != null) {
			for (String s : optionsListDisplayString) {
				out.writeString(s);
			}
		}

		out.writeString(requiredOption);
		out.writeString(searchStyle);
		out.writeString(selectedOption);
		out.writeString(priceRange);
		out.writeString(selectedDate);
		out.writeString(dateRangeStart);
		out.writeString(dateRangeEnd);
		out.writeString(subType);
		out.writeInt(type.ordinal());
		out.writeString(parentValue);
	}

	public static final Parcelable.Creator<AttributeData> CREATOR = new Parcelable.Creator<AttributeData>() {
		@Override
		public AttributeData createFromParcel(Parcel in) {
			return new AttributeData(in);
		}

		@Override
		public AttributeData[] newArray(int size) {
			return new AttributeData[size];
		}
	};
	
	/**
	 * A price of -1 means unset. Both unset gives null, only the max set uses MaxPriceOnlyFormat,
	 * and only the min set uses MinPriceOnlyFormat. Any other pair uses MinMaxPriceFormat, so 10
	 * and -1 give the min-only text with "10". Values pass through currency conversion when
	 * useCurrency is true.
	 */
	public static String buildPriceRangeText(Context context, int minPrice, int maxPrice, boolean useCurrency){
		String result = null;
		if(minPrice != -1 || maxPrice != -1){
			if((minPrice == -1)&&(maxPrice > -1)){
				result = String.format(context.getString(R.string.MaxPriceOnlyFormat), 
						useCurrency ? Utils.getCurrencyConverted(maxPrice) : String.valueOf(maxPrice));
			}
			else if((minPrice > -1)&&(maxPrice == -1)){
				result = String.format(context.getString(R.string.MinPriceOnlyFormat), 
						useCurrency ? Utils.getCurrencyConverted(minPrice) : String.valueOf(minPrice));
			}
			else{
				result = String.format(context.getString(R.string.MinMaxPriceFormat), 
						useCurrency ? Utils.getCurrencyConverted(minPrice) : String.valueOf(minPrice), 
						useCurrency ? Utils.getCurrencyConverted(maxPrice) : String.valueOf(maxPrice));
			}
		}
		return result;
	}

	/**
	 * Each saved attribute takes this many "||"-separated parts after the leading count.
	 */
	private static final int NumSavedFields=5;
	/**
	 * Expects count||type||name||x||value||y... and reads parts 1, 2 and 4 of each group of five,
	 * so for entry i=1 the type, name and value sit at parts 6, 7 and 9. Entries are matched to
	 * the list by index, so the list needs at least count entries. A value is applied only when
	 * type and name both agree, and escaped "\|" sequences turn back into "|".
	 */
	public static void loadFromString(String str, List<AttributeData> list) {
		String[] parts = str.split("\\|\\|");
		if (parts.length == 0)
			return;
		int stop = Integer.parseInt(parts[0]);
		for (int i=0; i<stop; i++) {
			AttributeData ad = list.get(i);
			AttributeType type = AttributeType.valueOf(parts[1+i*NumSavedFields].replace("\\|","|"));
			String name = parts[2+i*NumSavedFields].replace("\\|","|");
			// skip part 3
			String value = parts[4+i*NumSavedFields].replace("\\|","|");
			if (ad.getType() == type && ad.getName().equals(name)) {
				ad.setSelectedOption(value);
			}
		}
	}
}
