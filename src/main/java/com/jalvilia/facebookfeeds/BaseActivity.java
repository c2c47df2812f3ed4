/*
 * Base class for the app's activities: it opens a DAOPages connection in onCreate, closes it in
 * onPause, and builds one shared options menu that each subclass trims or extends according to its
 * runtime class name. Menu picks start other activities. The manage-this-page item first copies
 * the current page's stored settings into default SharedPreferences and then starts
 * PagePrefsActivity, passing the id and name extras this activity was itself started with.
 */
package com.jalvilia.facebookfeeds;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class BaseActivity extends Activity {
	DAOPages db;
    Intent intent;
    /**
     * Menu.FIRST is 1, so the added item's id, which is also used as its order, is 250.
     */
    private static final int MANAGE_THIS_PAGE= Menu.FIRST+249;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     	db= new DAOPages(this);
     	db.open(); 

      }  
    
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.menu, menu);
      // getClass() returns the runtime subclass, so each subclass named below gets its own variant
      // of the inflated menu.
      String activity=this.getClass().getSimpleName();
      if (activity.equals("PagesActivity")){
    	  menu.removeItem(R.id.pages_menu);
      }
      else if (activity.equals("FeedsActivity")){
    	  menu.add(Menu.NONE, MANAGE_THIS_PAGE, MANAGE_THIS_PAGE, "Manage this page");
      }
      else if (activity.equals("ManagePagesActivity")){
    	  menu.removeItem(R.id.manage_pages);    	  
      }
      
      // When the pages table is empty there is nothing to manage, so the item is dropped whatever
      // the activity; getPagesCount reopens the database itself.
      if (db.getPagesCount()==0){ 
  	     menu.removeItem(R.id.manage_pages);    	  
      }
      return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
   return super.onPrepareOptionsMenu(menu);
  }
    
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Handle item selection
      switch (item.getItemId()) {
      case R.id.add_new_page:
		General general = new General(this);
		general.addNewPage();
        return true;
      case R.id.pages_menu:
    		intent = new Intent(this, PagesActivity.class);
    		startActivity(intent);
          return true;      
      case R.id.manage_pages:
			intent = new Intent(this, ManagePagesActivity.class);
			startActivity(intent);
          return true;
      case MANAGE_THIS_PAGE:
		// Loading the page's row first means default SharedPreferences hold this page's values,
		// not the previous page's, by the time PagePrefsActivity starts.
		getPagePrefs(getIntent().getStringExtra("fPageid"));
			intent = new Intent(this, PagePrefsActivity.class);
			intent.putExtra("fPageid", getIntent().getStringExtra("fPageid"));
			intent.putExtra("fPagename", getIntent().getStringExtra("fPagename"));

			startActivity(intent);
        return true;   

      default:
          return super.onOptionsItemSelected(item);
      }
  }
  public void getPagePrefs(String fPageid){
		Cursor c=db.getPageData(fPageid);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
	    // The flag is kept as text, so only the exact string "true" becomes true. A row must exist
	    // for fPageid, because the cursor is read at its first position.
	    editor.putBoolean("stop_receive_feeds", c.getString(c.getColumnIndex("stop_receive_feeds")).equals("true"));
	    editor.putString("polling_interval" , c.getString(c.getColumnIndex("polling_interval")));
	    editor.commit();
	    c.close();
  }
  @Override
  protected void onPause() {
	  db.closeDatabase();
      super.onPause();
  }

   
}
