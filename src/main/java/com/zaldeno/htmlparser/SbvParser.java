package com.zaldeno.htmlparser;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YouTube's SBV: cues of a "0:00:01.000,0:00:04.000" line and text lines up to a blank line.
 */
public class SbvParser extends CaptionParser {
	private static final String TAG = "SbvParser";

	private static final Pattern TIME = Pattern.compile(
			"^\\s*(\\d+):(\\d{1,2}):(\\d{1,2})\\.(\\d{1,3})\\s*,\\s*(\\d+):(\\d{1,2}):(\\d{1,2})\\.(\\d{1,3})\\s*$");

	@Override
	public int parse(String sFilePath, int nSubType) {
		ArrayList<CaptionItem> cues = new ArrayList<CaptionItem>();
		ArrayList<Long> ends = new ArrayList<Long>();
		try {
			String[] lines = readText(sFilePath, nSubType, 10000).split("\\r?\\n|\\r");
			for (int i = 0; i < lines.length; i++) {
				Matcher m = TIME.matcher(lines[i]);
				if (!m.find())
					continue;
				StringBuffer sbText = new StringBuffer();
				while (i + 1 < lines.length && lines[i + 1].trim().length() > 0) {
					if (sbText.length() > 0)
						sbText.append("<BR>");
					sbText.append(lines[++i].trim());
				}
				CaptionItem cue = new CaptionItem();
				cue.mSync = SrtParser.toMs(m.group(1), m.group(2), m.group(3), m.group(4));
				cue.mCaption = sbText.toString();
				cues.add(cue);
				ends.add(SrtParser.toMs(m.group(5), m.group(6), m.group(7), m.group(8)));
			}
		} catch (Exception e) {
			Log.e(TAG, "parse fail : " + e.getMessage());
			return 0;
		}
		if (cues.size() > 0) {
			addClass("ALL");
			addCues(addClass("SBV"), cues, ends);
		}
		return mItems.size();
	}
}
