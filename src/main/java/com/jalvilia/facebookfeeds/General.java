package com.jalvilia.facebookfeeds;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a page by username. It checks the database, fetches the page details from the Graph API,
 * stores them, and schedules the first feed poll.
 */
public class General 
{
    DAOPages db;

    String picName,username,name,category,fid;
    
    String error = "";
    boolean value1 ,value2;
    
    protected Context context;

    public General(Context context) 
    {
        this.context = context;
        
        db = new DAOPages(context);
    }
	
    public void addNewPage()
	{
    	db.open();
    	
    	//get page username
    	AlertDialog.Builder alert = new AlertDialog.Builder(context);

	  		alert.setTitle("Add New Page");
	  		alert.setMessage("Enter page username");

	  		// Set an EditText view to get user input 
			final EditText input = new EditText(context);
	  		alert.setView(input);
	  		
	  		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	  		{
	  			public void onClick(DialogInterface dialog, int whichButton) 
	  			{
	  				String value = input.getText().toString();
	  				// Asks the Graph API only for the fields that doInBackground reads back.
	  				String url = PreferenceManager.getDefaultSharedPreferences(context).getString("graph_url", "https://graph.facebook.com/") + value.trim() + "/?fields=username,name,category,picture";
	  			
	  				Cursor isExist = db.isPageExist(value);
	  				
	  				if(isExist.getCount() > 0)
	  					Toast.makeText(context, "This page is already added", Toast.LENGTH_LONG).show();
	  				else
	  				{
	  					if (isNetworkAvailable())
							new AddPageTask().execute(url);
						else
							Toast.makeText(context, "Network is not available", Toast.LENGTH_LONG).show();
					}
	  				isExist.close();
	  			}
	  		});

	  		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
	  		{
	  		  public void onClick(DialogInterface dialog, int whichButton) {
	  		    // Canceled.
	  		  }
	  		});

	  		alert.show();
		
	  	this.db.closeDatabase();
	}// add page
    
	//set preferences for this page
	public void getPagePrefs(String fPageid)
	{
		db.open();

		//get page info from database
        Cursor c = db.getPageData(fPageid);
		
		//get default shared preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		//put the associated values to sharedPrefs
		editor.putBoolean("stop_receive_feeds", c.getString(c.getColumnIndex("stop_receive_feeds")).equals("true"));
		editor.putString("polling_interval", c.getString(c.getColumnIndex("polling_interval")));
		
		//commit changes
		editor.commit();
		
		//close cursor
		c.close();
		//close db
		db.closeDatabase();
	}

	public void insertPageAndSetAlarmAndPrefs() 
	{
		db.open();
		  
	   Long curTime = System.currentTimeMillis();
	   // The next alarm is 30 minutes after insertion. The same time is stored with the page and
	   // used for the alarm.
	   Long nextAlarm = curTime + AlarmManager.INTERVAL_HALF_HOUR;
	   
	   db.addPage(name, username, category, fid, picName ,curTime, nextAlarm);
	    
	   //get pending intent to be repeated with alarm
	   Intent alarmIntent = new Intent(context, FeedsReceiver.class);
		alarmIntent.putExtra("fid",fid);
		// Every page uses request code 0, and extras are ignored when PendingIntents are matched.
		// The page id as action keeps each page's PendingIntent separate.
		alarmIntent.setAction(fid);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntent, 0);
	
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		//set alarm for 30 minutes
		alarmManager.set(AlarmManager.RTC_WAKEUP,nextAlarm,pendingIntent);
		//set page preferences
		getPagePrefs(fid);
		db.closeDatabase();
	}
	
	
	/**
	 * Saves the picture as fid.jpg in a folder on external storage and returns that file path. If
	 * any step throws, data is returned with its initial value.
	 */
	public String downloadImage( String picUrl ,  String fid ) 
	{
		
		String path =  Environment.getExternalStorageDirectory().getPath() + "/FacebookFeedsNotifier/";

		Log.d("path", path); // store all pictures of all pages in this path

		File FacebookCollector = new File(path); // create folder

		FacebookCollector.mkdirs();

		String data = "";
		
		try
		{
			
			URL url = new URL(picUrl);
			
    		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
    		
    		connection.setDoInput(true);
    		
    		connection.connect();
    		
    		InputStream input = connection.getInputStream();
    		
    		Bitmap myBitmap = BitmapFactory.decodeStream(input);
    		
    		input.close();
    		
    		connection.disconnect();
    		
    		File pictureFile = new File(path, fid+".jpg");
    		
    		pictureFile.createNewFile();
    		
    		data =  String.format(path + fid+".jpg");
    		
    		FileOutputStream  fo = new FileOutputStream(data);
    		
    		ByteArrayOutputStream   bos = new ByteArrayOutputStream(); 
    		
    		// The image is always re-encoded as JPEG at quality 85, whatever the source format.
    		myBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos); 
    		
    		byte[] array = bos.toByteArray();
    		
    		fo.write(array);
    		
    		fo.close();
    		
    	}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		return data;
	}
	
	protected boolean isNetworkAvailable() 
    {  
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();  
        // A network counts as available only when an active one exists and is connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

	private class AddPageTask extends AsyncTask<String, Void, Void> 
	{
		
		ProgressDialog mProgressDialog;
		
	  	@Override
		protected void onPostExecute(Void result) 
	  	{
			// Task to be performed after background thread is completed
			
			// close the progress dialog
			mProgressDialog.dismiss();
			
			// error is set when the fetch returns null, which also cancels the task (a cancelled
			// AsyncTask goes to onCancelled instead of here), or when a field is missing.
			if(!error.equals("true"))
			{
				//get data into sqlite database
		  	  	insertPageAndSetAlarmAndPrefs(); 
		  	  	
		  	  	Intent intent = new Intent(context,PagePrefsActivity.class);
	   	        intent.putExtra("fPageid", fid); 
	   	        intent.putExtra("fPagename", name);
	   	        
	   	        context.startActivity(intent);
			}
		  	else
		  	{	
		  		//show error toast
		  		Toast.makeText(context, "This page doesn't exist", Toast.LENGTH_LONG).show();
		  	}
		}

		@Override
		protected void onPreExecute() 
    	{
    	  // The progress dialog is shown on the UI thread before the fetch starts. Both
    	  // onPostExecute and onCancelled dismiss it.
    	  mProgressDialog = ProgressDialog.show(context, "Loading...","Loading data...");
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// get database
			db.open(); //open database
			
			try 	
			{	      
				JSONParser jParser = new JSONParser();	  
				JSONObject json = jParser.getJSONFromUrl(params[0]);
					
				if(json == null)
				{
					error = "true";
					cancel(true);	
				}
				else
				{		  	  
					fid =  json.getString("id");
					// The username is lowercased with the default locale before it is stored.
					username =  json.getString("username").toLowerCase(Locale.getDefault());
		  	  		name = json.getString("name"); 
		  	  		category =  json.getString("category");

					// The picture URL is nested as picture.data.url in the response.
					String picture = json.getJSONObject("picture").getJSONObject("data").getString("url");

					picName = downloadImage(picture , fid);
					 
				} 	 
			}
			catch (JSONException e1)	  
			{	  
				e1.printStackTrace();	  
				// A page missing a field is refused like one that doesn't exist.
				error = "true";
			}
			
			//close database
		  	db.closeDatabase(); 
			return null;
		}
		
		@Override
		protected void onCancelled()
		{
			// close the progress dialog
			mProgressDialog.dismiss();
			
			//show error toast
		  	Toast.makeText(context, "This page doesn't exist", Toast.LENGTH_LONG).show();
		}
	}
	
}
