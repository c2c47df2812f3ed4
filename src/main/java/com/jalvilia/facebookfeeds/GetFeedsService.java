package com.jalvilia.facebookfeeds;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background worker for one page per intent: it fetches the page's JSON feed, stores unseen
 * entries, notifies if any were added, and always schedules the next poll.
 */
public class GetFeedsService extends IntentService {
	DAOPages dbPages;
	Context context;
	JSONArray entries = null;
	String fpageid;
	int i = 0;
	int newFeedsCount = 0;
	Cursor c;
	Handler mHandler = new Handler();
	
	public GetFeedsService() {
		super("getFeedsService");
	}

	/**
	 * Closes the database that onStartCommand opened.
	 */
	@Override
	public void onDestroy()
	{
		dbPages.closeDatabase();
		Log.e("destroy service", "destroy");
		super.onDestroy();
	}

	// Will be called asynchronously by Android
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null)	{
		    fpageid = extras.getString("fid");
		    c = dbPages.getPageData(fpageid);
		}
		General general = new General(context);
		if (general.isNetworkAvailable()){
			newFeedsCount = getNewFeeds();
			if (newFeedsCount > 0){
				dbPages.deleteOldFeeds(fpageid);
				// mHandler was created with the service on the main thread, so the notification is
				// built there. The worker may take the next intent before it runs, so the runnable
				// reads these copies of c, newFeedsCount and fpageid, and closes its own cursor.
				final String fpageid = this.fpageid;
				final int newFeedsCount = this.newFeedsCount;
				final Cursor c = dbPages.getPageData(fpageid);
				mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                	// Notifies only when the page row exists.
	                	if (c.getCount() > 0)
	    				{
	                		 Bitmap bm = BitmapFactory.decodeFile(c.getString(c.getColumnIndex("picture")));
	                		 
	                		 NotificationCompat.Builder mBuilder;
			    			 
			    			 mBuilder =
			    					    new NotificationCompat.Builder(context)
			    					    .setTicker("facebook feeds notifier")
			    					    .setLargeIcon(bm)
			    					    .setSmallIcon(R.drawable.sml_facebook_icon)
			    					    .setContentTitle(c.getString(c.getColumnIndex("name")))
			    					    .setContentText(newFeedsCount+" new feeds")
			    					    .setAutoCancel(true);
			    					
			    			 // Creates an explicit intent for an Activity in your app
			    			 Intent in = new Intent(context, FeedsDialogActivity.class);
			    			 // NEW_TASK is required because context is the application context,
			    			 // not an Activity.
			    			 in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    			 in.putExtra("fPageid", fpageid);
			    			 in.putExtra("fPagename", c.getString(c.getColumnIndex("name")));
			    			 in.putExtra("fPagecat", c.getString(c.getColumnIndex("category")));
			    			 in.putExtra("fPageimg", c.getString(c.getColumnIndex("picture")));
			    		
			    			 // The stack builder object will contain an artificial back stack for the
			    			 // started Activity.
			    			 // This ensures that navigating backward from the Activity leads user
			    			 // to the feed directory.
			    			 TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			    			 // Adds the back stack for the Intent (but not the Intent itself)
			    			 stackBuilder.addParentStack(FeedsActivity.class);
			    			 
			    			 stackBuilder.addNextIntent(in);
			    			 // Request code 0 with FLAG_UPDATE_CURRENT means a later notification
			    			 // overwrites the extras, so a tap opens the most recently notified
			    			 // page.
			    			 PendingIntent pIntent =
			    					    stackBuilder.getPendingIntent(
			    					            0,
			    					            PendingIntent.FLAG_UPDATE_CURRENT
			    					        );
			    			 
			    			 mBuilder.setContentIntent(pIntent);
			    			 
			    			 NotificationManager mNotificationManager =
			    					    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			    			 // The id allows you to update the notification later on.
			    			 mNotificationManager.notify(1, mBuilder.build());
			    			 Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    		     Ringtone r = RingtoneManager.getRingtone(context, notiSound);
			    		     r.play();    
				    			 
	    				}
	    				c.close();

	                    
	                }
	            });
			}
		}

		// Runs whether or not the network was up or anything was added, so polling continues
		// offline. c must be positioned on the page row.
		setNextAlarm(fpageid, c.getString(c.getColumnIndex("polling_interval")), 
				c.getLong(c.getColumnIndex("next_alarm")));
		c.close();
	}
	/**
	 * interval is in minutes, for example "30" gives now + 30*60*1000 = 1,800,000 ms. A
	 * non-numeric value throws NumberFormatException. The alarm is one-shot, so every run must set
	 * the next one.
	 */
	public void setNextAlarm(String pafid, String interval, Long curAlarm){
		Long nextAlarm =System.currentTimeMillis()+(Long.parseLong(interval)*60)*(1000);
		Intent alarmIntent = new Intent(context, FeedsReceiver.class);
	    alarmIntent.putExtra("fid", pafid);
	    // Extras do not count when PendingIntents are matched; the page id as action keeps each
	    // page's alarm separate and lets the settings screen cancel it.
	    alarmIntent.setAction(pafid);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarm, pendingIntent);
		dbPages.updateNextAlarm(fpageid, nextAlarm);
	}
	
	/**
	 * Runs on the main thread before super queues the intent, so context and dbPages are ready
	 * when onHandleIntent runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context  = getApplicationContext();
		if (dbPages == null)
			dbPages = new DAOPages(context);
		dbPages.open();
		return super.onStartCommand(intent, flags, startId);
		
	}
	/**
	 * Returns the field newFeedsCount, which starts at 0 and each stored entry increments. On
	 * JSONException, entries stored before the failure remain and the count so far is returned.
	 */
	public int getNewFeeds(){
		newFeedsCount = 0;
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString("feeds_url", "https://www.facebook.com/feeds/page.php?id=")+fpageid+"&format=json"; 
		int t=0;
		try {
            // Getting JSON from URL

           JSONParser jParser = new JSONParser();

            JSONObject json = jParser.getJSONFromUrl(url);

            if (json != null) {

                    // Getting array of entries

                    entries = json.getJSONArray("entries");

                    // looping through All entries

            	for (int i = entries.length()-1; i >= 0; i--) {
                    JSONObject e = entries.getJSONObject(i);
                    
                   // An entry id already in the database is skipped, so repeated polls do not
                   // duplicate rows.
                   if (!dbPages.checkFeed(e.getString("id"))){
                	   
                	   // Marks the page's existing feeds old once, only when the first unseen
                	   // entry appears and before it is inserted, so new rows are never marked
                	   // old.
                	   if (t==0)
                	   {
                		   dbPages.setLastFeedsAsOld(fpageid);
                		   t=1;
                	   }
                	   String fid = e.getString("id");
                	   
	                   String title = Html.fromHtml(e.getString("title")).toString();
	                	// Removes all img tags, then everything from the first anchor with
	                	// onmouseover to the end of that line, because '.' does not match
	                	// newlines.
	                	String content = e.getString("content").replaceAll("<img[^>]*?src\\s*=\\s*['\"]([^'\"]*?)['\"][^>]*?/?>",  "").replaceAll("<a[^>]*?onmouseover.*", "");
	                	Pattern p = Pattern.compile("<img[^>]*?src\\s*=\\s*['\"]([^'\"]*?)['\"][^>]*?/?>");
	                	Matcher m = p.matcher(e.getString("content"));
	                	Pattern p2 = Pattern.compile("<a[^>]*?onmouseover.*");
	                	Matcher m2 = p2.matcher(e.getString("content"));
	                	String img = "";
	                	String external = "";
	                	// First image tag and external link block
	                	if(m.find())
	                	img=m.group(0);
	                	if(m2.find()){
                		external = m2.group(0).replaceAll("<img[^>]*?src\\s*=\\s*['\"]([^'\"]*?)['\"][^>]*?/?>",  "");
	                	}
                		String link = Html.fromHtml(e.getString("alternate")).toString();
                		dbPages.addFeed(fid, fpageid, title, content, img, external, link);
                		newFeedsCount++;
                
                }
            }
                dbPages.closeDatabase();
            }
            

    } catch (JSONException e2) {
            e2.printStackTrace();
            return newFeedsCount;
    }
    
   return newFeedsCount;
}
}
