package com.zaldeno.movieview;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises YouTube links and takes the video id out of them.
 */
public class DownloadUrlParser {

	private static final Pattern VIDEO_ID = Pattern.compile(
			"^(?:vnd\\.youtube:(?://)?|(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/))([A-Za-z0-9_-]+)");

	public static boolean isYouTubeUrl(String url) {
		return getVideoIDFromURL(url) != null;
	}

	public static boolean isYouTubeUrl(Uri uri) {
		return uri != null && isYouTubeUrl(uri.toString());
	}

	/**
	 * The id of a watch, youtu.be, embed or vnd.youtube: link; null for anything else.
	 */
	public static String getVideoIDFromURL(String url) {
		if (url == null)
			return null;
		Matcher m = VIDEO_ID.matcher(url.trim());
		return m.find() ? m.group(1) : null;
	}
}
