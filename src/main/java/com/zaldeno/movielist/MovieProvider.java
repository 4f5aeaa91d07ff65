/*
 * Serves three SQLite tables, plus a read-only join of bookmarks with their videos, through one
 * content authority. table() turns each URI into a table name or a FROM clause and refuses writes
 * to the join. Every write notifies observers of its URI, and every query cursor watches its own
 * URI, so open lists re-query after a change made through the same URI.
 */
package com.zaldeno.movielist;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's own store: videos (resume position, duration, caption sync), their bookmarks and the
 * word book, in one SQLite database.
 */
public class MovieProvider extends ContentProvider {

	public static final String AUTHORITY = "com.bolero.movieviewtv.movies";
	public static final Uri VIDEOS_URI = Uri.parse("content://" + AUTHORITY + "/videos");
	public static final Uri BOOKMARKS_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");
	public static final Uri WORDS_URI = Uri.parse("content://" + AUTHORITY + "/words");
	/** Bookmarks with their video's path and title, for reading only. */
	public static final Uri BOOKMARK_VIDEOS_URI = Uri.parse("content://" + AUTHORITY + "/bookmark_videos");

	/**
	 * Indexed by the matcher codes 0 to 3, and the fourth entry is a FROM clause rather than a
	 * single table.
	 */
	private static final String[] TABLES = {"videos", "bookmarks", "words",
			"bookmarks LEFT JOIN videos ON bookmarks.video_id = videos._id"};
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, "videos", 0);
		sMatcher.addURI(AUTHORITY, "bookmarks", 1);
		sMatcher.addURI(AUTHORITY, "words", 2);
		sMatcher.addURI(AUTHORITY, "bookmark_videos", 3);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The database file movieview.db, at schema version 1.
			super(context, "movieview.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// path is UNIQUE, so there is one row per path; bookmarks and words point at
			// videos._id through a plain integer column, with no constraint tying them.
			db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE NOT NULL,"
					+ " title TEXT, bookmark INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, sync INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER,"
					+ " playtime INTEGER, description TEXT)");
			db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER,"
					+ " word TEXT, sentence TEXT, pos INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; SQLiteOpenHelper opens or creates the database at the first
		// getReadableDatabase or getWritableDatabase call.
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Unknown URIs throw IllegalArgumentException, and so does any write (write true) to
	 * bookmark_videos (code 3), since a join cannot be changed.
	 */
	private String table(Uri uri, boolean write) {
		int match = sMatcher.match(uri);
		if (match < 0 || (write && match == 3))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The selection and the arguments go straight to SQLite, with no grouping; for the join,
		// callers qualify columns, as in videos.path.
		Cursor c = mHelper.getReadableDatabase().query(table(uri, false), projection, selection, selectionArgs,
				null, null, sortOrder);
		// Lets the returned cursor learn of notifyChange calls on this same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, which becomes a null result here; observers
		// are notified in either case.
		long id = mHelper.getWritableDatabase().insert(table(uri, true), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(table(uri, true), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(table(uri, true), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Keeps the first word of the table string, so bookmark_videos yields
		// vnd.android.cursor.dir/vnd.movieview.bookmarks.
		return "vnd.android.cursor.dir/vnd.movieview." + table(uri, false).split(" ")[0];
	}
}
