/*
 * Stand-in for the ad service the main screen shows ads through: it records each call in the log,
 * and shows and fetches nothing.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.util.Log;

public class AdManager {
	private static final String TAG = "AdManager";

	public void init(Activity activity, String language) {
		Log.i(TAG, "init " + activity.getClass().getSimpleName() + " " + language);
	}

	public void startAdSolution() {
		Log.i(TAG, "start");
	}

	public void endAdSolution() {
		Log.i(TAG, "end");
	}

	public void doDestory() {
		Log.i(TAG, "destroy");
	}
}
