/*
 * Namespaces keys in one shared preferences file by prepending a prefix and underscore to each
 * key; reads go straight through, while an inner Editor queues writes until commit.
 */
package com.ebay.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

//Wrapper for SharedPreferences class that prefixes all prefs with the given prefix
public class PrefixPreferences {
    protected SharedPreferences preferences;
    protected String prefix;

    private PrefixPreferences(String prefix) {
        // The underscore separator is added here, so prefix "ad" and key "title" are stored as
        // "ad_title".
        this.prefix = prefix + "_";
    }

    public static PrefixPreferences getSharedPreferences(Context context, String prefix, int mode) {
        PrefixPreferences prefs = new PrefixPreferences(prefix);
        // Every prefix shares this one file; only the key prefix keeps their entries apart.
        prefs.preferences = context.getSharedPreferences("AdPrefs", mode);
        return prefs;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(prefix + key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(prefix + key, defValue);
    }

    public Map<String, ?> getAll() {
        // Returns all entries in the file under their full stored keys, whatever their prefix.
        return preferences.getAll();
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private SharedPreferences.Editor editor = preferences.edit();

        protected Editor() {
        }

        public void putString(String key, String value) {
            editor.putString(prefix + key, value);
        }

        public void putInt(String key, int value) {
            editor.putInt(prefix + key, value);
        }

        public void remove(String key) {
            editor.remove(prefix + key);
        }

        public void commit() {
            editor.commit();
        }

        public void clear(){
            // Removes only keys stored under this prefix; like the other edits, nothing is
            // persisted until commit.
            for (String key : getAll().keySet()){
                if (key.startsWith(prefix)){
                    editor.remove(key);
                }
            }
        }
    }
}
