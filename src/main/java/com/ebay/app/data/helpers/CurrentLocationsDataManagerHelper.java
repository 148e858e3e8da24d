/*
 * Names the table, the columns and the content MIME strings for current locations, and opens
 * currentlocations.db at the version shared with the other helpers.
 */
package com.ebay.app.data.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ebay.app.config.AppConfig;

public final class CurrentLocationsDataManagerHelper extends SQLiteOpenHelper {

	
    public interface CurrentLocationColumns {
        /**
         * Like every interface field, CURRENT_LOCATIONS_TYPE and CURRENT_LOCATIONS_TYPE_ID are
         * implicitly public static final, even without those modifiers.
         */
        public int CURRENT_LOCATIONS_TYPE = 4;

        public int CURRENT_LOCATIONS_TYPE_ID = 5;
        public static final String DATABASE_NAME = "currentlocations.db";
        public static final String TABLE_NAME = "current_location_details";
        public static final String LOCATION_NAME = "location_name";
        public static final String _ID="_id";

        public static final String OLD_STATE_NAME = "state_name";
        public static final String LOCATION_ID = "location_id";
        public static final String PARENT_ID = "parent";
        public static final String TAG = "tag";
        public static final String CHILD_COUNT = "child_count";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";

        /**
         * This follows the Android convention in which vnd.android.cursor.dir marks a result of
         * many rows and vnd.android.cursor.item marks a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.providers.currentlocations";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.providers.currentlocations";

        public static final String CONTENT_ITEM_TYPE_ID = "vnd.android.cursor.item/vnd.providers.currentlocations";

    }

    private static final int DATABASE_VERSION = AppConfig.getInstance().DATABASE_VERSION;
    private static final String CREATE_CURRENT_LOCATIONS = "CREATE TABLE IF NOT EXISTS "
            + CurrentLocationColumns.TABLE_NAME
            + "(_id INTEGER PRIMARY KEY,location_id TEXT, location_name TEXT, parent TEXT, tag TEXT, child_count INTEGER, latitude TEXT, longitude TEXT)";

    /**
     * SQLiteOpenHelper opens or creates the file lazily, on the first getReadableDatabase or
     * getWritableDatabase call; the null argument selects the default cursor factory.
     */
    public CurrentLocationsDataManagerHelper(Context context) {
        super(context, CurrentLocationColumns.DATABASE_NAME , null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
