/*
 * Keeps the local category database in step with the API, using an etag so the server can answer
 * 304 when nothing changed. The etag is picked at construction from the local database and the
 * cache. On 304, if no category database file exists yet, one is unpacked from a gzip resource
 * bundled with the app, its SQLite version is checked, and the bundled data's etag is stored. On a
 * full reply, processReply parses the categories, replaces the current locale's rows and stores
 * the etag. Progress for both paths is posted through a Handler.
 */
package com.ebay.app.networking.api;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Handler;
import android.util.Log;

import com.ebay.android.frlib.dcs.network.NetworkUtils;
import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.exceptions.BadDatabaseException;
import com.ebay.app.model.Category;
import com.ebay.app.networking.api.progress.GetCategoriesProgressRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.handlers.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;

/**
 * A categories request.
 */
public class GetCategoriesRequest extends ClassifiedsApi<List<Category>> {
	
	/**
	 * Asks for the full tree from the root with no depth limit.
	 */
	public GetCategoriesRequest() {
		this(null, null);
	}

	/**
	 * A null or empty parent gives the root path categories/, and an empty depth is left out. For
	 * parent 10 and depth 2, the path is categories/10 with depth=2.
	 */
	GetCategoriesRequest(String parentCategoryId, String depth) {

		this.init("GET", ClassifiedsApiConstants.getInstance().apiVersion);

        String requestPath = "categories/";

        if (parentCategoryId != null && parentCategoryId.length() > 0) {
            requestPath += parentCategoryId;
        }

        this.url += requestPath;

        // Add the other request params
		if (depth != null && depth.length() > 0) {
			this.httpURLParameters.put("depth", depth);
		}
        this.httpURLParameters.put("_expanded", "true");

        // The etag is chosen here, so it reflects the database and cache as they are when the
        // request is built, not when it is sent.
        setEtag(generateEtag());
	}

	/**
	 * The Handler is bound to the Looper of the constructing thread, so the request must be built
	 * on a thread that has one. Progress messages then run on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Posts the running byte count to the Handler's thread, where it is sent as a progress message
	 * tagged with progressTag.
	 */
	private void sendProgress(final int totalBytes) {
		Log.d(getClass().getSimpleName(), "copied "+totalBytes+" of default category database");
		handler.post(new Runnable() {
			@Override
            public void run()
			{
				GetCategoriesProgressRequest progressRequest = new GetCategoriesProgressRequest(0, totalBytes, 0, 0);
				progressRequest.setTag(progressTag).sendMessage();
			}
		});
	}

	/*
	 * @see com.ebay.app.networking.api.ClassifiedsApi#addHttpHeaders(org.ebay.apache.http.client.methods.HttpRequestBase)
	 */
	@Override
    public void addHttpHeaders(HttpRequestBase post) throws Exception {
		super.addHttpHeaders(post);
		
		// no-store keeps HTTP caches from serving or keeping the category reply, so freshness
		// rests on the etag.
		post.setHeader("Cache-Control", "no-store");
	}



    /**
     * A 304 counts as success. The local database is created here only when no file exists; an
     * existing one is left as is. Every path returns false, and failures show only in errorString.
     */
    public boolean onHTTP304(AbstractHttpClient httpClient, HttpResponse response, InputStream in) {
        int databaseVersion = -1;
        setErrorCode(ApiErrorCode.NoError);

        saveUserCredentials(response);

        if (!CategoryDBWorker.databaseExists()) {
            try {
                File dbFile = CategoryDBWorker.getDatabaseFile();
                FileOutputStream out = new FileOutputStream(dbFile);
                InputStream in2 = AppHelper.getInstance().getResources().openRawResource(R.raw.categories);
                GZIPInputStream gzipIn = new GZIPInputStream(in2);
                byte[] buffer = new byte[64 * 1024];
                int read = 0;
                int totalBytes = 0;
                // Each read yields up to 64 KB of unpacked data. Progress is posted after each
                // read and once more at the end, so three full reads post 64, 128 and 192 KB, then
                // 192 KB again.
                while ((read = gzipIn.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    totalBytes += read;
                    if (progressTag != null) {
                        sendProgress(totalBytes);
                    }
                }

                if (progressTag != null) {
                    sendProgress(totalBytes);
                }

                gzipIn.close();
                in2.close();
                out.flush();
                out.close();

                Log.i(getClass().getSimpleName(), "checking default category database version");
                // The copy is opened read-only to compare its stored version with the one the app
                // expects. A mismatch throws BadDatabaseException, which is handled below.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                databaseVersion = db.getVersion();
                db.close();

                if (databaseVersion != AppConfig.getInstance().DATABASE_VERSION) {
                    Log.e(getClass().getSimpleName(), "bad database version " + databaseVersion + " found...wanted " + AppConfig.getInstance().DATABASE_VERSION);
                    throw new BadDatabaseException();
                }

                String locale = Locale.getDefault().toString();
                // Stores the etag that matches the bundled data for this locale, so the next
                // request sends it instead of the one used now.
                String etag = Utils.resolveEtag("category_details", locale);

                updateEtag(etag);
            } catch (SQLiteDatabaseCorruptException e) {
                Log.e(getClass().getSimpleName(), "corrupt default category database...force full load from API", e);
                updateEtag("0");//force full load from API
                if (!CategoryDBWorker.deleteDatabaseFile()) {
                    Log.e(getClass().getSimpleName(), "unable to delete category database for corrupted copy restart");
                }
                errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabase, e.getClass().getSimpleName());
            } catch (BadDatabaseException e) {
                errorString = AppHelper.getInstance().getString(R.string.BadDatabaseVersion, databaseVersion, AppConfig.getInstance().DATABASE_VERSION);
                Log.e(getClass().getSimpleName(), "Incorrect database version.", e);
            } catch (IOException e) {
                errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabaseIOException);
                Log.e(getClass().getSimpleName(), "Unable to create default database.", e);
            } catch (Exception e) {
                errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabase, e.getClass().getSimpleName());
                Log.e(getClass().getSimpleName(), "Unable to create default database.", e);
            }
        }

        return false;
    }
	
	/*
	 * @see com.ebay.app.networking.api.ClassifiedsApi#canDumpBytes()
	 */
	@Override
    public boolean canDumpBytes() {
		return httpStatus == 0;
	}

	/*
	 * @see com.ebay.app.networking.api.ClassifiedsApi#processReply()
	 */
	@Override
    public List<Category> processReply() throws Exception {
		List<Category> categories = null;

		// On 304 the body is read only to be logged, and null is returned with no errorString. A
		// null result without errorString here therefore means not modified.
		if (httpStatus == 304) {
			String content = NetworkUtils.streamToString(getResultStream());
			getResultStream().close();

			log("processReply: HTTP_NOT_MODIFIED (content: '"+content+"')");
		}
		else {
			categories = XMLParser.parseCategoryResponse(getResultStream());
			getResultStream().close();

			// An empty parse is treated as a failure and the table is not cleared.
			if (categories.size() == 0) {
				errorString = AppHelper.getInstance().getString(R.string.DatabaseInsertError, "NoRowsException");
				categories = null;
			} else {
				CategoryDBWorker dbWorker = null;
				boolean success = false;
				
				try {
					dbWorker = new CategoryDBWorker();
					
					// Rows for the current locale are cleared before the insert. success turns
					// true only after both steps, so a failed insert leaves the stored etag
					// unchanged. If no rows remain for the locale, generateEtag sends "0" next
					// time.
					dbWorker.clearTable(Locale.getDefault().toString());
					dbWorker.insertCategories(categories, handler, progressTag);
					success = true;
                } catch (SQLiteDiskIOException e2) {
                    errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabaseIOException);
                    categories = null;
                } catch (IllegalStateException e3) {
                    errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabaseIOException);
                    categories = null;
				} catch (Exception e) {
					errorString = AppHelper.getInstance().getString(R.string.DatabaseInsertError, e.getClass().getSimpleName());
					categories = null;
				} finally {
					if (dbWorker != null)
						dbWorker.close();
				}
				
				if (success) {
					// Stores the value getEtag() holds after the reply has been handled.
					String etag = getEtag();
					updateEtag(etag);
				}
			}	
		}

		return categories;
	}
	
	/**
	 * Generate the eTag for the outgoing request from the cache database, or the default eTag
	 * for the current locale if none is cached.
	 * 
	 * @return the eTag, or "0" to force a database refresh
	 */
	private String generateEtag() {
		String locale = Locale.getDefault().toString();
        String retval = null;

        // If a database file exists but holds no categories for this locale, "0" is returned at
        // once to force a refresh. Errors while counting are logged, and the method falls through
        // to the cache.
        if (CategoryDBWorker.databaseExists()) {
			try {
				CategoryDBWorker dbWorker = new CategoryDBWorker();
				int categoryCount = dbWorker.getAllCategoriesByLocaleCount(locale);
				dbWorker.close();

				if (categoryCount == 0) {
					Log.w(getClass().getSimpleName(), "generateEtag: no locations found in database for locale '"+locale+"'; forcing database refresh");
					return "0";//forces a database refresh
				} else {
					Log.i(getClass().getSimpleName(), "generateEtag: found "+categoryCount+" locations for locale '"+locale+"'");
				}
			}
			catch (Exception e) {
				Log.e(getClass().getSimpleName(), "generateEtag: failed to generate tag.", e);
			}
        }

        CacheDBWorker worker = new CacheDBWorker();
        // The cache key is "category" for every locale, even though the locale is logged.
        retval = worker.getValue("category");
        worker.close();

        // Without a cached value, the locale's default etag is used. This is the same value stored
        // after the bundled database is copied.
        if (retval == null) {
            retval = Utils.resolveEtag("category_details", locale);
            Log.i(getClass().getSimpleName(), "generateEtag: using default eTag '" + retval + "' for locale '" + locale + "'");
        } else {
            Log.i(getClass().getSimpleName(), "generateEtag: using cached eTag '" + retval + "' for locale '" + locale + "'");
        }

        return retval;
	}
	
	/**
	 * Update etag in cache database after successful API request
	 * 
	 * @param etag
	 */
	private void updateEtag(String etag) {
		if (etag != null) {
			String locale = Locale.getDefault().toString();
			Log.d(getClass().getSimpleName(), "updating category etag for locale '"+locale+"' to '"+etag+"'");
			
			CacheDBWorker dbWorker = new CacheDBWorker();
			dbWorker.updateValue("category", etag);
			dbWorker.close();
		}
	}
}
