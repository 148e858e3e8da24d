/*
 * Models one ad picture, either as rel-to-URL links for an uploaded image or as a local path
 * waiting to be sent. toXml builds the picture XML from the links once and caches it. The clean
 * and failed flags track upload state for callers. generateAdPics splits per-rel URL lists into
 * one picture per index, and Parcel support lets pictures move between Android components.
 */
package com.ebay.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ebay.app.config.AppConfig;
import com.ebay.app.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class AdPicture implements Parcelable, Serializable {

	private static final long serialVersionUID = 7845833656341763592L;

	/**
	 * Opening element of the picture document; toXml puts the link tags between this and tailXML.
	 */
	private static final String leadXML = "<pic:picture xmlns:types=\"http://www.ebayclassifiedsgroup.com/schema/types/v1\" " +
	"xmlns:cat=\"http://www.ebayclassifiedsgroup.com/schema/category/v1\" "+
	"xmlns:loc=\"http://www.ebayclassifiedsgroup.com/schema/location/v1\" "+
	"xmlns:ad=\"http://www.ebayclassifiedsgroup.com/schema/ad/v1\" "+
	"xmlns:attr=\"http://www.ebayclassifiedsgroup.com/schema/attribute/v1\" "+
	"xmlns:pic=\"http://www.ebayclassifiedsgroup.com/schema/picture/v1\" "+
	"xmlns:user=\"http://www.ebayclassifiedsgroup.com/schema/user/v1\" "+
	"xmlns:rate=\"http://www.ebayclassifiedsgroup.com/schema/rate/v1\" "+
	"xmlns:reply=\"http://www.ebayclassifiedsgroup.com/schema/reply/v1\" "+
	"xmlns:feed=\"http://www.ebayclassifiedsgroup.com/schema/feed/v1\">";

	/**
	 * Formatted with the URL first and the rel second, so URL u and rel r give href="u" rel="r".
	 */
	private static final String tagXML = "<pic:link href=\"%s\" rel=\"%s\"/>";
	private static final String tailXML = "</pic:picture>";

	private Hashtable<String,String> images;
	/**
	 * Cached XML; an empty value makes toXml rebuild it from images.
	 */
	private String xml = "";
	private String path = "";
	private boolean clean = true; // whether the XML still describes this state
	private boolean failed = false;
	
	/**
	 * Takes the index-th URL from each rel's list and leaves out rels whose list is too short, so
	 * {thumb:[a,b], big:[c]} with index 1 gives {thumb:b}.
	 */
	public AdPicture(Hashtable<String, ArrayList<String>> paths, int index) {
		images = new Hashtable<String, String>();
		for (String rel : paths.keySet()) {
			ArrayList<String> values = paths.get(rel);
			if (values.size() > index) {
				images.put(rel, values.get(index));
			}
		}
	}

	/**
	 * A local picture starts dirty with no links, since its XML no longer describes it.
	 */
	public AdPicture(String p) {
		clean = false;
		this.failed = false;
		this.xml = "";
		images = new Hashtable<String, String>();
		path = p;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isClean() { return clean; }
	public boolean isDirty() { return !clean; }
	public void setClean() { clean = true; }
	public void setDirty() { clean = false; }
	public boolean hasFailed() { return failed; }
	public void setFailed(boolean fail) { failed = fail; }

	public String toString() {
		return "clean: " + clean + " failed: " + failed + " path: " + path;
	}

	/**
	 * Storing XML marks the picture clean, and toXml then returns this text unchanged.
	 */
	public void setXml(String xml) {
		this.xml = xml;
		this.clean = true;
	}
	
	/**
	 * Builds only while the cache is empty, so later changes to images are not reflected until the
	 * cache is cleared.
	 */
	public String toXml() {
		if (StringUtils.isEmpty(xml)) {
			StringBuilder retVal = new StringBuilder();
			retVal.append(leadXML);
			if (AppConfig.getInstance().STRIP_PHOTO_RELS) {
				// send only a single rel
				String rel = images.keys().nextElement();
				retVal.append(String.format(tagXML, images.get(rel), rel));
			} else {
				for (String rel : images.keySet()) {
					retVal.append(String.format(tagXML, images.get(rel), rel));
				}
			}
			retVal.append(tailXML);
			xml = retVal.toString();
		}
		return xml;
	}

	public String getUrlForRel(String rel) {
		return images.get(rel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them; failed is not parcelled, so it
	 * comes back false.
	 */
	public AdPicture(Parcel in) {
		this.images = Utils.loadStringHashtable(in);
		this.clean = in.readInt() == 1;
		this.path = in.readString();
		this.xml = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor field for field.
		Utils.saveStringHashtable(dest, images);
		dest.writeInt(this.clean ? 1 : 0);
		dest.writeString(this.path);
		dest.writeString(this.xml);
	}

	public static final Creator<AdPicture> CREATOR = new Creator<AdPicture>() {
		@Override
		public AdPicture createFromParcel(Parcel in) {
			return new AdPicture(in);
		}

		@Override
		public AdPicture[] newArray(int size) {
			return new AdPicture[size];
		}
	};

	/**
	 * Sizes the output from the first enumerated rel's list, so lists of three URLs give three
	 * pictures. A null or empty map gives an empty list.
	 */
	public static ArrayList<AdPicture> generateAdPics(Hashtable<String,ArrayList<String>> all) {
		ArrayList<AdPicture> out;
		if (all == null || all.keySet().size() == 0)  {
			out = new ArrayList<AdPicture>();
		} else {
			String rel = all.keys().nextElement();
			ArrayList<String> foo = all.get(rel);
			int count = foo.size();
			out = new ArrayList<AdPicture>(count);
			for (int i = 0; i < count; i++) {
				out.add(new AdPicture(all, i));
			}
		}
		return out;
	}
}
