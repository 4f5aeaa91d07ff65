/*
 * Lists all bookmarks joined with their videos, sorted by video title and then by time, and plays
 * the tapped one. onCreate reads the whole cursor once, filling the adapter rows and two parallel
 * lists, so a click at position n reads index n of each to start the player there.
 */
package com.zaldeno.movielist;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bolero.movieviewtv.R;
import com.zaldeno.movieview.MovieView;
import com.zaldeno.movieview.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Every bookmark of every video with its title; the picked one plays that video from its time.
 */
public class MovieBookmarkList extends ListActivity {

	/**
	 * Parallel to the adapter rows: index n holds the path and the time of row n.
	 */
	private final ArrayList<String> mPaths = new ArrayList<String>();
	private final ArrayList<Long> mTimes = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bookmark_title);
		ArrayList<String> rows = new ArrayList<String>();
		// The left join gives a null path for a bookmark whose video row is gone, and the
		// selection leaves those bookmarks out.
		Cursor c = getContentResolver().query(MovieProvider.BOOKMARK_VIDEOS_URI,
				new String[] {"videos.path", "videos.title", "bookmarks.playtime", "bookmarks.description"},
				"videos.path IS NOT NULL", null, "videos.title, bookmarks.playtime");
		while (c.moveToNext()) {
			mPaths.add(c.getString(0));
			mTimes.add(c.getLong(2));
			String desc = c.getString(3);
			// Concatenation keeps only the text of the Spanned, so the description's markup is
			// dropped and it shows on a second line.
			rows.add(c.getString(1) + "  " + Utils.stringForTime(c.getInt(2))
					+ (desc == null ? "" : "\n" + Html.fromHtml(desc)));
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String path = mPaths.get(position);
		Uri uri = path.contains("://") || path.startsWith("vnd.") ? Uri.parse(path) : Uri.fromFile(new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, MovieView.class);
		intent.putExtra(MovieView.PARAM_POS, mTimes.get(position));
		startActivity(intent);
	}
}
