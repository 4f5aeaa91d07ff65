/*
 * Stand-in for the ad service's network request: a method, a URL, a body and its content type,
 * and a retry policy.
 */
package com.kakao.adfit.common.network;

public abstract class Request<T> {
	private final int method;
	private final String url;

	public Request(int method, String url, Object errorListener) {
		this.method = method;
		this.url = url;
	}

	public int getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded";
	}

	public byte[] getBodyBytes() {
		return null;
	}

	public RetryPolicy getRetryPolicy() {
		return new DefaultRetryPolicy(2500, 1, 1f);
	}

	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	protected abstract void deliverResponse(T response);
}
