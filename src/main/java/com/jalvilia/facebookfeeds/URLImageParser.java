/*
 * Lets Html.fromHtml show remote images. getDrawable returns a placeholder at once and starts one
 * background download for each source. When the bitmap arrives on the main thread, it is put
 * inside the placeholder, both drawables get the bitmap's pixel size, and the container's text is
 * set again so that it is laid out anew.
 */
package com.jalvilia.facebookfeeds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Image getter for Html.fromHtml: it returns an empty drawable at once and loads the image from
 * its address off the main thread. When the image has arrived, the drawable shows it at its size
 * and the TextView lays its text out again.
 */
public class URLImageParser implements Html.ImageGetter {
	TextView container;
	Context context;

	public URLImageParser(TextView container, Context context) {
		this.container = container;
		this.context = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		// The placeholder starts with zero bounds, so its span takes no room until the image has
		// loaded.
		final URLDrawable urlDrawable = new URLDrawable();
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				try {
					InputStream input = new URL(params[0]).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					input.close();
					return bitmap;
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed download leaves the placeholder empty and zero-sized for good.
				if (bitmap == null)
					return;
				urlDrawable.drawable = new BitmapDrawable(context.getResources(), bitmap);
				// Both drawables need bounds: the inner one draws at its own bounds, and the span
				// measures the outer one. A 40 x 30 image gives 0, 0, 40, 30 to each.
				urlDrawable.drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				urlDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				// Setting the text again measures the image span with the new bounds.
				container.setText(container.getText());
			}
		}.execute(source);
		return urlDrawable;
	}

	/**
	 * The span holds this wrapper from the start. draw delegates to the loaded drawable and draws
	 * nothing before that drawable is set.
	 */
	static class URLDrawable extends BitmapDrawable {
		Drawable drawable;

		@Override
		public void draw(Canvas canvas) {
			if (drawable != null)
				drawable.draw(canvas);
		}
	}
}
