package com.zaldeno.movieview;

import android.net.Uri;

import com.zaldeno.movielist.YouTubeConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Recognises YouTube links, takes the video id out of them, and reads a video's streams from
 * YouTube's video information.
 */
public class DownloadUrlParser {

	public static final String VIDEO_INFO_URL = "http://www.youtube.com/get_video_info?video_id=";

	public static class YouTubePlayUrl {
		public String url;
		/** The label the player's resolution dialog lists. */
		public String resolution;
		public int widthXheight;
		public boolean b3D;
	}

	public static class YouTubePlayInfo {
		public String title;
		public ArrayList<YouTubePlayUrl> urlList = new ArrayList<YouTubePlayUrl>();
	}

	/** The formats the player can play: format number, label, width, height, 3D. */
	private static final Object[][] FORMATS = {
		{YouTubeConstants.VIDEO_FORMAT_ID_3GP, "3GP 144p", 176, 144, false},
		{"36", "3GP 240p", 320, 240, false},
		{YouTubeConstants.VIDEO_FORMAT_ID_MP4, "MP4 360p", 640, 360, false},
		{"22", "MP4 720p", 1280, 720, false},
		{"37", "MP4 1080p", 1920, 1080, false},
		{"82", "MP4 360p 3D", 640, 360, true},
		{"84", "MP4 720p 3D", 1280, 720, true},
	};

	/**
	 * For example, "a=1&b=x%20y" gives a to "1" and b to "x y". Pairs without '=' or with an empty
	 * key are skipped, and a repeated key keeps its last value.
	 */
	private static HashMap<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		HashMap<String, String> values = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}

	/**
	 * The title and the playable streams of a vnd.youtube: or http YouTube link, largest first.
	 * A link that is not YouTube's throws IllegalArgumentException; a video YouTube refuses, or
	 * one without playable streams, throws IOException.
	 */
	public static YouTubePlayInfo ParseDownloadURL(String url) throws ClientProtocolException, UnsupportedEncodingException, IOException {
		String videoID = getVideoIDFromURL(url);
		if (videoID == null)
			throw new IllegalArgumentException("Not a YouTube link: " + url);
		// A non-200 answer throws before the body is read.
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(VIDEO_INFO_URL + videoID));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new IOException("Video information: " + response.getStatusLine());
		HashMap<String, String> info = parseQuery(EntityUtils.toString(response.getEntity(), "UTF-8"));
		// Any status other than "ok", including a missing one, throws with YouTube's reason.
		if (!"ok".equals(info.get("status")))
			throw new IOException("Video information: " + info.get("reason"));

		YouTubePlayInfo play = new YouTubePlayInfo();
		play.title = info.get("title");
		String streams = info.get("url_encoded_fmt_stream_map");
		// With no stream map there are no streams, which ends in the IOException below.
		for (String stream : streams == null ? new String[0] : streams.split(",")) {
			HashMap<String, String> values = parseQuery(stream);
			for (Object[] format : FORMATS) {
				// Only streams whose itag is in FORMATS and that carry a url are kept. Each stream
				// matches at most one format.
				if (format[0].equals(values.get("itag")) && values.get("url") != null) {
					YouTubePlayUrl playUrl = new YouTubePlayUrl();
					playUrl.url = values.get("url");
					playUrl.resolution = (String) format[1];
					// The pixel count is the sort key, e.g. 1280 * 720 = 921600.
					playUrl.widthXheight = (Integer) format[2] * (Integer) format[3];
					playUrl.b3D = (Boolean) format[4];
					play.urlList.add(playUrl);
				}
			}
		}
		if (play.urlList.isEmpty())
			throw new IOException("No playable stream for " + videoID);
		// Largest pixel count first. The largest is 1920 * 1080 = 2073600, so the subtraction
		// cannot overflow. Equal counts, as 360p and 360p 3D, keep stream-map order, since
		// Collections.sort is stable.
		Collections.sort(play.urlList, (a, b) -> b.widthXheight - a.widthXheight);
		return play;
	}

	/**
	 * Anchored at the start. The id is the run of letters, digits, '_' and '-' right after the
	 * prefix. In a watch link, "v=" may follow other query parameters.
	 */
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
		// Trimmed so that surrounding whitespace does not defeat the ^ anchor.
		Matcher m = VIDEO_ID.matcher(url.trim());
		return m.find() ? m.group(1) : null;
	}
}
