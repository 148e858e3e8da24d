package com.ebay.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * DependentAttributeData provides a structure to own the information about 
 * a particular attribute
 */
public class DependentAttributeData implements Serializable, Parcelable {
    
    /** The id of the attribute */
    private String id;
    
    /** Map of parent to required */
    private Hashtable<String, String> optionsRequiredMap;
    
    /** List of all options */
    private Hashtable<String, ArrayList<String>> optionsListMap;
    
    /** List of all options displays */
    private Hashtable<String, ArrayList<String>> optionsListDisplayStringMap;

    /** Serial Version UID */
    private static final long serialVersionUID = 1L;
    
    /**
     * Constructor for DependentAttributeData
     */
    public DependentAttributeData() {
        
        // initialize all members to unknown values
        id = null;

        // The maps start empty so the getters and isRequired can call them without a null check.
        optionsRequiredMap = new Hashtable<String, String>();
        optionsListMap = new Hashtable<String, ArrayList<String>>();
        optionsListDisplayStringMap= new Hashtable<String, ArrayList<String>>();
    }
    
    /**
     * Sets the id
     * @param i the id
     */
    public void setId(String i) {
        this.id = i;
    }
    
    /**
     * Gets the id
     * @return the id
     */
    public String getId() {
        return id;
    }
    
    /**
     * Gets the options list
     * @return list of options 
     */
    public final ArrayList<String> getOptionsList(String parentId) {
        
        // A null or unknown parent yields a new empty list, not null; adding to that list does not
        // store anything in this object.
        return (parentId != null && optionsListMap.containsKey(parentId))
           ? optionsListMap.get(parentId)
           : new ArrayList<String>();
        
    }
    
    /**
     * Sets the options list
     * @param options list of options 
     */
    public final void putOptionsList(String parentId, ArrayList<String> options) {
        
        // Null options are stored as an empty list, so a key that was put never maps to null.
        // Hashtable rejects null keys, so a null parentId throws here.
        if (options == null) options = new ArrayList<String>();
        
        if (optionsListMap == null)
            optionsListMap = new Hashtable<String, ArrayList<String>>();

        optionsListMap.put(parentId, options);
    }
    
    /**
     * Gets the options list of what is displayed in the gui
     * @return the options list gui values 
     */
    public final ArrayList<String> getOptionsListDisplayString(String parentOption) {
        return (parentOption != null && optionsListDisplayStringMap.containsKey(parentOption))
                            ? optionsListDisplayStringMap.get(parentOption)
                            : new ArrayList<String>();        
    }
    
    /**
     * Sets the options list of what is displayed in the gui
     * @param displayStrings the options list gui values 
     */
    public final void putOptionsListDisplayString(String parentOption, ArrayList<String> displayStrings) {
        
        // Null display strings are stored as an empty list. As with the options map, a null
        // parentOption throws because Hashtable rejects null keys.
        if (displayStrings == null) displayStrings = new ArrayList<String>();
        
        if (optionsListDisplayStringMap == null)
            optionsListDisplayStringMap= new Hashtable<String, ArrayList<String>>();
        
        optionsListDisplayStringMap.put(parentOption, displayStrings);
    }
    
    /**
     * Gets whether this attribute is required
     * @return required status 
     */
    public final boolean isRequired(String parentOption) {
        // if no specific parentid is passed, then dependent attribute is not required
        boolean required = false;
        
        // A null parent option means not required. Otherwise only the exact, case-sensitive value
        // "required" counts, so a stored "optional" or "Required" gives false.
        if (parentOption != null) {
            String requiredString = optionsRequiredMap.get(parentOption);
            required = requiredString != null && optionsRequiredMap.get(parentOption).equals("required");
        }
        
        return required;
    }
    
    /**
     * Sets the required status of the attribute for a parent option
     * @param required required attribute status 
     */
    public final void setRequiredOption(String parentOption, String required) {
        // A null key or value is ignored. Hashtable would otherwise throw on it.
        if (parentOption != null && required != null) {
            optionsRequiredMap.put(parentOption, required);
        }
    }

    /**
     * 
     * Used by parcelable implementation
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Constructor to create from parcel
     * @param in
     */
    public DependentAttributeData(Parcel in) {
        // Fields are read in the order writeToParcel writes them: id, required map, options map,
        // then display map. Changing the order on one side without the other misreads every later
        // field.
        id = in.readString();

        optionsRequiredMap = Utils.loadStringHashtable(in);
        optionsListMap = Utils.loadStringListHashtable(in);
        optionsListDisplayStringMap = Utils.loadStringListHashtable(in);
    }

    /**
     * Write this class to Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // The write order must match the Parcel constructor.
        dest.writeString(id);
        
        Utils.saveStringHashtable(dest, optionsRequiredMap);
        Utils.saveStringListHashtable(dest, optionsListMap);
        Utils.saveStringListHashtable(dest, optionsListDisplayStringMap);
    }
    
    /** Creator for android parcelable */
    public static final Parcelable.Creator<DependentAttributeData> CREATOR = new Parcelable.Creator<DependentAttributeData>() {
        
        public DependentAttributeData createFromParcel(Parcel in) {
            return new DependentAttributeData(in);
        }
        
        public DependentAttributeData[] newArray(int size) {
            return new DependentAttributeData[size];
        }
    };
}
