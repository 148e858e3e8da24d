/*
 * Reads and writes the category tree stored in the category_details table of the category.db
 * SQLite file, with every row keyed by the default locale string. insertCategories fills the table
 * for the current locale in one transaction and reports progress through a Handler. The cursor
 * methods and name lookups then read those rows back. The hierarchy methods walk upward one
 * parent_id at a time, opening and closing the database for each lookup, and stop at
 * rootCategoryId. The constructor creates the SQLiteOpenHelper that the inherited query helpers
 * use, so none of them works before it runs.
 */
package com.ebay.app.data.workers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.helpers.CategoryDataManagerHelper;
import com.ebay.app.model.Category;
import com.ebay.app.networking.api.progress.GetCategoriesProgressRequest;
import com.ebay.app.util.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoryDBWorker extends CategoryLocationDBWorker
{
	private static final String TAG = CategoryDBWorker.class.getSimpleName();

	/**
	 * The ancestor walks and SELECT_TOP treat this id as the top of the tree. SELECT_TOP
	 * concatenates it into its SQL text when the class is loaded.
	 */
	public static final String rootCategoryId = AppConfig.getInstance().CATEGORY_PARENT_ROOT;
	public static final int maxBrowseLevel = 1;

	/**
	 * Child queries bind the locale first and the parent id second. The post or search filter and
	 * the optional ORDER BY are appended as plain text, and the filter fragments end with a space
	 * so that ORDER BY can follow directly.
	 */
	private static final String SELECT_CHILDREN = "SELECT _id, category_id, category_name, child_count, id_name FROM category_details WHERE locale= ? AND category_name != '' AND parent_id = ? ";
	/**
	 * Same as SELECT_CHILDREN with one category id excluded; only getCategoryCursorNoFreebies uses
	 * it.
	 */
	private static final String SELECT_CHILDREN_NO_FREEBIE = "SELECT _id, category_id, category_name, child_count, id_name FROM category_details WHERE locale= ? AND category_name != '' AND parent_id = ?  AND category_id != 55555 ";
	private static final String SELECT_CHILDREN_POST_WHERE = " AND post_supported = 1 ";
	private static final String SELECT_CHILDREN_SEARCH_WHERE = " AND search_supported = 1 ";
	private static final String SELECT_CHILDREN_ORDER_BY = "ORDER BY category_name ASC";
	
	// select the root category and its direct children
	private static final String SELECT_TOP = 
			"SELECT _id, category_id, category_name, child_count, id_name "
			+ "FROM category_details "
			+ "WHERE locale= ? "
			+ "AND (category_id = '" + rootCategoryId + "' OR parent_id = " + rootCategoryId + ") "
			+ "ORDER BY category_name ASC";

	// query all the columns from the heirarchy
	private static final String SELECT_ALL_CATEGORIES_BY_LOCALE = 
			"SELECT * FROM category_details WHERE locale= ?ORDER BY category_name ASC";
	/**
	 * Binds the locale first and the category id second; every single-category lookup in this
	 * class uses it.
	 */
	private static final String SELECT_CATEGORY = 
			"SELECT * FROM category_details WHERE locale= ? AND category_id = ? ORDER BY category_name ASC";
	/**
	 * Binds the category id first and the locale second, the reverse of the other queries. The
	 * base-class getParentId and readNodeLevel build their arguments in that order.
	 */
	private static final String SELECT_PARENT = 
			"SELECT _id, parent_id FROM category_details WHERE category_id = ? AND locale = ?";

	private static final String INSERT_STATEMENT = 
			"INSERT INTO category_details (category_id,parent_id,child_count,category_name,parent_category_name,locale,search_supported,post_supported,id_name) values (?,?,?,?,?,?,?,?,?)";

	private static final String DELETE_ROW = 
			"DELETE FROM category_details WHERE category_id = ?";
	
	private static final String CLEAR_TABLE = 
			"DELETE FROM category_details WHERE locale = ?";

	public CategoryDBWorker()
	{
		super();

		// The helper is stored in the inherited dbHelper field, which every base-class query
		// reads.
		dbHelper = new CategoryDataManagerHelper(
				AppHelper.getInstance());
	}

	/**
	 * Does the local database exist in this environment?
	 * @return boolean 
	 */
	public static boolean databaseExists()
	{
		return getDatabaseFile().exists();
	}

	/**
	 * Returns a java.io.File handle to the internal database file.
	 * 
	 * @return File
	 */
	public static File getDatabaseFile()
	{
		// Resolves the path through the app context's database directory. This method,
		// databaseExists and deleteDatabaseFile never open the database.
		return AppHelper.getInstance().
				getDatabasePath("category.db");
	}

	/**
	 * Deletes the database file from the device, if it exists.
	 * @return boolean
	 */
	public static boolean deleteDatabaseFile()
	{
		return getDatabaseFile().delete();
	}

	/**
	 * Opens the database only to read its user version and then closes it. Opening through
	 * SQLiteOpenHelper may first create or upgrade the file.
	 */
	public int getDatabaseVersion()
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int version = db.getVersion();
		db.close();

		return version;
	}
	
	/**
	 * Returns the root row together with its direct children for the current locale. The database
	 * stays open because the returned cursor still reads from it, so the caller must close the
	 * cursor.
	 */
	public Cursor getTopLevelCategoryCursor()
	{
		String locale = Locale.getDefault().toString();
		String[] selectionArgs = new String[] {locale};
		return getNormalCursor(SELECT_TOP, selectionArgs);
	}

	/**
	 * isPost picks the post_supported or search_supported filter. When USE_API_CATEGORY_ORDER is
	 * set, no ORDER BY is added and rows come back in SQLite's unspecified order; otherwise they
	 * are sorted by name.
	 */
	public Cursor getChildCategoryCursor(String parentCategoryId, boolean isPost) 
	{
		String locale = Locale.getDefault().toString();
		String[] selectionArgs = new String[] {locale, parentCategoryId};
		String whereStr = isPost ? SELECT_CHILDREN_POST_WHERE : SELECT_CHILDREN_SEARCH_WHERE;
		return getNormalCursor(SELECT_CHILDREN + whereStr + (AppConfig.getInstance().USE_API_CATEGORY_ORDER ? "" : SELECT_CHILDREN_ORDER_BY), selectionArgs);
	}

	/**
	 * Same query as getChildCategoryCursor, but never sorted, whatever the config flag says.
	 */
	public Cursor getChildCategoryCursorNoOrder(String parentCategoryId, boolean isPost)
	{
		String locale = Locale.getDefault().toString();
		String[] selectionArgs = new String[] {locale, parentCategoryId};
		String whereStr = isPost ? SELECT_CHILDREN_POST_WHERE : SELECT_CHILDREN_SEARCH_WHERE;
		return getNormalCursor(SELECT_CHILDREN + whereStr, selectionArgs);
	}
	
	/**
	 * Always filters on post_supported. The name sort is added only when sort is true and
	 * USE_API_CATEGORY_ORDER is off.
	 */
	public Cursor getCategoryCursorNoFreebies(String categoryId, boolean sort)
	{
		String locale = Locale.getDefault().toString();
		String[] selectionArgs = new String[] {locale, categoryId};
		return getNormalCursor(SELECT_CHILDREN_NO_FREEBIE + SELECT_CHILDREN_POST_WHERE + (sort ? (AppConfig.getInstance().USE_API_CATEGORY_ORDER ? "" : SELECT_CHILDREN_ORDER_BY) : ""), selectionArgs);
	}
	
	/**
	 * Counts every row stored for the given locale rather than the default one, and returns 0 if
	 * the query fails.
	 */
	public int getAllCategoriesByLocaleCount(String locale)
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = null;
		int count = 0;
		try {
			c = db.rawQuery(SELECT_ALL_CATEGORIES_BY_LOCALE, new String[] {locale});
			count = c.getCount();
		}
		catch (Exception e){
			Log.e(TAG, "getAllCategoriesByLocaleCount() failure.",e);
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

	public Cursor getCategoryCursor(String categoryId)
	{
		String locale = Locale.getDefault().toString();
		String[] selectionArgs = new String[] {locale, categoryId};
		return getNormalCursor(SELECT_CATEGORY, selectionArgs);
	}

	/**
	 * Returns "" when no row matches the id in the current locale or the query throws. If several
	 * rows match, the first one wins.
	 */
	public String getCategoryName(String categoryId)
	{
		String categoryName = "";
		String locale = Locale.getDefault().toString();
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(SELECT_CATEGORY, new String[] {locale,categoryId} );
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				categoryName = c.getString(c.getColumnIndex("category_name"));
			} 
		}
		catch (Exception e){
			Log.e(TAG, "getCategoryName() failure.",e);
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

		return categoryName;
	}

	/**
	 * Same lookup as getCategoryName but reads id_name, which insertCategories fills with the
	 * category name when a category has no id name.
	 */
	public String getCategoryIdName(String categoryId)
	{
		String categoryName = "";
		String locale = Locale.getDefault().toString();
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(SELECT_CATEGORY, new String[] {locale,categoryId} );
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				categoryName = c.getString(c.getColumnIndex("id_name"));
			} 
		}
		catch (Exception e){
			Log.e(TAG, "getCategoryIdName() failure.",e);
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

		return categoryName;
	}

	/**
	 * Returns "" when the category has no row in the current locale, and the ancestor loops below
	 * treat that as the end of the walk.
	 */
	public String getParentId(String categoryId)
	{
		return getParentId(SELECT_PARENT, categoryId, "parent_id");
	}

	/**
	 * Builds a short label from the category name, prefixed with its direct parent only if the
	 * parent is not the root and the result stays under 36 characters. Example: "Cars" with parent
	 * "Vehicles" gives 4 + 3 + 8 = 15, so the result is "Vehicles > Cars"; a parent that would
	 * push the length to 36 or more is left out.
	 */
	public String getCategoryHierarchyString(String categoryId)
	{
		String retval = "";
		SQLiteDatabase db = null;
		Cursor c = null;

		String locale = Locale.getDefault().toString();

		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(SELECT_CATEGORY, new String[] {locale,categoryId} );
			if (c != null && c.getCount() > 0)
			{
				StringBuilder sb = new StringBuilder();

				c.moveToFirst();
				String name = c.getString(c.getColumnIndex("category_name"));
				sb.append(name);

				String parentId = c.getString(c.getColumnIndex("parent_id"));
				if (parentId != null && parentId.equals(rootCategoryId) == false)
				{
					// The first cursor is closed before the parent query reuses the variable, so
					// the finally block only has to close the last cursor.
					c.deactivate();
					c.close();

					c = db.rawQuery(SELECT_CATEGORY, new String[] {locale,parentId} );
					if (c != null && c.getCount() > 0)
					{
						c.moveToFirst();
						String parentCategory = c.getString(c.getColumnIndex("category_name"));
						if (sb.length() + 3 + parentCategory.length() < 36)
						{
							sb.insert(0, " > ");
							sb.insert(0, parentCategory);
						}
					}
				}

				retval = sb.toString();
			} 
		}
		catch (Exception e){
			Log.e(TAG, "getCategoryHierarchyString() failure.",e);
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

		return retval;
	}

	/**
	 * Joins the category name with each ancestor name, child first and separated by single spaces,
	 * until the parent id is the root. Example: "Cars" under "Vehicles" under the root gives "Cars
	 * Vehicles".
	 */
	public String getFullCategoryHierarchy(String categoryId)
	{
		String retval = "";
		SQLiteDatabase db = null;
		Cursor c = null;

		String locale = Locale.getDefault().toString();

		try {
			db = dbHelper.getReadableDatabase();
			c = db.rawQuery(SELECT_CATEGORY, new String[] {locale,categoryId} );
			if (c != null && c.getCount() > 0)
			{
				StringBuilder sb = new StringBuilder();

				c.moveToFirst();
				String name = c.getString(c.getColumnIndex("category_name"));
				sb.append(name);

				String parentId = c.getString(c.getColumnIndex("parent_id"));
				boolean cont = true;
				if (parentId != null)
					do {
						if (!parentId.equals(rootCategoryId)) {
							c.deactivate();
							c.close();
							c = db.rawQuery(SELECT_CATEGORY, new String[] {locale,parentId} );
							if (c.getCount() > 0)
							{
								c.moveToFirst();
								String parentCategory = c.getString(c.getColumnIndex("category_name"));
								sb.append(" ").append(parentCategory);
								parentId = c.getString(c.getColumnIndex("parent_id"));
							}
							else {
								// parent row missing: stop instead of querying it forever
								cont = false;
							}
						}
						else {
							cont = false;
						}
					} while (cont);

				retval = sb.toString();
			} 
		}
		catch (Exception e){
			Log.e(TAG, "getFullCategoryHierarchy() failure.",e);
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

		return retval;
	}
	
	/**
	 * Walk up the category hierarchy tree until we find the level 1 category.
	 * 
	 * @param categoryId
	 * @return categoryId of level 1 category of input category
	 */
	public String getL1CategoryIdForCategory(String categoryId)
	{
		// The loop ends when a parent id equals rootCategoryId, or at a null or "" parent
		// (getParentId gives "" for a missing row). A category directly under the root is returned
		// unchanged.
		String currentCategoryId;
		do
		{
			currentCategoryId = categoryId;
			categoryId = getParentId(currentCategoryId);
		}
		while (categoryId != null && categoryId.length() != 0 && !categoryId.equals(rootCategoryId));
		return currentCategoryId;
	}
	
	/**
	 * Returns an array of Strings representing the names of categories in the hierarchy for the given Id.  
	 * 
	 * @param categoryId the category being inspected.
	 * @return the names, ordered from the top level down to the given category
	 */
	public String[] getCategoryNamesArray(String categoryId)
	{
		String currentCategoryId;
		ArrayList<String> inNames = new ArrayList<String>();

		// Names are collected from the given category upward and then reversed. Example: "Cars"
		// under "Vehicles" under the root collects ["Cars", "Vehicles"] and returns ["Vehicles",
		// "Cars"]. An unknown id still yields one element, "", because both lookups return "".
		do
		{
			currentCategoryId = categoryId;
			inNames.add(getCategoryName(categoryId));

			categoryId = getParentId(currentCategoryId);
		}
		while(categoryId != null && categoryId.length() != 0 && !categoryId.equals(rootCategoryId));

		String[] outNames = new String[inNames.size()];

		int outIndex = 0;
		for (int inIndex = inNames.size() - 1; inIndex > -1 ; inIndex--)
		{
			outNames[outIndex++] = inNames.get(inIndex);
		}
		return outNames;
	}

	/**
	 * Returns an array of Strings representing the id names of categories in the hierarchy for the given Id.  
	 * 
	 * @param categoryId the category being inspected.
	 * @return the id names, ordered from the top level down to the given category
	 */
	public String[] getCategoryIdNamesArray(String categoryId)
	{
		String currentCategoryId;
		ArrayList<String> inNames = new ArrayList<String>();

		// Mirrors getCategoryNamesArray using id names, with the same order and the same
		// empty-string result for an unknown id.
		do
		{
			currentCategoryId = categoryId;
			inNames.add(getCategoryIdName(categoryId));

			categoryId = getParentId(currentCategoryId);
		}
		while(categoryId != null && categoryId.length() != 0 && !categoryId.equals(rootCategoryId));

		String[] outNames = new String[inNames.size()];

		int outIndex = 0;
		for (int inIndex = inNames.size() - 1; inIndex > -1 ; inIndex--)
		{
			outNames[outIndex++] = inNames.get(inIndex);
		}
		return outNames;
	}

	/**
	 * A null or empty id returns 0 without touching the database. Any other id gets the count of
	 * rows found by the base-class walk.
	 */
	public int getNodeLevel(String id)
	{
		int retval = 0;
		if (id != null && id.length() != 0)
		{
			retval = readNodeLevel(SELECT_PARENT, id, rootCategoryId);
		}
		return retval;
	}

	/**
	 * Inserts all of the categories for a specific locale
	 * 
	 * @param categories list of category objects
	 * @throws Exception
	 * @see com.ebay.app.model.Category
	 */
	public void insertCategories(List<Category> categories, Handler handler, String tag) throws Exception
	{
		// Null or empty input writes nothing and sends no progress.
		if (categories == null || categories.size() == 0)
		{
			return;
		}

		SQLiteDatabase db = null;
		int size = categories.size();
		String locale = Locale.getDefault().toString();
		
		// When the config does not create the root category, the last list element is moved to the
		// front before inserting. This changes the caller's list.
		if (AppConfig.getInstance().CREATE_ROOT_CATEGORY == false)
		{
			Category category = categories.remove(size - 1);
			categories.add(0,category);
		}

		Log.d(TAG, "inserting " + categories.size() + " categories for locale " + locale);

		try {
			db = dbHelper.getWritableDatabase();
			SQLiteStatement statement = db.compileStatement(INSERT_STATEMENT);
			// All rows go into one transaction. setTransactionSuccessful runs only if the loop
			// finishes, so the endTransaction in finally rolls back a partial insert.
			db.beginTransaction();
			for (int i = 0; i < size; i++) 
			{
				// Progress is sent after every tenth row, counting from 1. Example: with 25 rows,
				// updates go out at 10 and 20, and the final 25 is sent after the loop.
				if (tag != null && (((i+1) % 10) == 0))
				{
					sendProgress(handler,tag,i+1,size);
				}
				Category category = categories.get(i);

				statement.bindString(1, category.getCategoryId());
				String id = category.getParentId();
				// A null parent id leaves parameter 2 unbound. Because clearBindings resets all
				// bindings after each row, that parameter is stored as NULL rather than the
				// previous row's value.
				if (id != null)
					statement.bindString(2, id);
				statement.bindLong(3, category.getChildCount());
				statement.bindString(4, category.getCategoryName());
				statement.bindString(5, category.getParentCategoryName());
				statement.bindString(6, locale);
				statement.bindLong(7, category.isSearchSupported() ? 1 : 0);
				statement.bindLong(8, category.isPostSupported() ? 1 : 0);
				// id_name falls back to the category name when the category has no id name.
				statement.bindString(9, (category.getIdName() != null) ? category.getIdName() : category.getCategoryName());

				if (AppHelper.getInstance().getDebugFlag()){
					Log.d(TAG,"insert: " + category);
				}				

				statement.execute();
				statement.clearBindings();
			}
			db.setTransactionSuccessful();
			if (tag != null)
			{
				sendProgress(handler,tag,size,size);
			}
		}
		catch (Exception e){
			Log.e(TAG, "insertCategories() failure.",e);
			Crittercism.logHandledException(e);
			if (db != null)
				db.close();
			// The exception is logged and then rethrown so the caller sees the failure; the
			// finally block still ends the transaction.
			throw e;
		}
		finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Deletes the id in every locale, because DELETE_ROW has no locale condition.
	 */
	public void deleteCategory(String categoryId)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(DELETE_ROW,new String[] {categoryId} );
		db.close();
	}

	/**
	 * Empties the table for all locales; the overload below removes only one locale's rows.
	 */
	public void clearTable()
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("category_details",null,null);
		db.close();
	}

	public void clearTable(String locale) throws Exception
	{
		// A null locale returns at once instead of being passed as a bind argument.
		if (locale == null)
			return;

		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.execSQL(CLEAR_TABLE, new String[] {locale});
		}
		catch (Exception e)
		{
			Log.e(TAG, "clearTable() failure.",e);
			Crittercism.logHandledException(e);
			throw e;
		}
		finally {
			if (db != null) 
				db.close();
		}
	}

	/**
	 * Closes the helper itself, not just one database handle.
	 */
	public void close()
	{
		dbHelper.close();
	}
	
	/**
	 * The Runnable runs on the handler's thread, and the percentage uses integer math: current 30
	 * of total 120 gives 100 * 30 / 120 = 25. total is the list size, which is above 0 here
	 * because empty lists return earlier.
	 */
	private void sendProgress(Handler handler, final String tag, final int current, final int total)
	{
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				int progress = 100 * current / total;
				GetCategoriesProgressRequest request = new GetCategoriesProgressRequest(total,current,0,progress);
				request.setTag(tag).sendMessage();
			}
		});
	}

}
