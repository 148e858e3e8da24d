/*
 * Writes each bitmap compressed to a temporary file and then renames it to its key, so a
 * half-written image never sits under a key. An access-ordered LinkedHashMap mirrors the files
 * with their sizes, and size keeps their total. Every write or removal adjusts both, and
 * trimToSize deletes from the least recently used end until the total fits. File modification
 * times carry the use order between runs, because the constructor reloads the files sorted by
 * them. put and getBitmap are synchronized.
 */
package com.ebay.app.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept as files in a folder of the app's cache directory, one file per key. When the files
 * pass the size limit, the least recently used ones are deleted. Keys must be valid file names.
 */
public class DiskLruImageCache {

    private static final String TAG = DiskLruImageCache.class.getSimpleName();

    private final File directory;
    private final long maxSize;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    /**
     * File sizes by key, least recently used first.
     */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    /**
     * Sum of the sizes in entries. It must change with every add and remove, because trimming
     * trusts it.
     */
    private long size;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
        this.directory = new File(context.getCacheDir(), uniqueName);
        this.maxSize = diskCacheSize;
        this.compressFormat = compressFormat;
        this.quality = quality;

        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.e(TAG, "unable to create disk cache directory " + directory);
        }

        // files left by an earlier run are taken in, oldest first
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Sorting oldest first and inserting in that order leaves the most recently
                    // used file at the map's recent end.
                    return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
                }
            });
            for (File file : files) {
                // Leftover temporary files come from puts that did not reach their rename, and
                // they are dropped rather than counted.
                if (file.getName().endsWith(".tmp")) {
                    file.delete();
                } else {
                    entries.put(file.getName(), file.length());
                    size += file.length();
                }
            }
        }
        // Trims at once in case the files on disk exceed the limit. For example, 30 MB of files
        // with a 20 MB limit loses its oldest files first.
        trimToSize();
    }

    public synchronized void put(String key, Bitmap bitmap) {
        File file = new File(directory, key);
        File tmp = new File(directory, key + ".tmp");
        OutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(tmp);
            // compress returns false when it cannot encode. The temporary file is then deleted and
            // any earlier file for the key stays cached.
            written = bitmap.compress(compressFormat, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "unable to write " + key, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    written = false;
                }
            }
        }

        if (written && tmp.renameTo(file)) {
            // Replacing a key subtracts the old size before adding the new one. For example, 10 KB
            // replaced by 12 KB raises size by 2 KB.
            Long old = entries.put(key, file.length());
            if (old != null) {
                size -= old;
            }
            size += file.length();
            // If the new file alone exceeds the limit, trimming reaches it last and removes it
            // too.
            trimToSize();
        } else {
            tmp.delete();
        }
    }

    /**
     * Returns the stored bitmap, or null when the key is not in the cache.
     */
    public synchronized Bitmap getBitmap(String key) {
        if (!entries.containsKey(key)) {
            return null;
        }

        File file = new File(directory, key);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            // A file that no longer decodes is dropped from both the map and the folder, so it is
            // not tried again.
            remove(key);
        } else {
            // entries.containsKey does not count as a use; get moves the key to the recent end
            entries.get(key);
            // Updating the time lets the constructor keep this use in order on the next run.
            file.setLastModified(System.currentTimeMillis());
        }
        return bitmap;
    }

    private void remove(String key) {
        Long old = entries.remove(key);
        if (old != null) {
            size -= old;
        }
        new File(directory, key).delete();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> iter = entries.entrySet().iterator();
        // Walks from the eldest entry and stops as soon as the total fits. For example, a limit of
        // 100 with sizes 40, 40 and 40 removes only the first file.
        while (size > maxSize && iter.hasNext()) {
            Map.Entry<String, Long> eldest = iter.next();
            size -= eldest.getValue();
            new File(directory, eldest.getKey()).delete();
            iter.remove();
        }
    }
}
