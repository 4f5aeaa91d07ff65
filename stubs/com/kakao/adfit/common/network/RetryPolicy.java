/*
 * Stand-in for the ad service's retry policy.
 */
package com.kakao.adfit.common.network;

public interface RetryPolicy {
	int getCurrentTimeout();

	int getCurrentRetryCount();
}
