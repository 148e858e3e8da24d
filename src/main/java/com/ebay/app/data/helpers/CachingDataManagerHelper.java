/*
 * Keeps a single etag_details table in cache.db that holds key, value and locale text per row.
 * When the shared database version changes, onUpgrade rebuilds that table and also removes the
 * locations and category database files, so those helpers start from an empty database on their
 * next open.
 */
package com.ebay.app.data.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ebay.app.config.AppConfig;
import com.ebay.app.util.AppHelper;

import java.io.File;

/**
 * This class manage etags for caching functionality
 */
public final class CachingDataManagerHelper extends SQLiteOpenHelper {
    public interface CacheColumns {
        public static final String DATABASE_NAME = "cache.db";
        public static final String TABLE_NAME = "etag_details";
        public static final String TABLE_NAME_KEY = "table_name";
        public static final String KEY = "key";
        public static final String VALUE = "value";
        public static final String CATEGORY_ID = "category_id";
        public static final String LOCALE = "locale";
    }

    /**
     * This version is shared with the other helpers, so raising the AppConfig value once upgrades
     * every one of these databases that already exists on the device.
     */
    private static final int DATABASE_VERSION = AppConfig.getInstance().DATABASE_VERSION;

    /**
     * IF NOT EXISTS lets onCreate run again from onUpgrade without failing; DELETE_CACHE drops the
     * same etag_details table.
     */
    public static final String CREATE_CACHE = "CREATE TABLE IF NOT EXISTS etag_details(_id INTEGER PRIMARY KEY, key TEXT, value TEXT, locale TEXT)";
    public static final String DELETE_CACHE = "DROP TABLE IF EXISTS etag_details";

    public CachingDataManagerHelper(Context context) {
        super(context, CacheColumns.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_CACHE);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /*
            If the DB upgrades, the cache should be reset as well.
         */

        // Delete repository table
        deleteTable(db);

        // Re-create tables
        onCreate(db);

        // Delete location cache to force-reload it
        File databaseFile = AppHelper.getInstance().getDatabasePath(LocationsDataManagerHelper.LocationColumns.DATABASE_NAME);
        // Deleting the whole file rather than its tables means LocationsDataManagerHelper next
        // finds no database and runs onCreate instead of onUpgrade.
        if (databaseFile.exists()) {
            databaseFile.delete();
        }

        // Also delete the category cache to force-reload it
        databaseFile = AppHelper.getInstance().getDatabasePath(CategoryDataManagerHelper.CategoryColumns.DATABASE_NAME);
        if (databaseFile.exists()){
            databaseFile.delete();
        }
    }

    private void deleteTable(SQLiteDatabase db) {
        try {
            db.execSQL(DELETE_CACHE);
        } catch (Throwable t) {
        }
    }
}
