package com.zaldeno.htmlparser;

/**
 * One caption change: from mSync (ms) on, class mClass shows mCaption; an empty caption clears it.
 */
public class CaptionItem implements Comparable<CaptionItem> {
	public long mSync;
	public int mClass;
	public String mCaption = "";

	@Override
	public int compareTo(CaptionItem another) {
		// Orders by start time only. Equal times compare as 0, whatever the class.
		return Long.compare(mSync, another.mSync);
	}
}
