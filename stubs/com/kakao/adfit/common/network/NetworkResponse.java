/*
 * Stand-in for the ad service's raw network response: its body and headers.
 */
package com.kakao.adfit.common.network;

import java.util.Collections;
import java.util.Map;

public class NetworkResponse {
	public final byte[] data;
	public final Map<String, String> headers;

	public NetworkResponse(byte[] data, Map<String, String> headers) {
		this.data = data;
		this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
	}
}
