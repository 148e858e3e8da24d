package com.ebay.app.data.workers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.ebay.app.data.helpers.WatchListDataManagerHelper;
import com.ebay.app.util.AppHelper;

/** Helper class for operations with the ad watchlist, backed by a {@link SQLiteOpenHelper}. */
public class WatchListDBWorker {
	
  private final static String TAG = "WatchListDBWorker";
  /**
   * Used only by getCount, which reads every row just to count them.
   */
  private static String SELECT = "SELECT * FROM watchlist";
  private static String[] projectionID = {"ad_id"};

  protected SQLiteOpenHelper dbHelper;

  /** Default constructor - uses the application instance to create the database helper. */
  public WatchListDBWorker() {
	  WatchListDataManagerHelper helper = new WatchListDataManagerHelper(AppHelper.getInstance());
	  this.dbHelper = helper;
  }
  
  /** @return the number of ads in the watchlist. */
  public int getCount() 
  {
	int retval = 0;
    SQLiteDatabase db = null;
    Cursor c = null;
    try 
    {
	    // Any failure is logged and getCount returns 0.
	    db = dbHelper.getReadableDatabase();
	    c = db.rawQuery(SELECT, new String[] {});
		if (c != null) {
		  retval = c.getCount();
		  c.close();
		}
    } 
    catch (Exception ex) 
    {
        Log.e(TAG, "getCount() failure.", ex);
        Crittercism.logHandledException(ex);
    } 
    finally 
    {
        if (c != null) {
        	c.deactivate();
        	c.close();	
        }
        if(db != null) {
        	db.close();
        }
    }
    
	return retval;
  }

  /** @return true if the ad is already in the watchlist (by id), otherwise false. */
  public boolean isAdPresent(String id) 
  {
	  boolean retval = false;
      SQLiteDatabase db = null;
      Cursor c = null;
      try 
      {
  	    db = dbHelper.getReadableDatabase();
  	    String selection = "ad_id = ?";
  	    c = db.query("watchlist", new String[] {"ad_id"}, selection, new String[] {id}, null, null, null);
  	    if(c != null) {
  		  // Exactly one row means present. Zero rows, more than one row for the id, or an error
  		  // all return false.
  		  if(c.getCount() == 1) {
  			  retval = true;
  		  }
  	    }
      } 
      catch (Exception ex) 
      {
          Log.e(TAG, "isAdPresent() failure.", ex);
          Crittercism.logHandledException(ex);
      } 
      finally 
      {
          if (c != null) {
          	c.deactivate();
          	c.close();	
          }
          if(db != null) {
          	db.close();
          }
      } 
      return retval;
  }
  
  /** @return a Cursor containing all ad ids in the watchlist. */
  public Cursor getAdIds() {
	  SQLiteDatabase db = dbHelper.getReadableDatabase();
	  // Ordered by priority. The database stays open for the returned cursor and is closed here
	  // only when the query returns null.
	  Cursor c = db.query("watchlist", WatchListDBWorker.projectionID, null, null, null, null, "priority"); 
	  if(c == null) {
		  db.close();
	  }
	  return c;
  }

  /** Inserts an ad into the watchlist. */
  public void insertAd(ContentValues cv) {
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
	  // cv must hold watchlist columns. A failed insert is not reported to the caller.
	  db.insert("watchlist", null, cv);
	  db.close();
  }
  
  /** Remove an ad from the watchlist.
   * @param id is the id for the ad to be removed.
   */
  public void removeAd(String id) {
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
	  // Removes every row with that ad_id.
	  db.delete("watchlist", "ad_id = ? ", new String[] {id});
	  db.close();
  }
  
  /** Clear all entries in watchlist table. */
  public void clearTable() {
	  SQLiteDatabase db = dbHelper.getWritableDatabase();
	  db.delete("watchlist", null, null);
	  db.close();
  }
  
  /** Closes the watchlist database. */
  public void close() {
      dbHelper.close();
  }
  
  
  /**
   * Counts the ads in the watchlist using a temporary worker.
   * @return  Returns the number of ads currently in the watchlist.
   */
  public static int getWatchlistCount() {
	  // A temporary worker, closed after counting, so callers need not keep one.
	  WatchListDBWorker wlDBAdapter = new WatchListDBWorker();
	  int watchListCount = wlDBAdapter.getCount();
	  wlDBAdapter.close();
	  return watchListCount;
  }
}
