/*
 * Holds a user's watchlist of ad IDs plus the number of their ads and saved searches. It converts
 * this data two ways: to and from an Android Parcel for passing between components, and to and
 * from the JSON that UserManager stores in preferences. Both formats carry the same three values.
 * The parcel stores the watchlist size, each ID, then the two counts, and the parcel constructor
 * reads them back in that order.
 */
package com.ebay.app.networking.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * User profile object, linked to authenticated user accounts.
 */
public class UserProfile implements Parcelable {

    private static final String TAG = UserProfile.class.getSimpleName();

    public UserProfile() {
        watchlist = new HashSet<Integer>();
        userAdCount = 0;
        savedSearchCount = 0;
    }

    // user ad count

    private int userAdCount = 0;

    public int getUserAdCount() { return userAdCount; }
    public void setUserAdCount(int count) { userAdCount = count; }

    // ad watchlist collection

    private HashSet<Integer> watchlist;

    /**
     * Returns the live set, so any change made through it alters this profile directly.
     */
    public HashSet<Integer> getWatchlist() {
        return watchlist;
    }

    /**
     * A HashSet keeps each ad ID once, so adding an ID that is already present does nothing.
     */
    public void addAdToWatchlist(int id) {
        watchlist.add(id);
    }
    /**
     * The String overloads use Integer.parseInt, so a non-numeric id such as "a1" throws
     * NumberFormatException.
     */
    public void addAdToWatchlist(String id) { watchlist.add(Integer.parseInt(id)); }

    public void removeAdFromWatchlist(int id) {
        // The int is boxed to an Integer, so this removes the element by value.
        watchlist.remove(id);
    }
    public void removeAdFromWatchlist(String id) { watchlist.remove(Integer.parseInt(id)); }

    public boolean isAdInWatchlist(int id) {
        return watchlist.contains(id);
    }
    public boolean isAdInWatchlist(String id) { return watchlist.contains(Integer.parseInt(id)); }

    public int watchListSize() { return watchlist.size(); }

    public void clearWatchlist() { watchlist.clear(); }

    // saved search count

    private int savedSearchCount = 0;

    public void setSavedSearchCount(int c) { savedSearchCount = c; }
    public int getSavedSearchCount() { return savedSearchCount; }
    public void incrSavedSearchCount() { savedSearchCount++; }
    public void decrSavedSearchCount() { savedSearchCount--; }

    // Parcelable Interface

    @Override
    public int describeContents()
    {
        return 0;
    }

    public UserProfile(Parcel in)
    {
        this();

        // The read order must mirror writeToParcel exactly: count, IDs, userAdCount,
        // savedSearchCount.
        int watchlistCount = in.readInt();
        int i;
        for (i=0; i<watchlistCount; i++) {
            watchlist.add(in.readInt());
        }
        userAdCount = in.readInt();
        savedSearchCount = in.readInt();
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {

        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Set iteration order is unspecified. This does not matter, because the reader adds the
        // IDs back into a set.
        dest.writeInt(watchlist.size());
        for (Integer i : watchlist) {
            dest.writeInt(i);
        }

        dest.writeInt(userAdCount);
        dest.writeInt(savedSearchCount);
    }

    public UserProfile(String json) {
        this();

        try {

            // The cast means a JSON array or any other non-object value throws ClassCastException,
            // which is caught below.
            JSONObject jobj = (JSONObject) new JSONTokener(json).nextValue();

            // getJSONArray and getInt throw when a key is missing. Values read before the failure
            // are kept and the rest stay at their defaults; for example, JSON with a watchlist but
            // no userAdCount keeps the watchlist and leaves both counts at 0.
            JSONArray jwarr = jobj.getJSONArray("watchlist");
            for (int i=0; i<jwarr.length(); i++) {
                watchlist.add(jwarr.getInt(i));
            }
            userAdCount = jobj.getInt("userAdCount");
            savedSearchCount = jobj.getInt("savedSearchCount");

        } catch (Exception e) {
            Log.e(TAG, "unable to parse JSON UserProfile '" + json + "'");
        }
    }

    public JSONObject toJsonObject() {

        JSONObject jobj = new JSONObject();
        try {

            JSONArray jwarr = new JSONArray();
            // Produces, for example, {"watchlist":[5,9],"userAdCount":2,"savedSearchCount":1}, the
            // shape that the JSON constructor parses.
            for (int i : watchlist) {
                jwarr.put(i);
            }
            jobj.put("watchlist", jwarr);
            jobj.put("userAdCount", userAdCount);
            jobj.put("savedSearchCount", savedSearchCount);

        } catch (Exception e) {
            Log.e(TAG, "unable to create JSON UserProfile");
        }
        return jobj;
    }
}
