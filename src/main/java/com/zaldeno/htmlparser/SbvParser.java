package com.zaldeno.htmlparser;

import java.util.regex.Pattern;

/**
 * YouTube's SBV: cues of a "0:00:01.000,0:00:04.000" line and text lines up to a blank line.
 */
public class SbvParser extends SrtParser {

	/**
	 * Unlike SRT, the fraction must follow '.', and the line may hold nothing but the two times.
	 */
	private static final Pattern TIME = Pattern.compile(
			"^\\s*(\\d+):(\\d{1,2}):(\\d{1,2})\\.(\\d{1,3})\\s*,\\s*(\\d+):(\\d{1,2}):(\\d{1,2})\\.(\\d{1,3})\\s*$");

	@Override
	public int parse(String sFilePath, int nSubType) {
		return parseBlocks(sFilePath, nSubType, TIME, "SBV");
	}
}
