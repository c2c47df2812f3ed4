/*
 * Reuses the parent's row building for the manage-pages list and only hides the new-feeds count
 * once the row is filled.
 */
package com.jalvilia.facebookfeeds;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pages list of ManagePagesActivity: the rows of LazyPagesAdapter without the new-feeds count.
 */
public class LazyManagePagesAdapter extends LazyPagesAdapter {

	public LazyManagePagesAdapter(Activity activity, ArrayList<HashMap<String, String>> data) {
		super(activity, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// The count is still set by super but never shown. A recycled row comes back already
		// hidden, because the parent never changes visibility.
		row.findViewById(R.id.newFeeds).setVisibility(View.GONE);
		return row;
	}
}
