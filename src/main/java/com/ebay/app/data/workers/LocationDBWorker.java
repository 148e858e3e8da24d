/*
 * Keeps a locale-tagged location tree in SQLite: one row per location in location_details and one
 * row per parent-child link in location_hier, both stamped with the default locale string. Most
 * reads filter on Locale.getDefault(), so rows written under one locale stay hidden after a locale
 * change unless updateLocale relabels them. insertLocations loads a whole list in one transaction
 * and posts progress through a Handler. The lookup methods climb the tree one getParentId query
 * per level until they reach the configured root, whose display name is the country name rather
 * than a stored row. Most methods open a database from the helper and close it before returning,
 * while the cursor-returning methods leave the cursor, and sometimes the database, for the caller
 * to close.
 */
package com.ebay.app.data.workers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.helpers.LocationsDataManagerHelper;
import com.ebay.app.model.Location;
import com.ebay.app.networking.api.progress.GetLocationsProgressRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationDBWorker {
    private static final String TAG = LocationDBWorker.class.getSimpleName();
    
    /**
     * The seven placeholders match the bind positions used in insertLocations: id, child count,
     * name, tag, latitude, longitude and locale.
     */
    private static final String INSERT_LOCATION_STATEMENT = "INSERT INTO location_details " 
        + "(location_id, child_count, location_name, tag, latitude, longitude, locale) values (?,?,?,?,?,?,?)";
    private static final String INSERT_MAPPING_STATEMENT = 
        "INSERT INTO location_hier (parent, child, locale) VALUES (?,?,?)";
    
    /**
     * Takes four arguments in this order: parent id, locale, parent id again (so a location listed
     * as its own child is left out), and locale. No ordering is included; getSelectChildQuery
     * appends one.
     */
    private static final String SELECT_CHILD = "SELECT _id, location_id, location_name, child_count, tag"
        + " FROM location_details"
        + " WHERE location_id IN (SELECT child FROM location_hier WHERE parent = ? AND locale = ? )"
        + " AND location_id != ?"
        + " AND locale = ?";

    private static final String SELECT_LOCATION = "SELECT * FROM location_details WHERE location_id = ? AND locale = ?";

    /**
     * These ORDER BY fragments have no leading space, so the query builders join them with " ".
     */
    private static final String SELECT_LOCATION_ORDER_BY_ID = "ORDER BY _id ASC";
    private static final String SELECT_LOCATION_ORDER_BY_ID_NAME = "ORDER BY tag ASC";

    private static final String SELECT_ALL_LOCATIONS_BY_LOCALE = "SELECT * FROM location_details WHERE locale= ?"
        + SELECT_LOCATION_ORDER_BY_ID_NAME;

    private static final String SELECT_PARENT_ID = "SELECT parent FROM location_hier WHERE child = ? AND locale = ?";

    /**
     * Reads USE_API_LOCATION_ORDER on every call, so children come back either in insertion (_id)
     * order or sorted by the tag column, depending on the flag at query time.
     */
    private static String getSelectChildQuery() {
        return SELECT_CHILD + " " + (AppConfig.getInstance().USE_API_LOCATION_ORDER ? SELECT_LOCATION_ORDER_BY_ID : SELECT_LOCATION_ORDER_BY_ID_NAME);
    }

    /**
     * Both values are read once, when the class loads. getNearestLocation and getLocationHierarchy
     * instead read LOCATIONS_PARENT_ROOT from AppConfig on each call.
     */
    public static final boolean singleDownload = AppConfig.getInstance().SINGLE_LOCATION_DOWNLOAD;
    public static final String rootLocationId = AppConfig.getInstance().LOCATIONS_PARENT_ROOT;

    private SQLiteOpenHelper dbHelper;

    public LocationDBWorker() {
        dbHelper = new LocationsDataManagerHelper(AppHelper.getInstance());
    }

    public static boolean databaseExists() {
        return getDatabaseFile().exists();
    }

    public static File getDatabaseFile() {
        return AppHelper.getInstance().getDatabasePath("locations.db");
    }

    public static boolean deleteDatabaseFile() {
        return getDatabaseFile().delete();
    }

    /**
     * Opens the database only to read its version and closes it right away.
     */
    public int getDatabaseVersion() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        int version = database.getVersion();
        database.close();

        return version;
    }

    /**
     * The returned cursor keeps the helper's database open; the caller must close the cursor, and
     * this method never closes the database.
     */
    private Cursor getCursor(String qry, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        return database.rawQuery(qry, selectionArgs);
    }

    /**
     * Null gives "", the root gives the country name, and any other id gives the stored
     * location_name, or "" when no row matches for the current locale.
     */
    public String getLocationName(String locationId) {
        if (locationId == null) {
            return "";
        }
        else if (locationId.equals(rootLocationId)) {
            return AppHelper.getInstance().getCountryName();
        }
        else {
            return getName(getSelectLocationQuery(), locationId);
        }
    }

    /**
     * Same cases as getLocationName, but a match returns the tag column, which insertLocations
     * fills from getIdName.
     */
    public String getLocationIdName(String locationId) {
        if (locationId == null) {
            return "";
        }
        else if (locationId.equals(rootLocationId)) {
            return AppHelper.getInstance().getCountryName();
        }
        else {
            return getIdName(getSelectLocationQuery(), locationId);
        }
    }

    /**
     * Like getLocationName, except that an unmatched id is returned as-is instead of "".
     */
    public String getLocationNameDefaultingToIdIfNoMatch(String locationId) {
        if (locationId == null) {
            return "";
        }
        else if (locationId.equals(rootLocationId)) {
            return AppHelper.getInstance().getCountryName();
        }
        else {
            return getNameOrId(getSelectLocationQuery(), locationId);
        }
    }

    /**
     * Collects names from the given node upward, stopping at a null, empty or root parent, then
     * adds the root's country name and reverses the list. Example: C has parent B, and B has the
     * root as parent, so the list [C, B, country] is returned as [country, B, C]. Null or the root
     * itself yields only [country].
     */
    public String[] getLocationNamesArray(String locationId) {
        ArrayList<String> inNames = new ArrayList<String>();
        String currentLocationId;

        if (locationId != null && !locationId.equals(rootLocationId)) {

            do {
                currentLocationId = locationId; //cache it
                inNames.add(getLocationName(locationId));
                locationId = getParentId(currentLocationId);
            } while (locationId != null && locationId.length() != 0 && !locationId.equals(rootLocationId));
        }

        inNames.add(getLocationName(rootLocationId));

        String[] outNames = new String[inNames.size()];
        int idx = inNames.size()-1;
        int j = 0;
        // Copies the list backwards so that index 0 is the root and the last entry is the starting
        // location.
        while (idx > -1) {
            outNames[j++] = inNames.get(idx);
            idx--;
        }

        return outNames;
    }

    /**
     * Same upward walk and reversal as getLocationNamesArray, but it collects tag values through
     * getLocationIdName.
     */
    public String[] getLocationIdNamesArray(String locationId) {
        ArrayList<String> inNames = new ArrayList<String>();
        String currentLocationId;

        if (locationId != null && !locationId.equals(rootLocationId)) {

            do {
                currentLocationId = locationId; //cache it
                inNames.add(getLocationIdName(locationId));
                locationId = getParentId(currentLocationId);
            } while (locationId != null && locationId.length() != 0 && !locationId.equals(rootLocationId));
        }

        inNames.add(getLocationIdName(rootLocationId));

        String[] outNames = new String[inNames.size()];
        int idx = inNames.size()-1;
        int j = 0;
        while (idx > -1) {
            outNames[j++] = inNames.get(idx);
            idx--;
        }

        return outNames;
    }

    /**
     * Returns null for null, empty or root ids, or when no hierarchy row exists. A location can
     * have several parent rows (see insertLocations), and only the first row the query returns is
     * used.
     */
    public String getParentId(String id) {
        if (id == null || id.length() == 0) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String parent = null;

        if (rootLocationId.equals(id)) {
            parent = null;
        }
        else {
            Cursor cur = db.rawQuery(SELECT_PARENT_ID,
                    new String[] { id, Locale.getDefault().toString() });
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    parent = cur.getString(cur.getColumnIndex("parent"));
                }
                cur.close();
            }
        }

        return parent;
    }

    /**
     * Counts parent hops until getParentId yields null. A direct child of the root gives 1 (child
     * to root, then root to null). The root itself, or an unknown id, gives 0.
     */
    public int getNodeLevel(String id) {
        if (id == null || id.length() == 0) {
            return 0;
        }

        int level = 0;
        String parent = getParentId(id);

        while (parent != null) {
            level++;
            parent = getParentId(parent);
        }

        return level;
    }

    /**
     * A null parent means the root. The cursor rides on the helper's open database and must be
     * closed by the caller.
     */
    public Cursor getLocationChildrenCursor(String parentLocationId) {
        if (parentLocationId == null) {
            parentLocationId = rootLocationId;
        }

        String locale = Locale.getDefault().toString();
        String[] selectionArgs = new String[] { parentLocationId, locale, parentLocationId, locale };
        
        Cursor cursor = getCursor(getSelectChildQuery(), selectionArgs);
        return cursor;
    }

    /**
     * Runs on the caller's database so the caller controls closing both the cursor and the
     * database, as generateChildLocationIdList does.
     */
    public Cursor getLocationChildrenCursor(SQLiteDatabase database, String parentLocationId) {
        if (parentLocationId == null) {
            parentLocationId = rootLocationId;
        }

        String locale = Locale.getDefault().toString();
        String[] selectionArgs = new String[] { parentLocationId, locale, parentLocationId, locale };

        Cursor cursor = database.rawQuery(getSelectChildQuery(), selectionArgs);
        return cursor;
    }

    /**
     * The appended ordering decides which row comes first when several rows match, and getName,
     * getIdName and getLocation read only the first row.
     */
    private String getSelectLocationQuery() {
        return SELECT_LOCATION + " " + (AppConfig.getInstance().USE_API_LOCATION_ORDER ? SELECT_LOCATION_ORDER_BY_ID : SELECT_LOCATION_ORDER_BY_ID_NAME);
    }

    /**
     * The database is closed only when no cursor comes back. Otherwise it stays open for the
     * cursor's lifetime.
     */
    public Cursor getLocationCursor(String locationId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String locale = Locale.getDefault().toString();
        
        Cursor cursor = db.rawQuery(getSelectLocationQuery(), new String[] { locationId, locale });
        if (cursor == null) {
            db.close();
        }
        return cursor;
    }
    
    public Cursor getLocationCursor(SQLiteDatabase db, String locationId) {
        String locale = Locale.getDefault().toString();
        
        Cursor cursor = db.rawQuery(getSelectLocationQuery(), new String[] { locationId, locale });
        return cursor;
    }
    
    /**
     * Counts rows for an explicit locale rather than the default one. Any query failure is logged
     * and reported, and the method returns 0. Both the cursor and the database are closed before
     * returning.
     */
    public int getAllLocationsByLocaleCount(String locale) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;

        try {
            c = db.rawQuery(SELECT_ALL_LOCATIONS_BY_LOCALE, new String[] { locale });
            
            count = c.getCount();
        }catch (Exception e) {
            Log.e(TAG, "getAllLocationsByLocaleCount() failure.", e);
            Crittercism.logHandledException(e);
        }finally {
            if (c != null){
                c.deactivate();
                c.close();
            }
            if (db != null){
                db.close();
            }
        }
        
        return count;
    }
    
    /**
     * Returns up to 10 nearest rows, ordered by the sum of squared coordinate differences in
     * degrees. This is a ranking value only, not a geographic distance. Example: offsets of 0.3
     * and 0.4 give 0.09 + 0.16 = 0.25. The caller closes the cursor.
     */
    public Cursor getNearestLocation(double latitude, double longitude) {
        String[] selectionArgs;

        // The argument arrays must follow the placeholder order: latitude twice, longitude twice,
        // then the root id only for the parent-restricted query, then locale and limit. The flag
        // is read again on the rawQuery line, and both reads must agree.
        if (AppConfig.getInstance().ONLY_SHOW_L2_FOR_GEO) {
            selectionArgs = new String[] {
                    String.valueOf(latitude),
                    String.valueOf(latitude),
                    String.valueOf(longitude),
                    String.valueOf(longitude),
                    AppConfig.getInstance().LOCATIONS_PARENT_ROOT,
                    Locale.getDefault().toString(),
                    "10"
            };
        } else {
                selectionArgs = new String[] {
                    String.valueOf(latitude),
                    String.valueOf(latitude),
                    String.valueOf(longitude),
                    String.valueOf(longitude),
                    Locale.getDefault().toString(),
                    "10"
            };
        }
        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(AppConfig.getInstance().ONLY_SHOW_L2_FOR_GEO ? SELECT_LOCATION_CALC_GEO_PARENT : SELECT_LOCATION_CALC_GEO, selectionArgs);
        return cursor;
    }

    /**
     * Skips rows whose coordinates are null, "0.0" or empty. insertLocations stores "" for a
     * location without a latitude, so such rows never rank.
     */
    private static final String SELECT_LOCATION_CALC_GEO_START =
            "SELECT _id, location_id, location_name, child_count, tag,"
            + " abs(latitude - ?) * abs(latitude - ?) + abs(longitude - ?) * abs(longitude - ?) as distance"
            + " FROM location_details"
            + " WHERE latitude IS NOT NULL AND latitude != '0.0' AND latitude != ''"
            + " AND longitude IS NOT NULL AND longitude != '0.0' AND longitude != ''";

    private static final String SELECT_LOCATION_CALC_GEO_END = " AND locale = ?"
            + " ORDER BY distance ASC LIMIT ?";

    private static final String SELECT_LOCATION_CALC_GEO = SELECT_LOCATION_CALC_GEO_START + SELECT_LOCATION_CALC_GEO_END;
    /**
     * Restricts candidates to grandchildren of the root: children of locations whose parent is the
     * root.
     */
    private static final String SELECT_LOCATION_CALC_GEO_PARENT = SELECT_LOCATION_CALC_GEO_START
            + " AND location_id IN ("
            + "SELECT child FROM location_hier WHERE parent IN ("
            + " SELECT child FROM location_hier WHERE parent = ?"
            + ")"
            + ")" + SELECT_LOCATION_CALC_GEO_END;
    
    public static void saveCurrentLocationId(String locationId) {
        StateUtils.saveSearchLocationId(locationId);
    }
    
    /**
     * Falls back to DEFAULT_LOCATION_ID only when no id is saved and REQUIRE_LOCATION_CHOICE is
     * off. Otherwise this can return null.
     */
    public static String getCurrentLocationId() {
        String loc = StateUtils.getSavedSearchLocationId();
        if (loc == null && !AppConfig.getInstance().REQUIRE_LOCATION_CHOICE) {
            loc = AppConfig.getInstance().DEFAULT_LOCATION_ID;
        }
        return loc;
    }
    
    /**
     * An empty or null list does nothing. The caller's list is reordered in place, so it must
     * support remove and add. Progress fires every 100 items above 1000 entries and every 10
     * otherwise. For example, 2500 items report at 100, 200 and so on up to 2500, followed by a
     * final 2500 of 2500.
     */
    public void insertLocations(List<Location> locList, Handler progressHandler, String progressTag) throws Exception {
        if (locList != null && locList.size() > 0) {
            int progressIncrement = 1;
            int bulkInsertTaskSize = locList.size();
            if (bulkInsertTaskSize > 1000) {
                progressIncrement = 100;
            }else {
                progressIncrement = 10;
            }

            // Move the last location to the front so it is inserted first.
            Location root = locList.get(bulkInsertTaskSize - 1);
            // This runs before the try block, so an immutable list fails here without logging and
            // without opening the database.
            locList.remove(bulkInsertTaskSize - 1);
            locList.add(0, root);
            
            SQLiteDatabase db = null;
            Log.d(TAG, "inserting " + locList.size() + " locations for locale " + Locale.getDefault().toString());

            try {
                db = dbHelper.getWritableDatabase();
                
                SQLiteStatement locStatement = db.compileStatement(INSERT_LOCATION_STATEMENT);
                SQLiteStatement mapStatement = db.compileStatement(INSERT_MAPPING_STATEMENT);
                
                // The statements are compiled before the transaction starts. Every execute inside
                // the loop belongs to this single transaction, so a failure leaves none of the
                // rows written.
                db.beginTransaction();
                
                Location location;
                
                for (int i = 0; i < bulkInsertTaskSize; i++) {
                    if (progressTag != null) {
                        // Uses i + 1 so the reported count is the number of items already reached.
                        // A non-null progressTag requires a non-null progressHandler, because
                        // sendProgress posts to it.
                        if ((i + 1) % progressIncrement == 0) {
                            int currentProgress = (i + 1);
                            sendProgress(progressHandler, progressTag, currentProgress, bulkInsertTaskSize);
                        }
                    }

                    location = locList.get(i);

                    if (AppHelper.getInstance().getDebugFlag()) {
                        Log.d(TAG, "insert: " + location);
                    }
                    
                    // Insert Location
                    locStatement.bindString(1, location.getLocationId());
                    locStatement.bindLong(2, location.getChildCount());
                    locStatement.bindString(3, location.getLocationName());
                    locStatement.bindString(4, location.getIdName());
                    
                    if (location.getLatitude() != null) {
                        locStatement.bindString(5, location.getLatitude());
                        locStatement.bindString(6, location.getLongitude());
                    }else {
                        locStatement.bindString(5, "");
                        locStatement.bindString(6, "");
                    }
                    
                    locStatement.bindString(7, Locale.getDefault().toString());
                    
                    locStatement.execute();
                    // Clears the bindings so no value from this location carries over to the next
                    // execute.
                    locStatement.clearBindings();
                    
                    // Insert Location Mapping
                    for (int z = 0; z < location.getParentCount(); z++) {
                        mapStatement.bindString(1, location.getParentId(z));
                        mapStatement.bindString(2, location.getLocationId());
                        mapStatement.bindString(3, Locale.getDefault().toString());
                        
                        mapStatement.execute();
                        mapStatement.clearBindings();
                    }
                }
                
                // endTransaction in the finally block commits only when this mark was reached. On
                // an exception it rolls back, and the exception is logged, reported and rethrown.
                db.setTransactionSuccessful();
                
                if (progressTag != null) {
                    sendProgress(progressHandler, progressTag, bulkInsertTaskSize, bulkInsertTaskSize);
                }
            }catch (Exception e) {
                Log.e(TAG, "insertLocations() failure.", e);
                Crittercism.logHandledException(e);
                throw e;
            }finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }
    
    /**
     * Removes every locale's rows from both tables.
     */
    public void clearTables() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // return value is no of rows affected
        db.delete("location_details", null, null);
        db.delete("location_hier", null, null);
        
        db.close();
    }
    
    /**
     * A null locale does nothing. Only location_details rows for that locale are deleted, and
     * location_hier rows remain. Failures are logged, reported and rethrown, and the database is
     * closed in every case.
     */
    public void clearTable(String locale) throws Exception {
        SQLiteDatabase db = null;
        if (locale != null) {
            try {
                db = dbHelper.getWritableDatabase();
                db.execSQL(CLEAR_TABLE, new String[] { locale });
            }catch (Exception e) {
                Log.e(TAG, "clearTable() failure.", e);
                Crittercism.logHandledException(e);
                throw e;
            }finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    private static final String CLEAR_TABLE =
        "DELETE FROM location_details WHERE locale = ?";

    /**
     * Binds the id and the current locale to qry, so qry must take exactly those two arguments and
     * return a location_name column. The result is "" when nothing matches. The database is closed
     * afterwards.
     */
    protected String getName(String qry, String locationId) {
        String locale = Locale.getDefault().toString();
        String[] selectionArgs = new String[] { locationId, locale };
        
        String name = "";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            return name;
        }
        Cursor cursor = db.rawQuery(qry, selectionArgs);
        int cnt = cursor.getCount();
        if (cnt > 0) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex("location_name"));
        }
        cursor.close();
        db.close();
                
        return name;
    }

    /**
     * Same flow as getName, but reads the tag column.
     */
    protected String getIdName(String qry, String locationId) {
        String locale = Locale.getDefault().toString();
        String[] selectionArgs = new String[] { locationId, locale };

        String name = "";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            return name;
        }
        Cursor cursor = db.rawQuery(qry, selectionArgs);
        int cnt = cursor.getCount();
        if (cnt > 0) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex("tag"));
        }
        cursor.close();
        db.close();

        return name;
    }

    protected String getNameOrId(String qry, String locationId) {
        String name = getName(qry, locationId);
        // An empty stored name is treated the same as no match.
        return name.equals("") ? locationId : name;
    }

    /**
     * Fills the arrays from the end toward the front, one row per level. qry takes (id, locale)
     * and must return id, name, child count and parent id in columns 0 to 3. The walk stops when
     * no row matches or the next parent equals endLocationId, and that end location is not stored.
     * The return value is the first filled slot. Example: arrays of length 5 and a three-row path
     * fill slots 4, 3 and 2, and the method returns 2. A return of ids.length means nothing was
     * found.
     */
    protected int readPathHeirarchy(String qry, String locationId, String endLocationId, String[] ids, String[] names, int[] childCounts) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        int index = ids.length;

        try {
            while (true) {
                String locale = Locale.getDefault().toString();
                String[] selectionArgs = new String[]{locationId, locale};
                cursor = db.rawQuery(qry, selectionArgs);

                int cnt = cursor.getCount();
                if (cnt > 0) {
                    cursor.moveToFirst();

                    ids[--index] = cursor.getString(0);
                    names[index] = cursor.getString(1);
                    childCounts[index] = cursor.getInt(2);
                    locationId = cursor.getString(3);
                } else {
                    locationId = null;
                }

                // The cursor is nulled after closing so the finally block does not close it a
                // second time.
                cursor.deactivate();
                cursor.close();
                cursor = null;

                if (locationId == null || locationId.equals(endLocationId)) {
                    break;
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "readPathHeirarchy() failure.", e);
            Crittercism.logHandledException(e);
        }finally {
            if (cursor != null) {
                cursor.deactivate();
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return index;
    }

    /**
     * Returns null when no row matches for the current locale, or when a failure is logged and
     * reported. The shared database and the cursor are both closed before returning.
     */
    public Location getLocation(String locationId) {
        SQLiteDatabase db = null;
        Cursor c = null;
        Location location = null;

        try {
            db = dbHelper.getReadableDatabase();
            c = getLocationCursor(db, locationId);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                location = new Location(c);
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocation() failure.", e);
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

        return location;
    }

    /**
     * Builds the path leaf-first and excludes the root. A node is also left out when no parent row
     * exists for it. Example: C under B under the root gives [C, B]. Each level calls getParentId
     * twice and getLocation once.
     */
    public ArrayList<Location> getLocationHierarchy(String locationId) {
        if (locationId == null) {
            return null;
        }

        Location currentLocation = getLocation(locationId);
        ArrayList<Location> path = new ArrayList<Location>();

        while (currentLocation != null
                && getParentId(currentLocation.getLocationId()) != null
                && !currentLocation.getLocationId().equals(AppConfig.getInstance().LOCATIONS_PARENT_ROOT)) {
            path.add(currentLocation);
            currentLocation = getLocation(getParentId(currentLocation.getLocationId()));
        }

        return path;
    }

    public String getLocationHierarchyString() {
        return getLocationHierarchyString(getCurrentLocationId());
    }

    /**
     * Because the hierarchy is leaf-first and each name is inserted at the front, the output reads
     * from top to leaf, as in "B > C". Ancestors are dropped once the next name would push the
     * length past MAX_LOCATION_PATH_LEN, with " > " counted even for the first name.
     */
    public String getLocationHierarchyString(String locationId) {
        StringBuilder locationString = new StringBuilder();

        ArrayList<Location> hierarchy = getLocationHierarchy(locationId);
        if (hierarchy == null || hierarchy.size() == 0) {
            // A null id, an unknown id or the root itself all produce the formatted all-locations
            // string with the country name.
            return String.format(AppHelper.getInstance().getString(R.string.AllLocation), AppHelper.getInstance().getCountryName());
        }


        for (Location location : hierarchy) {
            if (location.getLocationId().equals(AppConfig.getInstance().LOCATIONS_PARENT_ROOT)) {
                continue;
            }

            if (locationString.length() + " > ".length() + location.getLocationName().length()
                    > AppConfig.getInstance().MAX_LOCATION_PATH_LEN) {
                if (locationString.length() == 0) {
                    // This branch is reached only when the leaf name alone is too long, so that
                    // name is longer than the limit minus 3 and the substring is valid. Example: a
                    // limit of 20 and an 18-character name keep 17 characters plus "...", which is
                    // 20 in total.
                    locationString.append(location.getLocationName().substring(0, AppConfig.getInstance().MAX_LOCATION_PATH_LEN - 3));
                    locationString.append("...");
                }
                break;
            }

            if (locationString.length() > 0) {
                locationString.insert(0, " > ");
            }

            locationString.insert(0, location.getLocationName());
        }


        return locationString.toString();
    }

    /**
     * Returns a comma-separated list of the child location ids, or the given id
     * itself if it is numeric or has no children.
     * @param locationId
     * @return the location id list
     */
    public String generateChildLocationIdList(String locationId) {
        // The id itself is the default result, returned for numeric ids, for ids with no children,
        // and after a logged failure.
        SQLiteDatabase db = null;
        Cursor c = null;
        String locationChildren = locationId;

        try {
            Integer.parseInt(locationId);
        } catch (NumberFormatException nfe) {
            // Not numeric, so look up the ids of its children.
            try {
                db = dbHelper.getReadableDatabase();
                // Integer.parseInt also throws NumberFormatException for null, so a null id ends
                // up here, and getLocationChildrenCursor treats it as the root.
                c = getLocationChildrenCursor(db, locationId);
                if (c != null && c.getCount() > 0) {
                    int idIndex = c.getColumnIndex("location_id");
                    StringBuilder locationChildIds = new StringBuilder();
                    c.moveToFirst();
                    // Joins the ids with commas and no spaces. Example: children 12 and 15 give
                    // "12,15".
                    while (!c.isAfterLast()) {
                        if (!c.isFirst()) {
                            locationChildIds.append(",");
                        }
                        locationChildIds.append(c.getString(idIndex));
                        c.moveToNext();
                    }

                    locationChildren = locationChildIds.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "generateChildLocationIdList() failure.", e);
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
        }

        return locationChildren;
    }

    /**
     * Relabels every location_details row, but not location_hier rows, with the current default
     * locale. Returns true if at least one row changed.
     */
    public boolean updateLocale() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues(1);
        cv.put("locale", Locale.getDefault().toString());
        int cnt = db.update("location_details", cv, null, null);

        db.close();
        return cnt > 0;
    }

    /**
     * Closes the helper's database connection. Methods called afterwards reopen one through the
     * helper.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Runs the message on the handler's thread. The percentage uses integer division, so 250 of
     * 2500 gives 10. totalProgress is never 0, because insertLocations returns early for an empty
     * list.
     */
    private void sendProgress(Handler progressHandler, final String finalProgressTag,
                              final int currentProgress, final int totalProgress) {
        progressHandler.post(new Runnable() {
            public void run() {
                int percentage = (currentProgress * 100)/totalProgress;
                GetLocationsProgressRequest progRequest =
                        new GetLocationsProgressRequest(totalProgress, currentProgress, 0, percentage);
                progRequest.setTag(finalProgressTag).sendMessage();
            }
        });
    }
}
