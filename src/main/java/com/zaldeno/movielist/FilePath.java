/*
 * Static helpers that split a file path into name and extension, create the missing parent
 * directories of a path, and check that each directory along a path exists. Extensions come from
 * splitting the file name on periods. The directory helpers rebuild the path one separator-joined
 * segment at a time.
 */
package com.zaldeno.movielist;

import java.io.File;

public class FilePath {
	public static final String PERIOD = ".";
	public static final String PERIOD_EXPR = "[.]";
	public static final String SEPARATOR = File.separator;

    /**
     * Returns the last period-separated part of the name: "a.tar.gz" gives "gz" and "movie" gives
     * "". A directory always gives "". split drops trailing empty parts, so "a." gives "".
     */
    public static String getExtension(String filepath) {
        if (filepath == null)
            return "";
        File file = new File(filepath);
        if (file.isDirectory())
        	return "";
        String[] part = file.getName().split(PERIOD_EXPR);
        return (part.length < 2) ? "" : part[part.length - 1];
    }

    public static String getDotExtension(String filepath) {
        if (filepath == null)
            return "";
        String ext = getExtension(filepath);
        return ext.equals("") ? ext : PERIOD + ext;
    }

    /**
     * Returns the name without its last extension. For "clip.mp4", ext "mp4" is at index 5, so
     * substring(0, 4) gives "clip".
     */
    public static String getNameOnly(String filepath) {
        if (filepath == null)
            return "";
        File file = new File(filepath);
        String filename = file.getName();
        String ext = getExtension(filepath);
        return ext.equals("") ? filename : filename.substring(0, filename.lastIndexOf(ext) - 1);
    }

    /**
     * Makes each prefix of the absolute path with mkdir, whose false result for an existing folder
     * is ignored. The last segment is skipped unless the path is already a directory.
     */
    public static void createPathDirectories(String filepath) {
    	if (filepath == null)
    		return;
        File file = new File(filepath);
        String[] dirs = file.getAbsolutePath().split(SEPARATOR);
        int length;
        if (file.isDirectory())
        	length = dirs.length;
        else
        	length = dirs.length - 1;
        String path = "";
    	File dir;
        for (int i = 0; i < length; i++) {
        	path = path.concat(SEPARATOR + dirs[i]);
        	dir = new File(path);
        	dir.mkdir();
        }
    }

	/**
	 * Every prefix must exist. The path is rebuilt from the root, so a relative "a/b" is checked
	 * as "/a" and then "/a/b".
	 */
	public static boolean isValid(String filepath) {
    	if (filepath == null)
    		return false;
		boolean ret = true;
		String[] dirs = filepath.split(SEPARATOR);
		String path = "";
        for (int i = 0; i < dirs.length; i++) {
			path = path.concat(SEPARATOR + dirs[i]);
			File dir = new File(path);
        	if (!dir.exists())
        		ret = false;
		}
		return ret;			
	}
}
