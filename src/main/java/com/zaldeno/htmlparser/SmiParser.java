package com.zaldeno.htmlparser;

import android.util.Log;

import java.util.Locale;

/**
 * SAMI: each <SYNC Start=ms> holds one <P Class=...> per language. The text keeps its inline tags
 * (font, b, i, ruby) for the player; "&nbsp;" alone clears that class's caption.
 */
public class SmiParser extends CaptionParser {
	private static final String TAG = "SmiParser";

	private long mSync = -1;
	private int mClass = -1;
	private StringBuffer mText = null;

	@Override
	public int parse(String sFilePath, int nSubType) {
		try {
			Lexer lexer = new Lexer(new Page(readText(sFilePath, nSubType, 10000)));
			// ALL is added before any class from a P tag.
			addClass("ALL");
			Node node;
			while ((node = lexer.getNextToken()) != null) {
				if (node instanceof TagNode) {
					TagNode tag = (TagNode) node;
					String name = tag.getTagName();
					if (name.equalsIgnoreCase("SYNC") && !tag.isClosedTag()) {
						// The text gathered so far is stored under the previous start before this
						// SYNC begins a new one.
						flush();
						mSync = parseStart(tag.getAttribute("Start"));
						mClass = -1;
						mText = new StringBuffer();
					} else if (name.equalsIgnoreCase("P") && !tag.isClosedTag() && mSync >= 0) {
						flush();
						String className = tag.getAttribute("Class");
						mClass = addClass(className == null ? "" : className);
						mText = new StringBuffer();
					} else if (name.equalsIgnoreCase("BR")) {
						if (mText != null)
							mText.append("<BR>");
					} else if (name.equalsIgnoreCase("RUBY") || name.equalsIgnoreCase("RT")) {
						// The player looks for the ruby tags in upper case, as for <BR>.
						if (mText != null)
							mText.append(tag.isClosedTag() ? "</" : "<").append(name.toUpperCase(Locale.ROOT)).append('>');
					} else if (name.equalsIgnoreCase("BODY") || name.equalsIgnoreCase("SAMI")) {
						flush();
						// Opening or closing BODY or SAMI ends the sync. Text after it is not
						// gathered until the next SYNC.
						mSync = -1;
					} else if (mText != null && !name.equalsIgnoreCase("P") && !name.equalsIgnoreCase("SYNC")) {
						mText.append(tag.getParsedToken());
					}
				} else if (node instanceof TextNode && mText != null) {
					mText.append(node.getParsedToken());
				}
			}
			flush();
		} catch (Exception e) {
			Log.e(TAG, "parse fail : " + e.getMessage());
			// A failure drops every caption, not just the rest of the file.
			mItems.clear();
		}
		// With no captions, the classes are dropped too, ALL included.
		if (mItems.size() == 0) {
			synchronized (mClassNames) {
				mClassNames.clear();
			}
		}
		// SYNC tags may be out of order. The sort is stable, so captions with equal starts keep
		// file order.
		java.util.Collections.sort(mItems);
		return mItems.size();
	}

	private static long parseStart(String start) {
		if (start == null)
			return -1;
		// Non-digits are removed, so "1,500ms" reads as 1500. No digits gives -1, and that SYNC's
		// text is skipped.
		String digits = start.replaceAll("[^0-9]", "");
		return digits.length() > 0 ? Long.parseLong(digits) : -1;
	}

	private void flush() {
		// Text straight under a SYNC with no P gets a class of its own, and only when not blank.
		if (mSync >= 0 && mText != null && (mClass >= 0 || mText.toString().trim().length() > 0)) {
			if (mClass < 0)
				mClass = addClass("");
			CaptionItem item = new CaptionItem();
			item.mSync = mSync;
			item.mClass = mClass;
			// Example: "&nbsp;" alone trims to "", the empty caption that clears its class.
			String caption = mText.toString().replaceAll("[\\r\\n]+", " ").replaceAll("(?i)&nbsp;", " ").trim();
			// Example: "<BR>Hi<BR>" becomes "Hi".
			item.mCaption = caption.replaceAll("^(<BR>)+|(<BR>)+$", "").trim();
			mItems.add(item);
		}
		// Always cleared, so text between captions is not added to the next one.
		mText = null;
	}
}
