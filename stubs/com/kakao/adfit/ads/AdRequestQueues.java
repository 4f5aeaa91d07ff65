/*
 * Stand-in for the ad service's request queues: the queue keeps each request it is given, in
 * order, for the caller to read, and sends nothing.
 */
package com.kakao.adfit.ads;

import android.content.Context;

import com.kakao.adfit.common.network.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdRequestQueues {

	public static class RequestQueue {
		private final List<Request<?>> requests = new ArrayList<Request<?>>();

		public synchronized void add(Request<?> request) {
			requests.add(request);
		}

		public synchronized List<Request<?>> getRequests() {
			return new ArrayList<Request<?>>(requests);
		}
	}

	private static final Map<Context, RequestQueue> sQueues = new WeakHashMap<Context, RequestQueue>();

	/**
	 * One queue for the application.
	 */
	public static synchronized RequestQueue getQueue(Context context) {
		Context app = context.getApplicationContext();
		RequestQueue queue = sQueues.get(app);
		if (queue == null) {
			queue = new RequestQueue();
			sQueues.put(app, queue);
		}
		return queue;
	}
}
