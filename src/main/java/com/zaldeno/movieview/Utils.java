package com.zaldeno.movieview;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Window;

import com.zaldeno.movielist.MovieProvider;

import java.util.Locale;

public class Utils {

	/**
	 * A time in ms as "m:ss", or "h:mm:ss" when there are hours; a negative time gets a leading
	 * "-".
	 */
	public static String stringForTime(long timeMs) {
		// The sign is kept apart and the digits come from the absolute value, so -5000 gives
		// "-0:05".
		String sign = timeMs < 0 ? "-" : "";
		// Whole seconds are truncated: 5999 gives "0:05", and 3665000 gives 3665 s, shown as
		// "1:01:05".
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
			// Without an app that handles web search this throws, and the method returns false.
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * The height of the status bar above the window's visible frame.
	 */
	public static int getStatusBarHeight(Window window) {
		Rect frame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	/**
	 * Offers the text, or the file behind streamUri, to the apps that send things.
	 */
	public static void launchSendFile(Context context, String chooserTitle, String subject, String text, Uri streamUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (streamUri != null) {
			String type = context.getContentResolver().getType(streamUri);
			intent.setType(type == null ? "*/*" : type);
			intent.putExtra(Intent.EXTRA_STREAM, streamUri);
			// This lets the receiving app read a content URI it does not own.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		// The chooser is shown even when a default sender is set.
		context.startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
