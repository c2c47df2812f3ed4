/*
 * Lists the stored pages and leads to each page's settings. onCreate reads every page row from
 * DAOPages into maps shown by LazyManagePagesAdapter, or, when there are no pages, hands over to
 * PagesActivity. A tap copies that page's stop and interval values into the default shared
 * preferences before opening PagePrefsActivity, which reads them. The database is opened in
 * onCreate and onResume and closed in onPause.
 */
package com.jalvilia.facebookfeeds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ManagePagesActivity extends BaseActivity{
	static final String KEY_ID = "id";
	static final String KEY_NAME = "name";
    static final String KEY_CATEGORY = "category";
    static final String KEY_PICTURE = "picture";
	static final String KEY_FID = "fid"; 
    static final String KEY_NOTIS = "notis";
	
	String fPageid;
	HashMap<String, String> map;
	ArrayList<HashMap<String, String>> pagesList;
	ListView list;
	LazyManagePagesAdapter adapter;
	DAOPages db;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	  {
		 super.onCreate(savedInstanceState);
		 db = new DAOPages(this);
		 db.open();
		 Cursor c = db.getAllPages();
		 if (c.getCount() != 0){
			 setContentView(R.layout.activity_pages);
			 setTitle("Manage pages");
		 	pagesList = new ArrayList<HashMap<String, String>>();
				// The row is read before the first moveToNext, so the loop relies on getAllPages
				// returning the cursor already on its first row; the count check above keeps an
				// empty cursor out of it.
				do {
		            // creating new HashMap
		            map = new HashMap<String, String>();

		            // adding each child node to HashMap key => value
		            map.put(KEY_FID, c.getString(c.getColumnIndex(KEY_FID)));
		            map.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
		            map.put(KEY_CATEGORY, c.getString(c.getColumnIndex(KEY_CATEGORY)));
		            map.put(KEY_PICTURE, c.getString(c.getColumnIndex(KEY_PICTURE)));
		            // adding HashMap to ArrayList
		            pagesList.add(map);
		        } while (c.moveToNext());
			list=(ListView)findViewById(R.id.list);
			
			// Getting adapter by passing the pages list
	        adapter=new LazyManagePagesAdapter(this, pagesList);
	        list.setAdapter(adapter);

	        // Click event for single list row
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        	@Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id) {
	        		map = pagesList.get(position);
		        	// getPagePrefs runs before startActivity so the preference screen opens with
		        	// this page's stored values rather than those of the page viewed last.
		        	getPagePrefs(map.get(KEY_FID));

	        		Intent intent = new Intent(ManagePagesActivity.this, PagePrefsActivity.class);
		        	intent.putExtra("fPageid", map.get(KEY_FID));
		        	intent.putExtra("fPagename", map.get(KEY_NAME));
		            startActivity(intent);
	            }
	        });
		 }
		 else{
			 Intent intent = new Intent(ManagePagesActivity.this, PagesActivity.class);
			 // Finishing in onCreate skips onPause, which would close the database.
			 db.closeDatabase();
			 finish();
			 startActivity(intent);
		 }
			 
		 c.close();
	  }
	@Override
	public void getPagePrefs(String fPageid){
		Cursor c = db.getPageData(fPageid);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
  	    SharedPreferences.Editor editor = sharedPrefs.edit();
  	  	// The column holds the text PagePrefsActivity writes from newValue.toString(), so only
  	  	// "true" gives true and "false" or any other text gives false.
  	  	editor.putBoolean("stop_receive_feeds", c.getString(c.getColumnIndex("stop_receive_feeds")).equals("true"));
  	    editor.putString("polling_interval", c.getString(c.getColumnIndex("polling_interval")));
  	  editor.commit();
  	  c.close();
	}
	@Override
	  protected void onResume()
	  {
		db.open();
	    super.onResume();
	    
	  }
	@Override
	protected void onRestart(){
		  // Restarting with the same intent reruns onCreate, so the list is rebuilt from the
		  // database when the user comes back, for example after a page was deleted in
		  // PagePrefsActivity; the no-animation flag hides the swap.
		  Intent intent = getIntent();
		  intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		  finish();
		  startActivity(intent);
		  super.onRestart();
		}
	@Override
	 protected void onPause()
	 {
	    db.closeDatabase();
	    super.onPause();
	 }
	
}
