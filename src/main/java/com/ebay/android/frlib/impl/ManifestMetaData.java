/*
 * Loads this app's own package meta-data bundle once, in the constructor, and converts entries on
 * demand: getString returns String values unchanged and Integer values as decimal text, while
 * getBoolean accepts Boolean values or parses String ones.
 */
package com.ebay.android.frlib.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestMetaData {

	Bundle mBundle = null;
	
	public ManifestMetaData(Context c) throws PackageManager.NameNotFoundException {
		
		PackageManager packageManager = c.getPackageManager();
		
		PackageInfo packageInfo = packageManager.getPackageInfo(
				c.getPackageName(), 
			PackageManager.GET_META_DATA
			);
	
		
		// A null result from any of the three lookups is reported as NameNotFoundException, so a
		// constructed object always holds a non-null bundle.
		if (packageInfo == null) {
			throw(new PackageManager.NameNotFoundException("No meta data found in manifest"));
		}
		
		ApplicationInfo ai = packageInfo.applicationInfo;
		
		if (ai == null) {
			throw(new PackageManager.NameNotFoundException("No application info found in manifest"));
		}
		
		mBundle = ai.metaData;
		
		if (mBundle == null) {
			throw(new PackageManager.NameNotFoundException("No application metadata found in manifest"));
		}
	}
	
	public String getString(String name) {
		Object value = null;
		
		value = mBundle.get(name);
		
		if (value == null) {
			value = null;
		} else if (value instanceof String) {
			value = ((String)value);
		} else if (value instanceof Integer) {
			// An integer entry such as 42 comes back as "42"; any other type, such as a Float,
			// yields null.
			value = Integer.toString(((Integer)value).intValue()) ;
		} else {
			value = null;
		}
		
		return (String)value;
	}

	public Boolean getBoolean(String name) {
		Object value = null;	
		value = mBundle.get(name);
		
		if (value != null) {
		
			if (value instanceof Boolean) {
				value = (Boolean)value;
				return (Boolean) value;
			} else if (value instanceof String) {
				// parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
				// returns false, not null.
				value = Boolean.parseBoolean((String) value);
				return ((Boolean) value).booleanValue();
			}
		}
			
		return null;
	}
	
}
