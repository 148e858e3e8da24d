package com.ebay.app.data.workers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.helpers.SearchHelper;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.util.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

/**
 * Stores searches in recent_searches and saved_searches. Most methods open the database and close
 * it before returning. getRecentSearches is the exception: its returned cursor keeps the database
 * open.
 */
public class SearchDBWorker {

	private final static String TAG = SearchDBWorker.class.getSimpleName();
	// The return query result for the getRecentSearches() call.
	// This is a minimal query return result for presenting the list of recently performed searches.
	private static final String[] PROJ_LIST = new String[] {"_id", "time", "category", "location",
								                            "summary", "keyword", "sort_type",
								                            "thumbnail"};
	// A query result projection for getting full search parameters for a search
	public static final String[] PROJ_FULL = new String[] {"_id", "category", "location", "distance",
		                                                   "sort_type", "ad_type", "price_type", "min_price",
		                                                   "max_price", "keyword", "require_images", "attributes",
		                                                   "attreibutes_display" };
	// Selection strings and selection arguments for queries.
	// The selection string for SELECTION_ID must have 1 argument, [search_id]
	// The selection string for SELECTION_FULL must have 11 arguments in this order, [category_id], [location_id], [distance], [sort_type], [ad_type],
	//                                               [price_type], [min_price], [max_price], [keyword], [boolean_require_images], [locale]
	private static final String SELECTION_ALL = "";
	/**
	 * Takes one argument, the row _id as a string.
	 */
	private static final String SELECTION_ID = "_id = ?";
	/**
	 * Matches every scalar column, including locale, so a search made under another default locale
	 * is never found as identical. Attribute maps are compared afterwards in Java, because they
	 * are stored as serialized blobs.
	 */
	private static final String SELECTION_FULL = "category = ?" +
			" AND location = ?" +
			" AND distance = ?" +
			" AND sort_type = ?" +
			" AND ad_type = ?" +
			" AND price_type = ?" +
			" AND min_price = ?" +
			" AND max_price = ?" +
			" AND keyword = ?" +
			" AND require_images = ?" +
			" AND locale = ?" ;

	final SearchHelper dbHelper = new SearchHelper(AppHelper.getInstance());

	/** Close (and release resources) the database adapter. */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Clear out all recent and saved searches
	 */
	public void clearTable() {
		// Just delete everything...
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Removes every row from both tables; the tables themselves remain.
		db.delete("recent_searches", null, null);
		db.delete("saved_searches", null, null);
		db.close();
	}
	
	
	/**
	 * Loads an instance of SearchParameter into a passed ContentValues object
	 * @param sp    SearchParameters object, what we are saving to the database.
	 * @param cv    ContentValues object to be populated with the SearchParameters data.
	 */
	private void loadContentValues(SearchParameters sp, ContentValues cv) {
		// The time is reset on every save, so updating an existing search moves it to the top of
		// the "time DESC" list.
		cv.put("time", System.currentTimeMillis());
		cv.put("category", sp.categoryId);
		cv.put("location", sp.locationId);
		cv.put("distance", sp.maximumDistance);
		cv.put("sort_type", sp.sortType);
		cv.put("ad_type", sp.adType);
		cv.put("price_type", sp.priceType);
		cv.put("min_price", sp.minPrice);
		cv.put("max_price", sp.maxPrice);
		cv.put("keyword", sp.keyword);
		cv.put("require_images", sp.requireImages);
		// Written so that findIdenticalSearch can require the same default locale.
		cv.put("locale", Locale.getDefault().toString());
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bs);
			// If serialization fails, the column is left out of cv. An insert then gets the column
			// default, and an update keeps the old blob.
			os.writeObject(sp.attrs);
			os.close();
			cv.put("attributes", bs.toByteArray()); // land in SQLite as BLOB
		} catch (Exception ex) {
			Log.e(TAG, "Error serializing Attributes");
		}
		try {
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bs);
			os.writeObject(sp.attrDisplay);
			os.close();
			cv.put("attreibutes_display", bs.toByteArray()); // land in SQLite as BLOB
		} catch (Exception ex) {
			Log.e(TAG, "Error serializing Attributes");
		}
		StringBuilder summary = new StringBuilder();
		// Joins display values with " | " in the iteration order of attrs, e.g. two attributes
		// give "Red | Used". A key with no display value appends the text "null".
		Iterator<String> iter = sp.attrs.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			String val = sp.attrDisplay.get(key);
			if(summary.length() > 0) {
				summary.append(" | ");
			}
			summary.append(val);
		}
		cv.put("summary", summary.toString());
	}

	/**
	 * Inserts a search into the recent searches table.
	 * @param sp The search to insert.
	 */
	public void saveRecentSearch(SearchParameters sp) {
		saveSearch(sp, "recent_searches");
	}

	/**
	 * Updates a record in the recent search table.
	 * @param sp The search to update.
	 */
	public void updateRecentSearch(SearchParameters sp) {
		updateSearch(sp, "recent_searches");
	}

    /**
     * Remove a recent search from the database.
     * @param id is row id for the recent search to be removed.
     */
    public void deleteRecentSearch(String id) {
    	deleteSearch(id, "recent_searches");
    }

    /**
     * Remove all recent searches from the database.
     */
    public void deleteAllRecentSearches() {
    	deleteAllSearches("recent_searches");
    }

    /**
     * Inserts a search into the given table, or updates an identical one already there.
     * @param sp The search to insert.
     * @param tableName The table to save the search in.
     */
    private void saveSearch(SearchParameters sp, String tableName) {
	    // First check if there's an identical search
	    String idenRow = findIdenticalSearch(sp, tableName);

	    // Reusing the matching row keeps its _id and avoids a duplicate entry. No row is added, so
	    // the count limit is not applied.
	    if (idenRow != null) {
		    sp.setId(idenRow);
		    updateSearch(sp, tableName);
	    } else {
		    // additional check for size of table
		    SQLiteDatabase db = dbHelper.getWritableDatabase();
		    // Trims before inserting, so e.g. a limit of 10 with 10 rows deletes one and the
		    // insert brings it back to 10. The config value must parse as an int. The count and
		    // the deletion always use recent_searches, whatever tableName is.
		    boolean deleteEarliest = getRecentSearchesCount(db) >= Integer.parseInt(AppConfig.getInstance().RECENT_SEARCH_COUNT);
		    if (deleteEarliest) {
				deleteEarliestSearch(db);
			}
		    ContentValues cv = new ContentValues();
		    loadContentValues(sp, cv);
		    // insert returns -1 on failure, and that -1 then becomes the id of sp.
		    long rowId = db.insert(tableName, null, cv);
		    sp.setId(Long.toString(rowId));
		    db.close();
	    }
    }

    /**
     * Delete the earliest Search from the recent search table.
     */
    private void deleteEarliestSearch() {
    	deleteEarliestSearch(dbHelper.getWritableDatabase());
    }
    
    /**
     * Delete the earliest Search from the recent search table.
     * @param db  the database to query against.
     * @return  the number of recent searches after the delete.
     */
    private int deleteEarliestSearch(SQLiteDatabase db) {
        // Earliest means oldest time. An updated search gets a new time, so it is kept ahead of
        // rows used less recently.
        String whereClause = "delete from recent_searches where _id" +
        		" in (select _id from recent_searches" +
                " order by time LIMIT 1)";
        db.execSQL(whereClause);
        // Returns the new count so pruneAnyExtraRecents can loop until the table is within the
        // limit.
        return getRecentSearchesCount(db);
    }

    /**
     * Updates a search (by id) in the search table.
     * @param sp The search to update.
     */
    private void updateSearch(SearchParameters sp, String tableName) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    ContentValues cv = new ContentValues();
	    
		loadContentValues(sp, cv);
		// Matches by _id only; if no row has that id, nothing is written.
		db.update(tableName, cv, SELECTION_ID, new String[]{sp.getId()});
		db.close();
    }

    /**
     * Remove a search from the searches table.
     * @param id is the id for the search to be removed.
     * @param tableName is the table name to delete the search from.
     */
    private void deleteSearch(String id, String tableName) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    db.delete(tableName, SELECTION_ID, new String[]{id});
	    db.close();
    }

    /**
     * Remove all searches from the database table.
     * @param tableName is the table name to delete the search from.
     */
    private void deleteAllSearches(String tableName) {
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    db.delete(tableName, null, null);
	    db.close();
    }

	/**
	 * Get the table of recently performed searches.
	 * @return The recent searches, as a database table cursor.
	 */
	public Cursor getRecentSearches() {
		// The database is left open, because the returned cursor still reads from it.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return getRecentSearches(db);
	}


	/**
	 * Get the table of recently performed searches.
	 * This method uses the database passed as a parameter.
	 * This must be a get, because the resulting cursor must remain open.
	 * @param db  The database used to get the recent searches.
	 * @return The recent searches, as a database table cursor.
	 */
	public Cursor getRecentSearches(SQLiteDatabase db) {
		// Delete any extras, if the recent search count in config was changed to something lower
		pruneAnyExtraRecents(db);
		// Newest first, with at most RECENT_SEARCH_COUNT rows. The config string is passed
		// unchanged as the LIMIT.
		String sortOrder = "time DESC";
		return db.query("recent_searches", PROJ_LIST, SELECTION_ALL,
				new String[0], null, null, sortOrder,
				AppConfig.getInstance().RECENT_SEARCH_COUNT);
	}

	/**
	 * Deletes oldest-time rows one at a time until the count is at most the limit, e.g. 15 rows
	 * with a limit of 10 takes five deletions.
	 */
	private void pruneAnyExtraRecents(SQLiteDatabase db) {
		int recentCount = getRecentSearchesCount(db);
		while (recentCount > Integer.parseInt(AppConfig.getInstance().RECENT_SEARCH_COUNT)) {
			recentCount = deleteEarliestSearch(db);
		}
	}

	/**
	 * Get number of recent searches.
	 * @return  get number of recent searches
	 */
	public int getRecentSearchesCount() {
		return getRecentSearchesCount(dbHelper.getReadableDatabase());
	}

	/**
	 * Helper function with the database passed as a parameter.
	 * Get number of recent searches.
	 * @return  get number of recent searches
	 */
	public int getRecentSearchesCount(SQLiteDatabase db) {
		int count = 0;
		
		// Fetches every row only to read getCount.
		Cursor cur = db.query("recent_searches", PROJ_LIST, SELECTION_ALL,
				new String[0], null, null, null);
		count = cur.getCount();
		cur.deactivate();
		cur.close();

		return count;
	}

	/**
	 * Get the search parameters of the most recent search.
	 * @return The most recent search, or empty parameters if there is none.
	 */
	public SearchParameters getMostRecent() {
		// Any failure is logged and the empty SearchParameters is returned. The finally block
		// closes both the cursor and the database.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SearchParameters params = new SearchParameters();
		Cursor cur = null;
		try {
			cur = getRecentSearches(db);
			if ((cur != null) && (cur.getCount() > 0)) {
				cur.moveToFirst();
				String id = cur.getString(cur.getColumnIndex("_id"));
				// getSearchParams reads only recent_searches and opens and closes its own
				// database.
				params = getSearchParams(id);
			}
		} catch(Exception ex) {
			Log.e(TAG, "getMostRecent() failure.", ex);
			Crittercism.logHandledException(ex);
		} finally {
			if (cur != null) {
				cur.deactivate();
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return params;
	}

	/**
	 * Gets the values of a search s.t. they can be passed to the appropriate search results activity.
	 * This function closes the database... DO NOT use the db after this!!!
	 * @param id ID of the specific search being requested.
	 * @return A SearchParameters object populated from a recent search.
	 */
	public SearchParameters getSearchParams(String id) {
		// Always reads recent_searches. An unknown id returns empty parameters with no id set.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SearchParameters params = new SearchParameters();
		Cursor cur = db.query("recent_searches", PROJ_FULL, SELECTION_ID,
				new String[]{id}, null, null, null);
		if ((cur != null) && (cur.getCount() > 0)) {
			cur.moveToFirst();
			params.setId(id);
			params.categoryId = cur.getString(cur.getColumnIndex("category"));
			params.locationId = cur.getString(cur.getColumnIndex("location"));
			params.maximumDistance = cur.getString(cur.getColumnIndex("distance"));
			params.sortType = cur.getString(cur.getColumnIndex("sort_type"));
			params.adType = cur.getString(cur.getColumnIndex("ad_type"));
			params.priceType = cur.getString(cur.getColumnIndex("price_type"));
			params.minPrice = cur.getInt(cur.getColumnIndex("min_price"));
			params.maxPrice = cur.getInt(cur.getColumnIndex("max_price"));
			params.keyword = cur.getString(cur.getColumnIndex("keyword"));
			int boolRequireImages = cur.getInt(cur.getColumnIndex("require_images"));
			// The column holds 1 or 0; any other value reads as false.
			params.requireImages = (boolRequireImages == 1);
			try {
				// A failed read leaves params.attrs as the new SearchParameters set it, and the
				// other fields are still returned.
				ByteArrayInputStream bais = new ByteArrayInputStream(cur.getBlob(cur.getColumnIndex("attributes")));
				ObjectInputStream ois = new ObjectInputStream(bais);
				params.attrs = (Hashtable<String, String>) ois.readObject();
				ois.close();
			} catch (Exception e) {
				Log.e(TAG, "getSearchParams(): Error de-serializing attributes.", e);
				Crittercism.logHandledException(e);
			}
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(cur.getBlob(cur.getColumnIndex("attreibutes_display")));
				ObjectInputStream ois = new ObjectInputStream(bais);
				params.attrDisplay = (Hashtable<String, String>) ois.readObject();
				ois.close();
			} catch (Exception e) {
				Log.e(TAG, "getSearchParams(): Error de-serializing display attributes.", e);
				Crittercism.logHandledException(e);
			}
		}
		if (cur != null) {
			cur.deactivate();
			cur.close();
		}
		db.close();
		return params;
	}

	/**
	 * Check if the passed SearchParameters corresponds to a stored search.
	 * @param sp  The SearchParameters to check.
	 * @param tablename  The table name of the search. Should be recent_searches or saved_searches.
	 * @return  Returns the identifier for the matching search. Returns null if there is none.
	 */
	public String findIdenticalSearch(SearchParameters sp, String tablename) {
		// Returns the _id of a row whose scalar columns and attribute map both match, or null if
		// none does.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String id = null;
		boolean found = false;
		Cursor cur = db.query(tablename, PROJ_FULL, SELECTION_FULL,
				new String[]{sp.categoryId, sp.locationId, sp.maximumDistance, sp.sortType, sp.adType, sp.priceType,
						String.valueOf(sp.minPrice), String.valueOf(sp.maxPrice), sp.keyword,
						String.valueOf((sp.requireImages ? 1 : 0)), Locale.getDefault().toString()}, null, null, null);
		if ((cur != null) && (cur.getCount() > 0)) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) { // browse through all the table matches, check for attributes match
				Hashtable<String,String> attrs = null;
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(cur.getBlob(cur.getColumnIndex("attributes")));
					ObjectInputStream ois = new ObjectInputStream(bais);
					attrs = (Hashtable<String, String>) ois.readObject();
					ois.close();
				} catch (Exception e) {
					Log.e(TAG, "findIdenticalSearch(): Error de-serializing attributes.", e);
				}

				// A row whose attribute blob cannot be read is skipped and can never match.
				if (attrs != null) {
					// Check that the stored attributes and the search attributes contain each other.
					found = true; // initialize this to true, then turn it off if we find
									// a reason to not show a match.
					for (String key : sp.attrs.keySet()) {
						// Every search attribute must exist in the stored row with an equal value.
						String testVal = sp.attrs.get(key);
						if (!attrs.containsKey(key) || !attrs.get(key).equals(testVal)) {
							found = false;
						}
					}
					// Check that no stored attribute is missing from the search.
					for (String key : attrs.keySet()) {
						// The value test here compares the search's value with itself, so this
						// loop only checks that stored keys exist in the search. Together with the
						// loop above, the two maps must hold the same keys and values.
						String testVal = sp.attrs.get(key);
						if (!sp.attrs.containsKey(key) || !sp.attrs.get(key).equals(testVal)) {
							found = false;
						}
					}

					if (found) {
						// Later matches overwrite earlier ones, so the last matching row in cursor
						// order is returned.
						id = cur.getString(cur.getColumnIndex("_id"));
					}
				}
				cur.moveToNext();
			}
		}
		if (cur != null) {
			cur.deactivate();
			cur.close();
		}
		db.close();
		return id;
	}

}
