/*
 * Carries a category's metadata in public fields that callers read and fill directly. The list
 * fields start null except attributesList, which starts empty, so callers must check the others
 * before use.
 */
package com.ebay.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/*
   CategoryMetadata holds the ad type, price type, sort type and attribute
   metadata of a category, along with which fields are supported and length limits.
*/
public class CategoryMetadata implements Parcelable, Serializable {
	
	private static final long serialVersionUID = -1155228171163921152L;

	public ArrayList<String> adTypes;
	public ArrayList<String> adTypesDisplay;
	public ArrayList<String> priceTypes;
	public ArrayList<String> priceTypesDisplay;
	public ArrayList<String> sortTypes;
	public ArrayList<String> sortTypesDisplay;
	public ArrayList<AttributeData> attributesList = new ArrayList<AttributeData>();
	/**
	 * Each support flag defaults to AttributeData.UNSUPPORTED and is compared with that class's
	 * OPTIONAL, REQUIRED and UNSUPPORTED constants.
	 */
	public String adTypeSupported = AttributeData.UNSUPPORTED;
	public String adTypeSearchSupported = AttributeData.UNSUPPORTED;
	public String priceTypeSupported = AttributeData.UNSUPPORTED;
	public String priceTypeSearchSupported = AttributeData.UNSUPPORTED;
	public String addressSupported = AttributeData.UNSUPPORTED;
	public String fullAddressSupported = AttributeData.UNSUPPORTED;
	public String streetSupported = AttributeData.UNSUPPORTED;
	public String zipSupported = AttributeData.UNSUPPORTED;
	public String emailSupported = AttributeData.UNSUPPORTED;
	public String phoneSupported = AttributeData.UNSUPPORTED;

	/**
	 * A value of -1 means the limit was not given.
	 */
	public int minTitleLength = -1;
	public int maxTitleLength = -1;
	public int minDescriptionLength = -1;
	public int maxDescriptionLength = -1;
	public int integerDigits = -1;
	public int fractionDigits = -1;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
