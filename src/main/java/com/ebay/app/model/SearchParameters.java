/*
 * Holds the filters for a listing search and moves them between the forms the app passes around. A
 * new instance starts from the saved category, the current location and fixed defaults.
 * writeToBundle puts location, category, image flag and id on a caller's Bundle, with the query
 * options in a nested "args" Bundle. A saved-search URL becomes a Bundle through
 * getBundleFromSearchParametersUrl, and getSearchParametersFromUrlBundle reads those same keys
 * back into an instance. Attributes are kept in step with AttributeData lists, and instances also
 * travel as Parcels or are stored through SearchDBWorker.
 */
package com.ebay.app.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ebay.app.R;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/*
 * Class to hold search filters and type.
 */
public class SearchParameters implements Parcelable
{
    public String categoryId;
    public String keyword;
    public String locationId;
    /**
     * Kept as a string; writeToBundle sends it only when it parses to a positive int.
     */
    public String maximumDistance;
    /**
     * Both price bounds use -1 for "no bound"; writeToBundle skips a bound that is still -1.
     */
    public int maxPrice;
    public int minPrice;
    public boolean requireImages;
    public String sortType;
    public String adType;
    public String priceType;

    /**
     * Attribute name to selected option value; writeToBundle sends each entry as attr[name].
     */
    public Hashtable<String, String> attrs;
    // Key is attribute name, value is "display name=selected option display"
    public Hashtable<String, String> attrDisplay;

    /**
     * Stays null until setId; it is sent to a bundle only when set, and it is the first value in
     * the parcel layout.
     */
    private String _id;

    /**
     * Create a new search parameters instance, with sensible defaults.
     */
    public SearchParameters()
    {
        // Category and location come from saved app state, so a fresh instance reflects the
        // current context rather than blank values.
        categoryId = StateUtils.getSavedSearchCategoryId();
        locationId = LocationDBWorker.getCurrentLocationId();
        maximumDistance = "";
        sortType = "DATE_DESCENDING";
        adType = "ALL";
        priceType = "ALL";
        // -1 marks an unset bound, so a real bound of 0 can still be stored and sent.
        minPrice = -1;
        maxPrice = -1;
        keyword = "";
        requireImages = false;

        // Both tables start empty; setAttributes fills them together under the same keys.
        attrs = new Hashtable<String, String>();
        attrDisplay = new Hashtable<String, String>();
    }

    @Override
    public String toString() {
        // Builds one line that quotes each field, then appends display attributes, then raw
        // attribute values looked up by the same keys.
        String attrString = "";
        String attrDisplayString = "";
        for(String key: attrDisplay.keySet()) {
            attrString += " attr: "+key+" = "+attrs.get(key);
        }
        for(String key: attrDisplay.keySet()) {
            attrDisplayString += " display_attr: "+key+" = "+attrDisplay.get(key);
        }
        return "category: '"+categoryId+"' location: '"+locationId+"' maximumDistance: '"+maximumDistance+"' sortType: '"
                +sortType+"' adType: '"+adType+"' priceType: '"+priceType+"' minPrice: "+minPrice+" maxPrice: "+maxPrice
                +" keyword: '"+keyword+"' requireImages: "+requireImages+attrDisplayString+attrString;
    }

    /**
     * Only reads fields. categoryId and keyword must be non-null, because equals and
     * URLEncoder.encode are called on them.
     */
    public void writeToBundle(Bundle bundle)
    {
        Bundle opts = new Bundle();

        bundle.putString("?locationId=", locationId);
        bundle.putString("?categoryId=", categoryId);
        bundle.putBoolean("RequireImages", requireImages);
        if (_id != null)
            bundle.putString("ID", _id);

        // The keyword is URL-encoded, then HTML-escaped, so "a b&c" becomes "a+b%26c"; htmlEncode
        // leaves that unchanged because no special characters remain.
        opts.putString("q", TextUtils.htmlEncode(URLEncoder.encode(keyword)));

        // For this id the adType and priceType fields are ignored and not sent.
        if (categoryId.equals("55555"))
        {
            // This category is sent as an offered ad type with a free price type.
            opts.putString("adType", "OFFERED");
            opts.putString("priceType", "FREE");
        }
        else
        {
            opts.putString("priceType", priceType);
            opts.putString("adType", adType);
        }

        // A bound of 0 passes this check and is sent as "0"; only the -1 default is dropped.
        if (minPrice > -1)
            opts.putString("minPrice", Integer.toString(minPrice));

        if (maxPrice > -1)
            opts.putString("maxPrice", Integer.toString(maxPrice));

        // "25" is sent; "0", "-5" or "abc" are dropped, because a failed parse leaves
        // maximumDistanceInt at 0.
        if (maximumDistance != null && maximumDistance.length() > 0) {
            int maximumDistanceInt = 0;
            try {
                maximumDistanceInt = Integer.parseInt(maximumDistance);
            } catch (NumberFormatException e) { }
            if(maximumDistanceInt > 0) opts.putString("distance", maximumDistance);
        }

        // Attribute values get the same URL-then-HTML encoding as the keyword.
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            opts.putString("attr["+e.getKey()+"]", TextUtils.htmlEncode(URLEncoder.encode(e.getValue())));

        }

        opts.putString("sortType", sortType);

        // The options bundle is attached after it is complete, under the key "args".
        bundle.putBundle("args", opts);
    }

    /**
     * Convert a URL into a Bundle that can get passed to a SRP
     *
     * @param url - URL to convert
     * @param unusedArgs - Key/value pairs that didn't map cleanly to a SearchParameters entry.  Passed back in case local calling code wants to do something with them.
     */
    public static Bundle getBundleFromSearchParametersUrl(String url, HashMap<String, String> unusedArgs, boolean isForRefine)
    {
        // Each recognised key is read and then removed from httpParams, so that only leftover
        // pairs reach unusedArgs at the end.
        Bundle args;

        if (url == null)
        {
            // no URL, return empty args
            args = new Bundle();
        }
        else
        {
            args = new Bundle();

            HashMap<String, String> httpParams = new HashMap<String, String>();

            // httpParams is handed to Utils.fixSavedSearchURL and afterwards read as the URL's
            // key/value pairs.
            Utils.fixSavedSearchURL(url, httpParams);

            String locationId = httpParams.get("locationId");
            if (locationId == null)
            {
                // A missing location falls back to the root location; category does the same
                // below, so both keys are always present for a non-null URL.
                locationId = LocationDBWorker.rootLocationId;
            }
            args.putString("locationId", locationId);
            httpParams.remove("locationId");

            String categoryId = httpParams.get("categoryId");
            if (categoryId == null)
            {
                categoryId = CategoryDBWorker.rootCategoryId;
            }
            args.putString("categoryId", categoryId);
            httpParams.remove("categoryId");

            // Optional keys are copied unchanged only when present. The remove runs either way,
            // and removing an absent key has no effect.
            String distance = httpParams.get("distance");
            if (distance != null)
            {
                args.putString("distance", distance);
            }
            httpParams.remove("distance");

            String sortType = httpParams.get("sortType");
            if (sortType != null)
            {
                args.putString("sortType", sortType);
            }
            httpParams.remove("sortType");

            String adType = httpParams.get("adType");
            if (adType != null)
            {
                args.putString("adType", adType);
            }
            httpParams.remove("adType");

            String priceType = httpParams.get("priceType");
            if (priceType != null)
            {
                args.putString("priceType", priceType);
            }
            httpParams.remove("priceType");

            String minPrice = httpParams.get("minPrice");
            if (minPrice != null)
            {
                args.putString("minPrice", minPrice);
            }
            httpParams.remove("minPrice");

            String maxPrice = httpParams.get("maxPrice");
            if (maxPrice != null)
            {
                args.putString("maxPrice", maxPrice);
            }
            httpParams.remove("maxPrice");

            // q is the only value that is URL-decoded, and it is always put: "red+bike" becomes
            // "red bike", and a missing q becomes "".
            String keyword = httpParams.get("q");
            if (keyword != null)
            {
                keyword = URLDecoder.decode(keyword);
            }
            else
            {
                keyword = "";
            }

            args.putString("q", keyword);
            httpParams.remove("q");

            // Kept as a string here; getSearchParametersFromUrlBundle turns it into a boolean with
            // parseBoolean.
            String pictureRequired = httpParams.get("pictureRequired");
            if (pictureRequired != null)
            {
                args.putString("pictureRequired", pictureRequired);
            }
            httpParams.remove("pictureRequired");

            // Handle attributes
            for (Iterator<Map.Entry<String, String>> iterator = httpParams.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> item = iterator.next();
                String key = item.getKey();
                if (key.startsWith("attr[")) {
                    args.putString(key, httpParams.get(key));
                    iterator.remove();
                }
            }

            // Whatever is left matched no known key and is copied into the caller's map, if one
            // was given.
            if (unusedArgs != null) {
                unusedArgs.putAll(httpParams);
            }

        }

        return args;
    }


    /**
     * Convert a Bundle sent to a SRP into a SearchParameters instance
     */
    public static SearchParameters getSearchParametersFromUrlBundle(Bundle args)
    {
        // Starts from the constructor defaults, so any key missing from args keeps its default
        // value; args must be non-null.
        SearchParameters sp = new SearchParameters();

        if (args.keySet().contains("categoryId")) {
            sp.categoryId = args.getString("categoryId");
        }
        if (args.keySet().contains("locationId")) {
            sp.locationId = args.getString("locationId");
        }
        if (args.keySet().contains("distance")) {
            sp.maximumDistance = args.getString("distance");
        }
        if (args.keySet().contains("sortType")) {
            sp.sortType = args.getString("sortType");
        }
        if (args.keySet().contains("adType")) {
            sp.adType = args.getString("adType");
        }
        if (args.keySet().contains("priceType")) {
            sp.priceType = args.getString("priceType");
        }
        if (args.keySet().contains("q")) {
            sp.keyword = args.getString("q");
        }
        if (args.keySet().contains("pictureRequired")) {
            // Only a case-insensitive "true" gives true; null or any other text gives false.
            sp.requireImages = Boolean.parseBoolean(args.getString("pictureRequired"));
        }
        if (args.keySet().contains("minPrice"))
        {
            // May be saved as an integer or a float string.
            sp.minPrice = parseInt(args.getString("minPrice"));
        }
        if (args.keySet().contains("maxPrice"))
        {
            // May be saved as an integer or a float string.
            sp.maxPrice = parseInt(args.getString("maxPrice"));
        }
        for(String key: args.keySet()) {
            if(key.startsWith("attr[") && key.endsWith("]")) {
                // Strips the wrapper, so "attr[color]" becomes "color"; the value is stored as-is,
                // without decoding.
                String trueKey = key.replaceAll("attr\\[", "").replaceAll("]", "");
                sp.attrs.put(trueKey, args.getString(key));
            }
        }

        return sp;
    }

    /**
     * Try to read retval as an integer.  If it can't be read, try to read it as a float, and return as an integer.
     * Returns -1 if neither works.
     */
    private static int parseInt(String retval) {
        // A null input parses "-1", so it returns -1. Otherwise "12" gives 12, "99.99" gives 99
        // (the float cast truncates), and "abc" gives -1.
        try {
            return Integer.parseInt(retval != null ? retval : "-1");
        } catch (NumberFormatException e) {
            try {
                return (int)Float.parseFloat(retval != null ? retval : "-1");
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
    }

    /**
     * Replaces both tables with the current selections; a null list leaves both empty.
     */
    public void setAttributes(ArrayList<AttributeData> in) {
        attrs.clear();
        attrDisplay.clear();

        if(in == null) return;

        String none = AppHelper.getInstance().getString(R.string.NoneSelected);

        for(AttributeData a: in) {
            // Skips options that are null, empty, or equal to the localized "none selected"
            // string, so unset attributes never reach the query.
            if(a.getSelectedOption()!=null && a.getSelectedOption().length()>0 && !a.getSelectedOption().equals(none)) {
                attrs.put(a.getName(), a.getSelectedOption());
                // The stored display value takes the form "display string=option display".
                attrDisplay.put(a.getName(), a.getDisplayString()+"="+a.getOptionDisplayFromOption(a.getSelectedOption()));
            }
        }
    }

    /**
     * Works the other way from setAttributes, writing stored selections back into the
     * AttributeData objects by name; attributes with no stored entry are left untouched.
     */
    public void loadAttributes(ArrayList<AttributeData> in) {
        if(in == null) return;

        for(AttributeData a: in) {
            if(attrs.containsKey(a.getName())) {
                a.setSelectedOption(attrs.get(a.getName()));
            }
        }
    }

    /**
     * Hands this instance to a new SearchDBWorker's saveRecentSearch; update uses
     * updateRecentSearch instead.
     */
    public void save() {
        SearchDBWorker w = new SearchDBWorker();
        w.saveRecentSearch(this);
    }

    public void update() {
        SearchDBWorker w = new SearchDBWorker();
        w.updateRecentSearch(this);
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * Rebuilds instances through the Parcel constructor below.
     */
    public static final Parcelable.Creator<SearchParameters> CREATOR = new Parcelable.Creator<SearchParameters>(){
        @Override
        public SearchParameters createFromParcel(Parcel in) {
            return new SearchParameters(in);
        }

        @Override
        public SearchParameters[] newArray(int size) {
            return new SearchParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes, including maxPrice before minPrice. It
     * does not run the default constructor, so saved state is not consulted.
     */
    public SearchParameters(Parcel in)
    {
        this._id = in.readString();
        this.categoryId = in.readString();
        this.keyword = in.readString();
        this.locationId = in.readString();
        this.maximumDistance = in.readString();
        this.maxPrice = in.readInt();
        this.minPrice = in.readInt();
        // The boolean travels as int 1 or 0.
        this.requireImages = in.readInt()==1;
        this.sortType = in.readString();
        this.adType = in.readString();
        this.priceType = in.readString();
        // Paired with Utils.saveStringHashtable in writeToParcel, with attrs first and attrDisplay
        // second.
        this.attrs = Utils.loadStringHashtable(in);
        this.attrDisplay = Utils.loadStringHashtable(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format; change it only together with the Parcel
        // constructor.
        dest.writeString(this._id);
        dest.writeString(this.categoryId);
        dest.writeString(this.keyword);
        dest.writeString(this.locationId);
        dest.writeString(this.maximumDistance);
        dest.writeInt(this.maxPrice);
        dest.writeInt(this.minPrice);
        dest.writeInt(this.requireImages?1:0);
        dest.writeString(this.sortType);
        dest.writeString(this.adType);
        dest.writeString(this.priceType);
        Utils.saveStringHashtable(dest, this.attrs);
        Utils.saveStringHashtable(dest, this.attrDisplay);
    }
}
