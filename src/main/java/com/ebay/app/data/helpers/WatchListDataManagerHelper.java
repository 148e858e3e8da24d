/*
 * Stores watched ads in the "watchlist.db" SQLite database, in one table of ad fields. onCreate
 * creates the table and ignores errors. onUpgrade copies out every ad id, drops and recreates the
 * table, and reinserts rows holding only those ids. All other columns stay null until written
 * elsewhere. The version comes from the same AppConfig value as the search database, so one bump
 * upgrades both.
 */
package com.ebay.app.data.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ebay.app.config.AppConfig;

public final class WatchListDataManagerHelper extends SQLiteOpenHelper {

    private static final String TAG = WatchListDataManagerHelper.class.getSimpleName();

    private static final int DATABASE_VERSION = AppConfig.getInstance().DATABASE_VERSION;

    /**
     * AUTOINCREMENT keeps _id values from being reused after deletes. Only priority is an INTEGER;
     * price, picture count and post date are stored as TEXT.
     */
    private static final String CREATE_WATCHLIST = "CREATE TABLE IF NOT EXISTS " + WatchListColumns.TABLE_NAME + "(" +
            WatchListColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            WatchListColumns.AD_ID + " TEXT, " +
            WatchListColumns.TITLE + " TEXT, " +
            WatchListColumns.CITY + " TEXT, " +
            WatchListColumns.STATE + " TEXT, " +
            WatchListColumns.ZIPCODE + " TEXT, " +
            WatchListColumns.PRICE_VALUE + " TEXT, " +
            WatchListColumns.PRICE_TYPE + " TEXT, " +
            WatchListColumns.CURRENCY_CODE + " TEXT, " +
            WatchListColumns.PRIORITY + " INTEGER,"+
            WatchListColumns.THUMBNAIL_URL + " TEXT, " +
            WatchListColumns.SELF_LINK + " TEXT, " +
            WatchListColumns.PICTURE_COUNT + " TEXT, " +
            WatchListColumns.POST_DATE + " TEXT)";

    private static final String DELETE_WATCHLIST = "DROP TABLE IF EXISTS " + WatchListColumns.TABLE_NAME;

    /**
     * Has no ORDER BY, so reinsertion follows whatever row order SQLite returns.
     */
    private static final String SELECT_IDS = "SELECT " + WatchListColumns.AD_ID + " FROM " + WatchListColumns.TABLE_NAME;


    public WatchListDataManagerHelper(Context context) {
        super (context, WatchListColumns.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL(CREATE_WATCHLIST);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Version arguments are ignored, so every upgrade runs the same drop-and-refill.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // The table is re-created on upgrade; keep the saved ad ids so the
        // user doesn't lose the watchlist.
        try {
            String[] adIds = null;
            Cursor idCursor = sqLiteDatabase.rawQuery(SELECT_IDS, null);
            if (idCursor != null && idCursor.getCount() > 0) {
                // Sized from the row count. The loop fills one slot per row, so with 3 rows index
                // ends at 3.
                adIds = new String[idCursor.getCount()];
                int index = 0;
                for (idCursor.moveToFirst(); !idCursor.isAfterLast(); idCursor.moveToNext()) {
                    adIds[index++] = idCursor.getString(0);
                }
            }
            if (idCursor != null) {
                idCursor.close();
            }
            // now we drop the old table and recreate the new one
            sqLiteDatabase.execSQL(DELETE_WATCHLIST);
            sqLiteDatabase.execSQL(CREATE_WATCHLIST);

            // if there are ids saved in the previous version of table, we insert them into the newly created table
            if(adIds != null) {
                // One ContentValues is reused. Each put replaces the same key, so every insert
                // carries just the current id. ad_id has no unique constraint, so duplicate ids
                // produce duplicate rows.
                ContentValues cv = new ContentValues(1);
                for (String id : adIds) {
                    cv.put(WatchListColumns.AD_ID,id);
                    sqLiteDatabase.insert(WatchListColumns.TABLE_NAME,null,cv);
                }
            }
        } catch (Throwable t) {
            // Failures are logged at debug level only. The table may be left without the restored
            // ids.
            Log.d(TAG, "failed to upgrade table: " + WatchListColumns.TABLE_NAME);
        }
    }

    /**
     * Holds the database file name as well as the column names used in CREATE_WATCHLIST.
     */
    public interface WatchListColumns {
        String DATABASE_NAME = "watchlist.db";
        String TABLE_NAME = "watchlist";
        String _ID = "_id";
        String AD_ID = "ad_id";
        String TITLE = "title";
        String CITY = "city";
        String STATE = "state";
        String ZIPCODE = "zip";
        String PRICE_VALUE = "amount";
        String PRICE_TYPE = "price_type";
        String CURRENCY_CODE = "currency_code";
        String PRIORITY = "priority";
        String THUMBNAIL_URL = "thumbnail_image";
        String SELF_LINK = "link";
        String PICTURE_COUNT = "picture_count";
        String POST_DATE = "post_date";
    }

}
