/*
 * A fragment that lists one folder through a FolderBrowser and keeps the shown folder and sort
 * order in the default preferences. A tap opens a folder, offers commands for a zip file, returns
 * the file in pick mode, or starts MovieView. A long press builds a command list whose chosen
 * entry runs through FileCommander. Copy and move only store the file in mClip until a later paste
 * into the folder shown at that time. Progress, errors and overwrite questions come back through a
 * main-thread Handler.
 */
package com.zaldeno.movielist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bolero.movieviewtv.R;
import com.zaldeno.movieview.MovieView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Page 0: the folders and videos of a folder. A folder opens, ".." goes up, a video plays (or is
 * returned to the caller in pick mode); a long press offers the file commands.
 */
public class LocalPage extends Fragment {

	private static final String KEY_FOLDER = "lastfolder";
	private static final String KEY_SORT = "sortorder_movie";
	/** The videos, and the zip files to unzip. */
	private static final FilenameFilter LISTED = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			// A name passes if the video filter accepts it or if it names an existing file ending
			// in .zip, in any letter case.
			return FolderBrowser.VIDEO_FILTER.accept(dir, filename) || isZip(new File(dir, filename));
		}
	};

	private final FolderBrowser mBrowser = new FolderBrowser(Locale.getDefault());
	private ListView mList;
	/**
	 * Set by setPickIntent; when true, a tapped video is handed back to the calling activity
	 * instead of being played.
	 */
	private boolean mPick;
	/**
	 * The file waiting to be pasted, and whether it is to be copied or moved; set by the copy and
	 * move commands and cleared when a paste starts.
	 */
	private File mClip;
	private int mClipCommand;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(position);
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				commands(mBrowser.getFile(position));
				return true;
			}
		});
		// Starts at the saved folder, or at the browser's last path when none is saved.
		showFolder(prefs().getString(KEY_FOLDER, mBrowser.getLastPath()));
		return mList;
	}

	/** Lists the folder; a folder that can't be listed keeps the current one. */
	void showFolder(String path) {
		// Tries the requested folder, then the last good one; if both give 0, nothing is saved or
		// shown. mList is null before onCreateView, so earlier calls do nothing.
		if (mList == null || mBrowser.setFolder(path, LISTED, getSortOrder(), false) == 0
				&& mBrowser.setFolder(mBrowser.getLastPath(), LISTED, getSortOrder(), false) == 0)
			return;
		prefs().edit().putString(KEY_FOLDER, mBrowser.getLastPath()).commit();
		mList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mBrowser.getNames()));
	}

	private void refresh() {
		showFolder(mBrowser.getLastPath());
	}

	private void open(int position) {
		File file = mBrowser.getFile(position);
		// A non-null path means the row opens as a folder, so this check comes before the file
		// checks.
		String folder = mBrowser.getFolderToOpen(position);
		if (folder != null) {
			showFolder(folder);
		} else if (isZip(file)) {
			commands(file);
		} else if (mPick) {
			getActivity().setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			getActivity().finish();
		} else {
			play(file);
		}
	}

	private static boolean isZip(File file) {
		return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".zip");
	}

	private void play(File file) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), getActivity(), MovieView.class));
	}

	void setPickIntent(boolean pick) {
		mPick = pick;
	}

	int getSortOrder() {
		Context context = getActivity();
		// Without an activity there are no preferences to read, so order 0 is used.
		return context == null ? 0 : prefs().getInt(KEY_SORT, 0);
	}

	void setSortOrder(int which) {
		prefs().edit().putInt(KEY_SORT, which).commit();
		refresh();
	}

	String getLastPlayFileFullPath() {
		return getActivity() == null ? null : prefs().getString("lastfile", null);
	}

	void playLastFile() {
		String last = getLastPlayFileFullPath();
		if (last != null)
			play(new File(last));
	}

	/**
	 * Plays the video after (or before) the last played one in its folder, in this page's order;
	 * past the end it stops, or in mode 3 starts again from the other end.
	 */
	void nextPlay(int mode, boolean backword) {
		String last = getLastPlayFileFullPath();
		if (last == null)
			return;
		File current = new File(last);
		FolderBrowser folder = new FolderBrowser(Locale.getDefault());
		// A separate browser lists the last file's folder without the LISTED filter, in the same
		// sort order, so the shown list is left untouched.
		folder.setFolder(current.getParent(), getSortOrder(), false);
		ArrayList<File> videos = new ArrayList<File>();
		for (File file : folder.getFiles()) {
			if (file.isFile())
				videos.add(file);
		}
		// Only files are counted as steps; a last file that is no longer in its folder ends the
		// call here.
		int index = videos.indexOf(current);
		if (index < 0)
			return;
		index += backword ? -1 : 1;
		if (index < 0 || index >= videos.size()) {
			if (mode != 3 || videos.isEmpty())
				return;
			// Example: with three videos and the last one at index 2, a forward step gives 3,
			// which mode 3 wraps to 0 and any other mode stops at.
			index = backword ? videos.size() - 1 : 0;
		}
		play(videos.get(index));
	}

	/** Asks the media scanner for the shown folder's videos, then lists the folder again. */
	void mediaScan() {
		ArrayList<String> paths = new ArrayList<String>();
		for (File file : mBrowser.getFiles()) {
			if (file.isFile())
				paths.add(file.getAbsolutePath());
		}
		// The scanner reports each path through its callback, possibly off the main thread, so
		// each completion posts a refresh to the main looper.
		final Handler main = new Handler(Looper.getMainLooper());
		MediaScannerConnection.scanFile(getActivity(), paths.toArray(new String[0]), null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						main.post(new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}
				});
		refresh();
	}

	// ---- file commands

	private void commands(final File target) {
		// The '..' row gets no delete, rename, copy or move; it only offers a new folder and, when
		// something is clipped, paste.
		final boolean isUp = target.getName().equals("..");
		ArrayList<String> items = new ArrayList<String>();
		// Runs parallel to items, mapping each dialog row to a command code because the rows vary
		// with the target: 0 delete, 1 rename, 2 new folder, 3 copy, 4 move, 5 paste, 6 unzip.
		final ArrayList<Integer> actions = new ArrayList<Integer>();
		if (!isUp) {
			items.add(getString(R.string.file_delete));
			actions.add(0);
			items.add(getString(R.string.file_rename));
			actions.add(1);
			if (target.isFile()) {
				items.add(getString(R.string.file_copy));
				actions.add(3);
			}
			items.add(getString(R.string.file_move));
			actions.add(4);
		}
		items.add(getString(R.string.file_new_folder));
		actions.add(2);
		if (mClip != null) {
			items.add(getString(R.string.file_paste, mClip.getName()));
			actions.add(5);
		}
		if (isZip(target)) {
			items.add(getString(R.string.file_unzip));
			actions.add(6);
		}
		new AlertDialog.Builder(getActivity()).setTitle(isUp ? mBrowser.getLastPath() : target.getName())
				.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (actions.get(which)) {
						case 0:
							if (!new FileCommander(getActivity(), target).delete())
								Toast.makeText(getActivity(), R.string.file_error, Toast.LENGTH_SHORT).show();
							refresh();
							break;
						case 1:
							askName(target, target.getName(), false);
							break;
						case 2:
							// A new folder is made in the folder shown, not in the pressed item.
							askName(new File(mBrowser.getLastPath()), "", true);
							break;
						case 3:
						case 4:
							mClip = target;
							// Copy and move do no work yet; they wait for a paste in whatever
							// folder is shown at that time.
							mClipCommand = actions.get(which) == 3 ? FileCommander.COPY : FileCommander.MOVE;
							break;
						case 5:
							paste(new FileCommander(getActivity(), mClip), mClipCommand);
							// The clip is cleared as soon as the paste starts, however it ends; an
							// overwrite retry reuses the commander instead.
							mClip = null;
							break;
						case 6:
							paste(new FileCommander(getActivity(), target), FileCommander.UNZIP);
							break;
						}
					}
				}).show();
	}

	/** Asks for a name, then renames the target or makes a folder in it. */
	private void askName(final File target, String name, final boolean newFolder) {
		final EditText field = new EditText(getActivity());
		field.setText(name);
		new AlertDialog.Builder(getActivity()).setTitle(newFolder ? R.string.file_new_folder : R.string.file_rename)
				.setView(field)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileCommander commander = new FileCommander(getActivity(), target);
						String input = field.getText().toString().trim();
						// On a false result, FileCommander's last error code is shown, and the
						// folder is listed again either way.
						if (!(newFolder ? commander.createDirectory(input) : commander.rename(input)))
							showError(commander.getLastError());
						refresh();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void showError(int error) {
		Toast.makeText(getActivity(), getString(R.string.file_error_code, error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies, moves or unzips the commander's targets into the folder shown, with a progress
	 * dialog, and asks before overwriting a file that is there already.
	 */
	private void paste(final FileCommander commander, final int command) {
		final String folder = mBrowser.getLastPath();
		final ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				commander.cancel();
			}
		});
		progress.show();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 101 carries a name to display, 0 to 99 is a percentage, and any other code
				// closes the dialog and lists the folder again.
				if (msg.what == 101) {
					progress.setMessage(String.valueOf(msg.obj));
				} else if (msg.what >= 0 && msg.what < 100) {
					progress.setProgress(msg.what);
				} else {
					progress.dismiss();
					refresh();
					// An existing file stops the run and asks how to overwrite; any other negative
					// code except a cancel is shown as an error.
					if (msg.what == FileCommander.ERROR_FILE_EXISTS)
						askOverwrite(commander, command, String.valueOf(msg.obj));
					else if (msg.what < 0 && msg.what != FileCommander.NO_ERROR_BUT_CANCELED)
						showError(msg.what);
				}
			}
		};
		// The command runs only after the handler exists, because each call reports its progress
		// and result to it.
		if (command == FileCommander.MOVE)
			commander.move(folder, handler);
		else if (command == FileCommander.UNZIP)
			commander.unzip(folder, handler);
		else
			commander.copy(folder, handler);
	}

	private void askOverwrite(final FileCommander commander, final int command, String name) {
		// Maps dialog rows to overwrite modes, so overwrite_items must list its three entries in
		// this order.
		final int[] choices = {FileCommander.OVERWRITE_ONCE, FileCommander.OVERWRITE_YES_TO_ALL, FileCommander.OVERWRITE_NO_TO_ALL};
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.file_exists, name))
				.setItems(R.array.overwrite_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						commander.setOverwrite(choices[which]);
						// The choice is set on the same commander, then the same paste starts
						// again with a new progress dialog.
						paste(commander, command);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
