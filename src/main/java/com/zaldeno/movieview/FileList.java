/*
 * Activity that lists caption files through a FolderBrowser and a name filter. onCreate opens the
 * browser's last path, a folder row re-lists through showFolder, and a file row ends the activity
 * with a result Intent. Click positions index the listing the browser holds from the last
 * successful showFolder.
 */
package com.zaldeno.movieview;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bolero.movieviewtv.R;
import com.zaldeno.movielist.FolderBrowser;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Picks a caption file: browses folders showing folders and the caption files CaptionManager
 * knows, and returns the picked path as "CAPTION_FILE".
 */
public class FileList extends ListActivity {

	private static final String[] CAPTION_EXTENSIONS = {".smi", ".smil", ".srt", ".sbv", ".ass", ".ssa"};

	private final FolderBrowser mBrowser = new FolderBrowser(Locale.getDefault());
	private final FilenameFilter mCaptionFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// Locale.ROOT keeps the match independent of the device: under a Turkish locale
			// "MOVIE.SMI" would lowercase to "movıe.smı" and miss ".smi".
			String lowercase = filename.toLowerCase(Locale.ROOT);
			for (String ext : CAPTION_EXTENSIONS) {
				if (lowercase.endsWith(ext))
					return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.caption_file);
		showFolder(mBrowser.getLastPath());
	}

	private void showFolder(String path) {
		// A result of 0 returns before setListAdapter, so the rows already on screen stay.
		if (mBrowser.setFolder(path, mCaptionFilter, 0, false) == 0)
			return;
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mBrowser.getNames()));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String folder = mBrowser.getFolderToOpen(position);
		if (folder != null) {
			showFolder(folder);
		} else {
			Intent result = new Intent();
			result.putExtra("CAPTION_FILE", mBrowser.getFile(position).getAbsolutePath());
			// setResult has to come before finish for the caller to receive the path.
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
