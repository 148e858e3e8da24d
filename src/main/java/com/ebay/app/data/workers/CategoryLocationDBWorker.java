/*
 * Serves as the base class for the category workers: it holds the SQLiteOpenHelper, which a
 * subclass must assign, and runs the raw queries those workers share. getNormalCursor leaves its
 * database open for the returned cursor. The lookup and walking methods close every cursor and
 * then close the database in finally.
 */
package com.ebay.app.data.workers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crittercism.app.Crittercism;

import java.util.Locale;

public class CategoryLocationDBWorker
{
	private static final String TAG = CategoryLocationDBWorker.class.getSimpleName();

	protected SQLiteOpenHelper dbHelper;

	/**
	 * Plain alias for getNormalCursor.
	 */
	protected Cursor getCursor(String qry, String[] selectionArgs) 
	{
		return getNormalCursor(qry,selectionArgs);
	}

	protected Cursor getNormalCursor(String qry, String[] selectionArgs)
	{

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.rawQuery(qry,selectionArgs);
	}

	/**
	 * Binds the id before the locale to match the query. Returns "" when no row matches or the
	 * query throws.
	 */
	protected String getParentId(String qry, String id, String columnName)
	{
		String locale = Locale.getDefault().toString();
		String[] selectionArgs = new String[] {id, locale};
		Cursor c = null;
		SQLiteDatabase db = null;
		String parentId = "";

		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(qry,selectionArgs);
			int cnt = c.getCount();
			if (cnt > 0) 
			{
				c.moveToFirst();
				parentId = c.getString(c.getColumnIndex(columnName));
			}
		}
		catch (Exception e){
			Log.e(TAG, "getParentId() failure.",e);
			Crittercism.logHandledException(e);
		}
		finally {
			if (c != null)  {
				c.deactivate();
				c.close();
			}
			if (db != null)
				db.close();
		}

		return parentId;

	}

	/**
	 * Fills ids, labels and counts from the end backward, one row per step, reading columns 0 to
	 * 3. Column 3 gives the next id, and the walk stops at endId or a missing row. Returns the
	 * lowest slot written: with arrays of length 5 and three rows found, slots 4, 3 and 2 are
	 * filled and 2 is returned.
	 */
	protected int readPathHeirarchy(String query, String id, String endId, String[] ids, String[] labels, int[] counts)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String locale = Locale.getDefault().toString();

		Cursor c = null;
		int index = ids.length;
		try {
			do
			{
				String[] selectionArgs = new String[] {locale, id};
				c = db.rawQuery(query, selectionArgs);
				int cnt = c.getCount();
				if (cnt > 0) 
				{
					c.moveToFirst();
					ids[--index] = c.getString(0);
					labels[index] = c.getString(1);
					counts[index] = c.getInt(2);
					id = c.getString(3);
				}
				else
					id = null;
				c.deactivate();
				c.close();
				c = null;
			} while (id != null && !id.equals(endId));
		}
		catch (Exception e)
		{
			Log.e(TAG, "readPathHeirarchy() failure.",e);
			Crittercism.logHandledException(e);
		}
		finally {
			if (c != null)  {
				c.deactivate();
				c.close();
			}
			if (db != null)
				db.close();
		}
		return index;
	}

	/**
	 * Counts the rows found while following column 0 of each row into the next query. It stops at
	 * endId, a null or empty value, or a missing row. If an exception occurs, it returns the count
	 * reached so far.
	 */
	protected int readNodeLevel(String query, String id, String endId)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		int count = 0;
		try {
			do
			{
				String locale = Locale.getDefault().toString();
				String[] selectionArgs = new String[] {id, locale};
				c = db.rawQuery(query, selectionArgs);
				int cnt = c.getCount();
				if (cnt > 0) 
				{
					count++;
					c.moveToFirst();
					id = c.getString(0);
				}
				else
					id = null;
				c.deactivate();
				c.close();
				c = null;
			} while (id != null && !id.equals(endId) && !id.equals(""));
		}
		catch (Exception e)
		{
			Log.e(TAG, "readNodeLevel() failure.",e);
			Crittercism.logHandledException(e);
		}
		finally {
			if (c != null)  {
				c.deactivate();
				c.close();
			}
			if (db != null)
				db.close();
		}
		return count;
	}

}
