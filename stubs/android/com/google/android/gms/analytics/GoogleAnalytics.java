// Stand-in for Google Analytics (play-services-analytics is not served): it keeps the calls the
// app makes and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	/** The configuration resource is not read: the stand-in tracker sends nothing. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
