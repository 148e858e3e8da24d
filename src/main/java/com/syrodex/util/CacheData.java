/*
 * Carries one cache entry: a key, an open input stream for its content and a type code that
 * RFMCacheManager compares with its IMAGE, VIDEO and TEXT constants.
 */
package com.syrodex.util;

import java.io.InputStream;

/** Abstraction on top of Data to be cached*/
public class CacheData {

	private String key;
	private InputStream inputStream;
	private int dataType;

	public CacheData(String key,InputStream inputStream, int dataType){
		this.key = key;
		this.inputStream = inputStream;
		this.dataType = dataType;
	}

	public String getKey() {
		return this.key;
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	public int getDataType() {
		return this.dataType;
	}

	public long getSize() {
		if(inputStream != null){
		}
		return 0;
	}

}
