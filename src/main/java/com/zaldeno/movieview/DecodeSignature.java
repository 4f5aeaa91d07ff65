package com.zaldeno.movieview;

import android.app.Activity;

/**
 * Kept by the player's YouTube task for the activity it works for; the streams it reads need no
 * signature to be decoded.
 */
public class DecodeSignature {
	private final Activity mActivity;

	/**
	 * The activity is held for as long as the task keeps this object.
	 */
	public DecodeSignature(Activity activity) {
		mActivity = activity;
	}
}
