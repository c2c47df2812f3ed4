/*
 * Stand-in for the ads SDK's request, which no package registry here serves: AdView's stand-in
 * takes it and loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
