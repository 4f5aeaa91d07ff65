/*
 * load queries the words rows newest first and rebuilds the adapter together with mIds and mWords,
 * two lists whose index i matches list position i. A tap hands mWords at that position to
 * Utils.showDictionary; a long press deletes the row with the _id at that position and reloads, so
 * positions stay in step with the table.
 */
package com.zaldeno.movieview;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bolero.movieviewtv.R;
import com.zaldeno.movielist.MovieProvider;

import java.util.ArrayList;

/**
 * The saved words with their sentences: a word opens the dictionary, a long press removes it.
 */
public class WordBook extends ListActivity {

	private final ArrayList<Integer> mIds = new ArrayList<Integer>();
	private final ArrayList<String> mWords = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.wordbook_title);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				getContentResolver().delete(MovieProvider.WORDS_URI, "_id = ?",
						new String[] {String.valueOf(mIds.get(position))});
				load();
				return true;
			}
		});
		load();
	}

	private void load() {
		ArrayList<String> rows = new ArrayList<String>();
		// Clearing first keeps a reload from appending to the old entries and shifting every
		// position.
		mIds.clear();
		mWords.clear();
		Cursor c = getContentResolver().query(MovieProvider.WORDS_URI, new String[] {"_id", "word", "sentence"},
				null, null, "_id DESC");
		while (c.moveToNext()) {
			mIds.add(c.getInt(0));
			mWords.add(c.getString(1));
			String sentence = c.getString(2);
			// The sentence is HTML, turned into styled text and joined to the word with a newline;
			// a null sentence gives the word alone.
			rows.add(c.getString(1) + (sentence == null ? "" : "\n" + Html.fromHtml(sentence)));
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Utils.showDictionary(this, mWords.get(position));
	}
}
