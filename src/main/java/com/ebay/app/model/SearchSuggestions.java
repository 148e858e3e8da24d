/*
 * Collects keyword/category Suggestion pairs and carries them through a Parcel as a count followed
 * by each pair's two strings.
 */
package com.ebay.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SearchSuggestions implements Parcelable {
    /**
     * getSuggestions returns this same list, so changes made through it change this object.
     */
    public ArrayList<Suggestion> suggestions;

    public SearchSuggestions() {
        suggestions = new ArrayList<Suggestion>();
    }

    public void add(Suggestion s) {
        suggestions.add(s);
    }

    public int size() {
        return suggestions.size();
    }

    /**
     * Builds a new list of the keywords in suggestion order; the category ids are dropped.
     */
    public ArrayList<String> getKeywords() {
        ArrayList<String> keywords = new ArrayList<String>();
        for(Suggestion s: suggestions) {
            keywords.add(s.keyword);
        }
        return keywords;
    }

    public ArrayList<Suggestion> getSuggestions() {
        return suggestions;
    }

    public static final Parcelable.Creator<SearchSuggestions> CREATOR = new Parcelable.Creator<SearchSuggestions>(){
        @Override
        public SearchSuggestions createFromParcel(Parcel in) {
            return new SearchSuggestions(in);
        }

        @Override
        public SearchSuggestions[] newArray(int size) {
            return new SearchSuggestions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads a count, then that many keyword/category string pairs, matching writeToParcel.
     */
    public SearchSuggestions(Parcel in) {
        suggestions = new ArrayList<Suggestion>();
        int count = in.readInt();
        String keyword, categoryId;
        Suggestion se;
        for(int i=0; i<count; i++) {
            keyword = in.readString();
            categoryId = in.readString();
            se = new Suggestion(keyword, categoryId);
            suggestions.add(se);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list and an empty list both write a count of 0, so reading back always gives an
        // empty list, never null.
        if(suggestions==null || suggestions.size()==0)
            dest.writeInt(0);
        else {
            dest.writeInt(suggestions.size());
            for(Suggestion e: suggestions) {
                dest.writeString(e.keyword);
                dest.writeString(e.categoryId);
            }
        }
    }
}
