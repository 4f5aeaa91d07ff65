package com.zaldeno.movieview;

import java.util.Locale;

public class Utils {

	/**
	 * A time in ms as "m:ss", or "h:mm:ss" when there are hours; a negative time gets a leading
	 * "-".
	 */
	public static String stringForTime(long timeMs) {
		String sign = timeMs < 0 ? "-" : "";
		long totalSeconds = Math.abs(timeMs) / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, minutes, seconds);
		return String.format(Locale.US, "%s%d:%02d", sign, minutes, seconds);
	}
}
