/*
 * Bounds a cache by entry count, using LinkedHashMap's eviction hook.
 */
package com.syrodex.util.image;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxEntries entries: adding one more drops the least recently used.
 */
public class RFMImageCacheMap<K, V> extends LinkedHashMap<K, V> {
	private final int maxEntries;

	public RFMImageCacheMap(int maxEntries) {
		// The true flag orders entries by access, so a get as well as a put makes an entry the
		// most recent.
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insert: with maxEntries 2, a third put makes size 3 and evicts one
		// entry; with maxEntries 0 the entry just added is dropped.
		return size() > maxEntries;
	}
}
