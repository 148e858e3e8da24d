/*
 * Supplies bitmaps for ImageViews from URLs, looking first in a memory LRU cache shared by all
 * instances, then in a shared disk cache, then on the network. setImage shows a placeholder and
 * tags the view with its URL. On a memory miss it either queues an ImageFetcher on a two-thread
 * pool or adds the view to a request already pending for that URL, so one URL has one fetch in
 * flight. Each fetcher runs getImage on a pool thread and posts a fetch or abort message to the
 * handler, which updates views whose tag still matches and drops the URL from pendingImages. That
 * map is shared by all three parts, and every access to it locks on the map itself.
 */
package com.ebay.app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.ebay.app.R;
import com.ebay.app.networking.NetworkUtils;
import com.ebay.app.util.cache.DiskLruImageCache;
import com.ebay.app.util.cache.ExecutorLIFOQueue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageCache {

  private static final String TAG = ImageCache.class.getSimpleName();

  /**
   * Created on the first memory miss in setImage and set back to null by clearImageFetching, so a
   * later miss builds a fresh pool.
   */
  private ExecutorService imageFetchThreadPool = null;
  private final ImageFetchHandler imageFetchHandler;
  /**
   * Maps each URL with a fetch in flight to its ImageData. An entry lives until the handler
   * processes a FETCH_IMAGE_MSG or ABORT_FETCH message for it.
   */
  private final HashMap<String, ImageData> pendingImages = new HashMap<>();
  /**
   * True selects a fixed FIFO pool; false selects a ThreadPoolExecutor backed by
   * ExecutorLIFOQueue.
   */
  private final boolean fifoExecutor;

  /**
   * Evicts the static memory cache, so every ImageCache instance loses its in-memory bitmaps.
   */
  public static void free() {
    ImageFetchHandler.free();
  }

  /**
   * Only starts a background thread; the disk cache is not ready when this returns.
   */
  public static void initDiskCache(Context context) {
    ImageFetchHandler.initDiskCache(context);
  }

  /**
   * ImageCache constructor.
   *
   * @param activity
   *            - the parent activity for garbage collection purposes.
   */
  public ImageCache(Activity activity, boolean fifoExecutor) {
    this.fifoExecutor = fifoExecutor;
    // The handler is built with Handler's no-argument constructor, so messages run on the Looper
    // of the thread that constructs this ImageCache.
    imageFetchHandler = new ImageFetchHandler(activity, pendingImages);
  }

  public ImageCache(Activity activity) {
    // Defaults to the FIFO fixed pool.
    this(activity, true);
  }

  public final void setImage(ImageView view, String url) {
    // The tag set here is what the fetcher and handler compare against. If a recycled view is
    // retagged with another URL, it stops receiving the older image.
    view.setImageResource(R.drawable.image_placeholder);
    view.setTag(url);
    // A null or empty URL leaves only the placeholder showing.
    if (!TextUtils.isEmpty(url)) {
      Bitmap bitmap = imageFetchHandler.getCachedBitmap(url);
      if (bitmap != null) {
        Log.d(TAG, "foreground bitmap hit: URL " + url);
        view.setImageBitmap(bitmap);
      } else {
        Log.d(TAG, "foreground bitmap miss: URL " + url);
        // Holding the map lock makes lookup-then-insert atomic. For example, two views asking for
        // the same URL end up in one ImageData's view set and cause a single fetch.
        synchronized (pendingImages) {
          ImageData imageData = pendingImages.get(url);
          if (imageData == null) {
            Log.d(TAG, "New URL added to the image fetching queue: " + url + " ImageView waiting for it: "
                    + view.toString());
            imageData = new ImageData(view, url);
            pendingImages.put(url, imageData);
            ImageFetcher fetcher = new ImageFetcher(imageFetchHandler, imageData, pendingImages);
            if (imageFetchThreadPool == null) {
              if (fifoExecutor) {
                imageFetchThreadPool = Executors.newFixedThreadPool(2);
              } else {
                // Core and maximum size are both 2 with zero keep-alive, which mirrors the fixed
                // pool apart from the queue type.
                imageFetchThreadPool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                        new ExecutorLIFOQueue());
              }
            }

            imageFetchThreadPool.execute(fetcher);
          } else {
            Log.d(TAG, "Adding this image view " + view.toString() + " to the list of views awaiting url " + url);
            Log.d(TAG, "Other image views waiting for the same url: " + imageData.views.toString());
            imageData.addImageView(view);
          }
        }
      }
    }
  }

  /**
   * shutdownNow interrupts running fetchers, which then check Thread.interrupted and post
   * ABORT_FETCH. The handler's shutdown removes only queued FETCH_IMAGE_MSG messages.
   */
  public final void clearImageFetching() {
    synchronized (pendingImages) {
      if (imageFetchThreadPool != null) {
        imageFetchThreadPool.shutdownNow();
        imageFetchThreadPool = null;
      }
      pendingImages.clear();
    }
    imageFetchHandler.shutdown();
  }

  /**
   * Owns the caches and delivers results. handleMessage runs on the handler's Looper thread, while
   * getImage runs on fetcher pool threads.
   */
  private static final class ImageFetchHandler extends Handler {

    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    private static final String TAG = ImageFetchHandler.class.getSimpleName();
    public static final int FETCH_IMAGE_MSG = 1;
    public static final int ABORT_FETCH = 2;

    private int bitmapHitCount = 0;
    private int bitmapMissCount = 0;
    private int bitmapErrorCount = 0;
    private final Object mDiskCacheLock = new Object();
    /**
     * Static flag that is true while a DiskCacheInitializer is creating the disk cache.
     * Constructors read it to avoid starting a second initializer.
     */
    private static boolean initializingDiskCache = false;
    /**
     * Polls every 300 ms until the static disk cache exists, then copies it into diskCache under
     * mDiskCacheLock. Until then, getImage skips the disk and inserts are only logged.
     */
    private Thread diskCacheAssigner = new Thread("diskCacheAssigner") {

      @Override
      public void run() {
        boolean loop = true;

        while (loop) {
          if (sDiskCache != null) {
            Log.d(TAG, "Static disk cache object assigned to instance-specific.");

            synchronized (mDiskCacheLock) {
              diskCache = sDiskCache;
              loop = false;
            }
          } else {
            try {
              Thread.sleep(300);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
          }
        }
      }
    };

    // bitmap cache - is shared across all instances of ImageCache
    private static LruCache<String, Bitmap> sBitmapCache = null;
    /**
     * Every instance points this at the same static LruCache, and reads and writes lock on that
     * object.
     */
    public final LruCache<String, Bitmap> bitmapCache;

    private static DiskLruImageCache sDiskCache = null;
    private DiskLruImageCache diskCache;

    public final WeakReference<Activity> activity;

    private final HashMap<String, ImageData> pendingImages;

    /**
     * There are three cases. If the disk cache already exists it is used at once; if creation is
     * underway only the assigner waits; otherwise creation is started and the assigner waits for
     * it.
     */
    public ImageFetchHandler(Activity activity, HashMap<String, ImageData> pendingImages) {
      this.bitmapCache = createCache();
      this.activity = new WeakReference<>(activity);
      this.pendingImages = pendingImages;

      if (sDiskCache != null) {
        diskCache = sDiskCache;
      } else if (initializingDiskCache) {
        diskCacheAssigner.start();
      } else {
        initDiskCache(activity);
        diskCacheAssigner.start();
      }
    }

    @TargetApi(12)
    private static synchronized LruCache<String, Bitmap> createCache() {
      LruCache<String, Bitmap> bitmapCache = null;

      if (sBitmapCache != null) {
        Log.d(TAG, "reusing static bitmap cache");
        bitmapCache = sBitmapCache;
      }

      if (bitmapCache == null) {
        Log.d(TAG, "creating new static bitmap cache");
        bitmapCache = new LruCache<String, Bitmap>(initCacheSize()) {
          @Override
          protected int sizeOf(String key, Bitmap bitmap) {
            // Sizes are in kilobytes to match initCacheSize. getByteCount needs API 12, hence the
            // rowBytes times height fallback. For example, a 200x100 ARGB_8888 bitmap is 80000
            // bytes, and 80000 / 1024 = 78 KB after integer division.
            int bitmapByteCount;
            if (Build.VERSION.SDK_INT >= 12) {
              bitmapByteCount = bitmap.getByteCount();
            } else {
              bitmapByteCount = bitmap.getRowBytes() * bitmap.getHeight();
            }

            return bitmapByteCount / 1024;
          }
        };

        sBitmapCache = bitmapCache;
      }

      return bitmapCache;
    }

    /**
     * Calculate and return the maximum size for the cache in kilobytes.
     */
    private static int initCacheSize() {
      // With a 64 MB heap, maxMemory is 65536 KB, which is at least 24576, so the cache gets 65536
      // / 8 = 8192 KB. With a 16 MB heap, 16384 / 16 gives 1024 KB.
      final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

      // Use 1/8th of the available memory if heap size is 24M or greater.
      // Otherwise, use 1/16th of the available memory.
      final int divideFactor = maxMemory >= 24576 ? 8 : 16;
      final int cacheSize = maxMemory / divideFactor;
      Log.i(TAG, "Image cache max size is set to " + cacheSize + " kb.");

      return cacheSize;
    }

    protected static void free() {
      if (sBitmapCache != null) {
        sBitmapCache.evictAll();
      }
    }

    protected static void initDiskCache(Context context) {
      DiskCacheInitializer initializer = new DiskCacheInitializer(context);
      initializer.start();
    }

    public void shutdown() {
      removeMessages(FETCH_IMAGE_MSG);
    }

    @Override
    public void handleMessage(Message msg) {
      // The activity is held weakly so the handler does not keep it alive. Once it is gone or
      // finishing, messages are ignored and their pendingImages entries stay.
      final Activity activity = this.activity.get();
      if (activity != null && !activity.isFinishing())
        switch (msg.what) {
          case FETCH_IMAGE_MSG:
            synchronized (pendingImages) {
              final ImageData data = (ImageData) msg.obj;
              // Runs under the map lock, so views that joined the request after the fetcher pruned
              // its list are still updated.
              setImage(data);
              pendingImages.remove(data.url);
            }
            break;

          case ABORT_FETCH:
            synchronized (pendingImages) {

              final ImageData data = (ImageData) msg.obj;
              pendingImages.remove(data.url);
            }
            break;


        }
    }

    private void setImage(ImageData data) {
      // determine if we should set this image to registered image
      for (ImageView view : data.views) {
        // Skips views that have been retagged for another URL since they joined this request.
        if (data.url.equals(view.getTag())) {
          Log.d(TAG, "set foreground image: " + data.url);
          view.setImageBitmap(data.bitmap);
        }
      }
    }

    public final Bitmap getCachedBitmap(String url) {
      synchronized (bitmapCache) {
        final Bitmap bitmap = bitmapCache.get(url);
        if (bitmap == null) {
          bitmapCache.remove(url);
        }
        return bitmap;
      }
    }

    /**
     * Called on a fetcher thread, and the disk write runs synchronously there. A disk failure is
     * only logged and leaves the memory entry in place.
     */
    public final void putCachedBitmap(String url, Bitmap bitmap) {
      putIntoMemoryCache(url, bitmap);

      DiskCacheInserter inserter = new DiskCacheInserter(url, bitmap);
      try {
        inserter.run();
      } catch (Exception e) {
        Log.e(TAG, "Failed to insert " + url + " into disk cache.");
      }
    }

    private final void putIntoMemoryCache(String url, Bitmap bitmap) {
      synchronized (bitmapCache) {
        Log.d(TAG, "adding " + url + " to bitmap cache");

        bitmapCache.put(url, bitmap);
        Log.i(TAG, "All images in the memory cache currently occupy: " + bitmapCache.size() + " kb");
      }
    }

    /**
     * Disk entries are keyed by NetworkUtils.hashMD5Hex of the URL. DiskCacheInserter uses the
     * same mapping, so reads and writes agree.
     */
    private String getDiskKey(String key) {
      return NetworkUtils.hashMD5Hex(key);
    }

    /**
     * Looks in memory, then disk, then the network. It returns null when all fail, and updates the
     * hit, miss and error counters along the way.
     */
    public final Bitmap getImage(String key) {
      // first check bitmap cache
      Bitmap bitmap = getCachedBitmap(key);

      if (bitmap == null) {
        boolean skipDownload = false;

        // diskCache stays null until the assigner thread sets it; until then a memory miss goes
        // straight to the network.
        if (diskCache != null) {
          try {
            synchronized (mDiskCacheLock) {
              bitmap = diskCache.getBitmap(getDiskKey(key));
            }
          } catch (OutOfMemoryError error) {
            Log.e(TAG, "Ran out of memory while trying to inflate bitmap from disk cache. " +
                "Will now flushing memory cache and try again.", error);

            // Flush the memory cache and try reading from disk cache again
            free();

            try {
              synchronized (mDiskCacheLock) {
                bitmap = diskCache.getBitmap(getDiskKey(key));
                bitmapMissCount++;
              }
            } catch (OutOfMemoryError retryOutOfMemory) {
              Log.e(TAG, "Re-tried reading cached image from disk and failed.", retryOutOfMemory);
              bitmapErrorCount++;
              // Don't try to download the image from the web after this failure.
              skipDownload = true;
            } catch (Exception retryException) {
              bitmap = null;
              Log.e(TAG, "Failed to retrieve " + key + " from disk cache.", retryException);
            }
          } catch (Exception e) {
            bitmap = null;

            Log.e(TAG, "Failed to retrieve " + key + " from disk cache.", e);
          }

          // A disk hit is copied into memory only; it is not written back to disk.
          if (bitmap != null) {
            Log.d(TAG, "Disk cache hit, putting image into memory cache: " + key);
            putIntoMemoryCache(key, bitmap);
          } else {
            Log.d(TAG, "Disk cache miss: " + key);
          }
        } else {
          Log.w(TAG, "Disk cache is not initialized, can't check if it contains " + key);
        }

        // Empty branch: a bitmap found on disk, or a skipped download, needs no network request.
        if (bitmap != null || skipDownload) {
          // If we found the image on disk, no need to fetch from internet.
        } else {
          try {
            Log.d(TAG, "Fetching image from the web: " + key);
            // The key is the URL itself. A malformed one throws, the generic catch takes it, and
            // it counts as an error.
            final URL imageUrl = new URL(key);
            final InputStream imageStream = imageUrl.openConnection().getInputStream();
            try {
              // decodeStream yields null for data it cannot decode. In that case nothing is
              // cached, and the call still counts as a miss.
              bitmap = BitmapFactory.decodeStream(imageStream);
            } finally {
              try {
                imageStream.close();
              } catch (IOException closeException) {
                Log.w(TAG, "Failed to close image stream for " + key, closeException);
              }
            }

            if (bitmap != null) {
              putCachedBitmap(key, bitmap);
            }

            bitmapMissCount++;
          } catch (OutOfMemoryError e) {
            // in case we run out of memory, flush the cache and skip the image
            bitmapErrorCount++;

            // Flushes the memory cache shared by all instances, not just the failed entry.
            free();

            Log.e(getClass().getName(), "ImageCache ran out of memory while decoding an image, skipping and flushing the cache.", e);
          } catch (Exception e) {
            bitmapErrorCount++;

            Log.e(getClass().getName(), "ImageCache error.", e);
          }
        }
      } else {
        bitmapHitCount++;
      }

      Log.d(TAG, "bitmap hit: " + bitmapHitCount + " miss: " + bitmapMissCount + " error: " + bitmapErrorCount);

      return bitmap;
    }

    private static class DiskCacheInitializer extends Thread {
      public static final String NAME = "DiskCacheInitializer";
      private Context mContext;

      public DiskCacheInitializer(Context context) {
        super(NAME);
        mContext = context;
      }

      @Override
      public void run() {
        // Keeps the flag true while createDiskCache runs, so constructors that run meanwhile only
        // start an assigner.
        initializingDiskCache = true;
        Log.d(TAG, "Initializing disk cache on a separate thread.");
        Calendar.getInstance();
        createDiskCache(mContext);
        initializingDiskCache = false;
        Calendar.getInstance();
      }

      /**
       * The static lock plus the null check create at most one disk cache, however many
       * initializers run. Its size comes from the "DiskCacheSize" default preference, falling back
       * to 4194304 bytes, and images are stored as JPEG at quality 85.
       */
      private static synchronized void createDiskCache(Context context) {
        if (sDiskCache == null) {
          int cacheSize = PreferenceManager.getDefaultSharedPreferences(context).getInt("DiskCacheSize",
                  4 * 1024 * 1024);
          sDiskCache = new DiskLruImageCache(context, ImageFetchHandler.DISK_CACHE_SUBDIR,
                  cacheSize, Bitmap.CompressFormat.JPEG, 85);

          Log.d(TAG, "Disk cache created, size: " + cacheSize + " bytes");
        }
      }
    }

    /**
     * Invoked directly through run() in putCachedBitmap, so it executes on the caller's thread,
     * not a new one.
     */
    private final class DiskCacheInserter implements Runnable {
      private String key;
      private Bitmap bitmap;

      public DiskCacheInserter(String key, Bitmap bitmap) {
        this.key = key;
        this.bitmap = bitmap;
      }

      @Override
      public void run() {
        // Uses the lock the assigner writes under, so it sees diskCache once that is set.
        synchronized (mDiskCacheLock) {
          if (diskCache != null) {
            Log.d(TAG, "Inserting " + key + " into disk cache");
            String diskKey = getDiskKey(key);

            diskCache.put(diskKey, bitmap);
          } else {
            Log.d(TAG, "Disk cache not yet initialized, " + key + " can't be put into disk cache.");
          }
        }
      }
    }
  }

  /**
   * Pool task that fetches one URL and always ends by posting either FETCH_IMAGE_MSG or
   * ABORT_FETCH.
   */
  private static final class ImageFetcher implements Runnable {

    private static final String TAG = ImageFetcher.class.getSimpleName();
    private final ImageFetchHandler handler;
    private final ImageData data;
    private final HashMap<String, ImageData> pendingImages;

    public ImageFetcher(ImageFetchHandler handler, ImageData data, HashMap<String, ImageData> pendingImages) {
      this.handler = handler;
      this.data = data;
      this.pendingImages = pendingImages;
    }

    @Override
    public void run() {

      try {
        final String key = data.url;
        // Thread.interrupted clears the flag as it reads it. An interrupt from shutdownNow before
        // the work starts aborts the fetch.
        if (Thread.interrupted()) {
          abortFetching();
        } else {
          boolean fetchingAborted = false;
          synchronized (pendingImages) {
            // Pruned under the map lock, so it cannot race with setImage adding views to this
            // request.
            for (final Iterator<ImageView> iter = data.views.iterator(); iter.hasNext(); ) {
              final ImageView view = iter.next();
              if (!key.equals(view.getTag())) {
                // the view now waits for another url, so it no longer needs this image
                iter.remove();
              }
            }


            if (data.views.isEmpty()) {
              Log.d(TAG, "Aborting image fetching for " + data.url + " since no ImageViews are waiting for it any more.");
              abortFetching();
              // the data is removed from pending images by the handler
              fetchingAborted = true;
            }
          }

          if (!fetchingAborted) {
            Log.d(TAG, "loading bitmap " + key);
            data.bitmap = handler.getImage(key);
            // A failed load aborts, which removes the entry so a later setImage call can retry the
            // URL.
            if (data.bitmap == null) {
              abortFetching();
            } else if (Thread.interrupted()) {
              abortFetching();
            } else {
              // data.bitmap is written on this pool thread and read on the handler thread after
              // the message arrives.
              handler.obtainMessage(ImageFetchHandler.FETCH_IMAGE_MSG, data).sendToTarget();
            }
          }
        }
      } catch (Exception e) {
        // Any exception still posts an abort, so the URL does not stay pending for good.
        abortFetching();
        Log.e(getClass().getName(), "ImageFetchHandler error.", e);
      }
    }

    private void abortFetching() {
      handler.obtainMessage(ImageFetchHandler.ABORT_FETCH, data).sendToTarget();
    }
  }


  /**
   * One object per in-flight URL. views is a set, so adding the same view twice keeps one copy;
   * bitmap is filled in by the fetcher.
   */
  private static final class ImageData {
    public final HashSet<ImageView> views = new HashSet<>();
    public final String url;
    Bitmap bitmap;


    public ImageData(ImageView view, String url) {
      views.add(view);
      this.url = url;
    }

    public void addImageView(ImageView view) {
      views.add(view);
    }

    @Override
    public String toString() {
      // Shows only the URL, not the waiting views.
      return "ImageData{" +
              " url=" + url +
              " }";
    }
  }
}
