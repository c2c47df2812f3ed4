/*
 * Data access for settings and cleanup of a single page, working on the same pages and feeds
 * tables that DatabaseHandler creates. The constructor opens a writable database right away, so
 * the update and delete calls can be made at once. Rows are always selected by the page's fid
 * value. Feeds link to a page only through their pageid text, so deletePage removes both tables'
 * rows itself.
 */
package com.jalvilia.facebookfeeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DAOPagePrefs {
	  // Database fields
	  private SQLiteDatabase database;
	  private DatabaseHandler dbHandler;
	  // Pages Table
	  private static final String TABLE_PAGES = "pages";
	  private static final String PA_FID = "fid";
	  private static final String PA_PICTURE = "picture";
	  private static final String PA_NEXT_ALARM = "next_alarm";
	  // Feeds table
	  private static final String TABLE_FEEDS = "feeds";
	  private static final String FE_PAGEID = "pageid";
	  private static final String FE_RECYCLE = "recycle";


	  public DAOPagePrefs(Context context) {
	    dbHandler = new DatabaseHandler(context);
	    open();
	  }

	  public void open() throws SQLException {
		    database = dbHandler.getWritableDatabase();
		  }

	  public void closeDatabase() {
	    dbHandler.close();
	  }
	  
	  /**
	   * Field is used directly as the column name, so it must name an existing pages column; the
	   * value is stored as text.
	   */
	  public void updatePagePrefs(String pafid, String Field, String value){
		  ContentValues values = new ContentValues();
		  values.put(Field, value);
		  database.update(TABLE_PAGES, values, PA_FID + "=?",
				  new String[] { pafid });
	  }
	  
	  /**
	   * The picture path is read before the delete, because once the row is gone it can no longer
	   * be returned to the caller. A matching row must exist, or the read at the first position
	   * fails.
	   */
	  public String deletePage(String pafid){
		    Cursor cursor = database.query(TABLE_PAGES,new String[] { PA_PICTURE },
		            PA_FID + "=?",
		            new String[] { pafid }, null, null, null);
		    cursor.moveToFirst();
		    String pic= cursor.getString(cursor.getColumnIndex(PA_PICTURE)); //return path of picture
		    cursor.close();
		    
		    database.delete(TABLE_PAGES, PA_FID + "=?", 
		    		new String[] { pafid });
		    database.delete(TABLE_FEEDS, FE_PAGEID + "=?", 
		    		new String[] { pafid });
		    return pic;
	  }	  
	  /**
	   * Feeds are only flagged recycle=1, not deleted, so they drop out of DAOPages.getAllFeeds
	   * but are still counted by getFeedsCount.
	   */
	  public void clearAllFeeds(String pafid){
		  ContentValues values = new ContentValues();
		  values.put(FE_RECYCLE,1);
		  database.update(TABLE_FEEDS, values, FE_PAGEID + "=?",
				  new String[] { pafid });
	  }
	  public void updateNextAlarm(String pafid,Long nextAlarmTime){
		  ContentValues values = new ContentValues();
		  values.put(PA_NEXT_ALARM,nextAlarmTime);
		  database.update(TABLE_PAGES, values, PA_FID + " =? ",
				  new String[] { pafid });		  
	  }
	  /**
	   * Reopens before querying so that it still works after closeDatabase. The caller owns the
	   * returned cursor and must close it.
	   */
	  public Cursor getPageData(String pafid){
		    open();
		    Cursor cursor = database.query(TABLE_PAGES,null,
		            PA_FID + " =? ",
		            new String[] { pafid }, null, null, null);
		    cursor.moveToFirst();
		    return cursor;
	  }

}
