/*
 * Stores cache entries as files in one directory, either the app cache directory or a given path,
 * created if absent. Each key maps to a file whose path is the directory path with the key
 * appended; cacheData copies a stream into that file, getData opens a new stream on it and
 * removeData deletes it.
 */
package com.syrodex.util;

import android.content.Context;

import com.syrodex.util.image.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppCacheService implements CacheServiceIF<CacheData> {
	private File cacheDir;

	Context context;

	public AppCacheService(Context context) {
		this.context = context;
		this.cacheDir = context.getCacheDir();
		if(RFMLog.canLogDebug())
			RFMLog.d("RFMCache","adRequestStatus", "Cache directory for SDK "+cacheDir.getAbsolutePath());
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public AppCacheService(String cachedDir) {
		this.cacheDir = new File(cachedDir);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	@Override
	public boolean cacheData(String key,CacheData data) {
		boolean result = false;
		try {
			if (data != null && data.getInputStream() != null) {
				// No separator is added, so the key must begin with one: directory "/cache" and
				// key "/ad_i.png" give "/cache/ad_i.png", while key "ad" gives "/cachead".
				File f = new File(cacheDir.getPath() + key);
				OutputStream os = new FileOutputStream(f);
				ImageUtils.CopyStream(data.getInputStream(), os);
				os.close();
			}
			// Also reached when data or its stream is null, so true does not mean a file was
			// written.
			result = true;
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public CacheData getData(String key,int dataType) {
		try {
			File f = new File(cacheDir.getPath() + key);
			InputStream inputStream;
			// The caller owns the returned stream and must close it; a missing file throws here
			// and the method returns null.
			inputStream = new FileInputStream(f);
			CacheData cacheData = new CacheData(f.getAbsolutePath(),inputStream,dataType);
			return cacheData;
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public boolean removeData(String key) {
		try {
			File f = new File(cacheDir.getPath() + key);
			if (f.exists()) {
				return f.delete();
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
