/*
 * Shows the most recently added feed posts of one page on a single screen, one post at a time.
 * onCreate reads the page id, name, category and image path from intent extras. It loads that
 * page's last added feeds from DAOPages into feedsList and wires first, previous, next and last
 * buttons that move the shared index i and counter cur. Each move renders the post through
 * feedImgAndSetScroll and updates url, which the Facebook button opens. The database is closed in
 * onPause and reopened in onResume.
 */
package com.jalvilia.facebookfeeds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedsDialogActivity extends Activity 
{
	public Dialog d;
	TextView external, img, name, category, total, current;
	ImageView picture;
	String url;
	DAOPages db;
	/**
	 * One map per cursor row, keyed by the KEY_ constants plus "time", kept in cursor order so
	 * index 0 is the post shown first.
	 */
	ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> feed = new HashMap<String, String>();
	/**
	 * i is the 0-based position in feedsList; cur is the same position counted from 1 for the
	 * on-screen counter, so cur equals i+1 after every button press.
	 */
	Integer i = 0 , cur = 1;
	


	static final String KEY_ID = "id";
	static final String KEY_FID = "fid";
	static final String KEY_PAGEID = "pageid";
	static final String KEY_TITLE = "title";
	static final String KEY_CONTENT = "content";
	static final String KEY_IMAGE = "image";
	static final String KEY_EXTERNAL = "external";
	static final String KEY_LINK = "link";
	static final String KEY_TIME = "time_created";


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		db = new DAOPages(this);
		db.open();
		Cursor c = db.getLastAddedFeeds(getIntent().getStringExtra("fPageid"));
		
		// The layout, ad and buttons are only set up when the page has at least one feed;
		// otherwise the cursor is closed and nothing is shown.
		if(c.getCount() != 0)
		{
		
		
		//no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feeds_dialog);
		
		//ad
		AdView ad = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    ad.loadAd(adRequest);

		//get page details
		name = (TextView)this.findViewById(R.id.titleText);
		category = (TextView)this.findViewById(R.id.category);
		picture = (ImageView)this.findViewById(R.id.titleImg);
		
		name.setText(getIntent().getStringExtra("fPagename"));
		category.setText(getIntent().getStringExtra("fPagecat"));
		// fPageimg is a local file path, so the page picture is decoded from storage rather than
		// fetched.
		Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra("fPageimg"));
		picture.setImageBitmap(bmp);
		
		final TextView post = (TextView)this.findViewById(R.id.post);
		
		//getting last added feeds for this page
		do
		{
			// creating new HashMap
            HashMap<String, String> map = new HashMap<String, String>();
            // adding each child node to HashMap key => value
            map.put(KEY_ID, c.getString(c.getColumnIndex("id")));
            // This loop reads the current row before calling moveToNext, so it relies on the
            // cursor already sitting on its first row; with the count check above, at least one
            // map is always added.
            map.put(KEY_FID, c.getString(c.getColumnIndex("fid")));
            map.put(KEY_PAGEID, c.getString(c.getColumnIndex("pageid")));
            map.put(KEY_TITLE, c.getString(c.getColumnIndex("title")));
            map.put(KEY_CONTENT, c.getString(c.getColumnIndex("content")));
            map.put(KEY_IMAGE, c.getString(c.getColumnIndex("image")));
            map.put(KEY_EXTERNAL, c.getString(c.getColumnIndex("external")));
            map.put(KEY_LINK, c.getString(c.getColumnIndex("link")));
            // Stored under "time" rather than KEY_TIME, so code reading these maps must use that
            // key.
            map.put("time", c.getString(c.getColumnIndex("time_created")));
          
	            // adding HashList to ArrayList
            feedsList.add(map);
		}
		while(c.moveToNext());
		
		//show last added feed
		feed = feedsList.get(i);
		url = feed.get(KEY_LINK);
		post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
		// Post content is rendered as HTML, while the image and external parts are shown or hidden
		// by feedImgAndSetScroll.
		feedImgAndSetScroll(feed.get(KEY_IMAGE),feed.get(KEY_EXTERNAL));
		
		//update viewed
		db.setViewed(feed.get(KEY_FID));
		
		//total number of feeds
		Integer totalFeeds = feedsList.size();
		// The total is set once because feedsList is filled only in onCreate and never changes
		// afterwards.
		total = (TextView)this.findViewById(R.id.total);
		total.setText(totalFeeds.toString());
		
		
		//next button
		final ImageButton next = (ImageButton) this.findViewById(R.id.next);
	    next.setOnClickListener(
        		new OnClickListener() 
        		{

					@Override
					public void onClick(View v) 
					{
						//check for list scope
						if( (i+1) < feedsList.size())
						{
							//get next item
							i++;
							// The guard keeps i below the list size; with 3 feeds, presses move i
							// from 0 to 1 to 2, and a further press does nothing.
							feed = feedsList.get(i);
							url = feed.get(KEY_LINK);
							post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
							feedImgAndSetScroll(feed.get(KEY_IMAGE),feed.get(KEY_EXTERNAL));
							
							//set current
							cur = i+1;
							current = (TextView)findViewById(R.id.current);
							current.setText(cur.toString());
							
							//update viewed
							db.setViewed(feed.get(KEY_FID));
						}
					} 
        		}
        );
	    
	  	//previous button
	  	final ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
	  	prev.setOnClickListener(
        		new OnClickListener()
        		{

					@Override
					public void onClick(View v) 
					{
							//check for list scope
							if( i > 0 && cur > 1)
							{
								// Only steps back while i > 0, and cur > 1 holds exactly then
								// since cur is i+1, so on the first feed nothing changes.
								i--;
								feed = feedsList.get(i);
								url  = feed.get(KEY_LINK);
								post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
								feedImgAndSetScroll(feed.get(KEY_IMAGE),feed.get(KEY_EXTERNAL));
								
								//set current
								cur--;
								current = (TextView)findViewById(R.id.current);
								current.setText(cur.toString());
							}
					} 
        		}
        );
	  	
	  	final ImageButton first = (ImageButton) this.findViewById(R.id.first);
	  	first.setOnClickListener(
	  			new OnClickListener()
	  			{

					@Override
					public void onClick(View v)
					{
							// Jumps straight to index 0 without a bounds check; the list is
							// non-empty because these handlers exist only after at least one row
							// was read.
							cur = 1;
							
							feed = feedsList.get(0);
							url =  feed.get(KEY_LINK);
							post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
							feedImgAndSetScroll(feed.get(KEY_IMAGE),feed.get(KEY_EXTERNAL));
							
							//set current
							current = (TextView)findViewById(R.id.current);
							current.setText(cur.toString());
							i = 0;
					}
	  			}
	  			);
	  	
	  	final ImageButton last = (ImageButton) this.findViewById(R.id.last);
	  	last.setOnClickListener(
	  			new OnClickListener()
	  			{

					@Override
					public void onClick(View v) 
					{
						cur = feedsList.size();
						
						// With 5 feeds, cur becomes 5 and i becomes 4, the last valid index.
						i = feedsList.size()-1;
						
						feed = feedsList.get(i);
						url =  feed.get(KEY_LINK);
						post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
						feedImgAndSetScroll(feed.get(KEY_IMAGE),feed.get(KEY_EXTERNAL));
						
						//set current
						current = (TextView)findViewById(R.id.current);
						current.setText(cur.toString());
						
						//update viewed
						db.setViewed(feed.get(KEY_FID));
					
					}
	  			}
	  			);
	  	
	  	//dismiss button
	  	Button dismissButton = (Button) this.findViewById(R.id.dismiss);
	  	dismissButton.setOnClickListener(
        		new OnClickListener() 
        		{
					@Override
					public void onClick(View v) 
					{
						FeedsDialogActivity.this.finish();
					} 
        		}
        );
	  	
	  	//go to facebook button
	  	ImageButton goFacebook = (ImageButton)this.findViewById(R.id.goFacebook);
	  	goFacebook.setOnClickListener(
	  			new OnClickListener()
	  			{

					@Override
					public void onClick(View v) 
					{
						Intent feedURL = new Intent(Intent.ACTION_VIEW);
		    			// url always holds the link of the feed currently shown, since onCreate
		    			// and every navigation handler update it together with the post text.
		    			feedURL.setData(Uri.parse(url));
		    			startActivity(feedURL);
						
					}
	  				
	  			}
	  			);
	  	
			}//if count != 0
		c.close();
	      
	}//on create
	
	/**
	 * Resets the scroll position to the top and shows or hides the image and external views for
	 * the post being shown.
	 */
	public void feedImgAndSetScroll(String imgTag,String exter)
	{
		//scroll to top 
		ScrollView parentSV = (ScrollView)findViewById(R.id.scrollView1);
		parentSV.fullScroll(ScrollView.FOCUS_UP);
 	    
		//feed image
	    img = (TextView)findViewById(R.id.feedImage);
	    
		// Both arguments must be non-null because equals is called on them; an empty string hides
		// the matching view.
		if(!imgTag.equals(""))
		{
			img.setVisibility(View.VISIBLE);
			// URLImageParser is passed as the image getter, so image tags in imgTag are turned
			// into drawables shown inside img.
			URLImageParser p = new URLImageParser(img, this); 
			img.setText(Html.fromHtml(imgTag,p, null));
		}
		else
			img.setVisibility(View.GONE);
		
		//external feed
		external = (TextView)findViewById(R.id.external);
		
		if(!exter.equals(""))
		{
			external.setVisibility(View.VISIBLE);
			external.setText(Html.fromHtml(exter));
		}
		else
			external.setVisibility(View.GONE);
		
	}
	
	@Override
	protected void onResume() 
	{
			Log.e("resume","resume "+ getIntent().getStringExtra("fPagename"));
			// Reopens the database closed in onPause so the click handlers can mark feeds as
			// viewed again.
			db.open();
	        super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		Log.e("pause","pause "+ getIntent().getStringExtra("fPagename"));
		db.closeDatabase();
	    super.onPause();
	}
	
}
