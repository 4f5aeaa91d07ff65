package com.zaldeno.movieview;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.zaldeno.movielist.MovieProvider;

import java.util.Locale;

public class Utils {

	/**
	 * A time in ms as "m:ss", or "h:mm:ss" when there are hours; a negative time gets a leading
	 * "-".
	 */
	public static String stringForTime(long timeMs) {
		String sign = timeMs < 0 ? "-" : "";
		long totalSeconds = Math.abs(timeMs) / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
		return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
	}

	/**
	 * Saves a word with the caption it came from and that caption's time.
	 */
	public static void AddWordToWordbook(Context context, int movieId, String word, String sentence, long pos) {
		ContentValues values = new ContentValues();
		values.put("video_id", movieId);
		values.put("word", word);
		values.put("sentence", sentence);
		values.put("pos", pos);
		context.getContentResolver().insert(MovieProvider.WORDS_URI, values);
	}

	/**
	 * Asks an app to look the word up; true when one was started.
	 */
	public static boolean showDictionary(Context context, String word) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, word);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
