/*
 * Stand-in for the ad service's HTTP helpers: reads how long a response may be cached.
 */
package com.kakao.adfit.common.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {

	public static class HeaderParser {
		private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

		/**
		 * The time until which the response may be cached, from Cache-Control's max-age; null when
		 * it gives none.
		 */
		public static Long parseCacheHeaders(NetworkResponse response) {
			String cacheControl = response.headers.get("Cache-Control");
			if (cacheControl == null)
				return null;
			Matcher m = MAX_AGE.matcher(cacheControl);
			return m.find() ? System.currentTimeMillis() + Long.parseLong(m.group(1)) * 1000 : null;
		}
	}
}
