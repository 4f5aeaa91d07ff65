/*
 * Lists one video's bookmarks by time, under a header row that adds the position the player passed
 * in. onCreate reads the video id, the position and the caption text from the intent, and load
 * rebuilds the rows and two parallel lists after every change. Tapping a bookmark returns its time
 * to the caller and finishes; a long press deletes it.
 */
package com.zaldeno.movieview;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bolero.movieviewtv.R;
import com.zaldeno.movielist.MovieProvider;

import java.util.ArrayList;

/**
 * One video's bookmarks: adds the player's position with its caption text, removes one on a long
 * press, and returns the picked one's time as "playtime".
 */
public class BookMark extends ListActivity {

	/**
	 * The video whose bookmarks are shown, and the position and text a header tap stores.
	 */
	private int mMovieId;
	private int mPlaytime;
	private String mDesc;
	/**
	 * Parallel to the bookmark rows; the header shifts list positions by one, so position p reads
	 * index p - 1.
	 */
	private final ArrayList<Integer> mIds = new ArrayList<Integer>();
	private final ArrayList<Integer> mTimes = new ArrayList<Integer>();

	/**
	 * Inserts one bookmark row that ties the video id to the time and the description.
	 */
	public static void addBookmark(ContentResolver resolver, int isInternalDb, int movieId, int playtime, String desc) {
		ContentValues values = new ContentValues();
		values.put("video_id", movieId);
		values.put("playtime", playtime);
		values.put("description", desc);
		resolver.insert(MovieProvider.BOOKMARKS_URI, values);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.bookmark_title);
		Intent intent = getIntent();
		// With no movie_id the id is -1, which matches no bookmark, so only the header shows.
		mMovieId = intent.getIntExtra("movie_id", -1);
		mPlaytime = intent.getIntExtra("playtime", 0);
		mDesc = intent.getStringExtra("desc");

		// The first row adds the player's position.
		TextView add = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, getListView(), false);
		add.setText(getString(R.string.bookmark_add, Utils.stringForTime(mPlaytime)));
		getListView().addHeaderView(add);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header, which cannot be deleted.
				if (position < 1)
					return false;
				// Deletes by the row's own id and then reloads, so the positions stay in step with
				// the lists.
				getContentResolver().delete(MovieProvider.BOOKMARKS_URI, "_id = ?",
						new String[] {String.valueOf(mIds.get(position - 1))});
				load();
				return true;
			}
		});
		load();
	}

	private void load() {
		ArrayList<String> rows = new ArrayList<String>();
		mIds.clear();
		mTimes.clear();
		Cursor c = getContentResolver().query(MovieProvider.BOOKMARKS_URI,
				new String[] {"_id", "playtime", "description"}, "video_id = ?",
				new String[] {String.valueOf(mMovieId)}, "playtime");
		while (c.moveToNext()) {
			mIds.add(c.getInt(0));
			mTimes.add(c.getInt(1));
			String desc = c.getString(2);
			rows.add(Utils.stringForTime(c.getInt(1)) + (desc == null ? "" : "  " + Html.fromHtml(desc)));
		}
		c.close();
		// A fresh adapter on each load; the header belongs to the ListView and stays in place.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The header adds a bookmark and the screen stays open; nothing blocks a second bookmark
		// at the same time.
		if (position < 1) {
			addBookmark(getContentResolver(), getIntent().getIntExtra("isinternaldb", 0), mMovieId, mPlaytime, mDesc);
			load();
			return;
		}
		Intent result = new Intent();
		// The chosen time goes back as an int extra named playtime, together with RESULT_OK.
		result.putExtra("playtime", mTimes.get(position - 1));
		setResult(RESULT_OK, result);
		finish();
	}
}
