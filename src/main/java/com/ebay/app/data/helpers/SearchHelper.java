/*
 * Keeps recent and saved searches in the "searches.db" SQLite database, as two tables built from
 * one column template. Android's open-helper machinery calls onCreate on first use and onUpgrade
 * when the configured version changes. onUpgrade reads recent-search rows into SearchParameters
 * objects, then drops and recreates both tables. It writes the recents back with fresh times, the
 * current locale and a rebuilt summary; saved searches are not carried over. Attribute maps are
 * stored as Java-serialized Hashtable blobs. If migration throws at any point, the tables are
 * dropped and recreated empty.
 */
package com.ebay.app.data.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.model.SearchParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Helper class for managing the search DB.
 *
 * @see android.database.sqlite.SQLiteOpenHelper
 */
public final class SearchHelper extends SQLiteOpenHelper {

    private static final String TAG = SearchHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "searches.db";

    /**
     * Comes from app config. A change in this value makes SQLiteOpenHelper run onUpgrade on the
     * next open.
     */
    private static final int DATABASE_VERSION = AppConfig.getInstance().DATABASE_VERSION;

    public static final String RECENTS_TABLE_NAME = "recent_searches";

    public static final String SAVED_TABLE_NAME = "saved_searches";

    /**
     * The %s is filled with a table name, so both tables get identical columns. IF NOT EXISTS lets
     * onCreate run again on existing tables without error. Each column name here must match the
     * SearchColumns constant spelled the same way.
     */
    private static final String CREATE_TEMPLATE = "CREATE TABLE IF NOT EXISTS %s (" +
            "_id INTEGER PRIMARY KEY, " +
            "time LONG, " +
            "category TEXT, " +
            "location TEXT, " +
            "distance TEXT, " +
            "sort_type TEXT, " +
            "ad_type TEXT, " +
            "price_type TEXT, " +
            "min_price TEXT, " +
            "max_price TEXT, " +
            "keyword TEXT, " +
            "require_images BOOLEAN, " +
            "attributes BLOB, " +
            "attreibutes_display BLOB, " +
            "summary TEXT, " +
            "thumbnail TEXT, " +
            "locale TEXT )";

    /**
     * IF EXISTS turns a drop of a missing table into a no-op, so deleteTable may drop the same
     * table twice.
     */
    private static final String DELETE_TEMPLATE = "DROP TABLE IF EXISTS %s";

    public SearchHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates recents first, then saved. If the first statement throws, the second is skipped and
     * the error is swallowed without logging. onUpgrade also calls this directly after dropping
     * the tables.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(String.format(CREATE_TEMPLATE, RECENTS_TABLE_NAME));
            db.execSQL(String.format(CREATE_TEMPLATE, SAVED_TABLE_NAME));
            Log.d(TAG, "Created new table: " + RECENTS_TABLE_NAME);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * oldVersion and newVersion are not read, so every version change runs the same migration.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        ArrayList<SearchParameters> recents = new ArrayList<>();

        Cursor baseCursor = null;
        // The empty selection with no arguments matches every row. Rows are ordered by time
        // ascending and capped at RECENT_SEARCH_COUNT, so with 30 rows and a cap of 20, the 20
        // oldest are read.
        try {
            // Dump Recent Searches
            baseCursor = db.query(RECENTS_TABLE_NAME, SearchDBWorker.PROJ_FULL, "", new String[]{}, null, null, SearchColumns.TIME + " ASC", AppConfig.getInstance().RECENT_SEARCH_COUNT);
            if (baseCursor != null && baseCursor.getCount() > 0) {
                baseCursor.moveToFirst();
                while (!baseCursor.isAfterLast()) {

                    SearchParameters recent = new SearchParameters();
                    recent.categoryId = baseCursor.getString(baseCursor.getColumnIndex(SearchColumns.CATEGORY));
                    recent.locationId = baseCursor.getString(baseCursor.getColumnIndex(SearchColumns.LOCATION));
                    recent.maximumDistance = baseCursor.getString(baseCursor.getColumnIndex(SearchColumns.DISTANCE));
                    recent.sortType = baseCursor.getString(baseCursor.getColumnIndex(SearchColumns.SORT_TYPE));
                    recent.adType = baseCursor.getString(baseCursor.getColumnIndex(SearchColumns.AD_TYPE));
                    recent.priceType = baseCursor.getString(baseCursor.getColumnIndex(SearchColumns.PRICE_TYPE));
                    // The prices are read with getInt even though the columns are declared TEXT.
                    recent.minPrice = baseCursor.getInt(baseCursor.getColumnIndex(SearchColumns.MIN_PRICE));
                    recent.maxPrice = baseCursor.getInt(baseCursor.getColumnIndex(SearchColumns.MAX_PRICE));
                    recent.keyword = baseCursor.getString(baseCursor.getColumnIndex(SearchColumns.KEYWORD));
                    // Booleans written through ContentValues are stored as 1 or 0, so only 1 maps
                    // back to true.
                    recent.requireImages = baseCursor.getInt(baseCursor.getColumnIndex(SearchColumns.REQUIRE_IMAGES)) == 1 ? true : false;

                    // The blob must hold a serialized Hashtable. A null or malformed blob throws
                    // here, which jumps to the catch and discards every recent search.
                    ByteArrayInputStream inBytes = new ByteArrayInputStream(baseCursor.getBlob(baseCursor.getColumnIndex(SearchColumns.ATTRS)));
                    ObjectInputStream inObject = new ObjectInputStream(inBytes);
                    recent.attrs = (Hashtable<String, String>) inObject.readObject();
                    inObject.close();

                    inBytes = new ByteArrayInputStream(baseCursor.getBlob(baseCursor.getColumnIndex(SearchColumns.ATTRS_DISPLAY)));
                    inObject = new ObjectInputStream(inBytes);
                    recent.attrDisplay = (Hashtable<String, String>) inObject.readObject();
                    inObject.close();

                    recents.add(recent);
                    // Move to the next row.
                    baseCursor.moveToNext();
                }
            }
            // Closed before deleteTable drops the table this cursor reads.
            if (baseCursor != null) {
                baseCursor.close();
            }

            // Delete old table
            deleteTable(db);

            // Create new table(s)
            onCreate(db);

            // Add all the previous Recent Searches back.
            for (SearchParameters recent : recents) {
                // A null categoryId does not match here, so that search is kept.
                if (!AppConfig.getInstance().SUPPORTS_FREE_CATEGORY && "55555".equals(recent.categoryId)) {
                    // When free categories are unsupported, searches whose category id equals this
                    // constant are dropped.
                    continue;
                }
                ContentValues cv = new ContentValues();
                // Original times are not kept; each row gets the current time. Rows are inserted
                // oldest first, so the times stay non-decreasing in the old order.
                cv.put(SearchColumns.TIME, System.currentTimeMillis());
                cv.put(SearchColumns.CATEGORY, recent.categoryId);
                cv.put(SearchColumns.LOCATION, recent.locationId);
                cv.put(SearchColumns.DISTANCE, recent.maximumDistance);

                cv.put(SearchColumns.SORT_TYPE, recent.sortType);
                cv.put(SearchColumns.AD_TYPE, recent.adType);
                cv.put(SearchColumns.PRICE_TYPE, recent.priceType);
                cv.put(SearchColumns.MIN_PRICE, recent.minPrice);
                cv.put(SearchColumns.MAX_PRICE, recent.maxPrice);
                cv.put(SearchColumns.KEYWORD, recent.keyword);
                cv.put(SearchColumns.REQUIRE_IMAGES, recent.requireImages);

                // Locale was never read from the old rows, so it becomes the device default at
                // migration time.
                cv.put(SearchColumns.LOCALE, Locale.getDefault().toString());

                // Serialized the same way it was read, so any reader of this column must use
                // ObjectInputStream.
                ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
                ObjectOutputStream outObject = new ObjectOutputStream(outBytes);
                outObject.writeObject(recent.attrs);
                outObject.close();
                cv.put(SearchColumns.ATTRS, outBytes.toByteArray());

                outBytes = new ByteArrayOutputStream();
                outObject = new ObjectOutputStream(outBytes);
                outObject.writeObject(recent.attrDisplay);
                outObject.close();
                cv.put(SearchColumns.ATTRS_DISPLAY, outBytes.toByteArray());

                // Joins the display name of each attrs key with " | ". With attrs keys a and b and
                // display map a=Red, b=Large, the summary is "Red | Large", in Hashtable iteration
                // order. A key missing from attrDisplay appends "null". A null attrs map throws
                // into the catch.
                StringBuilder summary = new StringBuilder();

                for (String key : recent.attrs.keySet()) {
                    String name = recent.attrDisplay.get(key);
                    if (summary.length() > 0) {
                        summary.append(" | ");
                    }
                    summary.append(name);
                }
                cv.put(SearchColumns.SUMMARY, summary.toString());
                // _id is assigned by SQLite because it is an INTEGER PRIMARY KEY. Thumbnail stays
                // null.
                db.insert(RECENTS_TABLE_NAME, null, cv);
            }
        } catch (Throwable t) {
            // Reached on any read, deserialize, serialize or insert failure. Rows already
            // reinserted are dropped too, leaving both tables empty.
            Log.e(TAG, "Problem migrating Recent Searches table.");
            // Something went wrong, still always try to delete and recreate the table to prevent crashes
            deleteTable(db);
            onCreate(db);
        }
    }

    /**
     * The first block drops recents and then saved. The second block retries saved alone, so saved
     * is still attempted when the recents drop throws. Every failure is logged and swallowed.
     */
    private void deleteTable(SQLiteDatabase db) {
        try {
            db.execSQL(String.format(DELETE_TEMPLATE, RECENTS_TABLE_NAME));
            Log.d(TAG, "Deleted table: " + RECENTS_TABLE_NAME);

            db.execSQL(String.format(DELETE_TEMPLATE, SAVED_TABLE_NAME));
            Log.d(TAG, "Deleted table: " + SAVED_TABLE_NAME);
        } catch (Throwable t) {
            Log.d(TAG, "Upgrade: Failed to drop table: " + RECENTS_TABLE_NAME);
        }
        try {
            db.execSQL(String.format(DELETE_TEMPLATE, SAVED_TABLE_NAME));
            Log.d(TAG, "Deleted table: " + SAVED_TABLE_NAME);
        } catch (Throwable t) {
            Log.d(TAG, "Upgrade: Failed to drop table: " + SAVED_TABLE_NAME);
        }
    }

    /**
     * Column names of the search tables.
     */
    public static class SearchColumns implements BaseColumns {
        public static final String TIME = "time";
        public static final String CATEGORY = "category";
        public static final String LOCATION = "location";
        public static final String DISTANCE = "distance";
        public static final String SORT_TYPE = "sort_type";
        public static final String AD_TYPE = "ad_type";
        public static final String PRICE_TYPE = "price_type";
        public static final String MIN_PRICE = "min_price";
        public static final String MAX_PRICE = "max_price";
        public static final String KEYWORD = "keyword";
        public static final String REQUIRE_IMAGES = "require_images";
        public static final String ATTRS = "attributes";
        public static final String ATTRS_DISPLAY = "attreibutes_display";
        public static final String SUMMARY = "summary";
        /**
         * Not written by the upgrade path.
         */
        public static final String THUMBNAIL = "thumbnail";
        public static final String LOCALE = "locale";
    }
}
