/*
 * Opens locations.db with a location_details table and a location_hier table. location_details
 * holds each location's id, name, tag, child count, coordinates and locale, and location_hier
 * links parent ids to child ids per locale. onCreate builds both tables and an index on each
 * mapping column, and onUpgrade drops and rebuilds them. CachingDataManagerHelper may also delete
 * this file on its own upgrade, which sends the next open through onCreate.
 */
package com.ebay.app.data.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ebay.app.config.AppConfig;

public final class LocationsDataManagerHelper extends SQLiteOpenHelper {
	
    public interface LocationColumns {
        public static final String DATABASE_NAME = "locations.db";
        public static final String TABLE_NAME = "location_details";
        public static final String MAPPING_TABLE_NAME = "location_hier";
        public static final String MAPPING_CHILD_IDX = "child_idx";
        public static final String MAPPING_PARENT_IDX = "parent_idx";
        public static final String LOCATION_NAME = "location_name";
        public static final String LOCATION_ID = "location_id";
        public static final String PARENT = "parent";
        public static final String CHILD = "child";
        /**
         * The value is the tag column of location_details.
         */
        public static final String ID_NAME = "tag";
        public static final String CHILD_COUNT = "child_count";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String LOCALE = "locale";
    }

    private static final String TAG = LocationsDataManagerHelper.class.getSimpleName();
    private static final int DATABASE_VERSION = AppConfig.getInstance().DATABASE_VERSION;

    private static final String CREATE_LOCATIONS = "CREATE TABLE IF NOT EXISTS " + LocationColumns.TABLE_NAME
            + "(_id INTEGER PRIMARY KEY,location_id TEXT, location_name TEXT, tag TEXT, child_count INTEGER, latitude TEXT, longitude TEXT, locale TEXT)";
    /**
     * This table has no key of its own: each row is one parent-child pair, so a child may appear
     * under several parents or locales.
     */
    private static final String CREATE_MAPPING = "CREATE TABLE IF NOT EXISTS " + LocationColumns.MAPPING_TABLE_NAME
            + "(parent TEXT, child TEXT, locale TEXT)";
    /**
     * The two indexes let lookups by parent, which find children, and lookups by child, which find
     * parents, avoid full scans of location_hier.
     */
    private static final String CREATE_MAPPING_IDX_PARENT = "CREATE INDEX IF NOT EXISTS " + LocationColumns.MAPPING_PARENT_IDX
            + " ON " + LocationColumns.MAPPING_TABLE_NAME + "(parent)";
    private static final String CREATE_MAPPING_IDX_CHILD = "CREATE INDEX IF NOT EXISTS " + LocationColumns.MAPPING_CHILD_IDX
            + " ON " + LocationColumns.MAPPING_TABLE_NAME + "(child)";

    private static final String DELETE_LOCATIONS = "DROP TABLE IF EXISTS " + LocationColumns.TABLE_NAME;
    private static final String DELETE_MAPPING = "DROP TABLE IF EXISTS " + LocationColumns.MAPPING_TABLE_NAME;

    public LocationsDataManagerHelper(Context context) {
        super(context, LocationColumns.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order matters because the indexes need location_hier to exist first; a single try
        // covers all four statements, so any failure skips the rest.
        try {
            db.execSQL(CREATE_LOCATIONS);
            db.execSQL(CREATE_MAPPING);
            db.execSQL(CREATE_MAPPING_IDX_PARENT);
            db.execSQL(CREATE_MAPPING_IDX_CHILD);
            Log.d(TAG, "Created new table: " + LocationColumns.TABLE_NAME);

        } catch (Throwable t) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        deleteTable(db);
        onCreate(db);
    }

    private void deleteTable(SQLiteDatabase db) {
        try {
            db.execSQL(DELETE_LOCATIONS);
            // In SQLite, dropping location_hier also removes both of its indexes, so no DROP INDEX
            // is needed before onCreate rebuilds them.
            db.execSQL(DELETE_MAPPING);

            Log.d(TAG, "Deleted table: " + LocationColumns.TABLE_NAME);
        } catch (Throwable t) {
            Log.d(TAG, "Failed to drop table: " + LocationColumns.TABLE_NAME);
        }
    }
}
