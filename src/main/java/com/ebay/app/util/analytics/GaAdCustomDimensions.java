package com.ebay.app.util.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.model.Ad;

/**
 * Container class for the view-item custom dimensions
 * (custom dimensions are used by google analytics 
 * to track ad related items).
 *
 */
public class GaAdCustomDimensions implements Parcelable {
	String categoryId = "";
	String locationId = "";
	String adId = "";
	String priceValue = "";
	String priceType = "";
	String pictureCount = "";
	String adType = "";
	String adAge = "";
	
	/**
	 * Default constructor.
	 */
	public GaAdCustomDimensions() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side swaps
	 * values between fields.
	 */
	public GaAdCustomDimensions(Parcel parcel) {
		this.categoryId = parcel.readString();
		this.locationId = parcel.readString();
		this.adId = parcel.readString();
		this.priceValue = parcel.readString();
		this.priceType = parcel.readString();
		this.pictureCount = parcel.readString();
		this.adType = parcel.readString();
		this.adAge = parcel.readString();
	}

	/**
	 * Counts become strings, e.g. 3 pictures gives "3" and an ad posted 12 days ago gives "12".
	 * The other values are kept as the Ad returns them.
	 */
	public GaAdCustomDimensions(Ad ad) {
		this.categoryId = ad.getCategoryId();
		this.locationId = ad.getLocationId();
		this.adId = ad.getId();
		this.priceValue = ad.getPriceValue();
		this.priceType = ad.getPriceType();
		this.pictureCount = Integer.toString(ad.getPictureCount());
		this.adType = ad.getAdType();
		this.adAge = Long.toString(ad.getPostAgeInDays());
	}
	
	/**
	 * @param categoryId category id property
	 * @param locationId location id property
	 * @param adId ad id property
	 * @param priceValue price value property
	 * @param priceType price type property
	 * @param pictureCount picture count property
	 * @param adType adType property
	 */
	public GaAdCustomDimensions(String categoryId,
			String locationId,
			String adId,
			String priceValue,
			String priceType,
			String pictureCount,
			String adType) {
		this.categoryId = categoryId;
		this.locationId = locationId;
		this.adId = adId;
		this.priceValue = priceValue;
		this.priceType = priceType;
		this.pictureCount = pictureCount;
		this.adType = adType;
		// This constructor takes no age, so every instance built with it reports "0" until
		// setAdAge is called.
		this.adAge = "0";
	}

	/**
	 * @param categoryId category id property
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	
	/**
	 * @param locationId location id property
	 */
	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	/**
	 * @param adId ad id property
	 */
	public void setAdId(String adId) {
		this.adId = adId;
	}

	/**
	 * @param priceValue price value property
	 */
	public void setPriceValue(String priceValue) {
		this.priceValue = priceValue;
	}

	/**
	 * @param priceType price type property
	 */
	public void setPriceType(String priceType) {
		this.priceType = priceType;
	}

	/**
	 * @param pictureCount picture count property
	 */
	public void setPictureCount(String pictureCount) {
		this.pictureCount = pictureCount;
	}
		
	/**
	 * @param adType adType property
	 */
	public void setAdType(String adType) {
		this.adType = adType;
	}
	
	/**
	 * @param adAge ad age property
	 */
	public void setAdAge(String adAge) {
		this.adAge = adAge;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null" here, whereas writeToParcel sends them as "".
		return "categoryId: " + categoryId + "\n" +
				"locationId: " + locationId + "\n" +
				"adId: " + adId + "\n" +
				"priceValue: " + priceValue + "\n" +
				"priceType: " + priceType + "\n" +
				"pictureCount: " + pictureCount + "\n" +
				"adType: " + adType + "\n" +
				"adAge: " + adAge + "\n";				
	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Nulls are written as "", so a copy rebuilt from a parcel never holds null fields even
		// when this one does.
		out.writeString(categoryId != null ? categoryId : "");
		out.writeString(locationId != null ? locationId : "");
		out.writeString(adId != null ? adId : "");
		out.writeString(priceValue != null ? priceValue : "");
		out.writeString(priceType != null ? priceType : "");
		out.writeString(pictureCount != null ? pictureCount : "");
		out.writeString(adType != null ? adType : "");
		out.writeString(adAge != null ? adAge : "");
	}
	
	/**
	 * Android looks up this field by name to rebuild instances, so it must stay public, static and
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<GaAdCustomDimensions> CREATOR = new Parcelable.Creator<GaAdCustomDimensions>() {
		@Override
		public GaAdCustomDimensions createFromParcel(Parcel in) {
			return new GaAdCustomDimensions(in);
		}

		@Override
		public GaAdCustomDimensions[] newArray(int size) {
			return new GaAdCustomDimensions[size];
		}
	};
}
