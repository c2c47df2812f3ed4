/*
 * Receives the alarm broadcast for one page and passes its page id, read from the "fid" extra, on
 * to GetFeedsService; broadcasts without extras are ignored.
 */
package com.jalvilia.facebookfeeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class FeedsReceiver extends BroadcastReceiver 
{

	Context context;
	
	JSONArray entries = null;
	
	// feed items
    ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();
    //new entry
    HashMap<String, String> feed = new HashMap<String, String>();
    
    String fpageid,alertType;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		this.context = context;
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			//page id
			fpageid = extras.getString("fid");
			
			// start the service from here //pass page id to the service
			Intent feeder = new Intent(context, GetFeedsService.class);
    		feeder.putExtra("fid", fpageid);
    		// The page id is also used as the action, so intents for different pages are not equal
    		// to each other.
    		feeder.setAction(fpageid);
    		context.startService(feeder);
		}
	}
}
