package com.zaldeno.movielist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;
import java.util.Locale;

/**
 * The store of each video's resume position, duration and caption sync, keyed by its path (or URI),
 * and the file helpers the lists use.
 */
public class Util {

	/**
	 * An id of -1 means the fields were not read from the store. getVideoInfo leaves them
	 * untouched when it returns false.
	 */
	public static class VideoInfo {
		public int id = -1;
		public int bookmark;
		public int duration;
		public int sync;
	}

	/**
	 * True when the video is stored, with info filled from the store.
	 */
	public static boolean getVideoInfo(Context context, String path, VideoInfo info) {
		// The path is bound as an argument, so quotes in a file name need no escaping.
		Cursor c = context.getContentResolver().query(MovieProvider.VIDEOS_URI,
				new String[] {"_id", "bookmark", "duration", "sync"}, "path = ?", new String[] {path}, null);
		if (c == null)
			return false;
		try {
			// An unknown path gives an empty cursor: false is returned and info is left unchanged.
			if (!c.moveToFirst())
				return false;
			info.id = c.getInt(0);
			info.bookmark = c.getInt(1);
			info.duration = c.getInt(2);
			info.sync = c.getInt(3);
			return true;
		} finally {
			c.close();
		}
	}

	/**
	 * Updates the stored video, or adds it when it is not stored yet.
	 */
	public static void updateVideoInfo(Context context, String path, int bookmark, int duration, int sync, String title) {
		ContentValues values = new ContentValues();
		values.put("bookmark", bookmark);
		values.put("duration", duration);
		values.put("sync", sync);
		if (title != null)
			values.put("title", title);
		ContentResolver resolver = context.getContentResolver();
		// Update first. Only when no row has this path is one inserted, which keeps it to one row
		// per path. A new row without a title falls back to the file name, e.g. "/sdcard/a/b.mp4"
		// gives "b.mp4".
		if (resolver.update(MovieProvider.VIDEOS_URI, values, "path = ?", new String[] {path}) == 0) {
			values.put("path", path);
			if (title == null)
				values.put("title", new File(path).getName());
			resolver.insert(MovieProvider.VIDEOS_URI, values);
		}
	}

	/**
	 * Broadcasts the end of a video to the list, with the repeat mode and the direction.
	 */
	public static void notifyChange(Context context, String action, int mode, boolean backword) {
		Intent intent = new Intent(action);
		// setPackage keeps the broadcast within this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("mode", mode);
		intent.putExtra("backword", backword);
		context.sendBroadcast(intent);
	}

	/**
	 * Deletes the file and what the store keeps of it; the count of what was removed.
	 */
	public static int deleteVideoFile(Context context, String path) {
		// The count is 1 for the file plus one for each video row removed. Bookmarks are deleted
		// but not counted. With a null context, only the file is deleted.
		int count = new File(path).delete() ? 1 : 0;
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			Cursor c = resolver.query(MovieProvider.VIDEOS_URI, new String[] {"_id"}, "path = ?", new String[] {path}, null);
			if (c != null) {
				while (c.moveToNext()) {
					// The id is read as a string to be bound as a selection argument. Bookmarks go
					// before their video row.
					String[] id = {c.getString(0)};
					resolver.delete(MovieProvider.BOOKMARKS_URI, "video_id = ?", id);
					count += resolver.delete(MovieProvider.VIDEOS_URI, "_id = ?", id);
				}
				c.close();
			}
		}
		return count;
	}

	private static final String[][] VIDEO_TYPES = {
		{"mp4", "video/mp4"}, {"avi", "video/x-msvideo"}, {"wmv", "video/x-ms-wmv"}, {"3gp", "video/3gpp"},
		{"flv", "video/x-flv"}, {"mkv", "video/x-matroska"}, {"asf", "video/x-ms-asf"}, {"m4v", "video/x-m4v"},
		{"k3g", "video/k3g"}};

	/**
	 * The mime type of the video extensions the folder lists show; null for any other name.
	 */
	public static String chooseMimeTypeFromFilename(String name) {
		// The extension is lowercased with Locale.ROOT, so "CLIP.MP4" matches "mp4" in any locale.
		// A name without a dot gives "", which matches nothing and returns null.
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
		for (String[] type : VIDEO_TYPES) {
			if (type[0].equals(ext))
				return type[1];
		}
		return null;
	}
}
