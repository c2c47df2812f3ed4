/*
 * Adapts a list of string maps, one per page, to list rows. getView fills a row's picture, name,
 * category and new-feeds text from the map keys defined on PagesActivity. The list is kept by
 * reference, so changes to it appear on the next getView.
 */
package com.jalvilia.facebookfeeds;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One list_row a page: its picture, read from the stored file path, its name, category and count
 * of new feeds, from the maps that PagesActivity builds.
 */
public class LazyPagesAdapter extends BaseAdapter {
	Activity activity;
	ArrayList<HashMap<String, String>> data;

	public LazyPagesAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not follow a page when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is. Every field is set again below, so no old values
		// carry over.
		if (row == null)
			row = LayoutInflater.from(activity).inflate(R.layout.list_row, parent, false);
		// The picture is decoded from its file path on the calling thread at every call. A missing
		// or empty path decodes to null, which leaves the image view empty.
		HashMap<String, String> page = data.get(position);
		((ImageView) row.findViewById(R.id.picture)).setImageBitmap(BitmapFactory.decodeFile(page.get(PagesActivity.KEY_PICTURE)));
		((TextView) row.findViewById(R.id.name)).setText(page.get(PagesActivity.KEY_NAME));
		((TextView) row.findViewById(R.id.category)).setText(page.get(PagesActivity.KEY_CATEGORY));
		((TextView) row.findViewById(R.id.newFeeds)).setText(page.get(PagesActivity.KEY_NEWFEEDS));
		return row;
	}
}
