package com.zaldeno.movielist;

/**
 * One row of a folder listing, sorted by IgnoreLocaleCaseComparator on its display name.
 */
public class FolderItem {

	private String mValue;

	public FolderItem(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}
}
