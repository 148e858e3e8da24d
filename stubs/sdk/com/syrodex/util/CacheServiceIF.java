// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): called members only.
package com.syrodex.util;

public interface CacheServiceIF<T> {
	boolean cacheData(String key, T data);

	T getData(String key, int dataType);

	boolean removeData(String key);
}
