/*
 * Wraps one private SharedPreferences file, named by Constants.GeneralPrefFile, with typed getters
 * and overloaded setPreference writers for boolean, String, int and long values; each call looks
 * the file up again, and each write commits before returning.
 */
package com.ebay.android.frlib.impl;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
	
  public static boolean getBooleanPreference(Context c, String key, boolean defaultX) {
	      
        SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
        // The default is returned only when the key is absent; a key stored under another type
        // makes SharedPreferences throw ClassCastException instead.
        return sp.getBoolean( key , defaultX); 
  }
  
  public static void setPreference(Context c, String key, boolean newValue) {

        SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
          
        editor.putBoolean( key , newValue);
        // commit blocks until the write is stored, and its boolean success result is discarded
        // here, so a failed write is not reported to the caller.
        editor.commit();
    }
  
  public static String getStringPreference(Context c, String key, String defaultX) {
      
      SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
      return sp.getString( key , defaultX); 
	}

  /**
   * Java picks the overload from the static type of newValue, so passing an int literal such as 5
   * stores an int, which must be read back with getIntPreference, not getLongPreference.
   */
  public static void setPreference(Context c, String key, String newValue) {

        SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
          
        editor.putString( key , newValue);
        editor.commit();
    }
  
  public static int getIntPreference(Context c, String key, int defaultX) {
      
      SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
      return sp.getInt( key , defaultX); 
	}

  public static void setPreference(Context c, String key, int newValue) {

        SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
          
        editor.putInt( key , newValue);
        editor.commit();
    }
  
  public static long getLongPreference(Context c, String key, long defaultX) {
      
      SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
      return sp.getLong( key , defaultX); 
	}

  public static void setPreference(Context c, String key, long newValue) {

        SharedPreferences sp = c.getSharedPreferences(Constants.GeneralPrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
          
        editor.putLong( key , newValue);
        editor.commit();
    }  
  
}
