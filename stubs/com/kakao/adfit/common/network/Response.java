/*
 * Stand-in for the ad service's parsed network response: a result and how long it may be cached.
 */
package com.kakao.adfit.common.network;

public class Response<T> {
	public final T result;
	public final Long cacheExpiry;

	private Response(T result, Long cacheExpiry) {
		this.result = result;
		this.cacheExpiry = cacheExpiry;
	}

	public static <T> Response<T> success(T result, Long cacheExpiry) {
		return new Response<T>(result, cacheExpiry);
	}
}
