/*
 * Data access for the pages and feeds tables. Every public method except the constructor and
 * closeDatabase calls open() first, so a caller may close the database between uses and keep
 * calling. Query methods return cursors already moved to the first row, and the caller is
 * responsible for closing them. A feed belongs to a page through its pageid text. Two integer
 * flags control which feeds are shown: last_added marks the most recent batch and recycle marks a
 * soft delete. State flags and the polling interval are stored as text strings.
 */
package com.jalvilia.facebookfeeds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DAOPages {
	  // Database fields
	  private SQLiteDatabase database;
	  private DatabaseHandler dbHandler;
	  // Pages Table
	  private static final String TABLE_PAGES = "pages";
	  private static final String PA_CATEGORY= "category";
	  private static final String PA_FID ="fid";
	  private static final String PA_NAME ="name";
	  private static final String PA_USERNAME ="username";
	  private static final String PA_TIME_CREATED ="time_created";
	  private static final String PA_PICTURE = "picture";
	  private static final String PA_POLLING_INTERVAL = "polling_interval";
	  private static final String PA_POLLING_INTERVAL_ALARM = "alarm_time";
	  private static final String PA_STOP_RECEIVE_FEEDS = "stop_receive_feeds";
	  private static final String PA_REACTIVATE_TIME= "reactivate_time";
	  private static final String PA_NEXT_ALARM = "next_alarm";
	// Feeds table
	  private static final String TABLE_FEEDS = "feeds";
	  private static final String FE_FID = "fid";
	  private static final String FE_PAGEID = "pageid";
	  private static final String FE_TITLE = "title";
	  private static final String FE_CONTENT = "content";
	  private static final String FE_TIME_CREATED = "time_created";
	  private static final String FE_LAST_ADDED = "last_added";
	  private static final String FE_VIEWED = "viewed";
	  private static final String FE_RECYCLE = "recycle";
	  private static final String FE_IMAGE = "image";
	  private static final String FE_EXTERNAL = "external";
	  private static final String FE_LINK = "link";


	  /**
	   * The constructor opens the database at once; each DAOPages instance has its own helper for
	   * the same database file.
	   */
	  public DAOPages(Context context) {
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
	   * New pages start as active ("false" in stop_receive_feeds) with a polling interval of "30".
	   * Creation time, alarm time and reactivate time all start at curTime. fid is not unique in
	   * the schema, so callers check checkPage first.
	   */
	  public void addPage(String name,String username,String category,String fid,String picture,Long curTime,Long nextAlarm) {
		    open();
		    ContentValues values = new ContentValues();
		    values.put(PA_FID, fid);
		    values.put(PA_NAME, name);
		    values.put(PA_USERNAME, username);
		    values.put(PA_CATEGORY,category);
		    values.put(PA_PICTURE,picture);
		    values.put(PA_TIME_CREATED,curTime);
		    values.put(PA_POLLING_INTERVAL_ALARM,curTime);
		    values.put(PA_STOP_RECEIVE_FEEDS,"false");
		    values.put(PA_POLLING_INTERVAL,"30");
		    values.put(PA_REACTIVATE_TIME,curTime);
		    values.put(PA_NEXT_ALARM,nextAlarm);
		    database.insert(TABLE_PAGES,null,values);
	  }

	  // Getting all Pages
	  public Cursor getAllPages() {
		    open();
		    Cursor cursor =database.query(TABLE_PAGES,null, null, null, null, null, null);
		    cursor.moveToFirst();
		    return cursor;
	  }
	  // Getting Page's Last added Feeds
	  public Cursor getLastAddedFeeds(String pageid) {
		    open();
		    Cursor cursor =database.query(TABLE_FEEDS,null,
		            FE_PAGEID + " =? AND "+FE_LAST_ADDED +" =? ",
		            new String[] { pageid,"1" }, null, null, null);
		    cursor.moveToFirst();
		    return cursor;
	  }
	  // Getting Page's new Feeds count
	  public Cursor getPageNewFeedsCount(String pageid) {
		    open();
		    Cursor cursor =database.query(TABLE_FEEDS,null,
		            FE_PAGEID + " =? AND "+FE_VIEWED +" =? AND "+FE_RECYCLE+" =? ",
		            new String[] { pageid,"0","0"}, null, null, null);
		    cursor.moveToFirst();
		    return cursor;
	  }


	  // Getting Active page (receiving feeds)
	  public Cursor getActivePages(){
		    open();
		    Cursor cursor =database.query(TABLE_PAGES,null,
		            PA_STOP_RECEIVE_FEEDS + " =? ",
		            new String[] { "false"},
		            null, null, null);
		    cursor.moveToFirst();
		    return cursor;
	  }
	  // Getting the page database record if such page exist
	  public Cursor isPageExist(String username){
		    open();
		    Cursor cursor =database.query(TABLE_PAGES,null,
		            PA_USERNAME + " =? ",
		            new String[] { username},
		            null, null, null);
		    cursor.moveToFirst();
		    return cursor;
	  }
	  /**
	   * Same update as DAOPagePrefs.updateNextAlarm, but it reopens the database first.
	   */
	  public void updateNextAlarm(String pafid,Long nextAlarmTime){
		  open();
		  ContentValues values = new ContentValues();
		  values.put(PA_NEXT_ALARM,nextAlarmTime);
		  database.update(TABLE_PAGES, values, PA_FID + " =? ",
				  new String[] { pafid });		  
	  }  
	  // Getting Pages count
	  public Long getPagesCount() {
	    open();
	    Long numRows = DatabaseUtils.queryNumEntries(database, TABLE_PAGES);
	    return numRows;
	  }
	  // Getting  Page data (to pull feeds)
	  public Cursor getPageData(String pafid){
		    open();
		    Cursor cursor = database.query(TABLE_PAGES,null,
		            PA_FID + " =? ",
		            new String[] { pafid }, null, null, null);
		    cursor.moveToFirst();
		    return cursor;
	  }
	  // Check if this page is already in db
	  public boolean checkPage(String pafid){
		    open();
		    Cursor cursor = database.query(TABLE_PAGES,new String[] { PA_FID },
		            PA_FID + "=?",
		            new String[] { pafid }, null, null, null);
		    cursor.moveToFirst();
		    int count = cursor.getCount();
		    cursor.close();
		    if (count>0) return true;
		    else return false;
	  }
	  //---------- Handle Feeds -----------------
	// Add new feeds
	public void addFeed(String fid, String pageid, String title, String content,String img,String external,String link) {
		open();
		Long t = System.currentTimeMillis();
		String time =t.toString();
		ContentValues values = new ContentValues();
		values.put(FE_FID, fid);
		values.put(FE_PAGEID, pageid);
		values.put(FE_TITLE, title);
		values.put(FE_CONTENT, content);
		values.put(FE_TIME_CREATED, time);
		values.put(FE_LAST_ADDED, 1);
		values.put(FE_VIEWED, 0);
		values.put(FE_RECYCLE, 0);
		values.put(FE_IMAGE,img );
		values.put(FE_EXTERNAL, external);
		values.put(FE_LINK, link);
		database.insert(TABLE_FEEDS, null, values); 

	}
	// mark all last added feeds for a page as old
	public void setLastFeedsAsOld(String pageid) {
		open();
		ContentValues values = new ContentValues();
		values.put(FE_LAST_ADDED, 0);
		database.update(TABLE_FEEDS, values, FE_PAGEID + " =? ",
				new String[] { pageid });
	}

    // add all feeds of this page to recycle bin
	public void addOldToRecycle(String pageid) {
		open();
		ContentValues values = new ContentValues();
		values.put(FE_RECYCLE, 1);
		database.update(TABLE_FEEDS, values, FE_PAGEID + " =? ",
				new String[] { pageid });
	}
	// Check if this feed is already added in database
	public boolean checkFeed(String fefid) {
		open();
		Cursor cursor = database.query(TABLE_FEEDS, new String[] { FE_FID },
				FE_FID + " =? ", new String[] { fefid }, null, null, null);
		cursor.moveToLast();
		int count = cursor.getCount();
		cursor.close();
		if (count > 0)return true;
		else return false;
	}
    // get all imported feeds without those deleted (recycle)
	public Cursor getAllFeeds(String pageid) {
		open();
		Cursor cursor = database.query(TABLE_FEEDS, null, FE_PAGEID
				+ " =? AND " + FE_RECYCLE + " =? ", new String[] { pageid, "0" },
				null, null, null);
		cursor.moveToFirst();
		return cursor;
	}
	// get Feeds count
	public Integer getFeedsCount(String pageid) {
		open();
		Cursor cursor = database.query(TABLE_FEEDS, null, FE_PAGEID + " =? ",
				new String[] { pageid }, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	// delete all Feeds for this page
	public void deleteFeeds(String pafid) {
		open();
		database.delete(TABLE_FEEDS, FE_PAGEID + " =? ", new String[] { pafid });
	}
    // delete this page's feeds older than one day
	public void deleteOldFeeds(String pafid) {
		open();
		Long TimeFromDay = System.currentTimeMillis() - 86400000;
		database.delete(TABLE_FEEDS, FE_PAGEID + " =? AND " + FE_TIME_CREATED
				+ " <=? ",
				new String[] { pafid, TimeFromDay.toString() });
	}
	// Change feeds viewed status
	public void setViewed(String fefid) {
		open();
		ContentValues values = new ContentValues();
		values.put(FE_VIEWED, 1);
		database.update(TABLE_FEEDS, values, FE_FID + " =? ",new String[] { fefid });	
	}
	
  
}
