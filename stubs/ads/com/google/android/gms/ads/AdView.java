/*
 * Stand-in for the ads SDK's banner view, which no package registry here serves. It holds the
 * members the app calls and nothing more: it shows nothing and makes no request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Has an empty body here, unlike the real AdView, which requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
