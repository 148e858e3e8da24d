/*
 * Process-wide cache with two tiers. CacheData entries sit in an in-memory RFMImageCacheMap in
 * front of a CacheServiceIF, by default file storage through AppCacheService, and strings sit in a
 * LinkedHashMap in front of SharedPrefService. Writes go to memory and then to the backing store;
 * reads return a memory hit and otherwise ask the backing store, without copying its result into
 * memory. Overloads that take a CacheServiceIF use it in place of the default store when it is not
 * null.
 */
package com.syrodex.util;

import android.app.Activity;
import android.content.Context;

import com.syrodex.util.image.RFMImageCacheMap;
import com.syrodex.util.image.RFMImageManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class RFMCacheManager {
	/**
	 * Set once by whichever instance overload runs first; later calls, with any context or
	 * directory, return that same object and ignore their argument.
	 */
	private static RFMCacheManager sInstance = null;

	private RFMImageCacheMap<String, CacheData> memoryCache = new RFMImageCacheMap<String, CacheData>(20);
	private LinkedHashMap<String, String> stringCache = new LinkedHashMap<String, String>(20);
	private long totalSize = 0;
	private long limit = 1000000; // 1MB

	private Map<TaskResponseHandler, String> handlerKeys = Collections.synchronizedMap(new WeakHashMap<TaskResponseHandler, String>());

	public CacheServiceIF mCacheServiceIF;

	/**
	 * Type codes carried by CacheData; getCacheFileName maps each one to the suffix constant that
	 * follows it.
	 */
	public static final int IMAGE = 0;
	public static final String IMAGE_STR = "_i";
	public static final int VIDEO = 1;
	public static final String VIDEO_STR = "_v";
	public static final int TEXT = 2;
	public static final String TEXT_STR = "_t";

	/**
	 * Source-only marker annotation on dataType parameters; it adds no check, so any int is
	 * accepted.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface DATA_TYPE {};

	private RFMCacheManager(Context context) {
		mCacheServiceIF = new AppCacheService(context);
	}

	private RFMCacheManager(String cacheServiceDirectory) {
		mCacheServiceIF = new AppCacheService(cacheServiceDirectory);
	}

	public static RFMCacheManager instance(Context context) {
		if (sInstance == null) {
			synchronized(RFMImageManager.class){
				if(sInstance == null){
					sInstance = new RFMCacheManager(context);
				}
			}
		}
		return sInstance;
	}
	public static RFMCacheManager instance(String cacheDirStr) {
		if (sInstance == null) {
			synchronized(RFMImageManager.class){
				if(sInstance == null){
					sInstance = new RFMCacheManager(cacheDirStr);
				}
			}
		}
		return sInstance;
	}

	public void setLimit(long new_limit) {
		limit = new_limit;
	}

	public CacheData get(String key,@RFMCacheManager.DATA_TYPE int dataType) {
		try {
			if(memoryCache.containsKey(key)) {
			}
			// Only a miss in memory is read from the cache service; a hit returns the cached entry
			CacheData cachedObj = memoryCache.get(key);
			if (cachedObj != null) {
				return cachedObj;
			}
			// A miss opens a fresh stream from the cache service on each call, and the result is
			// not put into memoryCache. A NullPointerException from either tier gives null.
			if (cachedObj == null && mCacheServiceIF != null) {
				return (CacheData) mCacheServiceIF.getData(key,dataType);
			}
		} catch (NullPointerException e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns true once memory is written, even if the cache service write fails, because its
	 * result is ignored; a null key gives false. The key goes to the service unchanged, so
	 * AppCacheService needs it to start with a path separator.
	 */
	public boolean cache(String key, CacheData data) {
		boolean result = false;
		try {
			if (key != null) {
				memoryCache.put(key, data);
				if (mCacheServiceIF != null) {
					mCacheServiceIF.cacheData(key,data);
				}
				result = true;
			}
		} catch (Throwable e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same lookup as get(key, dataType), except that a non-null cacheServiceIF is asked instead of
	 * the default service.
	 */
	public CacheData get(String key,@RFMCacheManager.DATA_TYPE int dataType,CacheServiceIF cacheServiceIF) {
		try {
			if(memoryCache.containsKey(key)) {
			}
			// Only a miss in memory is read from the cache service; a hit returns the cached entry
			CacheData cachedObj = memoryCache.get(key);
			if (cachedObj != null) {
				return cachedObj;
			}
			if (cachedObj == null) {
				if (cacheServiceIF != null) {
					return (CacheData) cacheServiceIF.getData(key,dataType);
				}
				if (mCacheServiceIF != null) {
					return (CacheData) mCacheServiceIF.getData(key,dataType);
				}
			}
		} catch (NullPointerException e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}
		return null;
	}

	public boolean cache(String key, CacheData cacheData,CacheServiceIF cacheServiceIF) {
		boolean result = false;
		try {
			if (key != null) {
				memoryCache.put(key, cacheData);
				// Exactly one backing store is written: the given one, or the default only when
				// none is given.
				if (cacheServiceIF != null) {
					cacheServiceIF.cacheData(key,cacheData);
				} else {
					if (mCacheServiceIF != null) {
						mCacheServiceIF.cacheData(key,cacheData);
					}
				}
				result = true;
			}
		} catch (Throwable e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}

		return result;
	}

	/**
	 * A value found only in SharedPrefService is returned without being added to stringCache, so
	 * each such read goes back to preferences.
	 */
	public String getString(Activity activity,String key) {
		try {
			if(stringCache.containsKey(key)) {
				String cachedObj = stringCache.get(key);
				if (cachedObj != null) {
					return cachedObj;
				}
			}
			return SharedPrefService.readFromCache(activity,key);

		} catch (Exception e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
			return null;
		}
	}

	public boolean cacheString(Activity activity,String key, String data) {
		boolean result = false;
		try {
			if (key != null) {

				stringCache.put(key, data);
				// Memory is updated before preferences, so if saving throws, memory already holds
				// the new value while the method returns false.
				SharedPrefService.saveToCache(activity,key,data);
				result = true;
			}
		} catch (Throwable e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}

		return result;
	}

	public boolean removeString(Activity activity,String key) {
		boolean result = false;
		try {
			if (key != null) {

				stringCache.remove(key);
				SharedPrefService.removeFromCache(activity,key);
				result = true;
			}
		} catch (Throwable e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}

		return result;
	}

	public boolean clearAllString(Activity activity) {
		boolean result = false;
		try {
			// With a null activity nothing is cleared, not even memory, and false is returned.
			if (activity != null) {
				stringCache.clear();
				SharedPrefService.clearAllCache(activity);
				result = true;
			}
		} catch (Throwable e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns true for any non-null key, whether or not an entry existed in either tier.
	 */
	public boolean remove(String key) {
		boolean result = false;
		try {
			if (key != null) {
				memoryCache.remove(key);
				if (mCacheServiceIF != null) {
					mCacheServiceIF.removeData(key);
				}
				result = true;
			}
		} catch (Throwable e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}

		return result;
	}

	public boolean remove(String key, CacheServiceIF cacheServiceIF) {
		boolean result = false;
		try {
			if (key != null) {
				memoryCache.remove(key);
				if (cacheServiceIF != null) {
					cacheServiceIF.removeData(key);
				} else {
					if (mCacheServiceIF != null) {
						mCacheServiceIF.removeData(key);
					}
				}
				result =  true;
			}
		} catch (Throwable e) {
			if(RFMLog.canLogVerbose()) e.printStackTrace();
		}

		return result;
	}

	/**
	 * Clears only the in-memory data cache; files in the cache service and the string cache are
	 * kept.
	 */
	public void clear() {
		try {
			if (memoryCache != null) {
				memoryCache.clear();
			}
			totalSize = 0;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives null when the entry, its stream or its key is null, or when the type code is unknown;
	 * for key "abc", IMAGE gives "abc_i.png", VIDEO gives "abc_v" and TEXT gives "abc_t".
	 */
	public static String getCacheFileName(CacheData cacheData) {
		String key = null;
		if(cacheData != null && cacheData.getInputStream() != null && cacheData.getKey() != null) {
			switch (cacheData.getDataType()) {
				case IMAGE:
					key = cacheData.getKey() + IMAGE_STR +".png";
					break;
				case VIDEO:
					key =  cacheData.getKey()+VIDEO_STR;
					break;
				case TEXT:
					key =  cacheData.getKey()+TEXT_STR;
					break;
			}
		}
		return key;
	}
}
