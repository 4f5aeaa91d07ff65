/*
 * Stand-in for the analytics service: it records each screen view in the log and sends nothing.
 */
package com.bolero.ui;

import android.content.Context;
import android.util.Log;

public class Analytics {
	private static final String TAG = "Analytics";
	private static Analytics sInstance;

	public static synchronized Analytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new Analytics();
		return sInstance;
	}

	public void sendScreenView(String screenName) {
		Log.i(TAG, "screen view: " + screenName);
	}
}
