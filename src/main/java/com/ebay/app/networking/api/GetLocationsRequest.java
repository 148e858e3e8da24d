/*
 * Builds a GET request for the locations endpoint and keeps a local location database in step with
 * it through an etag kept in the cache database. The constructor seeds the etag from the local
 * database state. On a 304 reply, onHTTP304 unpacks a gzipped bundled database when no database
 * file exists, checks its SQLite version and stores the bundled etag. On a full reply,
 * processReply parses the XML, refills the current locale's rows and stores the etag. Copy and
 * insert progress is posted through a Handler bound to the thread that constructed the request, so
 * that thread needs a Looper.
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
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.exceptions.BadDatabaseException;
import com.ebay.app.model.Location;
import com.ebay.app.networking.api.progress.GetLocationsProgressRequest;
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

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * Retrieves a list of locations.
 */

public class GetLocationsRequest extends ClassifiedsApi<List<Location>> {

   /**
    * Created in the constructor, so posted progress runnables run on the constructing thread; it
    * is also handed to LocationDBWorker.insertLocations for insert progress.
    */
   private Handler handler;

	public GetLocationsRequest(String parentSiteLocationId, String depth) {
      handler = new Handler();

		init("GET", ClassifiedsApiConstants.getInstance().apiVersion);

		//build the url
      String action = "locations";
      // The parent id becomes an extra path segment, e.g. "123" gives "locations/123"; null or
      // empty asks for the top level.
      if (parentSiteLocationId != null && parentSiteLocationId.length() > 0) {
         action += "/" + parentSiteLocationId;
      }
		url = url + action;

      //Add url params for remote calls
		if (depth != null && depth.length() > 0) {
         httpURLParameters.put("depth", depth);
      }
      // _expanded is always sent; after this the etag is seeded from generateEtag so the server
      // can answer 304 when the local data is current.
      httpURLParameters.put("_expanded", "true");

		//Set etag based on database
		setEtag(generateEtag());
	}

	/**
	 * Requests the top level with no depth parameter.
	 */
	public GetLocationsRequest() {
		this(null, null);
	}

   @Override
   public void addHttpHeaders(HttpRequestBase request) throws Exception {
      super.addHttpHeaders(request);
      // Asks HTTP caches not to keep the response; freshness is decided by the etag instead.
      request.setHeader("Cache-Control","no-store");
   }

   /**
    * Runs on the network thread but posts the message to the handler's thread; progress is the
    * running total of decompressed bytes, not a percentage.
    */
   private void sendProgress(final int progress) {
      Log.i(getClass().getSimpleName(), "copied " + progress + " of default location database");
      handler.post(new Runnable() {
         @Override
         public void run() {
            GetLocationsProgressRequest innerRequest = new GetLocationsProgressRequest(
                    0,
                    progress,
                    0,
                    0
            );
            innerRequest.setTag(progressTag).sendMessage();
         }
      });
   }

   /**
    * A 304 means the etag is current, so no error is set; if the database file is missing, the
    * bundled copy is unpacked in its place. Every path returns false, and failures only leave
    * errorString set.
    */
   public boolean onHTTP304(AbstractHttpClient client, HttpResponse response, InputStream is) {
      setErrorCode(ApiErrorCode.NoError);
      saveUserCredentials(response);
      if (!LocationDBWorker.databaseExists()) {
         int dbVersion = -1;
         try {
            // copy database
            File database = LocationDBWorker.getDatabaseFile();
            FileOutputStream fos = new FileOutputStream(database);
            InputStream fis = AppHelper.getInstance().getResources().openRawResource(R.raw.locations);
            GZIPInputStream gzis = new GZIPInputStream(fis);
            int totalBytes = 0;
            // Progress goes out after each chunk, e.g. reads of 65536, 65536 and 18928 bytes
            // report 65536, 131072 and 150000, followed by a final 150000.
            byte[] bytes = new byte[65536];
            for (int readBytes = gzis.read(bytes); readBytes != -1; readBytes = gzis.read(bytes)) {
               fos.write(bytes, 0, readBytes);
               totalBytes += readBytes;
               if (progressTag != null) {
                  sendProgress(totalBytes);
               }
            }
            // Repeats the final total; for an archive that decompresses to nothing this is the
            // only report, with 0.
            if (progressTag != null) {
               sendProgress(totalBytes);
            }
            gzis.close();
            fis.close();
            fos.flush();
            fos.close();

            // check version of database
            Log.i(getClass().getSimpleName(), "checking default location database version");
            // Opened read-only just to read the SQLite user_version; a mismatch with
            // DATABASE_VERSION throws BadDatabaseException, handled below with dbVersion already
            // set.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            dbVersion = db.getVersion();
            db.close();

            if (dbVersion != AppConfig.getInstance().DATABASE_VERSION) {
               Log.e(getClass().getSimpleName(), "bad database version " + dbVersion + " found...wanted " + AppConfig.getInstance().DATABASE_VERSION);
               throw new BadDatabaseException();
            }

            // database is good. nothing more needs doing
            String locale = Locale.getDefault().toString();
            // Stores the bundled data's etag for the current locale, so later requests start from
            // the bundled snapshot rather than a full download.
            String etag = Utils.resolveEtag("location_details", locale);
            updateEtag(etag);
         }
         catch (SQLiteDatabaseCorruptException e) {
            Log.e(getClass().getSimpleName(), "corrupt default location database...force full load from API", e);
            // "0" makes the next request fetch the full location list, and deleting the file makes
            // the next 304 copy the bundled database again.
            updateEtag("0");
            // we need to make sure we clean out partial or corrupted databases alongside complete copies
            if (!LocationDBWorker.deleteDatabaseFile())
               Log.e(getClass().getSimpleName(), "unable to delete location database for corrupted copy restart");

            errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabase, e.getClass().getSimpleName());
         }
         catch (BadDatabaseException e) {
            // dbVersion holds the copied file's version here; this path neither deletes the file
            // nor changes the etag.
            errorString = AppHelper.getInstance().getString(R.string.BadDatabaseVersion, dbVersion, AppConfig.getInstance().DATABASE_VERSION);
            Log.e(getClass().getSimpleName(), "Incorrect database version.", e);
         }
         catch (IOException e) {
            errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabaseIOException);
            Log.e(getClass().getSimpleName(), "Unable to create default database.", e);
         }
         catch (Exception e) {
            errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabase, e.getClass().getSimpleName());
            Log.e(getClass().getSimpleName(), "Unable to create default database.", e);
         }
      }
      return false;
   }

   @Override
   public boolean canDumpBytes() {
      // True only while httpStatus is still 0.
      return (httpStatus == 0);
   }

   @Override
	public List<Location> processReply() throws ParserConfigurationException, SAXException, IOException {
		List<Location> locations = null;

      // no new data?
		if (httpStatus == 304) {
         // On 304 the body is read only to be logged, and the method returns null.
         String content = NetworkUtils.streamToString(getResultStream());
			getResultStream().close();
         log("processReply: HTTP_NOT_MODIFIED (content: '" + content + "')");
		}
		else {
			//parse data
			locations = XMLParser.parseLocations(getResultStream(), false);
			getResultStream().close();

			// Check if data is present.
			//  If not, report an insert error
			//  Otherwise, load locations into database and provide current etag
			if (locations.size() == 0) {
				// An empty list counts as an insert error and yields null; the table is not
				// cleared, so existing rows stay.
				String noDataException = "NoRowsException";
				errorString = AppHelper.getInstance().getString( R.string.DatabaseInsertError, noDataException);
				locations = null;
			}
			else {
			   LocationDBWorker locDB;
				try {
					//store data in db and save etag
					locDB = new LocationDBWorker();
               // Rows for the current locale string are cleared before the new list is inserted.
               locDB.clearTable(Locale.getDefault().toString());
               locDB.insertLocations(locations, handler, progressTag);
				} catch (SQLiteDiskIOException e) {
					errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabaseIOException);
					Log.e(getClass().getSimpleName(), "Unable to create default database.", e);
					// Each failure returns null with errorString set, and the etag is not saved on
					// these paths.
					return null;
				} catch (IllegalStateException e) {
					errorString = AppHelper.getInstance().getString(R.string.UnableToCopyDatabaseIOException);
					Log.e(getClass().getSimpleName(), "Unable to create default database.", e);
					return null;
				} catch (Exception e) {
					errorString = AppHelper.getInstance().getString( R.string.DatabaseInsertError, e.getClass().getSimpleName());
					Log.e(getClass().getSimpleName(), "Unable to insert data into database.", e);
					return null;
				}

				locDB.close();
				// Whatever etag the request holds after the reply is saved under "location", the
				// key generateEtag reads back.
				String etag = getEtag();
				updateEtag(etag);
			}
		} 
      
      return locations;
	}

   /**
    * Picks the etag in order: "0" when the database exists but has no rows for the locale (e.g.
    * "en_US" with 0 rows), forcing a full reload; otherwise the cached "location" value; otherwise
    * the bundled default for the locale. An exception while counting is logged and falls through
    * to the cache lookup.
    */
   private String generateEtag() {
      String locale = Locale.getDefault().toString();

      // does database exist?
      if (LocationDBWorker.databaseExists()) {
         try {
            // ok..lets make sure we have at least one location in our database for this locale
            LocationDBWorker locationWorker = new LocationDBWorker();
            int count = locationWorker.getAllLocationsByLocaleCount(locale);
            locationWorker.close();

            // if not, return 0 to force a drop and re-insert
            if (count == 0) {
               Log.e(getClass().getSimpleName(), "generateEtag: no locations found in database for locale '" + locale + "'; forcing database refresh");
               return "0";
            } else
               Log.i(getClass().getSimpleName(), "generateEtag: found " + count + " locations for locale '" + locale + "'");
         } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "generateEtag: failed to generate etag.", e);
         }
      }

      // get etag from cache database
      CacheDBWorker cacheWorker = new CacheDBWorker();
      String retval = cacheWorker.getValue("location");
      cacheWorker.close();

      // if still null, use the default etag for this locale
      if (retval == null) {
         retval = Utils.resolveEtag("location_details", locale);
         Log.i(getClass().getSimpleName(), "generateEtag: using default eTag '" + retval + "' for locale '" + locale + "'");
      } else
         Log.i(getClass().getSimpleName(), "generateEtag: using cached eTag '" + retval + "' for locale '" + locale + "'");
		
		return retval;
   }

   /**
    * A null etag leaves the cached value unchanged.
    */
   private void updateEtag(String etag) {
      if (etag != null) {
         Log.d(getClass().getSimpleName(), "updating location etag for locale '" + Locale.getDefault().toString() + "' to '" + etag + "'");
         CacheDBWorker cacheWorker = new CacheDBWorker();
         cacheWorker.updateValue("location", etag);
         cacheWorker.close();
      }
   }
}
