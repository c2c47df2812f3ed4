/*
 * Creates and versions the SQLite database that both DAO classes open. onCreate builds two tables:
 * pages, with one row per followed page, and feeds, with one row per stored post. They are joined
 * only by matching feeds.pageid text to pages.fid, without a foreign key. Both have an
 * autoincrement id, but the DAOs address rows by fid instead. onUpgrade drops and rebuilds both
 * tables, so raising DATABASE_VERSION discards every stored page and feed.
 */
package com.jalvilia.facebookfeeds;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper{

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "facebookCollector";
	  
    // Pages Table
    private static final String TABLE_PAGES = "pages";
    private static final String PA_ID="id";
    private static final String PA_FID ="fid";
	private static final String PA_USERNAME ="username";
	private static final String PA_CATEGORY= "category";
	private static final String PA_NAME ="name";
	private static final String PA_PICTURE = "picture";
	private static final String PA_TIME_CREATED ="time_created";
	private static final String PA_POLLING_INTERVAL_ALARM = "alarm_time";
	private static final String PA_STOP_RECEIVE_FEEDS = "stop_receive_feeds";
	private static final String PA_POLLING_INTERVAL = "polling_interval";
	private static final String PA_REACTIVATE_TIME= "reactivate_time";
    private static final String PA_NEXT_ALARM = "next_alarm";
    
	// Feeds table
	  private static final String TABLE_FEEDS = "feeds";
	  private static final String FE_ID="id";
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
	  
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
		 // fid has no UNIQUE constraint, so duplicates are prevented only by DAOPages.checkPage.
		 // stop_receive_feeds and polling_interval are TEXT, which is why the DAOs read and write
		 // them as strings; the times are INTEGER milliseconds.
		 String CREATE_PAGES_TABLE = "CREATE TABLE " + TABLE_PAGES + 
				 "("+PA_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
    			+ PA_FID  +" TEXT,"
		        + PA_USERNAME + " TEXT,"
    			+ PA_NAME + " TEXT," 
		        + PA_CATEGORY + " TEXT,"
    			+ PA_PICTURE + " TEXT,"
		        + PA_TIME_CREATED + " INTEGER,"
		        + PA_POLLING_INTERVAL_ALARM + " INTEGER,"
		        + PA_STOP_RECEIVE_FEEDS + " TEXT,"
		        + PA_POLLING_INTERVAL + " TEXT,"
		        + PA_REACTIVATE_TIME + " INTEGER,"
		        + PA_NEXT_ALARM + " INTEGER)";

		 // time_created is TEXT here, unlike in pages, so deleteOldFeeds compares it as a string.
		 // last_added, viewed and recycle are 0/1 integer flags.
		 String CREATE_FEEDS_TABLE = "CREATE TABLE " + TABLE_FEEDS 
				  + "("+FE_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
		        + FE_FID +" TEXT,"
				  + FE_PAGEID +" TEXT,"
		        + FE_TITLE +" TEXT,"
				  + FE_CONTENT + " TEXT,"
		        + FE_IMAGE +" TEXT,"
		        + FE_EXTERNAL +" TEXT,"
				  + FE_LINK + " TEXT,"
		        + FE_TIME_CREATED +" TEXT,"
		        + FE_LAST_ADDED + " INTEGER,"
		        + FE_VIEWED + " INTEGER,"
		        + FE_RECYCLE + " INTEGER)";
        db.execSQL(CREATE_PAGES_TABLE);
        db.execSQL(CREATE_FEEDS_TABLE);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES);
    	// Both tables are dropped before onCreate runs, because CREATE TABLE without IF NOT EXISTS
    	// would fail on a table that is still there.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEEDS);
        // Create tables again
        onCreate(db);
    }
    
}
