/*
 * Holds the cue list and class list shared by the caption parsers and answers playback queries
 * over them. Each subclass implements parse, which fills mItems with CaptionItem cues whose mClass
 * indexes mClassNames. During playback getCaptionIndex is called with the current time and
 * advances the shared cursor mCurrentPos, and getCaption() then returns the text under that
 * cursor. setClass and resetCaption rewind the cursor. Class -1, named "ALL", merges the latest
 * cue of each class into one "<BR>"-joined string.
 */
package com.zaldeno.htmlparser;

import android.text.Html;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.zaldeno.movieview.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public abstract class CaptionParser implements ICaptionParser {
		
	private static final String TAG = "CaptionParser";
	
	/**
	 * Class names in insertion order; access is synchronized on this list, but mItems is not
	 * locked.
	 */
	protected ArrayList<String> mClassNames = new ArrayList<String>();
	protected int mCurrentClass = -1;
	/**
	 * Must stay in ascending mSync order, because getCaptionIndex scans forward and stops at the
	 * first later item; addCues sorts after adding.
	 */
	protected ArrayList<CaptionItem> mItems = new ArrayList<CaptionItem>();
	/**
	 * Index from the last successful getCaptionIndex, -1 before any hit or after a reset or class
	 * change; the next scan starts just after it.
	 */
	protected int mCurrentPos = -1;
	
	/**
	 * mSync of the item last returned for a single selected class; a time earlier than this makes
	 * getCaptionIndex rescan from the first item.
	 */
	protected long m_lastDrawSync;
	
	
	
	@Override
	public int getClassCount() {
		synchronized(mClassNames) {
			return mClassNames.size();
		}
	}
	
	@Override
	public String[] getClasses() {
		synchronized(mClassNames) {
			if (mClassNames.size() > 0) {
				String[] classNames = new String[mClassNames.size()];
				mClassNames.toArray(classNames);
				return classNames;
			} else
			    return null;
		}
	}
	
	@Override
	public int getClassIndex() {
		return mCurrentClass;
	}
	
	
	/**
	 * A name already in the list returns its existing index, so repeated calls add no duplicate; a
	 * new name gets the next index.
	 */
	public int addClass(String sClassName) {
		synchronized(mClassNames) {
			int nPos = mClassNames.indexOf(sClassName);
			if (nPos < 0) {
				mClassNames.add(sClassName);
				nPos = mClassNames.size() - 1;
			}
			return nPos;
		}
	}
	
	/**
	 * Any case of "ALL" selects -1, and an unknown name also yields -1, which getCaption treats as
	 * all classes. The cursor resets in both cases, and sClassName must not be null.
	 */
	@Override
	public int setClass(String sClassName) {
		int index;
		
		if (sClassName.compareToIgnoreCase("ALL") == 0) {
			mCurrentClass = -1;
		}
		else {
			synchronized(mClassNames){
			  index = mClassNames.indexOf(sClassName);
			  if (index < 0)
				  index = -1;
			}
			mCurrentClass = index;
		}
		mCurrentPos = -1;
		return mCurrentClass;
	}
	
	@Override
	public void resetCaption() {
	    mCurrentPos = -1;
	}
	
	/**
	 * Scans from the item after mCurrentPos and returns the last index whose mSync is at or before
	 * currentTime. With syncs 0, 1000 and 2500, cursor -1 and time 1200, items 0 and 1 pass and
	 * 2500 stops the scan, so 1 is returned and stored. If the first scanned item is already
	 * later, the method returns -1 and keeps the cursor.
	 */
	@Override
	public int getCaptionIndex(long currentTime) {
		CaptionItem item;
		int nPos = mCurrentPos;
		int i;
		int lastIndex = -1;	
				
		if (nPos >= 0) {
			nPos++;
		} else {
			nPos = 0;
		}
		
		// Without this restart the cursor only moves forward, so after a backward seek no earlier
		// cue could be found.
		if (m_lastDrawSync > currentTime)
			nPos = 0;
		
		int nCount = mItems.size();
		for (i = nPos; i < nCount; i++) {
			item = mItems.get(i);
			if ( item != null && item.mSync > currentTime) {					
				break;
			}
			lastIndex = i;
		}
	
		if (lastIndex >= 0) {
		    mCurrentPos = lastIndex;
		}
		return lastIndex;
	}
	
	@Override
	public String getCaption() {
		return getCaption(mCurrentPos);
	}
	
	/**
	 * With one class selected, walks back from nIndex to the nearest item of that class and
	 * returns its text, or null if there is none. With -1 it starts from the text of the item at
	 * nIndex and walks back, taking the first item met of each other class. An item with a lower
	 * class index is appended after the text so far and one with a higher index is inserted before
	 * it. Blank texts are skipped, but their class still counts as seen.
	 */
	@Override
	public String getCaption(int nIndex) {
		CaptionItem item = null;
		int classCount;
		if (nIndex < 0 || nIndex >= mItems.size())
			return null;
		
		synchronized(mClassNames) {
			classCount = mClassNames.size() - 1;
		}
		
		item = mItems.get(nIndex);
		
		String result = null;
		if (mCurrentClass == -1) {
			ArrayList<Integer> checkClassArr = new ArrayList<Integer>();
			StringBuffer sbTmp = new StringBuffer(item.mCaption);
			checkClassArr.add(item.mClass);
			for (int i = nIndex - 1; i >= 0; i--) {
				CaptionItem prevItem = mItems.get(i);
				if (prevItem.mClass != item.mClass &&
						checkClassArr.contains(prevItem.mClass) == false) {
					checkClassArr.add(prevItem.mClass);
					if (prevItem.mClass < item.mClass) {
						if (prevItem.mCaption.trim().length() > 0) {
							sbTmp.append("<BR>");
							sbTmp.append(prevItem.mCaption);
						}
					} else {
						if (prevItem.mCaption.trim().length() > 0) {
							sbTmp.insert(0, prevItem.mCaption + "<BR>");
						}
					}
				}
				// Stops once the collected classes reach the class list size minus one, which
				// leaves out the "ALL" entry that addCues registers.
				if (checkClassArr.size() >= classCount)
					break;
			}
			result = sbTmp.toString();
		}
		else {
			boolean bRetrived = false;
			if (mCurrentClass == item.mClass) {
				bRetrived = true;
			} else {
				for (int i = nIndex - 1; i >= 0; i--) {
				    item = mItems.get(i);
				    if (mCurrentClass == item.mClass) {
					    bRetrived = true;
					    break;
				    }
			    }
			}
			if (bRetrived == true) {
				m_lastDrawSync = item.mSync;
				result = item.mCaption;
			}
		}
		return result;
	}
	
	@Override
	public CaptionItem getCaptionByIndex(int nIndex) {
		if (nIndex < 0 || nIndex >= mItems.size())
			return null;
		return mItems.get(nIndex);
	}
	
	@Override
	public int getCount() {
		int nRet = 0;
		nRet = mItems.size();
		return nRet;
	}
	
	
	@Override
	public abstract int parse(String sFilePath, int nSubType);
	
	/**
	 * Guesses the encoding with ICU. With nPref 0 it prefers a match whose name contains the
	 * locale's country part, so "ko_KR" tests "KR". Otherwise, or with no such match, it takes the
	 * best match, and falls back to EUC-KR when nothing is detected. The stream is closed once the
	 * detector has read it.
	 */
	public static String getCharSet(String sFilePath, int nPref) throws IOException {
		InputStream is;
		
		if (sFilePath.startsWith("http") ) {
			URL url;
			try {
				url = new URL(sFilePath);
				is = url.openStream();
			} catch (MalformedURLException e) {
				throw new IOException();
			}
		} else {
			File file = new File(sFilePath);
			is = new FileInputStream(file);
		}
		BufferedInputStream bin = new BufferedInputStream(is);
		
        CharsetDetector charsetDetector = new CharsetDetector();
        try {
        	charsetDetector.setText(bin);
        } finally {
        	bin.close();
        }
         
        CharsetMatch[] charsetMatchs = charsetDetector.detectAll();
        if (charsetMatchs.length > 0) {
        	if (nPref == 0) { /// 0 subtitle language by locale
        	    String localeStr = Locale.getDefault().toString();
			    String[] locales = localeStr.split("_");
			    // A language-only locale such as "ko" has no country part, so the language code
			    // itself is searched for; the contains test is case-sensitive.
			    if (locales.length > 1)
			    	locales[0] = locales[1];
			    
			    for (int i = 0; i < charsetMatchs.length; i++) {
				     if (charsetMatchs[i].getName().contains(locales[0])) {
				    	 return charsetMatchs[i].getName();
				     } 
			    }
			    return charsetMatchs[0].getName();
        	}
        	else {
        		return charsetMatchs[0].getName();
        	}
        } else {
        	return "EUC-KR";
        }
	}
	
	/**
	 * Opens a local path or an http URL, giving up on the URL after nTimeOut ms.
	 */
	static InputStream openStream(String sFilePath, int nTimeOut) throws IOException {
		if (sFilePath.startsWith("http")) {
			URLConnection connection = new URL(sFilePath).openConnection();
			connection.setConnectTimeout(nTimeOut);
			connection.setReadTimeout(nTimeOut);
			return connection.getInputStream();
		}
		return new FileInputStream(sFilePath);
	}

	/**
	 * The whole caption file as text, in the charset getCharSet finds for nPref, without a byte
	 * order mark.
	 */
	static String readText(String sFilePath, int nPref, int nTimeOut) throws IOException {
		String charset = getCharSet(sFilePath, nPref);
		// A second stream is opened because getCharSet closes its own; for a URL the data is
		// fetched again, and only this fetch uses nTimeOut.
		InputStream is = openStream(sFilePath, nTimeOut);
		try {
			String text = new String(is.readAllBytes(), charset);
			return text.startsWith("\uFEFF") ? text.substring(1) : text;
		} finally {
			is.close();
		}
	}

	/**
	 * Adds one class's cues, after the "ALL" class, in time order, each followed by an empty item at
	 * its end time unless the next cue starts by then, as YouTubeCaptionParser does. Returns the
	 * number of items.
	 */
	protected int addCues(String className, ArrayList<CaptionItem> cues, ArrayList<Long> ends) {
		if (cues.isEmpty())
			return 0;
		addClass("ALL");
		int nClass = addClass(className);
		for (int i = 0; i < cues.size(); i++) {
			CaptionItem cue = cues.get(i);
			cue.mClass = nClass;
			mItems.add(cue);
			long end = ends.get(i);
			// ends must match cues index for index. A cue from 1000 to 3000 followed by one at
			// 2000 gets no end item, but followed by one at 5000 it gets an empty item at 3000.
			if (i == cues.size() - 1 || cues.get(i + 1).mSync > end) {
				CaptionItem endItem = new CaptionItem();
				endItem.mSync = end;
				endItem.mClass = nClass;
				mItems.add(endItem);
			}
		}
		// Sorts by CaptionItem's natural order, merging these cues with any earlier class's items;
		// the returned size counts all of them, not only this call's.
		java.util.Collections.sort(mItems);
		return mItems.size();
	}

	/**
	 * Lists the items of class nIndex, or of every class when nIndex is negative, each as time,
	 * line break, text with HTML markup stripped, then a blank line; cues with blank text are left
	 * out.
	 */
	@Override
	public String getCaptionList(int nIndex) {
		StringBuffer sbCaption = new StringBuffer();
		CaptionItem item;
		for (int i = 0; i < mItems.size(); i++) {
			item = mItems.get(i);
			if (nIndex < 0 || nIndex == item.mClass) {
				if (item.mCaption.trim().length() > 0) {
					sbCaption.append(Utils.stringForTime(item.mSync));
					sbCaption.append("\r\n");
					sbCaption.append(Html.fromHtml(item.mCaption).toString());
					sbCaption.append("\r\n\r\n");
				}
			}
		}
		return sbCaption.toString();
	}
	
}
