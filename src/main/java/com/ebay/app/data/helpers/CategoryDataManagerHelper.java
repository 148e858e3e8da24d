/*
 * Opens category.db with one category_details table. Each row gives a category's id, locale, name,
 * child count, parent id and name, and whether search and posting are supported. A version change
 * drops the table and creates it again, so stored categories are lost and must be loaded anew.
 */
package com.ebay.app.data.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ebay.app.config.AppConfig;

public final class CategoryDataManagerHelper extends SQLiteOpenHelper {

    /**
     * DATABASE_NAME is also read by CachingDataManagerHelper to find and delete this database file
     * during its own upgrade.
     */
    public interface CategoryColumns {
        public static final String DATABASE_NAME = "category.db";
        public static final String TABLE_NAME = "category_details";
        public static final String CATEGORY_ID = "category_id";
        public static final String CATEGORY_LOCALE = "locale";
        public static final String CATEGORY_NAME = "category_name";
        public static final String CHILD_COUNT = "child_count";
        public static final String PARENT_ID = "parent_id";
        public static final String PARENT_CATEGORY_NAME = "parent_category_name";
        public static final String SEARCH_SUPPORTED = "search_supported";
        public static final String POST_SUPPORTED = "post_supported";
        public static final String ID_NAME = "id_name";


    }

    private static final String TAG = CategoryDataManagerHelper.class.getSimpleName();
    private static final int DATABASE_VERSION = AppConfig.getInstance().DATABASE_VERSION;

    /**
     * SQLite takes each column's affinity from its declared type name: INTEGER NULLABLE gets
     * integer affinity, while BOOLEAN and STRING get numeric affinity, not text.
     */
    private static final String CREATE_CATEGORY =
            "CREATE TABLE IF NOT EXISTS " + CategoryColumns.TABLE_NAME + "(_id INTEGER PRIMARY KEY, category_id TEXT, locale TEXT, category_name TEXT, child_count INTEGER, parent_id INTEGER NULLABLE, parent_category_name TEXT, search_supported BOOLEAN, post_supported BOOLEAN, id_name STRING)";

    private static final String DELETE_CATEGORY = "DROP TABLE IF EXISTS " + CategoryColumns.TABLE_NAME;

    public CategoryDataManagerHelper(Context context) {
        super(context, CategoryColumns.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_CATEGORY);
            Log.d(TAG, "Created new table: " + CategoryColumns.TABLE_NAME);

        } catch (Throwable t) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        // The drop is what changes the schema here, since CREATE uses IF NOT EXISTS; without it
        // the old table and its columns would survive the upgrade.
        deleteTable(db);
        onCreate(db);
    }

    private void deleteTable(SQLiteDatabase db) {
        try {
            db.execSQL(DELETE_CATEGORY);

            Log.d(TAG, "Deleted table: " + CategoryColumns.TABLE_NAME);
        } catch (Throwable t) {
            // Failures here are logged under the tag Upgrade rather than under this class's TAG.
            Log.d("Upgrade", "Failed to drop table: " + CategoryColumns.TABLE_NAME);
        }
    }
}
