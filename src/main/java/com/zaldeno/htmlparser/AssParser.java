/*
 * Turns an ASS or SSA subtitle file into caption cues in one pass over its lines. A section header
 * toggles whether following lines count as part of [Events]. A Format line there redefines the
 * column order. Each Dialogue line is split into that many fields to give its start, end and text.
 * Starts and captions go into one list and ends into a parallel one, and both are handed to
 * addCues under the class name "ASS".
 */
package com.zaldeno.htmlparser;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Advanced SubStation Alpha (.ass, .ssa): the Dialogue lines of [Events], read by its Format
 * line. Override codes in braces are dropped and \N becomes a line break.
 */
public class AssParser extends CaptionParser {
	private static final String TAG = "AssParser";

	/**
	 * Hours of any length, then minutes and seconds, then a fraction after a dot or a colon.
	 */
	private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})[.:](\\d{1,3})");

	private static long toMs(String time) {
		Matcher m = TIME.matcher(time.trim());
		if (!m.matches())
			throw new IllegalArgumentException(time);
		// Centiseconds: "0:00:01.50" is 1500 ms.
		return SrtParser.toMs(m.group(1), m.group(2), m.group(3), m.group(4));
	}

	@Override
	public int parse(String sFilePath, int nSubType) {
		ArrayList<CaptionItem> cues = new ArrayList<CaptionItem>();
		ArrayList<Long> ends = new ArrayList<Long>();
		try {
			String[] lines = readText(sFilePath, nSubType, 10000).split("\\r?\\n|\\r");
			// The default column order, used until a Format line inside [Events] replaces it.
			List<String> format = Arrays.asList("layer", "start", "end", "style", "name",
					"marginl", "marginr", "marginv", "effect", "text");
			boolean events = false;
			for (String line : lines) {
				String trimmed = line.trim();
				if (trimmed.startsWith("[")) {
					events = trimmed.equalsIgnoreCase("[Events]");
				} else if (events && trimmed.regionMatches(true, 0, "Format:", 0, 7)) {
					// Names are lower-cased and stripped of spaces so indexOf("start") finds them;
					// "Format: Layer, Start, End" becomes [layer, start, end].
					format = Arrays.asList(trimmed.substring(7).toLowerCase().replace(" ", "").split(","));
				} else if (events && trimmed.regionMatches(true, 0, "Dialogue:", 0, 9)) {
					// The split limit equals the column count, so commas inside the last column
					// stay in that field.
					String[] fields = trimmed.substring(9).trim().split(",", format.size());
					if (fields.length < format.size())
						continue;
					long start, end;
					try {
						start = toMs(fields[format.indexOf("start")]);
						end = toMs(fields[format.indexOf("end")]);
					} catch (IllegalArgumentException e) {
						// A time that can't be read skips the line, as missing fields do.
						continue;
					}
					CaptionItem cue = new CaptionItem();
					cue.mSync = start;
					// Override blocks in braces are removed, \N or \n becomes <BR>, and \h becomes
					// a space.
					cue.mCaption = fields[format.indexOf("text")].replaceAll("\\{[^}]*\\}", "")
							.replaceAll("\\\\[Nn]", "<BR>").replace("\\h", " ").trim();
					cues.add(cue);
					ends.add(end);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "parse fail : " + e.getMessage());
			return 0;
		}
		return addCues("ASS", cues, ends);
	}
}
