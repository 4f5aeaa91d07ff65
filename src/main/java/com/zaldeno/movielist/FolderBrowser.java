/*
 * Lists one folder's contents for a browsing screen. setFolder fills a shared list with a ".."
 * entry first, then the subfolders, then the files its filter accepts, each group sorted in the
 * chosen order. The other methods read or trim that list by index and report the folder last
 * opened, so indexes only mean something after a successful setFolder. getFolderToOpen maps a
 * tapped index back to a path for the next setFolder call.
 */
package com.zaldeno.movielist;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FolderBrowser {

	private Locale mLocale;
	private String mLastPath;
	private ArrayList<File> mFiles;
	
	public final static String ROOT_PATH = "/";	
    /**
     * The SD root that both constructors start from and that setFolder uses in place of "/". It
     * comes from EXTERNAL_STORAGE_SD when that is set, else from the platform's external storage
     * directory.
     */
    private final static File EXTERNAL_STORAGE_DIRECTORY_SD=getDirectory("EXTERNAL_STORAGE_SD", Environment.getExternalStorageDirectory().getAbsolutePath());
    private final static File EXTERNAL_STORAGE_DIRECTORY_UDISK=getDirectory("EXTERNAL_STORAGE_UDISK", "/udisk");
    private final static File EXTERNAL_STORAGE_DIRECTORY_EXTSD=getDirectory("EXTERNAL_STORAGE_EXTSD", "/tfalsh");
	
    /**
     * The environment variable wins whenever it is set; only a missing one falls back to the
     * default path.
     */
    static File getDirectory(String variableName, String defaultPath) {
        String path = System.getenv(variableName);
        return  path == null ?  new File(defaultPath) : new File(path);
    }
    
	public FolderBrowser() {
		mLastPath = null;
		mFiles = new ArrayList<File>();
		// Starting at the SD root gives getLastPath and getFolderToOpen a path before any
		// setFolder call.
		mLastPath = EXTERNAL_STORAGE_DIRECTORY_SD.getAbsolutePath();
	}
	
	/**
	 * The locale picks the collator for name sorting; the no-argument constructor leaves it null,
	 * so the device default applies.
	 */
	public FolderBrowser(Locale locale) {
		mLocale = locale;
		mLastPath = null;
		mFiles = new ArrayList<File>();
		mLastPath = EXTERNAL_STORAGE_DIRECTORY_SD.getAbsolutePath();
	}
	
	/** The videos a folder lists. */
	static final FilenameFilter VIDEO_FILTER = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matching uses the lower-cased name, so "Clip.MP4" passes like "clip.mp4"; only
				// the ending is checked, so a folder named "x.avi" passes too.
				String lowercase = filename.toLowerCase();
				if (lowercase.endsWith(".mp4") ||
					lowercase.endsWith(".avi") ||
					lowercase.endsWith(".wmv") ||
					lowercase.endsWith(".3gp") ||
					lowercase.endsWith(".flv") ||
					lowercase.endsWith(".mkv") ||
					lowercase.endsWith(".asf") ||
					lowercase.endsWith(".m4v") ||
					lowercase.endsWith(".k3g")) {
					return true;
				} else {
					return false;
				}
			}
			
	};

	public int setFolder(String strPath, int sort, boolean showHiddenFolder) {
		return setFolder(strPath, VIDEO_FILTER, sort, showHiddenFolder);
	}
	
	/**
	 * Returns 0 without touching the list or mLastPath when the path is null, empty or not a
	 * directory. Otherwise it returns the new entry count, which includes "..", so an empty folder
	 * gives 1.
	 */
	public int setFolder(String strPath, FilenameFilter fliter, int sort, boolean showHiddenFolder) {
		if (strPath == null) {
			return 0;
		}
		if (strPath.length() < 1) {
			return 0;
		}
		
		// The real root is never listed: "/" is redirected to the SD root.
		if (strPath.compareToIgnoreCase(ROOT_PATH) == 0) {
			strPath = EXTERNAL_STORAGE_DIRECTORY_SD.getAbsolutePath();
		}
		
		File fpath = new File(strPath);
		if (!fpath.isDirectory()) {
			return 0;
		}
		
		FileFilter folderFilter = null;
		// Folders get their own filter so they show even though their names don't match the file
		// filter; hidden ones are dropped unless requested.
		if (showHiddenFolder) {
			folderFilter = new FileFilter() {		
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory()) {
						return true;
					}
					return false;
				}
				
			};
		} else {
			folderFilter = new FileFilter() {		
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory() && !pathname.isHidden()) {
						return true;
					}
					return false;
				}
				
			};
		}
		
		// State changes only after the path has passed every check, so a failed call keeps the
		// previous listing.
		mLastPath = strPath;
		mFiles.clear();
		// ".." is always index 0, which getFolderToOpen relies on; for a folder with no parent the
		// entry is just a relative "..".
		File up = new File(fpath.getParent(),"..");
		mFiles.add(up);
		
		
		// listFiles returns null when the folder can't be read, and the check skips it, leaving
		// only "..".
		File[] folders = fpath.listFiles(folderFilter);
		// One comparator serves both groups, so folders and files sort alike but are never mixed.
		IgnoreCaseComparator cmp = new IgnoreCaseComparator(sort);
		if (folders != null && folders.length > 0) {
			Arrays.sort(folders, cmp);
			for (int i=0; i<folders.length; i++) {
				mFiles.add(folders[i]);
			}
		}
		
		File[] files = fpath.listFiles(fliter);
		if (files != null && files.length > 0) {
			Arrays.sort(files, cmp);
			for (int i=0; i<files.length; i++) {
				mFiles.add(files[i]);
			}
		}
		
		return mFiles.size();
	}

	public void clear() {
		mFiles.clear();
	}
	
	public int getCount() {
		return mFiles.size();
	}
	
	public File[] getFiles() {
		if(mFiles != null){
			return mFiles.toArray(new File[0]);
		}
		return null;
	}
	
	/**
	 * The entries' names as a list shows them: a folder's ends with "/", ".." stays as it is.
	 */
	public ArrayList<String> getNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (File file : mFiles)
			names.add(file.isDirectory() && !file.getName().equals("..") ? file.getName() + "/" : file.getName());
		return names;
	}

	/**
	 * The folder a tap on the entry opens: the parent for "..", the folder itself, or null for a
	 * file. At the top, ".." opens the same folder again.
	 */
	public String getFolderToOpen(int index) {
		// Index 0 is taken as ".." without looking at the stored entry; the parent comes from
		// mLastPath.
		if (index == 0) {
			String parent = new File(mLastPath).getParent();
			return parent != null ? parent : mLastPath;
		}
		File file = getFile(index);
		// An out-of-range index gets null from getFile and so yields null here.
		return file != null && file.isDirectory() ? file.getAbsolutePath() : null;
	}

	public File getFile(int index) {
		if (mFiles == null) {
			return null;
		}
		if (index < 0 || index >= mFiles.size()) {
			return null;
		}
		return mFiles.get(index);
	}
	
	public String getLastPath() {
		return mLastPath;
	}
	
	/**
	 * Removing shifts later entries down, so indexes read earlier from getNames or getFiles stop
	 * matching.
	 */
	public void remove(int index) {
		if (mFiles == null) {
			return ;
		}
		if (index < 0 || index >= mFiles.size()) {
			return ;
		}
		mFiles.remove(index);
	}

	class IgnoreCaseComparator implements Comparator<File> {
		private int mSort;
		public IgnoreCaseComparator(int sort) {
			mSort = sort;
		}
		
		public int compare(File f1, File f2) {
			// The collator is fetched on every comparison; collation orders accented letters near
			// their base letters rather than by char code.
			Collator collator = null;
			if (mLocale != null) {
				collator = Collator.getInstance(mLocale);
			} else {
				collator = Collator.getInstance();
			}
			int result = 0;
			
			// 1: name descending, 2: newest first, 3: oldest first, otherwise name ascending
			if (mSort == 1) {
				result = collator.compare(f2.getName().toLowerCase(), f1.getName().toLowerCase());
			} else if (mSort == 2) {
				// Newest first: a file modified at 2000 ms sorts before one at 1000 ms.
				// lastModified gives 0 for a missing file, so it sorts last here.
				long time1 = f1.lastModified();
				long time2 = f2.lastModified();
				if (time1 < time2) {
					result = 1;
				} else if (time1 > time2) {
					result = -1;
				} else {
					result = 0;
				}
			} else if (mSort == 3) {
				long time1 = f1.lastModified();
				long time2 = f2.lastModified();
				if (time1 < time2) {
					result = -1;
				} else if (time1 > time2) {
					result = 1;
				} else {
					result = 0;
				}
			}else {
				result = collator.compare(f1.getName().toLowerCase(), f2.getName().toLowerCase());
			}
			return result;
		}
		
	}
	
}
