package com.ebay.app.data.workers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.ebay.app.data.helpers.CachingDataManagerHelper;
import com.ebay.app.util.AppHelper;

import java.util.Locale;

/**
 * Stores string values in the etag_details table by key. The plain methods scope each key to the
 * current default locale; the NoLocale variants match on the key alone and write no locale.
 */
public class CacheDBWorker {
    
    private static final String TAG = "CacheDBWorker";

    protected SQLiteOpenHelper dbHelper;
    private static String KEY_WHERE = "key = ? AND locale = ?";
    private static String KEY_WHERE_NO_LOCALE = "key = ?";

    /**
     * Each worker holds its own caching helper built on the application instance.
     */
    public CacheDBWorker() {
        dbHelper = new CachingDataManagerHelper(AppHelper.getInstance());
    }

    /**
     * Closes the helper; every method below also closes the database it opened.
     */
    public void close() {
        dbHelper.close();
    }

    
    /**
     * Get the value associated with the etag file name
     * 
     * @param key - key to search.
     * @return String value associated with the key, null if none found
     */
    @SuppressWarnings("resource")
    public String getValue(String key) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String value = null;
        try {
            // open the database
            db = dbHelper.getReadableDatabase();

            // setup query parameters
            String[] columns = { "value"};
            // The locale is the default locale's string form, e.g. "en_US", so a value stored
            // under one locale is not returned after the locale changes.
            String[] whereArgs = { key , Locale.getDefault().toString()};
            String groupBy = null;
            String having = null;
            String orderBy = null;

            c = db.query("etag_details", columns, KEY_WHERE, whereArgs, groupBy, having, orderBy);

            if (c != null) {
                // Every row is read and the last one kept, so with several matching rows the last
                // one returned by the query wins.
                while (c.moveToNext()) {
                    value = c.getString(c.getColumnIndex("value"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getValue() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (c != null) {
                c.deactivate();
                c.close();
            }
            if (db != null)
                db.close();
        }
        
        // Null when nothing matched or the query failed.
        return value;
    }
    
    /**
     * Get the value associated with the etag file name
     * 
     * @param key - key to search.
     * @return String value associated with the key, null if none found
     */
    @SuppressWarnings("resource")
    public String getValueNoLocale(String key) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String value = null;
        try {
            // open the database
            db = dbHelper.getReadableDatabase();

            // setup query parameters
            String[] columns = { "value"};
            String[] whereArgs = { key };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            // Matches the key under any locale, including rows written by insertValue.
            c = db.query("etag_details", columns, KEY_WHERE_NO_LOCALE, whereArgs, groupBy, having, orderBy);

            if (c != null) {
                while (c.moveToNext()) {
                    value = c.getString(c.getColumnIndex("value"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getValueNoLocale() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (c != null) {
                c.deactivate();
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        
        return value;
    }
    
    /**
     * Update the value in this table based on key.
     * 
     * @param key - key of the record to update
     * @param value - etag file name to update.
     */
    public void updateValue(String key, String value) {
        SQLiteDatabase db = null;
        String[] whereArgs = null;

        try {
            // Get the database helper.
            db = dbHelper.getWritableDatabase();
            whereArgs = new String[] { key , Locale.getDefault().toString()};

            ContentValues values = new ContentValues(1);        
            values.put("value", value);

            // Start a transaction.
            db.beginTransaction();
            // Update first, then insert only when no row matched, so repeated calls change the
            // existing row instead of adding one each time.
            int rows = db.update("etag_details", values, KEY_WHERE, whereArgs);
            // Set the transaction as successful.
            db.setTransactionSuccessful();
            db.endTransaction();

            if (rows == 0) {
                insertValue(key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateValue() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null)
                db.close();
        }
    }
    
    /**
     * Update the value in this table based on key.
     * 
     * @param key - key of the record to update
     * @param value - etag file name to update.
     */
    public void updateValueNoLocale(String key, String value) {
        SQLiteDatabase db = null;
        String[] whereArgs = null;

        try {
            // Get the database helper.
            db = dbHelper.getWritableDatabase();
            whereArgs = new String[] { key};

            ContentValues values = new ContentValues(1);        
            values.put("value", value);

            // Start a transaction.
            db.beginTransaction();
            // Rewrites every row with this key, whatever its locale; only if none exists is a new
            // locale-free row inserted.
            int rows = db.update("etag_details", values, KEY_WHERE_NO_LOCALE , whereArgs);
            // Set the transaction as successful.
            db.setTransactionSuccessful();
            db.endTransaction();

            if (rows == 0) {
                insertValueNoLocale(key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateValueNoLocale() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
    
    /**
     * Insert a key, value pair.
     * 
     * @param key - key of the record to insert
     * @param value - etag file name to insert.
     */
    public void insertValue(String key, String value) {
        SQLiteDatabase db = null;
        ContentValues values = new ContentValues(3);
        
        values.put("key", key);
        values.put("value", value);
        // Locale is captured at call time, the same way getValue and updateValue build their
        // match.
        values.put("locale", Locale.getDefault().toString());

        try {
            db = dbHelper.getWritableDatabase();
            // Start a transaction.
            db.beginTransaction();
            db.insert("etag_details", null, values);
            // Set the transaction as successful.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            Log.e(TAG, "insertValue() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
 
    
    /**
     * Insert a key, value pair.
     * 
     * @param key - key of the record to insert
     * @param value - etag file name to insert.
     */
    public void insertValueNoLocale(String key, String value) {
        SQLiteDatabase db = null;
        // Only key and value are set; the locale column is left unset.
        ContentValues values = new ContentValues(2);
        
        values.put("key", key);
        values.put("value", value);

        try {
            db = dbHelper.getWritableDatabase();
            // Start a transaction.
            db.beginTransaction();
            db.insert("etag_details", null, values);
            // Set the transaction as successful.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            Log.e(TAG, "insertValueNoLocale() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
 
    /**
     * Delete all records of the table.
     */
    public void clearTable() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Removes all rows for every locale.
            db.delete("etag_details", null, null);
        } catch (Exception e) {
            Log.e(TAG, "clearTable() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
    
    /*
     * Delete from DB the records matching the given key.
     */
    public void deleteValues(String[] key) {
        SQLiteDatabase db = null;
        // The array is bound straight to the single placeholder, so it must hold exactly one
        // element, the key; all rows with that key are removed regardless of locale.
        try {
            // Get the database helper.
            db = dbHelper.getWritableDatabase();
            // Start a transaction.
            db.beginTransaction();
            // delete rows from DB
            db.delete("etag_details", KEY_WHERE_NO_LOCALE, key);
            // Set the transaction as successful.
            db.setTransactionSuccessful();
            // end the transaction.
            db.endTransaction();
            
        } catch (Exception e) {
            Log.e(TAG, "deleteValues() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

}
