/*
 * Shows the stored pages as a list, or a prompt to add one when none are stored, and opens the
 * feeds screen for a tapped page. onCreate reads each page row from DAOPages into a list of string
 * maps keyed by the KEY_ constants, adds a count of new feeds per page, and hands that list to
 * LazyPagesAdapter. The database is opened in onCreate and onResume and closed in onPause.
 * downloadImage saves a page picture under external storage and returns its file path.
 */
package com.jalvilia.facebookfeeds;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PagesActivity extends BaseActivity{
	// Map keys for a page row
	static final String KEY_FID = "fid";
	static final String KEY_NAME = "name";
	static final String KEY_CATEGORY = "category";
	static final String KEY_PICTURE = "picture";
	static final String KEY_NEWFEEDS = "newFeeds";
	static final String KEY_ID = "id";

	ListView list;
	LazyPagesAdapter adapter;
	DAOPages db;
	String fPageid;

	/**
	 * map is reused: each loop pass stores a fresh row map in it, and each click reassigns it to
	 * the tapped row.
	 */
	HashMap<String, String>map;
	ArrayList<HashMap<String, String>> pagesList;


	@Override
	protected void onCreate(Bundle pagesBundle) {
		super.onCreate(pagesBundle);
		db = new DAOPages(this);
		db.open();
		Cursor c = db.getAllPages();
		// A non-empty cursor shows the list layout; zero rows shows the no-pages layout with an
		// add button instead.
		if(c.getCount()!=0){
			setContentView(R.layout.activity_pages);

			pagesList = new ArrayList<HashMap<String, String>>();
			// The current row is read before advancing, and the loop ends when moveToNext returns
			// false past the last row.
			do{
				map = new HashMap<String, String>();
				map.put(KEY_FID, c.getString(c.getColumnIndex(KEY_FID)));
				map.put(KEY_NAME, c.getString(c.getColumnIndex(KEY_NAME)));
				map.put(KEY_CATEGORY, c.getString(c.getColumnIndex(KEY_CATEGORY)));
				map.put(KEY_PICTURE, c.getString(c.getColumnIndex(KEY_PICTURE)));
				// The new-feed badge is the number of rows the count query returns, not a value
				// read from a column; that cursor is closed right away so one is not left open per
				// page.
				Cursor cur = db.getPageNewFeedsCount(c.getString(c.getColumnIndex(KEY_FID)));
				Integer count = cur.getCount();
				cur.close();
				map.put(KEY_NEWFEEDS, count.toString());
				pagesList.add(map);
			}while(c.moveToNext());
			
			list=(ListView)findViewById(R.id.list);
			adapter= new LazyPagesAdapter(this, pagesList);        
			list.setAdapter(adapter);
			// Click event for single list row
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes pagesList directly, since the adapter was built from that
					// same list in the same order.
					map = pagesList.get(position);
					Intent i = new Intent(PagesActivity.this, FeedsActivity.class);
					i.putExtra("fPageid", map.get(KEY_FID));
					i.putExtra("fPagename", map.get(KEY_NAME));
					i.putExtra("fPagecat", map.get(KEY_CATEGORY));
					i.putExtra("fPageimg", map.get(KEY_PICTURE));
					startActivity(i);            

				}
			});
		}
		else{
			setContentView(R.layout.activity_no_pages);
			Button addPage = (Button)findViewById(R.id.addPage);
			addPage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					General g = new General(PagesActivity.this);
					g.addNewPage();
				}
			});
		}
		// The ad and title setup below runs in both branches, so both layouts must contain a view
		// with the adView id.
		c.close();
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		setTitle("Pages menu");
	}


	public String downloadImage(String address, String fid)
	{
		String path = Environment.getExternalStorageDirectory().getPath()+"/FacebookFeedsNotifier/";
		Log.d("path", path);
		File FacebookCollector = new File(path);
		// mkdirs returns false when the folder already exists, and that result is ignored.
		FacebookCollector.mkdirs();
		String destinationFilename = "";
		try {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// The download is decoded to a Bitmap and recompressed as JPEG at quality 85 rather
			// than copied byte for byte.
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			File pictureFile = new File(path, fid+".jpg");
			pictureFile.createNewFile();
			// For fid 123 the file is .../FacebookFeedsNotifier/123.jpg. Exceptions are printed
			// and swallowed: one thrown before this assignment makes the method return an empty
			// string, one thrown after it still returns this path.
			destinationFilename = String.format(path+fid+".jpg");
			FileOutputStream fos = new FileOutputStream(destinationFilename);
			ByteArrayOutputStream baos  = new ByteArrayOutputStream(); 
			myBitmap.compress(Bitmap.CompressFormat.JPEG,85, baos); 
			byte[] bArray = baos.toByteArray();
			fos.write(bArray);
			fos.close();          

		} catch (Exception e) {
			e.printStackTrace();
		}
		return destinationFilename;
	}


	@Override
	protected void onResume() {
		// Reopens the database that onPause closed, so the DAO can be used again on returning to
		// this screen.
		db.open();
		super.onResume();
	}


	// Relaunch the activity so the page list is rebuilt
	@Override
	protected void onRestart() {
		Intent intent = getIntent();
		// setFlags replaces any flags the original intent carried; NO_ANIMATION keeps the
		// finish-and-restart from animating like a new screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
		super.onRestart();
	}


	@Override
	protected void onPause() {
		db.closeDatabase();
		super.onPause();
	}


}
