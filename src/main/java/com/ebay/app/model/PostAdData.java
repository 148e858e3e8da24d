package com.ebay.app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.Log;

import com.ebay.app.util.PrefixPreferences;
import com.ebay.app.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the data of an ad being posted or edited.
 * 
 */
public class PostAdData implements Parcelable {

	/**
	 * Structure for PostAdCategoryChangeListener callbacks This is sent in PostAdData , so that the driver
	 * knows when the currently selected PostAdCategory has changed
	 * 
	 */
	public interface PostAdCategoryListener {
		/**
		 * PostAdCategoryListener's onCategoryChanged() function
		 */
		public void onCategoryChanged();
	}

	/**
	 * Each of these six stays -1 until a setter or the parcel supplies a value. They are parcelled
	 * last, in this order.
	 */
	private int minTitleLength = -1;
	private int maxTitleLength = -1;
	private int minDescriptionLength = -1;
	private int maxDescriptionLength = -1;
	private int integerDigits = -1;
	private int fractionDigits = -1;

	/** Tracks whether the attributes are dirty or not */
	private boolean dirtyAttributes = false;

	/** dictionary map that will hold different attributes */
	private Hashtable<String, String> dict = new Hashtable<String, String>();

	/** list of dependent attributes for a single category */
	private ArrayList<AttributeData> attributes;

	/** list of adtypes for a single category, internal */
	private ArrayList<String> adTypes;

	/** list of adtypes for a single category, display */
	private ArrayList<String> adTypesDisplay;

	/** list of pricetypes for a single category, internal */
	private ArrayList<String> priceTypes;

	/** list of pricetypes for a single category, display */
	private ArrayList<String> priceTypesDisplay;

	/** list of filepaths to photos */
	private ArrayList<String> imagePaths = new ArrayList<String>();

	/** list of cleaned up images (AdPictures) to be uploaded */
	private ArrayList<AdPicture> cleanImages;

	/** set of active features for a single category */
	private HashSet<String> activeFeatures;

	/**
	 * the current selected category of this postAdData
	 */
	private String selectedCategory;

	/**
	 * the selected location of this postAdData
	 */
	private String selectedLocation;

	/** whether this ad is an edit-ad operation */
	private boolean isEditAd;

	/**
	 * a value between unsupported, required and optional
	 */
	private String adTypeSupported;

	/**
	 * a value between unsupported, required and optional
	 */
	private String priceTypeSupported;

	/**
	 * a value between unsupported, required and optional
	 */
	private String emailSupported;

	/**
	 * a value between unsupported, required and optional
	 */
	private String phoneSupported;

	/**
	 * a value between unsupported, required and optional
	 */
	private String addressSupported;
	
	/**
	 * a value between unsupported and required
	 */
	private String fullAddressSupported;
	
	/**
	 * a value between unsupported and required
	 */
	private String streetSupported;
	
	/**
	 * a value between unsupported and required
	 */
	private String zipSupported;

	/** if it is an edit ad operation, this value will contain the id */
	private String adId;

	/**
	 * Callback list for category change
	 */
	private List<PostAdCategoryListener> listeners;

	/**
	 * Initialise the object
	 */
	public PostAdData() {
		// Listeners are never parcelled, so every instance starts with an empty list.
		listeners = new LinkedList<PostAdCategoryListener>();
	}

	/**
	 * Initialise the object from parcel.
	 * 
	 * @param in
	 *            the parcel.
	 */
	public PostAdData(Parcel in) {
		// Listeners are not carried across a parcel and must be registered again after restoring.
		// The rest must be read in the order writeToParcel writes it: the dict, then eight counted
		// lists (attributes, ad types, ad type display strings, price types, price type display
		// strings, image paths, clean images, features), two flags, eleven strings and six ints.
		listeners = new LinkedList<PostAdCategoryListener>();
		dict = Utils.loadStringHashtable(in);
		int len = in.readInt();
		// Each list is rebuilt non-null here, even if it was null when written, because a null
		// list is written as size 0.
		attributes = new ArrayList<AttributeData>(len);
		for (int i = 0; i < len; ++i) {
			attributes.add((AttributeData) in.readParcelable(AttributeData.class
					.getClassLoader()));
		}
		len = in.readInt();
		adTypes = new ArrayList<String>(len);
		for (int i = 0; i < len; ++i) {
			adTypes.add(in.readString());
		}
		len = in.readInt();
		adTypesDisplay = new ArrayList<String>(len);
		for (int i = 0; i < len; ++i) {
			adTypesDisplay.add(in.readString());
		}
		len = in.readInt();
		priceTypes = new ArrayList<String>(len);
		for (int i = 0; i < len; ++i) {
			priceTypes.add(in.readString());
		}
		len = in.readInt();
		priceTypesDisplay = new ArrayList<String>(len);
		for (int i = 0; i < len; ++i) {
			priceTypesDisplay.add(in.readString());
		}
		len = in.readInt();
		imagePaths = new ArrayList<String>(len);
		for (int i = 0; i < len; ++i) {
			imagePaths.add(in.readString());
		}
		len = in.readInt();
		cleanImages = new ArrayList<AdPicture>(len);
		for (int i = 0; i < len; ++i) {
			cleanImages.add((AdPicture) in.readParcelable(AdPicture.class
					.getClassLoader()));
		}
		len = in.readInt();
		// Features are written in HashSet iteration order, so their order is not kept across a
		// parcel.
		activeFeatures = new HashSet<String>(len);
		for (int i = 0; i < len; ++i) {
			activeFeatures.add(in.readString());
		}
		// Booleans travel as ints, and only 1 reads back as true.
		dirtyAttributes = in.readInt() == 1;
		isEditAd = in.readInt() == 1;
		selectedCategory = in.readString();
		selectedLocation = in.readString();
		adTypeSupported = in.readString();
		priceTypeSupported = in.readString();
		emailSupported = in.readString();
		phoneSupported = in.readString();
		addressSupported = in.readString();
		fullAddressSupported = in.readString();
		streetSupported = in.readString();
		zipSupported = in.readString();
		// A null adId was written as an empty string, so after unparcelling it is "" rather than
		// null.
		adId = in.readString();
		minTitleLength = in.readInt();
		maxTitleLength = in.readInt();
		minDescriptionLength = in.readInt();
		maxDescriptionLength = in.readInt();
		integerDigits = in.readInt();
		fractionDigits = in.readInt();

	}

	/**
	 * Register a category listner
	 * 
	 * @param p
	 *            the listener to register
	 */
	public void registerCategoryListener(PostAdCategoryListener p) {
		// Registering clears the list first, so at most one listener is held at a time and a new
		// one replaces the old.
		if (listeners != null) {
			listeners.clear();
			listeners.add(p);
		}
	}

	/**
	 * get attribute string
	 * 
	 * @param key
	 *            the string key
	 * @return value
	 */
	public String get(String key) {
		return dict.get(key);
	}

	/**
	 * put string
	 * 
	 * @param key
	 *            key string for the value
	 * @param value
	 *            string
	 */
	public void put(String key, String value) {
		// Hashtable rejects null keys and values, so both must be non-null here.
		dict.put(key, value);
	}

	/**
	 * mark the attributes as dirty so driver knows that it has to call a new
	 * endpoint
	 */
	public void setDirty() {
		dirtyAttributes = true;
	}

	/**
	 * see if attributes are dirty
	 * 
	 * @return true or false
	 */
	public boolean getDirty() {
		return dirtyAttributes;
	}

	/**
	 * set isEditAd
	 * 
	 * @param b
	 *            true or false
	 */
	public void setIsEditAd(boolean b) {
		isEditAd = b;
	}

	/**
	 * check if this is an ad adit operation
	 * 
	 * @return true or false
	 */
	public boolean isEditAd() {
		return isEditAd;
	}

	/**
	 * se the adtype supported string
	 * 
	 * @param s
	 *            the string containing the value
	 */
	public void setAdTypeSupported(String s) {
		adTypeSupported = s;
	}

	/**
	 * get the ad type Supported string
	 * 
	 * @return string
	 */
	public String getAdTypeSupported() {
		return adTypeSupported;
	}

	/**
	 * set price type supported
	 * 
	 * @param s
	 *            string
	 */
	public void setPriceTypeSupported(String s) {
		priceTypeSupported = s;
	}

	/**
	 * return the Price type supported string
	 * 
	 * @return string
	 */
	public String getPriceTypeSupported() {
		return priceTypeSupported;
	}

	/**
	 * set the email supported
	 * 
	 * @param s
	 *            string
	 */
	public void setEmailSupported(String s) {
		emailSupported = s;
	}

	/**
	 * get email supported
	 * 
	 * @return string
	 */
	public String getEmailSupported() {
		return emailSupported;
	}

	/**
	 * set Phone supported
	 * 
	 * @param s
	 *            string
	 */
	public void setPhoneSupported(String s) {
		phoneSupported = s;
	}

	/**
	 * return phonesupported
	 * 
	 * @return string
	 */
	public String getPhoneSupported() {
		return phoneSupported;
	}

	/**
	 * sets the address supported Attribute
	 * 
	 * @param s
	 */
	public void setAddressSupported(String s) {
		addressSupported = s;
	}

	/**
	 * gets the address supported attribute
	 * 
	 * @return string
	 */
	public String getAddressSupported() {
		return addressSupported;
	}
	
	/**
	 * sets the full address supported Attribute
	 * 
	 * @param s
	 */
	public void setFullAddressSupported(String s) {
		fullAddressSupported = s;
	}

	/**
	 * gets the full address supported attribute
	 * 
	 * @return string
	 */
	public String getFullAddressSupported() {
		return fullAddressSupported;
	}
	
	/**
	 * sets the street supported Attribute
	 * 
	 * @param s
	 */
	public void setStreetSupported(String s) {
		streetSupported = s;
	}

	/**
	 * gets the street supported attribute
	 * 
	 * @return string
	 */
	public String getStreetSupported() {
		return streetSupported;
	}
	
	/**
	 * sets the zip supported Attribute
	 * 
	 * @param s
	 */
	public void setZipSupported(String s) {
		zipSupported = s;
	}

	/**
	 * gets the zip supported attribute
	 * 
	 * @return string
	 */
	public String getZipSupported() {
		return zipSupported;
	}
	
	/**
	 * Get the selected categoryId
	 * 
	 * @return selected category id
	 */
	public String getCatId() {
		return selectedCategory;
	}

	/**
	 * Called when a category has changed; marks the attributes dirty if a
	 * category was already selected and notifies all registered
	 * PostAdCategoryListener clients.
	 * 
	 * @param id
	 *            category Id
	 */
	public void setCategoryId(String id) {
		// A null id or an unchanged id does nothing. Only a switch away from an existing category
		// marks the attributes dirty; the first selection does not.
		if (id != null && !id.equals(selectedCategory)) {
			if (selectedCategory != null) {
				//Mark the attribute set as dirty, the driver will check and fetch the new attributes
				setDirty();
			}
			// The new id is stored before listeners run, so getCatId already returns it inside
			// onCategoryChanged.
			selectedCategory = id;
			
			if (listeners != null) {
				for (PostAdCategoryListener p : listeners) {
					p.onCategoryChanged();
				}
			}
		}

	}

	/**
	 * get the selected Location ID
	 * 
	 * @return location ID
	 */
	public String getLocationId() {
		return selectedLocation;
	}

	/**
	 * sets the selected location ID
	 * 
	 * @param id
	 *            of the location
	 */
	public void setLocationId(String id) {
		selectedLocation = id;
	}

	/**
	 * set the id of the current ad that is edited ( in case it is an edit add
	 * operation)
	 * 
	 * @param id
	 *            of the current ad
	 */
	public void setID(String id) {
		adId = id;
	}

	/**
	 * get the id of the postad
	 * 
	 * @return id of the post ad
	 */
	public String getID() {
		return adId;
	}

	/**
	 * set the list of active features of this category
	 * 
	 * @param features
	 *            list of features
	 */
	public void setActiveFeatures(HashSet<String> features) {
		activeFeatures = features;
	}

	/**
	 * get the list of active features of this category
	 * 
	 * @return list of features
	 */
	public HashSet<String> getActiveFeatures() {
		return activeFeatures;
	}

	/**
	 * Get the list of attributes
	 * 
	 * @return the list of attributes.
	 */
	public ArrayList<AttributeData> getAttributes() {
		return attributes;
	}

	/**
	 * sets the list of attributes after the driver data hast returned
	 * 
	 * @param attrs
	 *            list of attributes
	 */
	public void setAttributes(ArrayList<AttributeData> attrs) {
		// Installing attributes clears the dirty flag that setCategoryId raised.
		dirtyAttributes = false;
		attributes = attrs;
	}

	/**
	 * get the list of ad types of this category, internal.
	 * 
	 * @return list of ad types
	 */
	public ArrayList<String> getAdTypes() {
		return adTypes;
	}

	/**
	 * get the list of ad types of this category, display.
	 * 
	 * @return list of ad types
	 */
	public ArrayList<String> getAdTypesDisplay() {
		return adTypesDisplay;
	}

	/**
	 * sets the list of ad Types
	 * 
	 * @param types
	 *            list of internal types
	 * @param display
	 *            list of display types
	 */
	public void setAdTypes(ArrayList<String> types, ArrayList<String> display) {
		// Both lists are stored as passed, with no check that their lengths agree.
		adTypes = types;
		adTypesDisplay = display;
	}

	/**
	 * get the list of price types of this category, internal.
	 * 
	 * @return list of price types
	 */
	public ArrayList<String> getPriceTypes() {
		return priceTypes;
	}

	/**
	 * get the list of price types of this category, display.
	 * 
	 * @return list of price types
	 */
	public ArrayList<String> getPriceTypesDisplay() {
		return priceTypesDisplay;
	}

	/**
	 * sets the list of price Types
	 * 
	 * @param types
	 *            internal
	 * @param display
	 *            display list
	 */
	public void setPriceTypes(ArrayList<String> types, ArrayList<String> display) {
		priceTypes = types;
		priceTypesDisplay = display;
	}

	/**
	 * Sets the minimum length of the title
	 * 
	 * @param len
	 *            the length
	 */
	public void setMinTitleLength(int len) {
		minTitleLength = len;
	}

	/**
	 * Gets the minimum length of the title
	 * 
	 * @return the length
	 */
	public int getMinTitleLength() {
		return minTitleLength;
	}

	/**
	 * Sets the maximum length of the title
	 * 
	 * @param len
	 *            the length
	 */
	public void setMaxTitleLength(int len) {
		maxTitleLength = len;
	}

	/**
	 * Gets the maximum length of the title
	 * 
	 * @return the length
	 */
	public int getMaxTitleLength() {
		return maxTitleLength;
	}

	/**
	 * Sets the minimum length of the description
	 * 
	 * @param len
	 *            the length
	 */
	public void setMinDescriptionLength(int len) {
		minDescriptionLength = len;
	}

	/**
	 * Gets the minimum length of the description
	 * 
	 * @return the length
	 */
	public int getMinDescriptionLength() {
		return minDescriptionLength;
	}

	/**
	 * Sets the maximum length of the description
	 * 
	 * @param len
	 *            the length
	 */
	public void setMaxDescriptionLength(int len) {
		maxDescriptionLength = len;
	}

	/**
	 * Gets the maximum length of the description
	 * 
	 * @return the length
	 */
	public int getMaxDescriptionLength() {
		return maxDescriptionLength;
	}

	/**
	 * Sets the number of integer digits supported by the price attribute
	 * 
	 * @param digits the number of digits
	 */
	public void setIntegerDigits(final int digits) {
		integerDigits = digits;
	}

	/**
	 * Gets the number of integer digits supported by the price attribute
	 * 
	 * @return the number of digits
	 */
	public int getIntegerDigits() {
		return integerDigits;
	}

	/**
	 * Sets the number of fraction digits supported by the price attribute
	 * 
	 * @param digits the number of digits
	 */
	public void setFractionDigits(final int digits) {
		fractionDigits = digits;
	}

	/**
	 * Gets the number of fraction digits supported by the price attribute
	 * 
	 * @return the number of digits
	 */
	public int getFractionDigits() {
		return fractionDigits;
	}

	/**
	 * Gets the image path list
	 * 
	 * @return the imagepathlist
	 */
	public ArrayList<String> getImagePaths() {
		// This returns the live list, so changes the caller makes are kept here and parcelled.
		return imagePaths;
	}

	/**
	 * get the clean ad images to be uploaded
	 * 
	 * @return list of AdPictures
	 */
	public ArrayList<AdPicture> getAdImages() {
		return cleanImages;
	}

	/**
	 * set list of cleaned up images( AdPictures) to be uploaded
	 * 
	 * @param cI
	 *            the list of AdPictures
	 */
	public void setAdImages(ArrayList<AdPicture> cI) {
		cleanImages = cI;
	}

	/**
	 * save adImages, as base64 encoded serialized object
	 * 
	 * @param editor
	 *            the shared preference editor
	 */
	public void saveAdImages(PrefixPreferences.Editor editor) {
		// The stored layout is an int count followed by each AdPicture in Java serialization,
		// Base64 encoded without line breaks, under "StepFourAttributePhotoSerial". loadAdImages
		// reads this same layout. cleanImages must be non-null.
		ObjectOutputStream oos;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final Base64OutputStream b64os = new Base64OutputStream(baos,
				Base64.NO_WRAP);
		try {
			oos = new ObjectOutputStream(b64os);
			// write size first
			oos.writeInt(cleanImages.size());
			for (AdPicture pic : cleanImages) {
				oos.writeObject(pic);
			}
			// Closing the object stream flushes it and closes the Base64 stream, which emits the
			// final encoded block. Without the close, the stored text would be cut short.
			oos.close();
			b64os.flush();
			baos.flush();
		} catch (final IOException e) {
			Log.e(this.getClass().getSimpleName(), "I/O error.", e);
		}
		// This runs even after a caught I/O error and stores whatever text was produced by then.
		editor.putString("StepFourAttributePhotoSerial", baos.toString());

		try {
			baos.close();
		} catch (final IOException e) {
			Log.e(this.getClass().getSimpleName(), "I/O error.", e);
		}
	}

	/**
	 * load AdImages from sharedpreferenceds settings previously saved with
	 * saveAdImages
	 * 
	 * @param settings
	 *            the settings
	 */
	public void loadAdImages(PrefixPreferences settings) {
		// load from base64
		ObjectInputStream ois;
		// A missing key gives an empty string. Reading the stream header then fails, the error is
		// caught as an I/O error, and the list stays empty.
		final ByteArrayInputStream bais = new ByteArrayInputStream(settings
				.getString("StepFourAttributePhotoSerial", "").getBytes());
		final Base64InputStream b64is = new Base64InputStream(bais,
				Base64.NO_WRAP);
		// The list is replaced before reading. Any failure leaves it empty or holding only the
		// pictures read before the error.
		cleanImages = new ArrayList<AdPicture>();
		try {
			ois = new ObjectInputStream(b64is);
			int count = ois.readInt();
			for (int i = 0; i < count; i++) {
				cleanImages.add((AdPicture) ois.readObject());
			}
			ois.close();
		} catch (final StreamCorruptedException e) {
			// corrupt stream? ignore, no pics restored
		} catch (final IOException e) {
			// I/O exception? ignore, no pics restored

		} catch (final ClassNotFoundException e) {
			// wrong Version? ignore no pics restored
		}
	}

	/**
	 * return the current image count
	 * 
	 * @return number of both image paths and cleanImages
	 */
	public int getImageCount() {
		// Both kinds of image are counted together, and a null list counts as zero. For example, 2
		// paths and 3 clean images give 5.
		return (imagePaths != null ? imagePaths.size() : 0)
				+ (cleanImages != null ? cleanImages.size() : 0);
	}

	/**
	 * answers the question whether an adType is supported
	 * 
	 * @return true if adType is supported (required or optional),
	 *         false if not supported at all.
	 */
	public boolean isAdTypeSupported() {
		// Null counts as unsupported. Any value other than the exact "unsupported", including
		// "optional", counts as supported.
		return adTypeSupported != null && ! "unsupported".equals(adTypeSupported);
	}

	/**
	 * answers the question whether an adType is required; same as supported
	 * 
	 * @return true if adType is supported
	 */
	public boolean isAdTypeRequired() {
		// This returns the same result as isAdTypeSupported, so an "optional" ad type also reports
		// as required.
		return isAdTypeSupported();
	}

	/**
	 * answers the question whether an priceType is supported
	 * 
	 * @return true if priceType is supported (required or optional),
	 *         false if not supported at all.
	 */
	public boolean isPriceTypeSupported() {
		return priceTypeSupported != null && ! "unsupported".equals(priceTypeSupported);
	}

	/**
	 * answers the question whether an priceType is required; same as supported
	 * 
	 * @return true if priceType is supported
	 */
	public boolean isPriceTypeRequired() {
		// This returns the same result as isPriceTypeSupported, so an "optional" price type also
		// reports as required.
		return isPriceTypeSupported();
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
		// The order here must mirror the Parcel constructor exactly.
		Utils.saveStringHashtable(dest, dict);
		// Each list is written as its size followed by its items. A null list is written as size
		// 0, with no items.
		dest.writeInt(attributes != null ? attributes.size() : 0);
		if (attributes != null) {
			for (AttributeData attribute : attributes) {
				dest.writeParcelable(attribute, 0);
			}
		}
		dest.writeInt(adTypes != null ? adTypes.size() : 0);
		if (adTypes != null) {
			for (String adType : adTypes) {
				dest.writeString(adType);
			}
		}
		dest.writeInt(adTypesDisplay != null ? adTypesDisplay.size() : 0);
		if (adTypesDisplay != null) {
			for (String adType : adTypesDisplay) {
				dest.writeString(adType);
			}
		}
		dest.writeInt(priceTypes != null ? priceTypes.size() : 0);
		if (priceTypes != null) {
			for (String priceType : priceTypes) {
				dest.writeString(priceType);
			}
		}
		dest.writeInt(priceTypesDisplay != null ? priceTypesDisplay.size() : 0);
		if (priceTypesDisplay != null) {
			for (String priceType : priceTypesDisplay) {
				dest.writeString(priceType);
			}
		}
		dest.writeInt(imagePaths != null ? imagePaths.size() : 0);
		if (imagePaths != null) {
			for (String path : imagePaths) {
				dest.writeString(path);
			}
		}
		dest.writeInt(cleanImages != null ? cleanImages.size() : 0);
		if (cleanImages != null) {
			for (AdPicture pic : cleanImages) {
				dest.writeParcelable(pic, 0);
			}
		}
		dest.writeInt(activeFeatures != null ? activeFeatures.size() : 0);
		if (activeFeatures != null) {
			for (String feature : activeFeatures) {
				dest.writeString(feature);
			}
		}
		dest.writeInt(dirtyAttributes ? 1 : 0);
		dest.writeInt(isEditAd ? 1 : 0);
		dest.writeString(selectedCategory);
		dest.writeString(selectedLocation);
		dest.writeString(adTypeSupported);
		dest.writeString(priceTypeSupported);
		dest.writeString(emailSupported);
		dest.writeString(phoneSupported);
		dest.writeString(addressSupported);
		dest.writeString(fullAddressSupported);
		dest.writeString(streetSupported);
		dest.writeString(zipSupported);
		// adId is never written as null; a null id becomes "".
		dest.writeString(adId != null ? adId : "");
		dest.writeInt(minTitleLength);
		dest.writeInt(maxTitleLength);
		dest.writeInt(minDescriptionLength);
		dest.writeInt(maxDescriptionLength);
		dest.writeInt(integerDigits);
		dest.writeInt(fractionDigits);
	}

	/** static part of Parcelable interface */
	public static final Parcelable.Creator<PostAdData> CREATOR = new Parcelable.Creator<PostAdData>() {

		public PostAdData createFromParcel(Parcel in) {
			return new PostAdData(in);
		}

		public PostAdData[] newArray(int size) {
			return new PostAdData[size];
		}
	};
}
