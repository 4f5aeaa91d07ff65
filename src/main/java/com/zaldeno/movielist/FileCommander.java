/*
 * Runs file operations on a list of target files. Directory creation and rename act on the last
 * target, delete acts on every target, and move, copy and unzip run on a new background thread
 * through CommandRunner. Results go to mLastError and, when a Handler was passed, to messages on
 * it: negative error codes, percentages 0 to 100, 101 with a name, and 99 after each unzipped
 * entry. Targets that were handled leave mTargetList, so canPaste tells whether any remain. cancel
 * sets a volatile flag that the copy loops, the unzip loop and the runner's target loop check
 * between chunks or targets.
 */
package com.zaldeno.movielist;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCommander {

	public static final int NO_ERROR				= 0;

	/**
	 * Error codes are negative, which keeps them apart from the progress percentages 0 to 100 that
	 * CommandRunner sends through the same Handler.
	 */
	public static final int ERROR_UNKNOWN			= -2;
	public static final int ERROR_FILE_EXISTS		= -3;
	public static final int ERROR_FILE_NOT_EXISTS	= -4;
	public static final int ERROR_FILE_UNWRITABLE	= -5;
	public static final int ERROR_FILE_UNREADABLE	= -6;
	public static final int ERROR_NULL_TARGET		= -7;
	public static final int ERROR_NULL_DESINATION	= -8;

	/**
	 * Tells how an existing destination is treated during move or copy. OVERWRITE_INVALID makes
	 * the runner stop. OVERWRITE_ONCE lets the operation go ahead for one existing destination and
	 * then resets to invalid.
	 */
	public static final int OVERWRITE_INVALID		= -1;
	public static final int OVERWRITE_ONCE			= 0;
	public static final int OVERWRITE_YES_TO_ALL	= 1;
	public static final int OVERWRITE_NO_TO_ALL		= 2;

	/**
	 * Has the same value, -1, as OVERWRITE_INVALID, but the two are used in different places: this
	 * one as a status in mLastError and in handler messages, that one as an overwrite mode.
	 */
	public static final int NO_ERROR_BUT_CANCELED	= -1;

	public static final int NONE	= 0;
	public static final int MOVE	= 1;
	public static final int COPY	= 2;
	public static final int UNZIP	= 3;

	/**
	 * Files shorter than this (10 MiB) are copied with FileChannel.transferTo, and larger ones
	 * through a byte buffer.
	 */
	private static final long CHANNEL_COPY_LIMIT	= 1024 * 1024 * 10;

	private static final String TAG = "FileCommander";
	private Context mContext = null;
	
	/**
	 * Targets that succeed are removed after delete and after each run, so the entries that remain
	 * are the ones not yet handled.
	 */
	private List<File> mTargetList = new ArrayList<File>();
	/**
	 * The runner thread reads this each time a destination exists, so it must be set before move
	 * or copy is called.
	 */
	private int mOverwrite = OVERWRITE_INVALID;
	/**
	 * volatile because cancel is called from a thread other than the one started by move, copy or
	 * unzip, which runs the loops that read it.
	 */
	private volatile boolean mCancel;
	private boolean mCommanding;
	/**
	 * Set by move, copy and unzip. createDirectory and rename also use it to report failures when
	 * it is set.
	 */
	private Handler mCallerHandler;
	private int mLastError = NO_ERROR;

	/**
	 * A null target leaves the list empty, so createDirectory then returns false with
	 * ERROR_NULL_TARGET.
	 */
	public FileCommander(Context context, File target) {
		mContext  = context;
		if (target != null)
			mTargetList.add(target);
	}

	public FileCommander(Context context, File[] targets) {
		mContext  = context;
		if (targets != null) {
			for (int i = 0; i < targets.length; i++)
				mTargetList.add(targets[i]);
		}
	}

	public FileCommander(Context context, String[] targets) {
		mContext  = context;
		if (targets != null) {
			for (int i = 0; i < targets.length; i++)
				mTargetList.add(new File(targets[i]));
		}
	}

	/**
	 * Constructors without a context leave mContext null. On API 19 and later, delete then passes
	 * null to Util.deleteVideoFile; below 19 it skips the video cleanup.
	 */
	public FileCommander(File target) {
		this(null, target);
	}

	public FileCommander(Context context, String filepath) {
		this(context, new File(filepath));
	}

	public FileCommander(String filepath) {
		this(null, filepath);
	}

	public FileCommander(File[] targets) {
		this(null, targets);
	}

	public FileCommander(String[] files) {
		this(null, files);
	}

	/**
	 * Makes one directory named inputName inside the last target, or beside it when the last
	 * target is a file. For example, last target /a/b.mp4 and name "x" give /a/x. mkdir makes no
	 * parents, so only one level is created.
	 */
	public boolean createDirectory(String inputName) {
		boolean ret = false;
		File target = getLastTarget();
		if (target == null) {
			setLastError(ERROR_NULL_TARGET);
			return ret;
		}
		if (target.isFile())
			target = target.getParentFile();
		File dest = new File(target, inputName);
		ret = dest.mkdir();
		if (ret) {
			setLastError(NO_ERROR);
			return ret;
		} else {
			// mkdir gives no reason for a failure, so getErrorCause works out the cause from the
			// state of the parent and the new directory.
			int err = getErrorCause(target, dest);
			setLastError(err);
			if (mCallerHandler != null)
				mCallerHandler.sendEmptyMessage(err);
		}
		return ret;
	}

	/**
	 * Renames the last target within its own parent directory. With an empty list it returns false
	 * without setting an error or sending a message.
	 */
	public boolean rename(String name) {
		boolean ret = false;
		File target = getLastTarget();
		if (target == null)
			return ret;
		File parent = target.getParentFile();
		File dest = new File(parent, name);
		ret = target.renameTo(dest);
		if (ret) {
			setLastError(NO_ERROR);
			return true;
		} else {
			int err = getErrorCause(target, dest);
			setLastError(err);
			if (mCallerHandler != null)
				mCallerHandler.sendEmptyMessage(err);
		}
		return ret;
	}

	/**
	 * Deletes every target, each directory after its contents. Targets that are gone, or were
	 * already missing, are dropped from the list. A failure inside a directory does not stop the
	 * pass; it only leaves that directory in the list. The result is true only when no target is
	 * left.
	 */
	public boolean delete() {
		List<File> removeList = new ArrayList<File>();
        for (File item : mTargetList) {
            if (!item.exists()) {
                removeList.add(item);
                continue;
            }
            if (item.isDirectory()) {
                File[] files = item.listFiles();
                delete(files);
            }
            if (delete(item)) {
                removeList.add(item);
            } 
        }
        mTargetList.removeAll(removeList);
        return mTargetList.isEmpty();
    }

	/**
	 * On API 19 and later the removal goes through Util.deleteVideoFile, and it counts as success
	 * only when that call returns a positive count and the file no longer exists. Below 19 the
	 * file is deleted directly; then, if a context exists and the name's MIME type starts with
	 * video/, Util.deleteVideoFile is called as well.
	 */
	private boolean delete(File f) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= 19) {
			int count = Util.deleteVideoFile(mContext, f.getAbsolutePath());
			if (count > 0 && !f.exists())
				result = true;
		} else {
			result = f.delete();
			if (result && mContext != null) {
				String mimetype = Util.chooseMimeTypeFromFilename(f.getName());
				if (mimetype != null && mimetype.toLowerCase().startsWith("video/")) {
					Util.deleteVideoFile(mContext, f.getAbsolutePath());
				}
			}
		}
		return result;
	}

    /**
     * Works depth-first: a subdirectory's contents are deleted before the subdirectory itself. The
     * result of each deletion is ignored, so this returns false only for a null array.
     */
    private boolean delete(File[] files) {
    	if (files == null)
    		return false;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                delete(files[i].listFiles());
            delete(files[i]);
        }
        return true;
    }

	/**
	 * Works like delete, but returns false at the first file that cannot be removed. In that case
	 * mTargetList is left unchanged, even for targets this call already deleted.
	 */
	public boolean deleteExitOnFailure() {
		List<File> removeList = new ArrayList<File>();
        for (File item : mTargetList) {
            if (item.isDirectory()) {
                File[] files = item.listFiles();
                if (!deleteExitOnFailure(files))
                	return false;
            }
            if (delete(item))
            	removeList.add(item);
			else
				return false; 
        }
        mTargetList.removeAll(removeList);
        return mTargetList.isEmpty();
    }

    /**
     * A null array, which listFiles gives for a directory it cannot list, counts as failure and
     * stops the whole delete.
     */
    private boolean deleteExitOnFailure(File[] files) {
    	if (files == null)
    		return false;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
            	if (!deleteExitOnFailure(files[i].listFiles()))
            		return false;
            }
            if (!delete(files[i]))
            	return false;
        }
        return true;
    }

    /**
     * Returns at once. The move runs on a new thread, and its results arrive through handler
     * messages and getLastError.
     */
    public void move(String path, Handler handler) {
		mCallerHandler = handler;
		new Thread(new CommandRunner(path, MOVE)).start();
	}

	/**
	 * A move is a single renameTo. When it returns false, the runner stops and reports the cause
	 * from getErrorCause.
	 */
	private boolean moveFile(File target, File dest) {
		return target.renameTo(dest);
	}

	public void copy(String path, Handler handler) {
		mCallerHandler = handler;
		new Thread(new CommandRunner(path, COPY)).start();
	}

	/**
	 * The size decides the method. For example, a 5 MB file goes through channels and a 20 MB file
	 * goes through streams.
	 */
	private boolean copyFile(File target, File dest) {
		if (target.length() < CHANNEL_COPY_LIMIT)
			return copyFileViaChannels(target, dest);
		else
			return copyFileViaStreams(target, dest);
	}

	/**
	 * Writes to dest plus ".copying" and renames that file to dest only after every byte is
	 * written, so dest never holds a partial copy. transferTo is asked for 64 KB at a time and may
	 * move fewer bytes, so position advances by the count it returns.
	 */
	private boolean copyFileViaChannels(File target, File dest) {
		mCommanding = true;
		File tobeDeleted = null;
		FileChannel in = null;
		FileChannel out = null;

		try {
			String destPath = dest.getAbsolutePath();
			tobeDeleted = new File(destPath + ".copying");

			in = new FileInputStream(target).getChannel();
			out = new FileOutputStream(tobeDeleted).getChannel();

			long size = in.size();
			long position = 0L;
			long done;
			while (position < size && !mCancel) {
				done = in.transferTo(position, (64 * 1024), out);
				position += done;
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (tobeDeleted != null)
				tobeDeleted.delete();
			return false;

		} finally {
			try {
				if (in != null) 
					in.close();

				if (out != null) 
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// After a cancel the temporary file is deleted, yet the method returns true. The runner's
		// loop then sees mCancel and reports the cancellation.
		if (mCancel)
			tobeDeleted.delete();
		else if (!tobeDeleted.renameTo(dest)) {
			tobeDeleted.delete();
			return false;
		}
		mCommanding = false;

		return true;
	}

	/**
	 * Uses the same temporary-file scheme as the channel copy. It reads into a 64 KB buffer until
	 * read returns -1 or a cancel is seen.
	 */
	private boolean copyFileViaStreams(File target, File dest) {
		mCommanding = true;
		File tobeDeleted = null;
		FileInputStream in = null;
		FileOutputStream out = null;
		
		try {
			String destPath = dest.getAbsolutePath();
			tobeDeleted = new File(destPath + ".copying");

			in = new FileInputStream(target);
			out = new FileOutputStream(tobeDeleted);

			byte[] buffer = new byte[64 * 1024]; // 64KB
			int index;
			while ((index = in.read(buffer, 0, buffer.length)) >= 0 && !mCancel) {
				// A zero-length read yields the thread instead of writing nothing.
				if (index == 0)
					Thread.yield();
				else
					out.write(buffer, 0, index);
			}
			out.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (tobeDeleted != null)
				tobeDeleted.delete();
			return false;

		} catch (IOException e) {
			e.printStackTrace();
			if (tobeDeleted != null)
				tobeDeleted.delete();
			return false;

		} finally {
			try {
				if (in != null) 
					in.close();
	
				if (out != null) 
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mCancel)
			tobeDeleted.delete();
		else if (!tobeDeleted.renameTo(dest)) {
			tobeDeleted.delete();
			return false;
		}
		mCommanding = false;

		return true;
	}

	/**
	 * Extracts each target archive into the directory path, on a new thread.
	 */
	public void unzip(String path, Handler handler) {
		mCallerHandler = handler;
		new Thread(new CommandRunner(path, UNZIP)).start();
	}

	/**
	 * Streams the entries out of the archive. Each file entry is written to its path plus
	 * ".unzipping" and renamed once complete. Every entry path is resolved canonically and must
	 * start with the canonical destination plus a separator; if not, an IOException ends the
	 * extraction and the method returns false. Before each file the handler gets 101 with the
	 * entry text, then 0; after the rename it gets 99.
	 */
	private boolean unzipFile(File target, File destDir) {
		mCommanding = true;
		BufferedOutputStream dest = null;
		ZipInputStream zis = null;
		File tobeDeleted = null;

        try {
        	String path = destDir.getAbsolutePath();
			// The trailing separator keeps a sibling such as /out2 from matching the base /out.
			String basePath = destDir.getCanonicalPath() + File.separator;
			FileInputStream fis = new FileInputStream(target.getAbsolutePath());
			CheckedInputStream checksum = new CheckedInputStream(fis, new Adler32());
			zis = new ZipInputStream(new BufferedInputStream(checksum));

			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryPath = path + File.separator + entry.getName();
				if (!new File(entryPath).getCanonicalPath().startsWith(basePath))
					throw new IOException("Entry is outside of the target directory: " + entry.getName());
				// A folder entry is made as a folder.
				if (entry.isDirectory()) {
					new File(entryPath).mkdirs();
					continue;
				}

				tobeDeleted = new File(entryPath + ".unzipping");
				// Creates the entry's parent folders, because a file entry can come before its
				// folder entry or have none.
				FilePath.createPathDirectories(entryPath);

				FileOutputStream fos = new FileOutputStream(tobeDeleted);
				dest = new BufferedOutputStream(fos, 2048);

				int count; 
				byte buffer[] = new byte[2048];
				if (mCallerHandler != null) {
					mCallerHandler.sendMessage(mCallerHandler.obtainMessage(101, entry.toString()));
					mCallerHandler.sendEmptyMessage(0);
				}
				while ((count = zis.read(buffer, 0, buffer.length)) != -1 && !mCancel) {
					dest.write(buffer, 0, count);
				}
				dest.flush();
				dest.close();

				// On a cancel the partial entry is removed and the loop ends, but the method still
				// returns true.
				if (mCancel) {
					tobeDeleted.delete();
					break;
				} else {
					tobeDeleted.renameTo(new File(entryPath));
					if (mCallerHandler != null)
						mCallerHandler.sendEmptyMessage(99);
				}
			}
			zis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (tobeDeleted != null)
				tobeDeleted.delete();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if (tobeDeleted != null)
				tobeDeleted.delete();
			return false;
		} finally {
			try {
				if (dest != null)
					dest.close();
				if (zis != null)
					zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		mCommanding = false;
		return true;
	}

	/**
	 * True while at least one target has not yet been handled successfully.
	 */
	public boolean canPaste() {
		return !mTargetList.isEmpty();
	}

	public boolean isCommanding() {
		return mCommanding;
	}

	/**
	 * Only sets the flag. No method here clears it, so after a cancel every later command on this
	 * object stops at its first check.
	 */
	public void cancel() {
		mCancel = true;
	}

	/**
	 * Operations on a single target use the last element of the list.
	 */
	private File getLastTarget() {
		int size = mTargetList.size();
		if (size == 0)
			return null;
		return mTargetList.get(size -1);
	}

	public void setOverwrite(int overwrite) {
		mOverwrite = overwrite;
	}

	public int getLastError() {
		return mLastError;
	}

	private void setLastError(int code) {
		mLastError = code;
	}
	
	/**
	 * The checks run in order and the first match wins, so a missing target is reported before an
	 * unreadable one.
	 */
	private int getErrorCause(File target, File dest) {
		if (target == null)
			return ERROR_NULL_TARGET;
		if (!target.exists())
			return ERROR_FILE_NOT_EXISTS;
		if (!target.canRead())
			return ERROR_FILE_UNREADABLE;
		if (dest == null)
			return ERROR_NULL_DESINATION;
		// Writability is checked before existence. canWrite is false for a file that does not
		// exist, so a destination that is not there yet gives ERROR_FILE_UNWRITABLE.
		if (!dest.canWrite())
			return ERROR_FILE_UNWRITABLE;
		if (dest.exists())
			return ERROR_FILE_EXISTS;
		return ERROR_UNKNOWN;
	}

	/**
	 * Runs one command over the whole target list on a worker thread. command dispatches to the
	 * matching private method by the command code.
	 */
	private class CommandRunner implements Runnable, Commandable {

		private String path;
		private int command;

		public CommandRunner(String path, int command) {
			this.path = path;
			this.command = command;
		}

		/**
		 * NONE and unknown codes return false, which run reports as a failure.
		 */
		@Override
		public boolean command(File target, File dest) {
			if (command == MOVE)
				return moveFile(target, dest);
			else if (command == COPY)
				return copyFile(target, dest);
			else if (command == UNZIP)
				return unzipFile(target, dest);
			else
				return false;
		}

		public void run() {
			mCommanding = true;
			File dest;
			double progress = 0.0;
			List<File> removeList = new ArrayList<File>();

			File dir = new File(path);
			int count = 0;
			int size = mTargetList.size();
			// Targets are removed from the list only at the end of the loop, or just before an
			// early return on an existing destination or a failure.
			for (File target : mTargetList) {
				if (mCancel)
					break;
				
				if (mCallerHandler != null)
					mCallerHandler.sendMessage(mCallerHandler.obtainMessage(101, target.getName()));

				// For move and copy, the destination is dir plus the target's name, and an
				// existing one is handled by mOverwrite. Unzip uses dir itself as the output
				// folder.
				switch (command) {
				case MOVE:
				case COPY:
					dest = new File(dir, target.getName());
					if (dest.exists()) {
						// No overwrite choice has been made yet. The runner reports
						// ERROR_FILE_EXISTS with the file name and stops, keeping this target and
						// all later ones in the list so that a later call can retry them once
						// mOverwrite is set.
						if (mOverwrite == OVERWRITE_INVALID) {
							mTargetList.removeAll(removeList);
							setLastError(ERROR_FILE_EXISTS);
							if (mCallerHandler != null)
								mCallerHandler.sendMessage(mCallerHandler.obtainMessage(ERROR_FILE_EXISTS, target.getName()));
							mCommanding = false;
							return;
						} else if (mOverwrite == OVERWRITE_ONCE) {
							mOverwrite = OVERWRITE_INVALID;
						} else if (mOverwrite == OVERWRITE_NO_TO_ALL) {
							// Skipped targets count toward progress and leave the list, but no
							// progress message is sent for them.
							removeList.add(target);
							count++;
							continue;
						}
					}
					break;
				case UNZIP:
					dest = dir;
					break;
				case NONE:
				default:
					dest = null;
					break;
				}

				if (command(target, dest)) {
					removeList.add(target);
					// The percentage uses the list size taken at the start. With 3 targets, the
					// second success gives 2/3*100 = 66.66…, sent as 66.
					progress = (((double)++count / (double)size) * 100);
					if (mCallerHandler != null)
						mCallerHandler.sendEmptyMessage((int) progress);

				} else {
					int err;
					// An unzip failure has no specific cause, so ERROR_UNKNOWN is reported.
					if (command == UNZIP)
						err = ERROR_UNKNOWN;
					else
						err = getErrorCause(target, dest);
					setLastError(err);
					if (mCallerHandler != null)
						mCallerHandler.sendEmptyMessage(err);

					// Targets already done leave the list, so a repeated call retries only the rest.
					mTargetList.removeAll(removeList);
					mCommanding = false;
					return;
				}
			}

			// 100 means the loop ran through the list without a cancel. A cancel reports -1
			// instead.
			if (mCancel) {
				setLastError(NO_ERROR_BUT_CANCELED);
				if (mCallerHandler != null)
					mCallerHandler.sendEmptyMessage(NO_ERROR_BUT_CANCELED);
			} else {
				setLastError(NO_ERROR);
				if (mCallerHandler != null)
					mCallerHandler.sendEmptyMessage(100);
			}

			mTargetList.removeAll(removeList);
			mCommanding = false;
		}
	}

	/**
	 * Gives CommandRunner a single method for the operation on each file.
	 */
	private static interface Commandable {
		public boolean command(File target, File dest);
	}
}
