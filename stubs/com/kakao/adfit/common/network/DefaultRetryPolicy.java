/*
 * Stand-in for the ad service's default retry policy: a timeout, a number of retries and a backoff
 * factor.
 */
package com.kakao.adfit.common.network;

public class DefaultRetryPolicy implements RetryPolicy {
	private final int timeoutMs;
	private final int maxRetries;

	public DefaultRetryPolicy(int timeoutMs, int maxRetries, float backoff) {
		this.timeoutMs = timeoutMs;
		this.maxRetries = maxRetries;
	}

	public int getCurrentTimeout() {
		return timeoutMs;
	}

	public int getCurrentRetryCount() {
		return maxRetries;
	}
}
