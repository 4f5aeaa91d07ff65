package com.zaldeno.htmlparser;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip: numbered cues, each a "00:00:01,000 --> 00:00:04,000" line and its text lines up to a
 * blank line.
 */
public class SrtParser extends CaptionParser {
	private static final String TAG = "SrtParser";

	private static final Pattern TIME = Pattern.compile(
			"(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

	static long toMs(String h, String m, String s, String fraction) {
		// Pads to three digits and then cuts, so "5" is 500 ms, "05" is 50 ms and "500" is 500 ms.
		long ms = Long.parseLong((fraction + "00").substring(0, 3));
		// Example: 1:02:03,450 is 3723450 ms.
		return ((Long.parseLong(h) * 60 + Long.parseLong(m)) * 60 + Long.parseLong(s)) * 1000 + ms;
	}

	@Override
	public int parse(String sFilePath, int nSubType) {
		return parseBlocks(sFilePath, nSubType, TIME, "SRT");
	}

	/**
	 * Reads cues of a time line (start and end, four numbers each) followed by text lines up to a
	 * blank line; the lines are joined with <BR>.
	 */
	protected int parseBlocks(String sFilePath, int nSubType, Pattern time, String className) {
		ArrayList<CaptionItem> cues = new ArrayList<CaptionItem>();
		ArrayList<Long> ends = new ArrayList<Long>();
		try {
			String[] lines = readText(sFilePath, nSubType, 10000).split("\\r?\\n|\\r");
			for (int i = 0; i < lines.length; i++) {
				Matcher m = time.matcher(lines[i]);
				// find, not matches: the times may sit anywhere in the line. Lines without them,
				// such as cue numbers, are skipped.
				if (!m.find())
					continue;
				StringBuffer sbText = new StringBuffer();
				// Only a blank line ends a cue. A text line that looks like a time line is taken
				// as text.
				while (i + 1 < lines.length && lines[i + 1].trim().length() > 0) {
					if (sbText.length() > 0)
						sbText.append("<BR>");
					sbText.append(lines[++i].trim());
				}
				CaptionItem cue = new CaptionItem();
				cue.mSync = toMs(m.group(1), m.group(2), m.group(3), m.group(4));
				cue.mCaption = sbText.toString();
				cues.add(cue);
				ends.add(toMs(m.group(5), m.group(6), m.group(7), m.group(8)));
			}
		} catch (Exception e) {
			Log.e(TAG, "parse fail : " + e.getMessage());
			// Any failure, such as a number too large for a long, drops every cue read so far.
			return 0;
		}
		return addCues(className, cues, ends);
	}
}
