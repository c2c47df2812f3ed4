/*
 * Shows the stored posts of one page one at a time. Rows from a DAOPages cursor are copied into a
 * list of maps, and the screen opens on the first row whose viewed flag is "0", or on the last row
 * if every row is viewed. The navigation buttons share the index i, the one-based position cur and
 * the link url, and most of them mark the shown post as viewed. The refresh button runs
 * DownloadFeedsTask, which stores entries it has not seen and relaunches the activity so that
 * onCreate reloads from the database. The database is opened in onCreate, onResume and onRestart
 * and closed in onPause.
 */
package com.jalvilia.facebookfeeds;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsActivity extends BaseActivity {
	
	/**
	 * Opened in onCreate, onResume and onRestart, and closed in onPause and at the end of a
	 * successful download.
	 */
	DAOPages db;
	/**
	 * Filled by DownloadFeedsTask from the downloaded JSON's "entries" array.
	 */
	JSONArray entries = null;
	static final String KEY_ID = "id";
	static final String KEY_FID = "fid";
	static final String KEY_PAGEID = "pageid";
	static final String KEY_TITLE = "title";
	static final String  KEY_CONTENT= "content";
	static final String  KEY_IMAGE= "image";
	static final String  KEY_EXTERNAL= "external";
	static final String  KEY_LINK= "link";
	static final String KEY_TIME = "time_created";
	static final String KEY_VIEWED = "viewed";
	/**
	 * Holds one map per cursor row, in cursor order; the creation time is stored under "time"
	 * rather than under KEY_TIME.
	 */
	ArrayList<HashMap<String, String>> feedsList = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> feed = new HashMap<String, String>();
	/**
	 * i is the zero-based index of the shown post, firstNotViewed becomes 1 once an unviewed row
	 * is found, and counter counts the viewed rows read before that row.
	 */
	Integer i =0, firstNotViewed = 0,counter=0;
	int newFeedsCount=0;
	/**
	 * One-based position shown in the current TextView; the handlers keep it at i+1.
	 */
	Integer cur=1;
	TextView name, category, total, current,  img, external;
	ImageView picture;
	ListView list;
	public Dialog d;
	/**
	 * Link of the shown post, opened by the goFacebook button.
	 */
	String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db=new DAOPages(this);
		db.open();
		
		// Stored posts for the page id passed in the "fPageid" extra; an empty cursor switches to
		// the no-feeds layout.
		Cursor c = db.getAllFeeds(getIntent().getStringExtra("fPageid"));
		if(c.getCount()!=0){
		setContentView(R.layout.activity_feeds);
		
		name = (TextView) findViewById (R.id.titleText);
		category = (TextView) findViewById (R.id.category);
		picture = (ImageView) findViewById(R.id.titleImg);
		name.setText(getIntent().getStringExtra("fPagename"));
		category.setText(getIntent().getStringExtra("fPagecat"));
		Bitmap bmp = BitmapFactory.decodeFile(getIntent().getStringExtra("fPageimg"));
		picture.setImageBitmap(bmp);
		final TextView post = (TextView) findViewById (R.id.post);

			do{
				// Example with viewed flags 1,1,0,0: rows 0 and 1 take the else branch, so counter
				// reaches 2. Row 2 is "0", which sets i=2 and cur=3 and stops further checks. If
				// all rows are viewed, i and cur end up pointing at the last row.
				if (firstNotViewed!=1) {
					if(c.getString(c.getColumnIndex(KEY_VIEWED)).equals("0")){
					Log.e("first", firstNotViewed.toString());
					Log.e("first", i.toString());
					firstNotViewed =1;
						i=counter;
						cur=counter+1;
					}else{
						i=c.getCount()-1;
						cur=c.getCount();
						counter=counter+1;
					}
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(KEY_ID, c.getString(c.getColumnIndex(KEY_ID)));
				map.put(KEY_FID, c.getString(c.getColumnIndex(KEY_FID)));
				map.put(KEY_PAGEID, c.getString(c.getColumnIndex(KEY_PAGEID)));
				map.put(KEY_TITLE, c.getString(c.getColumnIndex(KEY_TITLE)));
				map.put(KEY_CONTENT, c.getString(c.getColumnIndex(KEY_CONTENT)));
				map.put(KEY_IMAGE, c.getString(c.getColumnIndex(KEY_IMAGE)));
				map.put(KEY_EXTERNAL, c.getString(c.getColumnIndex(KEY_EXTERNAL)));
				map.put(KEY_LINK, c.getString(c.getColumnIndex(KEY_LINK)));
				map.put("time", c.getString(c.getColumnIndex(KEY_TIME)));
				feedsList.add(map);
			}while(c.moveToNext());
			
			Log.e("second", i.toString());
			// The starting post is shown and marked viewed before the count labels are filled in.
			feed = feedsList.get(i);
			url = feed.get(KEY_LINK);
			post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
			feedImgAndSetScroll(feed.get(KEY_IMAGE), feed.get(KEY_EXTERNAL));
			db.setViewed(feed.get(KEY_FID));
			
			Integer totalFeeds = feedsList.size();
			total = (TextView) findViewById (R.id.total);
			total.setText(totalFeeds.toString());
			current = (TextView) findViewById(R.id.current);
			current.setText(cur.toString());
			
	        ImageButton next = (ImageButton) findViewById(R.id.next);
	        next.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	// Only moves forward when another entry exists, so i never passes size-1.
	            	if(i+1<feedsList.size()){
	                i++;
	                feed = feedsList.get(i);
	                url = feed.get(KEY_LINK);
	    			post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
	    			feedImgAndSetScroll(feed.get(KEY_IMAGE), feed.get(KEY_EXTERNAL));
	    			cur=i+1;
	    			current = (TextView) findViewById(R.id.current);
	    			current.setText(cur.toString());
	    			db.setViewed(feed.get(KEY_FID));
	            	}
	            }
	        });

	        ImageButton prev = (ImageButton) findViewById(R.id.prev);
	        prev.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	// Unlike next and last, stepping back does not call setViewed.
	            	if(i>0 && cur>1) {
	                i--;
	                feed = feedsList.get(i);
	                url = feed.get(KEY_LINK);
	    			post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
	    			feedImgAndSetScroll(feed.get(KEY_IMAGE), feed.get(KEY_EXTERNAL));
	    			cur=cur-1;
	    			current = (TextView) findViewById(R.id.current);
	    			current.setText(cur.toString());
	            	}
	            }
	        });
	        ImageButton first = (ImageButton) findViewById(R.id.first);
	        first.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	                // Jumps to index 0 without marking that post viewed.
	                cur=1;
	                feed = feedsList.get(0);
	                url = feed.get(KEY_LINK);
	    			post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
	    			feedImgAndSetScroll(feed.get(KEY_IMAGE), feed.get(KEY_EXTERNAL));
	    			current = (TextView) findViewById(R.id.current);
	    			current.setText(cur.toString());
	    			i=0;
	            }
	        });
	        
	        ImageButton last = (ImageButton) findViewById(R.id.last);
	        last.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	                // Sets cur to the list size and i to size-1, then marks that post viewed.
	                cur=feedsList.size();
	                i=feedsList.size()-1;
	                feed = feedsList.get(i);
	                url = feed.get(KEY_LINK);
	    			post.setText(Html.fromHtml(feed.get(KEY_CONTENT)));
	    			feedImgAndSetScroll(feed.get(KEY_IMAGE), feed.get(KEY_EXTERNAL));
	    			current = (TextView) findViewById(R.id.current);
	    			current.setText(cur.toString());
	    			db.setViewed(feed.get(KEY_FID));
	            }
	        });
	        ImageButton goFacebook = (ImageButton) findViewById(R.id.goFacebook);
	        goFacebook.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {

	                    // Hands the shown post's link to any app that handles ACTION_VIEW.
	                    Intent feedURL = new Intent(Intent.ACTION_VIEW);
	                    feedURL.setData(Uri.parse(url));
	                    startActivity(feedURL);

	            }
	        });
	        
		}else{
			// This layout must also contain adView and getFeeds, because the code after the
			// if/else looks them up in both cases.
			setContentView(R.layout.activity_no_feeds);
		}
		c.close();
		
		//displays ad
		AdView ad = (AdView) findViewById(R.id.adView);
		ad.loadAd(new AdRequest.Builder().build());
		
		Button getFeeds = (Button) findViewById(R.id.getFeeds);
		getFeeds.setOnClickListener(new View.OnClickListener() {

	        @Override

	        public void onClick(View v) {

				// Feed URL is the "feeds_url" preference (or its default) followed by the page id
				// and "&format=json". For example, id 123 yields ...page.php?id=123&format=json.
				String url = PreferenceManager.getDefaultSharedPreferences(FeedsActivity.this).getString("feeds_url", "https://www.facebook.com/feeds/page.php?id=")+getIntent().getStringExtra("fPageid")+"&format=json";
	            General general = new General(FeedsActivity.this);
				
				if (general.isNetworkAvailable()) {
					// Download JSON
					new DownloadFeedsTask().execute(url);

				} else {
					Toast.makeText(getBaseContext(), "Network is not available", Toast.LENGTH_LONG).show();
				}

	        }
	    });
		// Title is the page name passed in the starting intent.
		setTitle(getIntent().getStringExtra("fPagename"));
	}
	/**
	 * Scrolls back to the top, then renders imgTag through URLImageParser into the feedImage view
	 * and the external HTML into the external view. Either view is hidden when its string is
	 * empty.
	 */
	public void feedImgAndSetScroll(String imgTag, String exter) {
		//scroll to top
		ScrollView scroll_view = (ScrollView) findViewById(R.id.scrollView1);
		scroll_view.fullScroll(View.FOCUS_UP);
		//end scroll to top
		img = (TextView) findViewById(R.id.feedImage);
		if(!imgTag.equals("")){
			img.setVisibility(View.VISIBLE);
			    URLImageParser p = new URLImageParser(img, this);
		        Spanned htmlSpan = Html.fromHtml(imgTag,p,null);
		        img.setText(htmlSpan);
		}else{
			img.setVisibility(View.GONE);
		}
		
		external = (TextView) findViewById(R.id.external);
		if(!exter.equals("")){
			external.setVisibility(View.VISIBLE);
		external.setText(Html.fromHtml(exter));
		}else{
			external.setVisibility(View.GONE);
		}
		
	}
	/**
	 * Builds an ImageGetter that downloads each image on whatever thread calls getDrawable. It
	 * sizes the drawable to its intrinsic bounds and returns null after an IOException.
	 */
	public Html.ImageGetter getImageHTML() {
        Html.ImageGetter ig = new Html.ImageGetter() {
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                try {
                    URL url = new URL(source);
                    drawable = Drawable.createFromStream(url.openStream(), "imagesrc"); // Create from Stream
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());

                } catch (IOException e) {
                    Log.v("IOException", e.getMessage());
                }
                return drawable;
            }
        };
        return ig;
}
	@Override
	protected void onRestart()  // After the activity was stopped
	{   
		db.open();
		Cursor c = db.getAllFeeds(getIntent().getStringExtra("fPageid"));
		// The boolean stored under the page id and the "feeds" flag are both read from the default
		// preferences.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);		
		Boolean isPageDeleted = sharedPrefs.getBoolean(getIntent().getStringExtra("fPageid"), false);
		Boolean isFeeds = sharedPrefs.getBoolean("feeds", false);
		
		// When both flags are set, "feeds" is cleared first so the next restart does not repeat
		// this. The activity then finishes, and it is relaunched only if the page still has stored
		// posts.
		if(isPageDeleted && isFeeds){
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("feeds", false);
			editor.commit();
			
			finish();
			if(c.getCount()>0){
			Intent intent = getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			startActivity(intent);
			}
		}
		c.close();
	    super.onRestart();
	}
	
	@Override
	protected void onResume() {

		// Reopens the database that onPause closes.
		db.open();
		super.onResume();
	}
	@Override
	protected void onPause() { 
		db.closeDatabase();
			super.onPause();
	}

	// Downloads the page's JSON feed away from the main UI thread, stores the
	// new entries and then reloads this activity; a failed download is cancelled.
	private class DownloadFeedsTask extends AsyncTask<String, Void, Void> {
         
		/**
		 * Created in onPreExecute and dismissed by either onPostExecute or onCancelled.
		 */
		ProgressDialog mProgressDialog;

		@Override
		protected void onPostExecute(Void result) {
			// Relaunching with the same intent makes onCreate rebuild the list from the database,
			// including the newly stored rows.
			mProgressDialog.dismiss();
			Intent intent = getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			finish();
			startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			// Create a progressdialog
			mProgressDialog = ProgressDialog.show(FeedsActivity.this,
					"Loading...", "Loading data...");
		}

		@Override
		protected Void doInBackground(String... params) {

			try {
				int t=0;
				JSONParser jParser = new JSONParser();
				// A null result cancels the task, so onCancelled runs instead of onPostExecute.
				JSONObject json = jParser.getJSONFromUrl(params[0]);
				if (json == null) {
					cancel(true);
					return null;
				}
				entries = json.getJSONArray("entries");

				// Walks the array backwards, so the last JSON entry is stored first.
				for (int i = entries.length() - 1; i >= 0; i--) {

					JSONObject e = entries.getJSONObject(i);

					if(!db.checkFeed(e.getString("id"))){
						// t ensures setLastFeedsAsOld runs at most once per download, and only
						// when at least one new entry is found.
						if(t==0){
							db.setLastFeedsAsOld(getIntent().getStringExtra("fPageid"));
							t=1;
						}
						String fid = e.getString("id");
						String title = Html.fromHtml(e.getString("title")).toString();
						// Stored content drops every img tag. It also drops text from the first
						// anchor carrying onmouseover to the end of that line, because .* does not
						// cross line breaks.
						String content = e.getString("content").replaceAll("<img[^>]*?src\\s*=\\s*['\"]([^'\"]*?)['\"][^>]*?/?>", "").replaceAll("<a[^>]*?onmouseover.*", "");
						
						Pattern p = Pattern.compile("<img[^>]*?src\\s*=\\s*['\"]([^'\"]*?)['\"][^>]*?/?>");
						Matcher m = p.matcher(e.getString("content"));
						Pattern p2 = Pattern.compile("<a[^>]*?onmouseover.*");
						Matcher m2 = p2.matcher(e.getString("content"));
						
						String img ="";
						String external = "";
						// img keeps only the first whole img tag. external keeps the onmouseover
						// anchor text with its img tags removed.
						if (m.find())
						{
						    img = m.group(0);
						}
						if (m2.find())
						{
						    external = m2.group(0).replaceAll("<img[^>]*?src\\s*=\\s*['\"]([^'\"]*?)['\"][^>]*?/?>", "");
						}
						// Link comes from "alternate" with HTML entities decoded.
						String link = Html.fromHtml(e.getString("alternate")).toString();
						
						db.addFeed(fid, getIntent().getStringExtra("fPageid"), title, content, img, external, link);
						newFeedsCount++;
					}
				}
				// Closes the database on the worker thread; onResume or onCreate opens it again
				// after the relaunch.
				db.closeDatabase();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				// Any JSON parsing error cancels the task, so partially stored entries are kept
				// but the screen is not relaunched.
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// A failed download does not relaunch the screen as a refresh would.
			mProgressDialog.dismiss();
			// The toast is the only signal of failure; the current screen stays as it was.
			Toast.makeText(FeedsActivity.this, "Feeds could not be downloaded", Toast.LENGTH_LONG).show();
		}
	}
}
