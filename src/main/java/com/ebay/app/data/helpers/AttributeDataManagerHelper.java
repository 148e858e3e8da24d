/*
 * Opens attributes.db holding post_metadata and search_metadata, two tables with one shared column
 * layout: category_id, a data blob, etag, timestamp and locale. onCreate builds both tables, and
 * onUpgrade drops and rebuilds them, so any change of the shared AppConfig version discards all
 * stored attribute data.
 */
package com.ebay.app.data.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ebay.app.config.AppConfig;

/**
 * This class provides the sqlite db to store the attribute data.
 * 
 *
 */
public final class AttributeDataManagerHelper extends SQLiteOpenHelper {
	
    public interface AttributeColumns {
        public static final String DATABASE_NAME = "attributes.db";
        public static final String CATEGORY_ID = "category_id";
        public static final String DATA = "data";
        public static final String TIME_STAMP = "timestamp";
        public static final String ETAG = "etag";
        public static final String LOCALE = "locale";
    }
    
    private static final String TAG = AttributeDataManagerHelper.class.getSimpleName();
    
    private static final int DATABASE_VERSION = AppConfig.getInstance().DATABASE_VERSION;
    
    /**
     * The CREATE strings below copy these names once, at class load, while deleteTable reads them
     * each time it runs, so reassigning either field makes creation and dropping use different
     * names.
     */
    public static String SEARCH_TABLE_NAME = "search_metadata";
    public static String POST_TABLE_NAME = "post_metadata";
    /**
     * Appended straight after a table name, giving for example CREATE TABLE post_metadata(_id
     * INTEGER PRIMARY KEY, ...).
     */
    private static final String CREATE_TABLE_META = 
    		"(_id INTEGER PRIMARY KEY, category_id TEXT, data BLOB, etag TEXT, timestamp TEXT, locale TEXT)";
        
    private static final String CREATE_POST_TABLE = 
    		"CREATE TABLE " + POST_TABLE_NAME + CREATE_TABLE_META;
    private static final String CREATE_SEARCH_TABLE =
    		"CREATE TABLE " + SEARCH_TABLE_NAME + CREATE_TABLE_META;
    
    public AttributeDataManagerHelper(Context context) {
        super(context, AttributeColumns.DATABASE_NAME , null, DATABASE_VERSION);
    }
    
    @Override
    public final void onCreate(SQLiteDatabase db) {
    	// One try covers both statements, so if creating post_metadata throws, search_metadata is
    	// not attempted and nothing is logged.
    	try {
            db.execSQL(CREATE_POST_TABLE);
            Log.d(TAG, "Created table: " + POST_TABLE_NAME);

            db.execSQL(CREATE_SEARCH_TABLE);
            Log.d(TAG, "Created table: " + SEARCH_TABLE_NAME);

    	} catch (Throwable t) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d(TAG, "onUpgrade");

    	// The drop must come first because these CREATE TABLE statements lack IF NOT EXISTS and
    	// would throw on an existing table.
    	deleteTable(db);
        onCreate(db);
    }
    
    private void deleteTable(SQLiteDatabase db) {
        try {
        	db.execSQL("DROP TABLE IF EXISTS " + POST_TABLE_NAME);
            Log.d(TAG, "Deleted table : " + POST_TABLE_NAME);

        	db.execSQL("DROP TABLE IF EXISTS " + SEARCH_TABLE_NAME);
            Log.d(TAG, "Deleted table : " + SEARCH_TABLE_NAME);

        } catch (Throwable t) {
        }
    }
}
