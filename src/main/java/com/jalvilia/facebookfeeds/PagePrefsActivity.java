/*
 * Edits one page's settings, naming the page by the fPageid extra. Each change is written both to
 * DAOPagePrefs and to the page's FeedsReceiver alarm. That alarm is built from the same action,
 * class and request code as in GetFeedsService.setNextAlarm, so setting or cancelling it replaces
 * that page's pending alarm. The confirmation dialogs also leave boolean flags in the default
 * shared preferences: the page id key and "feeds" on either delete, plus "prefs" when the whole
 * page is deleted. onRestart uses the page flag with "prefs" to close this screen. The database is
 * opened in onCreate and onResume and closed in onPause.
 */
package com.jalvilia.facebookfeeds;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

public class PagePrefsActivity extends PreferenceActivity 
{
	private static final String PA_STOP_RECEIVE_FEEDS = "stop_receive_feeds";
	private static final String PA_POLLING_INTERVAL = "polling_interval";
	DAOPagePrefs db;
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.e("create", "creaaaate");
	db = new DAOPagePrefs(this);
	db.open();
    addPreferencesFromResource(R.layout.page_prefs);
    setTitle("Settings - "+getIntent().getStringExtra("fPagename"));
    final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    final Preference stop_receive_feeds = findPreference("stop_receive_feeds");
    final Preference polling_interval = findPreference("polling_interval");
    Preference clear_all_feeds = findPreference("clear_all_feeds");
    final Preference delete_page = findPreference("delete_page");
    // ManagePagesActivity.getPagePrefs copies the page's stored stop value here before starting
    // this screen, so the interval can't be edited while polling is stopped; false is used if the
    // key was never written.
    boolean stop_receive_feeds_value = sharedPrefs.getBoolean("stop_receive_feeds", false);
    polling_interval.setEnabled(!stop_receive_feeds_value);
    
    stop_receive_feeds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
    	@Override
    	public boolean onPreferenceChange(Preference preference, Object newValue)
		{
    		// Compares to Boolean true, so ticking the box stops polling by cancelling the alarm
    		// and its PendingIntent. The cancel matches the scheduled alarm because the intent
    		// agrees in action and class; the fid extra is not part of that match.
    		if (newValue.equals(true)){
    			polling_interval.setEnabled(false);
				Intent alarmIntent = new Intent(PagePrefsActivity.this, FeedsReceiver.class);
			    alarmIntent.putExtra("fid", getIntent().getStringExtra("fPageid"));
			    alarmIntent.setAction(getIntent().getStringExtra("fPageid"));
			    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
				AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
    		}
    		else{  
    			// Turning polling back on uses the interval stored in the database, not the
    			// preference, and schedules from now: an interval of "30" gives now + 30 × 60 ×
    			// 1000 = 1,800,000 ms.
    			Cursor c = db.getPageData(getIntent().getStringExtra("fPageid"));
        		Long nextAlarm = System.currentTimeMillis()+(Long.parseLong(c.getString(c.getColumnIndex("polling_interval")))*60)*(1000);
        		c.close();
    			polling_interval.setEnabled(true);
    			Intent alarmIntent = new Intent(PagePrefsActivity.this, FeedsReceiver.class);
    		    alarmIntent.putExtra("fid", getIntent().getStringExtra("fPageid"));
    		    alarmIntent.setAction(getIntent().getStringExtra("fPageid"));
    		    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
    			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    			alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
    			db.updateNextAlarm(getIntent().getStringExtra("fPageid"), nextAlarm);

    		}
    		// Stored as the text "true" or "false", which getPagePrefs in ManagePagesActivity
    		// compares to "true"; returning true lets the preference save the new value as well.
    		db.updatePagePrefs(getIntent().getStringExtra("fPageid"), PA_STOP_RECEIVE_FEEDS, newValue.toString());
			return true;
		}
    }
    	);
    	polling_interval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue)
			{
               	// The new interval, in minutes, replaces the pending alarm at once instead of
               	// waiting for the old one to fire; a value that is not a whole number makes
               	// parseLong throw NumberFormatException.
               	Long nextAlarm =System.currentTimeMillis()+(Long.parseLong(newValue.toString())*60)*(1000);
                Intent alarmIntent = new Intent(PagePrefsActivity.this, FeedsReceiver.class);
                alarmIntent.putExtra("fid", getIntent().getStringExtra("fPageid"));
                alarmIntent.setAction(getIntent().getStringExtra("fPageid"));
        	    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
            	AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
                db.updateNextAlarm(getIntent().getStringExtra("fPageid"), nextAlarm);
                db.updatePagePrefs(getIntent().getStringExtra("fPageid"), PA_POLLING_INTERVAL, newValue.toString());
				return true;
			}
        }
        	);
    	
    	clear_all_feeds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     	    @Override
     	    public boolean onPreferenceClick(Preference preference) {
     	    	AlertDialog.Builder builder = new AlertDialog.Builder(PagePrefsActivity.this);
		    	builder.setMessage("Do you want to delete feeds of this page?");
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Sets the page id flag and "feeds" but not "prefs", so onRestart does not
						// close the screen when only the feeds were cleared.
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putBoolean(getIntent().getStringExtra("fPageid"), true);
						editor.putBoolean("feeds", true);
						editor.commit();
		    			db.clearAllFeeds(getIntent().getStringExtra("fPageid"));
		    			Toast.makeText(PagePrefsActivity.this,"Feeds are deleted", Toast.LENGTH_SHORT).show();
					}
				});
		    	builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Nothing
					}
				});
		    	builder.show();
             return true;
     	    }
     	});
    	
    	delete_page.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
     	    @Override
     	    public boolean onPreferenceClick(Preference preference) {
     	    	AlertDialog.Builder builder = new AlertDialog.Builder(PagePrefsActivity.this);
		    	builder.setMessage("Do you want to delete this page?");
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = sharedPrefs.edit();
						editor.putBoolean(getIntent().getStringExtra("fPageid"), true);
						editor.putBoolean("feeds", true);
						editor.putBoolean("prefs", true);
						editor.commit();
		    			// deletePage returns the stored picture path, and that image file is
		    			// removed along with the row.
		    			String pic = db.deletePage(getIntent().getStringExtra("fPageid"));
		    			File file=new File(pic);
				    	file.delete();
		    			
		    			// The alarm is cancelled once the row is gone so that no further broadcast
		    			// fires for the deleted page.
		    			Intent alarmIntent = new Intent(PagePrefsActivity.this, FeedsReceiver.class);
		    		    alarmIntent.putExtra("fid", getIntent().getStringExtra("fPageid"));
		    		    alarmIntent.setAction(getIntent().getStringExtra("fPageid"));
		    		    PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
		    			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    			alarmManager.cancel(pendingIntent);
		    			pendingIntent.cancel();
		    			// Opens the page list without finishing this screen; coming back to it
		    			// triggers onRestart, which finishes it because the page flag and "prefs"
		    			// are both set.
		    			Intent intent = new Intent(PagePrefsActivity.this, ManagePagesActivity.class);
			        	startActivity(intent);
							
	    				Toast.makeText(PagePrefsActivity.this,"Page is deleted", Toast.LENGTH_SHORT).show();

					}
				});
		    	builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Nothing
					}
				});
		    	builder.show();
             return true;
     	    }

     	});
  }

  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu, menu);
      return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
  	switch (item.getItemId())
  	{
  		case R.id.add_new_page:
  		{
  			// Resets the shared stop and interval values to polling on and 30 minutes before
  			// addNewPage, so the values of the page viewed last are not left in them.
  			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("stop_receive_feeds", false);
	    	editor.putString("polling_interval", "30");
	    	editor.commit();
	    	General general = new General(this);
	    	general.addNewPage();
  			break;
  		}
  		case R.id.pages_menu:
  		{
  			Intent intent = new Intent(PagePrefsActivity.this, PagesActivity.class);
  			startActivity(intent);
  			break;
  		}
  		case R.id.manage_pages:
  		{
  			Intent intent = new Intent(PagePrefsActivity.this, ManagePagesActivity.class);
  			startActivity(intent);
  			break;
  		}
  		// Unhandled items go to the superclass; handled ones break out of the switch and return
  		// true.
  		default:
  			return super.onOptionsItemSelected(item);
  	}
 
  	return true;
  }
 
  @Override
  protected void onPause(){
	  db.closeDatabase();
	  super.onPause();
	}
  
@Override
protected void onRestart(){
	final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	
  	// The page flag stays true after deletion and only "prefs" is reset below, so this finish
  	// happens once per deletion unless another deletion sets "prefs" again.
  	boolean isPageDeleted = sharedPrefs.getBoolean(getIntent().getStringExtra("fPageid"), false);
  	boolean isPrefs = sharedPrefs.getBoolean("prefs", false);
	  if (isPageDeleted == true && isPrefs == true) {
	    	SharedPreferences.Editor editor = sharedPrefs.edit();
	    	editor.putBoolean("prefs", false);
	    	editor.commit();
  		finish();
	  	}
	  super.onRestart();
	}
@Override
protected void onResume() {
  // Reopens the database that onPause closed.
  db.open();
  super.onResume();
}
}
