package com.ebay.app.data.workers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.ebay.app.data.helpers.AttributeDataManagerHelper;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * this class is used as base class to handle attributes metadata persistence
 * through DBHelper. Subclasses pick the table to work on through tableName,
 * so post attributes and search attributes are kept in separate tables.
 */
public class AttributeDBWorker {

    // DB parameters
    protected String tableName;

    // Helper class to interact with the SQLite database
    final AttributeDataManagerHelper dBHelper = new AttributeDataManagerHelper(AppHelper.getInstance());

    private static final String TAG = "AttributeDBWorker";

    private static final String SELECT_SEARCH_METADATA_WHERE = "category_id = ? AND locale = ?";

    /**
     * set the metatdata on the table specified and the tag related since the
     * metadata is related to the categoryId.
     * @param categoryId - the category Id metadata associated with
     * @param metaData - the metadata to persist
     */
    public final void insertMetadata(String categoryId, CategoryMetadata metaData, String eTag) {

        SQLiteDatabase db = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        // Read once per call, so the timestamp and locale stored with the row reflect the moment
        // of insertion.
        String date = Utils.getCurrentDate();
        // Stored with the row in its string form, e.g. "en_US"; getMetadata only finds rows whose
        // locale equals the default locale at read time.
        String currentLocale = Locale.getDefault().toString();

        try {
            // Get the database helper.
            db = dBHelper.getWritableDatabase();
            // Start a transaction.
            db.beginTransaction();

            ContentValues values = new ContentValues();

            values.put("category_id", categoryId);
            values.put("etag", eTag);
            values.put("timestamp", date);
            values.put("locale", currentLocale);

            // With null metadata the row is inserted without a data column, and getMetadata later
            // yields null for it.
            if (metaData != null) {
                baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                oos.writeObject(metaData);
                // Closing flushes the object stream's buffer into baos; reading the bytes before
                // this can give an incomplete object.
                oos.close();
                byte[] bytes = baos.toByteArray();

                values.put("data", bytes);
            }
            // Inserting Row
            long id = db.insert(tableName, null, values);
            // insert succeeded
            if (id != -1) {
                // Only a real row id commits; on -1 the transaction is left unmarked and
                // endTransaction below rolls it back.
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e(TAG, "insertMetadata() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Get the metadata stored for the categoryId and the current locale.
     * 
     * @param categoryId - the categoryId associated
     * @return metadata categoryMetadata, null if none found
     */
    @SuppressWarnings("resource")
    public final CategoryMetadata getMetadata(String categoryId) {
        String currentLocale = Locale.getDefault().toString();
        // Null or empty ids return null without opening the database.
        if (categoryId == null || categoryId.equals("")) {
            return null;
        }

        // this is a read access to the DB, no real need to be transactional.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            String[] columns = { "data" };
            String where = SELECT_SEARCH_METADATA_WHERE;
            String[] whereClauseParams = { categoryId, currentLocale };
            String groupBy = null;
            String having = null;
            String orderBy = null;

            db = dBHelper.getWritableDatabase();

            cursor = db.query(tableName, columns, where, whereClauseParams, groupBy, having, orderBy);

            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            // Only the first matching row is read; with no ordering, which of several duplicates
            // comes first is not fixed.
            if (cursor.moveToFirst()) {
                CategoryMetadata metaData = null;

                byte[] bytes = cursor.getBlob(cursor.getColumnIndex("data"));

                if (bytes != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    // A blob holding another class fails the cast; that and any other read error
                    // are logged and end in null.
                    metaData = (CategoryMetadata) ois.readObject();
                    ois.close();
                }

                return metaData;
            }

        } catch (Exception e) {
            Log.e(TAG, "getMetaData() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (cursor != null) {
                cursor.deactivate();
                cursor.close();
            }
            if (db != null)
                db.close();
        }

        return null;
    }

    /**
     * clear the table
     */
    public void clearTable() {
        // this is a write access to the DB, no real need to be transactional.
        SQLiteDatabase db = null;
        try {
            // Get the database helper.
            db = dBHelper.getWritableDatabase();
            // Empties both the post and search tables, whatever tableName this instance uses.
            String deleteQuery = "DELETE FROM " + AttributeDataManagerHelper.POST_TABLE_NAME;
            db.execSQL(deleteQuery);

            deleteQuery = "DELETE FROM " + AttributeDataManagerHelper.SEARCH_TABLE_NAME;
            db.execSQL(deleteQuery);

        } catch (Exception e) {
            Log.e(TAG, "clearTable() failure.", e);
            Crittercism.logHandledException(e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

}
