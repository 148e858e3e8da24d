package com.ebay.app.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Location represents a location in the locations database (location tree).
 */
public class Location implements Parcelable {

	/** The ID of this location. */
	private String locationId = null;

	/** The short name of this location. */
	private String locationName = null;

	/** The IDs of the parent locations in the tree. */
	private ArrayList<String> parents;

	/** The short name of the parent location */
	private String parentName = null;

	/** Defines the attribute name for a location that is on the tree. */
	private String idName = null;

	/** The count of immediate children of <i>this</i> location. */
	private int childCount = 0;

	/** The longitude of this location, as a real number. */
	private String longitude = null;

	/** The latitude of this location, as a real number. */
	private String latitude = null;

	/** The long (lang) name of the corresponding area to this location. */
	private String localizedNameArea = null;

	/** The long (lang) name of the corresponding subarea to this location. */
	private String localizedNameSubArea = null;

        /** The long (lang) name of the state of this location. */
        private String localizedNameState = null;         
    
        
	/** Default constructor */
	public Location() { }

	/**
	 * Initialize a Location object with information from a database cursor.
	 * 
	 * @param c
	 *            the database cursor.
	 */
	public Location(Cursor c) {
		// getColumnIndex returns -1 when a column is absent, so the cursor must be on a row
		// carrying all six columns read here. Parents, parent name and the localized names are not
		// read from the cursor and stay null.
		latitude = c.getString(c
				.getColumnIndex("latitude"));
		longitude = c.getString(c
				.getColumnIndex("longitude"));

		// The ID and child count are real values from the Locations tree
		locationId = c.getString(c
				.getColumnIndex("location_id"));
		locationName = c.getString(c
				.getColumnIndex("location_name"));
		idName = c.getString(c.getColumnIndex("tag"));
		childCount = c.getInt(c
				.getColumnIndex("child_count"));
	}

	/**
	 * Static nested class required by android.os.Parcelable.
	 */
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		}

		public Location[] newArray(int size) {
			return new Location[size];
		}
	};

	/**
	 * Create a location from a parcel.
	 * 
	 * @param in
	 *            the parcel.
	 */
	public Location(Parcel in) {
		// The read order must mirror writeToParcel exactly: child count, latitude, area, state,
		// subarea, id, name, longitude and tag, then the parent count and that many parent IDs.
		// parentName is not parcelled and comes back null.
		childCount = in.readInt();
		latitude = in.readString();
		localizedNameArea = in.readString();
                localizedNameState = in.readString();
		localizedNameSubArea = in.readString();
		locationId = in.readString();
		locationName = in.readString();
		longitude = in.readString();
		idName = in.readString();
		final int pc = in.readInt();
		// After unparcelling, parents is always a list and never null, even when the source had
		// none.
		parents = new ArrayList<String>(pc);
		for (int i = 0; i < pc; ++i) {
			parents.add(in.readString());
		}
	}

	/**
	 * Get the location Id.
	 * 
	 * @return the Id.
	 */
	public String getLocationId() {
		return locationId;
	}

	/**
	 * Set the location Id.
	 * 
	 * @param l
	 *            the Id.
	 */
	public void setLocationId(String l) {
		locationId = l;
	}

	/**
	 * Get the location name.
	 * 
	 * @return the location name.
	 */
	public String getLocationName() {
		return locationName;
	}

	/**
	 * Set the location name.
	 * 
	 * @param l
	 *            the location name.
	 */
	public void setLocationName(String l) {
		locationName = l;
	}

	/**
	 * Returns the Id of this location's parent (in the tree).
	 * 
	 * @return the Id of this location's parent (in the tree).
	 */
	public String getParentId() {
		// This is the entry at index 0: either the one given to setParentId or the first one
		// added.
		return getParentId(0);
	}

	/**
	 * The Id of this location's parent (in the tree).
	 * 
	 * @param idx
	 *            0-based index into the list of parent IDs.
	 * 
	 * @return the Id of this location's parent (in the tree).
	 */
	public String getParentId(int idx) {
		// The method returns null while no parent list exists or the list is empty. With a too
		// short list, get throws IndexOutOfBoundsException.
		return parents != null && !parents.isEmpty() ? parents.get(idx) : null;
	}

	/**
	 * Set the parent ID of this location, replacing any previous parents.
	 * @param parentId
	 *            the ID of the parent to this location.
	 */
	public void setParentId(String parentId) {
		// This discards all earlier parents. Use addParentId to append one instead.
		parents = new ArrayList<String>(1);
		parents.add(parentId);
	}

	/**
	 * Add a parent to this location.
	 * 
	 * @param parentId
	 *            the new parent location ID.
	 */
	public void addParentId(String parentId) {
		// The list is created on first use, so locations built by the default or cursor
		// constructor can gain parents.
		if (null == parents) {
			parents = new ArrayList<String>();
		}
		parents.add(parentId);
	}

	/**
	 * Get the number of parents for this location.
	 * @return the number of parents for this location.
	 */
	public int getParentCount() {
		// A null list and an empty list both count as zero parents.
		return parents == null ? 0 : parents.size();
	}

	/**
	 * Get the idName. This is how the location is known in the tree
	 *@return idName
	 */
	public String getIdName() {
	    return idName;
	}

	/**
	 * Set the idName of this location
	 * @param t (tag)
	 */
	public void setIdName(String t) {
	    idName = t;
	}

	/**
	 * Get the child count of this location.
	 * 
	 * @return the child count of this location.
	 */
	public int getChildCount() {
		return childCount;
	}

	/**
	 * Set the child count of this location.
	 * 
	 * @param c
	 *            the child count of this location.
	 */
	public void setChildCount(int c) {
		childCount = c;
	}

	/**
	 * Get the longitude.
	 * 
	 * @return the longitude.
	 */
	public String getLongitude() {
		return longitude;
	}

	/**
	 * Set the longitude.
	 * 
	 * @param l
	 *            the longitude.
	 */
	public void setLongitude(String l) {
		longitude = l;
	}

	/**
	 * Get the latitude.
	 * 
	 * @return the latitude.
	 */
	public String getLatitude() {
		return latitude;
	}

	/**
	 * Set the latitude.
	 * 
	 * @param l
	 *            the latitude.
	 */
	public void setLatitude(String l) {
		latitude = l;
	}

	/**
	 * Get the long (language) localized name of the Area of this location.
	 * @return The name
	 */
	public final String getLocalizedNameArea() {
		return localizedNameArea;
	}

	/**
	 * Set the long (language) localized name of the area for this location.
	 * @param name The name
	 */
	public final void setLocalizedNameArea(String name) {
		localizedNameArea = name;
	}

	/**
	 * Get the long (language) localized name of the subarea for this
	 * location
	 * @return The name
	 */
	public final String getLocalizedNameSubArea() {
		return localizedNameSubArea;
	}

	/**
	 * Set the long (language) localized name of the subarea for this location.
	 * @param area The area
	 */
	public final void setLocalizedNameSubArea(String area) {
		localizedNameSubArea = area;
	}

        /**
         * Get the long (language) localized name of the state of this location
         * @return The name
         */
        public final String getLocalizedNameState() {
                return localizedNameState;
        }
 
        /**
         * Set the long (language) localized name of the state for this location.
         * @param state The state name for the region
         */
        public final void setLocalizedNameState(String state) {
                localizedNameState = state;
        }
    
        
	/**
	 * Setter for the parent name.
	 * @param name The name
	 */
	public final void setParentName(String name) {
		parentName = name;
	}

	/**
	 * Getter for the parent name.
	 * @return The parent name
	 */
	public String getParentName() {
		return parentName;
	}

	/**
	 * Increment the child count of this location.
	 */
	public void incrementCount() {
		// This only changes the stored count; no child is recorded.
		childCount++;
	}

	/**
	 * Produce a description string of this location.
	 * 
	 * @return the description string.
	 */
	@Override
	public String toString() {
		// A null id or name prints as "null", while the other nullable fields print as "<null>".
		return "id=" + locationId + "; name=" + locationName + "; latitude="
				+ (latitude == null ? "<null>" : latitude) + "; longitude="
				+ (longitude == null ? "<null>" : longitude) + "; parentName="
				+ (parentName == null ? "<null>" : parentName)
				+ "; childCount=" + childCount;
	}

	/**
	 * Used to support android.os.Parcelable interface.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Save this object to a parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor. parentName is not written.
		dest.writeInt(childCount);
		dest.writeString(latitude);
		dest.writeString(localizedNameArea);
		dest.writeString(localizedNameState);
		dest.writeString(localizedNameSubArea);
		dest.writeString(locationId);
		dest.writeString(locationName);
		dest.writeString(longitude);
		dest.writeString(idName);
		// A null parent list is written as count 0, so it reads back as an empty list.
		dest.writeInt(parents != null ? parents.size() : 0);
		if (parents != null) {
			for (String parent : parents) {
				dest.writeString(parent);
			}
		}
	}
}
